/*
 * Adapts a CallbackWrapper to database results. Success variants pass straight through. Every
 * error variant is turned into a JSON object with a numeric "code" and a "message" and handed to
 * the wrapper's error method. The helpers set the code: 1001 for argument errors, 1005 for busy,
 * and -1 for plain messages and exceptions. If building the JSON fails, the exception is only
 * printed and the wrapper receives nothing.
 */
package com.zalrevio.plugin.sqlite;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.StrUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBCallback {

  private final CallbackWrapper mCallback;

  public DBCallback(CallbackWrapper callback) {
    mCallback = callback;
  }

  public void success() {
    mCallback.success();
  }

  public void success(JSONObject jsonObject) {
    mCallback.success(jsonObject);
  }

  public void success(String message) {
    mCallback.success(message);
  }

  public void success(int message) {
    mCallback.success(message);
  }

  /**
   * Both keys are written before the wrapper is called, so a JSONException here leaves the caller
   * without any callback at all.
   */
  public void error(int code, String message) {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("code", code);
      jsonObject.put("message", message);
      mCallback.error(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void argsError(String message) {
    error(1001, message);
  }

  public void busyError(String dbPath) {
    error(1005, String.format(
        "操作繁忙！正在等待close完全关闭，此时不能执行任何sql。dbPath：%s",
        dbPath));
  }

  public void error(String message) {
    error(-1, message);
  }

  /**
   * Formats first, then reports with code -1; for example ("%s close fail", "/a.db") becomes the
   * message "/a.db close fail".
   */
  public void error(String messagePattern, Object... messageArgs) {
    error(String.format(messagePattern, messageArgs));
  }

  public void error(Exception e) {
    error(StrUtils.transformThrowable(e));
  }

  /**
   * Adds the statement being processed and its params to the code -1 payload, so a batch failure
   * shows which SQL broke. A null sqlStatement or sqlParam is left out of the object, because
   * org.json's put removes the key for a null value.
   */
  public void error(Exception e, String sqlStatement, JSONArray sqlParam) {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("code", -1);
      jsonObject.put("message", StrUtils.transformThrowable(e));
      jsonObject.put("sqlStatement", sqlStatement);
      jsonObject.put("sqlParam", sqlParam);
      mCallback.error(jsonObject);
    } catch (JSONException jsonException) {
      jsonException.printStackTrace();
    }
  }
}
