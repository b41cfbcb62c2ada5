/*
 * Keeps string key-value pairs in a hidden Properties file named "." plus the service, inside the
 * Android folder at the root of external storage. Service and key are checked first, then storage
 * permissions are requested. All file work runs in the granted callback, which checks the mount
 * state, keeps the file inside that folder and creates it before dispatching on the action. Every
 * write reads the whole file, changes one entry and rewrites it completely.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.os.Environment;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 存储到外部设备
 */
public class MMKVExternalPlugin extends BaseCordovaPlugin {

    /**
     * The stream is closed quietly in finally even when load throws; the exception still reaches
     * the caller's catch.
     */
    private Properties fileToProp(File file) throws Exception {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            Properties properties = new Properties();
            properties.load(inputStream);
            return properties;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    @Override
    protected boolean onExecute(String actionStr, JSONArray params, CallbackWrapper callback) throws JSONException {
        String temp = params.optString(0);
        if (StrUtils.isEmpty(temp)) {
            callback.paramsError("service不能为空");
            return true;
        }
        String service = temp;

        String key = params.optString(1);
        if (StrUtils.isEmpty(key)) {
            callback.paramsError("key不能为空");
            return true;
        }

        // Results are sent from granted, so onExecute returns true before any file work. An
        // unknown action is rejected only there, after the folder and file already exist.
        requestPermission(callback, new PermissionRequester.Callback() {
            // SneakyThrows lets granted call getCanonicalPath without declaring IOException; such
            // an exception leaves granted instead of reaching callback.defError.
            @SneakyThrows
            @Override
            public void granted() {

                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    callback.defError("未挂载外部存储");
                    return;
                }
                File dir = new File(Environment.getExternalStorageDirectory(), "Android");
                IOUtils.createFolder(dir);

                File file = new File(dir, "." + service);
                // Comparing canonical paths rejects services that climb out of the folder:
                // "./../x" becomes "../x" and resolves beside Android. The trailing separator
                // stops a sibling such as AndroidX from passing the prefix test.
                String dirPath = dir.getCanonicalPath() + File.separator;
                if (!file.getCanonicalPath().startsWith(dirPath)) {
                    callback.paramsError("service不合法");
                    return;
                }
                IOUtils.createFile(file);

                switch (actionStr) {
                    case "setValue": {
                        String value = params.optString(2);
                        if (StrUtils.isEmpty(value)) {
                            callback.paramsError("value不能为空");
                            break;
                        }
                        FileOutputStream outputStream = null;
                        try {
                            Properties properties = fileToProp(file);
                            properties.setProperty(key, value);

                            // Opening the stream truncates the file, so it happens only after the
                            // old contents are loaded and changed.
                            outputStream = new FileOutputStream(file);
                            properties.store(outputStream, null);
                            callback.success();
                        } catch (Exception e) {
                            callback.defError(StrUtils.transformThrowable(e));
                        } finally {
                            IOUtils.closeQuietly(outputStream);
                        }
                        break;
                    }
                    case "getValueForKey": {
                        try {
                            Properties properties = fileToProp(file);
                            String value = properties.getProperty(key);
                            // A key missing from the file yields null, which is passed to success
                            // as is.
                            callback.success(value);
                        } catch (Exception e) {
                            callback.defError(StrUtils.transformThrowable(e));
                        }
                        break;
                    }
                    case "removeValueForKey": {
                        FileOutputStream outputStream = null;
                        try {
                            Properties properties = fileToProp(file);
                            properties.remove(key);

                            outputStream = new FileOutputStream(file);
                            properties.store(outputStream, null);
                            callback.success();
                        } catch (Exception e) {
                            callback.defError(StrUtils.transformThrowable(e));
                        } finally {
                            IOUtils.closeQuietly(outputStream);
                        }
                        break;
                    }
                    default:
                        callback.paramsError("不支持的action: " + actionStr);
                        break;
                }
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return true;
    }
}
