package com.zalrevio.libqrcode;

import android.content.Intent;

/**
 * Starts the scan screen for a result; the caller decides which activity, fragment or plugin
 * receives it.
 */
public interface QRCodeStater {
    void execute(Intent intent, int requestCode);
}
