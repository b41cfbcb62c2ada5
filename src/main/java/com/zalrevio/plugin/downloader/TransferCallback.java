package com.zalrevio.plugin.downloader;

import org.json.JSONObject;

/**
 * Events of a transfer started through TransferUtils; override the ones needed.
 */
public abstract class TransferCallback {
    public void onStart(JSONObject jsonObject) {
    }

    /** One more file of a batch is done; completedCount is its 0-based position. */
    public void onProgress(JSONObject jsonObject, int completedCount, int totalCount) {
    }

    /** Bytes of a single file moved so far. */
    public void onSingleProgress(JSONObject object, int currentSize, int totalSize) {
    }

    public void onFilePathCallback(String[] paths) {
    }

    /** A file failed; object is its request entry, jsonObject {code, message}. */
    public void onError(Object object, JSONObject jsonObject) {
    }

    public void onError(String error) {
    }

    public void onComplete() {
    }
}
