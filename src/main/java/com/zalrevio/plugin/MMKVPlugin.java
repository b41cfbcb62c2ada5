/*
 * Exposes MMKV stores to JavaScript, one per id taken from params[0], with DEF_KEY used when the
 * id is missing or empty. Opened instances are cached in mmkvPool. mmkvWithID must run first for
 * an id, and every other action returns an error until then. close drops the instance, so the id
 * must be opened again. Only string values are written and read.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.StrUtils;
import com.tencent.mmkv.MMKV;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMKVPlugin extends BaseCordovaPlugin {
    /**
     * Fallback store id for every action whose params[0] is absent or empty.
     */
    private static final String DEF_KEY = "373ce126-bff1-5f71-9adf-f9ebb02dbf8a";
    /**
     * Concurrent map from store id to its open MMKV instance. Only mmkvWithID adds entries and
     * only close removes them.
     */
    private final Map<String, MMKV> mmkvPool = new ConcurrentHashMap<>();

    /**
     * optString covers a missing index and the isEmpty check covers an empty id, so both map to
     * DEF_KEY and share one store.
     */
    private String obtainMmapID(JSONArray params) {
        String temp = params.optString(0, DEF_KEY);
        if (StrUtils.isEmpty(temp)) {
            temp = DEF_KEY;
        }
        return temp;
    }

    private MMKV obtainMMKV(JSONArray params) {
        String name = obtainMmapID(params);
        return mmkvPool.get(name);
    }

    @Override
    protected boolean onExecute(String actionStr, JSONArray params, CallbackWrapper callback) throws JSONException {
        // The guard runs before the switch, so an unknown action on an id that was never opened
        // gets this error instead of returning false.
        if (!"mmkvWithID".equals(actionStr) && obtainMMKV(params) == null) {
            callback.defError("请先调用mmkvWithID");
            return true;
        }
        switch (actionStr) {
            case "mmkvWithID": {

                String name = obtainMmapID(params);
                // Reopening an id already in the pool keeps the existing instance. New instances
                // are opened in multi-process mode.
                if (!mmkvPool.containsKey(name)) {
                    mmkvPool.put(name, MMKV.mmkvWithID(name, MMKV.MULTI_PROCESS_MODE));
                }
                callback.success();
                break;
            }
            case "setValue": {
                String key = params.optString(1);
                if (StrUtils.isEmpty(key)) {
                    callback.paramsError("key不能为空");
                    break;
                }
                String value = params.optString(2);
                if (StrUtils.isEmpty(value)) {
                    callback.paramsError("value不能为空");
                    break;
                }

                MMKV mmkv = obtainMMKV(params);
                if (mmkv.encode(key, value)) {
                    callback.success();
                } else {
                    callback.defError("存入失败");
                }
                break;
            }
            case "setBatchValues": {
                JSONObject json = params.optJSONObject(1);
                if (json == null) {
                    callback.paramsError("values不能为空");
                    break;
                }
                MMKV mmkv = obtainMMKV(params);
                boolean hasError = false;
                JSONObject errorJson = new JSONObject();
                // Valid pairs are written as the loop goes, so a batch with errors is still partly
                // stored. For example, {"a":"1","b":""} stores a and reports errCode -1 with
                // result {"b":""}. Non-string values are stored as their optString text, so 5
                // becomes "5".
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (StrUtils.isEmpty(key)) {
                        hasError = true;
                        errorJson.put(key, json.optString(key));
                        continue;
                    }
                    String value = json.optString(key);
                    if (StrUtils.isEmpty(value)) {
                        hasError = true;
                        errorJson.put(key, value);
                        continue;
                    }
                    if (!mmkv.encode(key, value)) {
                        hasError = true;
                        errorJson.put(key, value);
                    }
                }
                if (hasError) {
                    JSONObject jsonError = new JSONObject();
                    jsonError.put("errCode", -1);
                    jsonError.put("errMsg", "");
                    jsonError.put("result", errorJson);
                    callback.error(jsonError);
                } else {
                    callback.success();
                }
                break;
            }
            case "getValueForKey": {
                String key = params.optString(1);
                if (StrUtils.isEmpty(key)) {
                    callback.paramsError("key不能为空");
                    break;
                }
                MMKV mmkv = obtainMMKV(params);
                // decodeString returns null for a missing key, and that null goes straight to
                // success.
                callback.success(mmkv.decodeString(key));
                break;
            }
            case "removeValueForKey": {
                String key = params.optString(1);
                if (StrUtils.isEmpty(key)) {
                    callback.paramsError("key不能为空");
                    break;
                }
                obtainMMKV(params).removeValueForKey(key);
                callback.success();
                break;
            }
            case "removeValuesForKeys": {
                JSONArray keys = params.optJSONArray(1);
                if (keys == null || keys.length() == 0) {
                    callback.paramsError("keys不能为空");
                    break;
                }
                MMKV mmkv = obtainMMKV(params);
                // Entries are converted with optString, so non-string keys are removed by their
                // text form.
                String[] objKeys = new String[keys.length()];
                for (int i = 0; i < keys.length(); i++) {
                    objKeys[i] = keys.optString(i);
                }
                mmkv.removeValuesForKeys(objKeys);
                callback.success();
                break;
            }
            case "enumerateAll": {
                MMKV mmkv = obtainMMKV(params);
                // A null key list gives an empty object; each value is read back as a string.
                String[] keys = mmkv.allKeys();
                JSONObject object = new JSONObject();
                if (keys != null) {
                    for (String key : keys) {
                        object.put(key, mmkv.decodeString(key));
                    }
                }
                callback.success(object);
                break;
            }
            case "clearAll": {
                obtainMMKV(params).clearAll();
                callback.success();
                break;
            }
            case "close": {
                // The instance is closed before its pool entry is removed, so any later call on
                // this id needs mmkvWithID again.
                obtainMMKV(params).close();
                String name = obtainMmapID(params);
                mmkvPool.remove(name);
                callback.success();
                break;
            }
            default:
                return false;
        }
        return true;
    }
}
