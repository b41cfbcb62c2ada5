/*
 * An IOException subtype for stream errors, with an optional message.
 */
package com.pingan.frame.util.jzlib;

import java.io.IOException;

public class ZStreamException extends IOException {
public ZStreamException() {
    super();
  }

  public ZStreamException(String s) {
    super(s);
  }
}
