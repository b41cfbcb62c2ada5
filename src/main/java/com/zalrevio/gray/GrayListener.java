/*
 * Receives each fetch outcome and, on success, the function array.
 */
package com.zalrevio.gray;

import org.json.JSONArray;

public interface GrayListener {
    public void executeGray(boolean isSuccess, JSONArray functions);
}
