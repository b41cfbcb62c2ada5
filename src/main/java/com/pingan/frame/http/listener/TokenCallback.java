package com.pingan.frame.http.listener;

import com.pingan.frame.http.HttpRequest;

import java.util.HashMap;

/**
 * Supplies file-service credentials: the token map ("Token", "jid", "Etc") for a request, and the
 * real download address of a stored file name in a given image style.
 */
public interface TokenCallback {
    HashMap<String, String> getToken(HttpRequest request);

    String getDownloadUrl(String fileName, String style);
}
