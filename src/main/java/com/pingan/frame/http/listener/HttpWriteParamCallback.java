package com.pingan.frame.http.listener;

import java.net.HttpURLConnection;

/**
 * A POST body that writes itself to the connection.
 */
public interface HttpWriteParamCallback {
    void writeParam(HttpURLConnection connection) throws Exception;
}
