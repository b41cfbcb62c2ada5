/*
 * Checked throwable carrying only a message, posted to crash reports.
 */
package org.apache.cordova.yzs;

public class PluginException extends Throwable{

    public PluginException(String detailMessage) {
        super(detailMessage);
    }
}
