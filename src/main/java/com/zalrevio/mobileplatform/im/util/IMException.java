/*
 * A checked Throwable whose message carries the JSON report that IMExceptionUtil builds.
 */
package com.zalrevio.mobileplatform.im.util;

public class IMException extends Throwable {
    public IMException(String message) {
        super(message);
    }
}
