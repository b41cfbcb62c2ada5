/*
 * Prepares a trimmed copy of a Cordova www bundle that holds only the plugins a page asks for.
 * getWwwDir finds the source www folder. execute builds a lazy Observable of three map steps that
 * run once on subscription. The first fills in the WebConfig's plugin and service lists with
 * defaults. The second reads cordova_plugins.js, filters its plugin list and metadata down to the
 * injected plugin IDs, and collects service names. The third copies the Cordova core files and the
 * selected plugin folders into the app's files directory and writes the filtered script there,
 * keeping the copied plugin list in default SharedPreferences so the copy is redone only when that
 * list changes.
 */
package com.zalrevio.plugin.cordova_webview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PrefsHelper;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Cordova 创建资源版本管理的东东
 */
public class CordovaResParser {

    /**
     * Folder under the app's internal files directory that receives the trimmed bundle; its
     * existence marks the copy as done.
     */
    static final String RESOURCE_DIR = "cordova_webview_resources";

    //默认需要注入的插件ID
    private static final String[] DEFAULT_PLUGINS = {
            //webView扩展
            "com.zalrevio.mcordovawebview",
            "cordova-plugin-file",
    };

    //默认需要注入的插件别名(js Module require Service时用到的)
    private static final String[] DEFAULT_PLUGIN_SERVICES = {
            //JS 和 原生桥接
            "MicCore",
            //插件黑白名单
            "Whitelist",
            "MCordovaWebView",
    };

    //获取cordova www文件夹路径
    public static String getWwwDir(Context context) {
        String wwwDir = null;
        try {
            Class<?> mSuperAppUtilClass = Class.forName("com.zalrevio.mobileplatform.workbench.util.MSuperAppUtil");
            Method getProgramPath = mSuperAppUtilClass.getMethod("getProgramPath");
            Object result = getProgramPath.invoke(null);
            if (result != null) {
                String programPath = String.valueOf(result);
                wwwDir = programPath + (programPath.endsWith("/") ? "" : "/") + "www";
            }
        } catch (Exception ignore) {

        }
        if (TextUtils.isEmpty(wwwDir)) {
            //是否有自定义包名
            AppPrefs appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
            if (TextUtils.isEmpty(appPrefs.getIdentifier())) {
                //默认包名
                wwwDir = FileManager.getWwwDir(context);
            } else {
                //自定义包名
                File rootDir = new File(FileManager.getWwwDir(context));
                wwwDir = new File(rootDir, appPrefs.getIdentifier()).getAbsolutePath();
            }
        }
        // Never returns null; when no path could be found the caller gets an empty string.
        return !TextUtils.isEmpty(wwwDir) ? wwwDir : "";
    }

    public static Observable<WebConfig> execute(final Activity activity, final JSONObject object) {
        // The config is parsed and both paths are resolved as soon as execute is called; the map
        // steps below run only on subscription, and they all share and mutate this one WebConfig.
        final WebConfig webConfig = GsonInit.fromJson(object.toString(), WebConfig.class);

        final File wwwDir = new File(getWwwDir(activity));
        final File destDir = new File(activity.getFilesDir(), RESOURCE_DIR);
        return Observable.just(1)
                .map(new Function<Integer, WebConfig>() {
                    @Override
                    public WebConfig apply(Integer integer) {
                        // Null lists are replaced so later steps can add to them without checks.
                        if (webConfig.getInjectPlugins() == null) {
                            webConfig.setInjectPlugins(new ArrayList<String>());
                        }
                        if (webConfig.getPluginServices() == null) {
                            webConfig.setPluginServices(new ArrayList<String>());
                        }
                        //获取注入的插件ID
                        List<String> injectPlugins = webConfig.getInjectPlugins();

                        //添加默认插件和默认服务
                        for (String defaultPlugin : DEFAULT_PLUGINS) {
                            // The contains check keeps a default that the caller already listed
                            // from being added twice.
                            if (!injectPlugins.contains(defaultPlugin)) {
                                injectPlugins.add(defaultPlugin);
                            }
                        }

                        // This plugin adds the extra service name NetworkStatus, appended without
                        // a duplicate check.
                        if (injectPlugins.contains("cordova-plugin-network-information")) {
                            webConfig.getPluginServices().add("NetworkStatus");
                        }
                        return webConfig;
                    }
                })
                .map(new Function<WebConfig, String>() {
                    @Override
                    public String apply(WebConfig webConfig) throws Exception {
                        List<String> injectPlugins = webConfig.getInjectPlugins();
                        List<String> pluginServices = webConfig.getPluginServices();

                        String jsContent = null;
                        //读取cordova_plugins.js内容
                        File file = new File(wwwDir, "cordova_plugins.js");
                        BufferedReader bufferedReader = null;
                        InputStreamReader inputStreamReader = null;
                        try {
                            // Lines are read as UTF-8 and joined with no separator, so the whole
                            // file becomes one line and the non-greedy patterns below can match
                            // text that spanned several lines.
                            inputStreamReader = new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"));
                            bufferedReader = new BufferedReader(inputStreamReader);
                            StringBuilder stringBuilder = new StringBuilder();
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                stringBuilder.append(line);
                            }
                            jsContent = stringBuilder.toString();
                        } catch (IOException e) {
                            throw e;
                        } finally {
                            IOUtils.closeQuietly(bufferedReader);
                            IOUtils.closeQuietly(inputStreamReader);
                        }
                        // A missing or unreadable file ends the chain with onError before
                        // anything is copied or written.
                        if ((jsContent == null)) {
                            jsContent = "";
                        }

                        //定义module.exports 内容正则
                        Pattern pattern = Pattern.compile("module.exports = (.*?);", Pattern.CASE_INSENSITIVE);
                        Matcher matcher = pattern.matcher(jsContent);

                        //仅保留module.exports 列出的插件
                        if (matcher.find()) {
                            String match = matcher.group(1);
                            if (!TextUtils.isEmpty(match)) {
                                JSONArray newArray = new JSONArray();
                                // If the captured text is not a valid array, this throws a
                                // JSONException and the chain ends with onError; an entry without
                                // a pluginId does the same through getString.
                                JSONArray jsonArray = new JSONArray(match.trim());
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    if (injectPlugins.contains(jsonObject.getString("pluginId"))) {

                                        newArray.put(jsonObject);

                                        //添加服务的名字
                                        JSONArray clobbers = jsonObject.optJSONArray("clobbers");
                                        if (clobbers != null) {
                                            for (int j = 0; j < clobbers.length(); j++) {
                                                String clobber = clobbers.optString(j);
                                                if (clobber != null) {
                                                    // Each clobber's last dot-separated segment becomes
                                                    // a service name, e.g. navigator.connection gives
                                                    // connection; a name with no dot is kept whole
                                                    // because lastIndexOf returns -1. Entries without
                                                    // clobbers use their id the same way.
                                                    pluginServices.add(clobber.substring(clobber.lastIndexOf(".") + 1));
                                                }
                                            }
                                        } else {
                                            String id = jsonObject.optString("id");
                                            if (id != null) {
                                                pluginServices.add(id.substring(id.lastIndexOf(".") + 1));
                                            }
                                        }
                                    }
                                }
                                Timber.d(newArray.toString());
                                // replaceAll rewrites every module.exports assignment in the text
                                // with the filtered array, not just the first match.
                                jsContent = jsContent.replaceAll("module.exports = (.*?);", "module.exports = " + newArray.toString() + ";");
                            }
                        }

                        //定义TOP OF METADATA 内容正则
                        Pattern metadataPattern = Pattern.compile("// TOP OF METADATA(.*?);", Pattern.CASE_INSENSITIVE);
                        Matcher metadataMatcher = metadataPattern.matcher(jsContent);

                        //仅保留TOP OF METADATA 列出的插件
                        if (metadataMatcher.find()) {
                            String match = metadataMatcher.group(1);
                            if (!TextUtils.isEmpty(match)) {
                                JSONObject newObject = new JSONObject();
                                JSONObject jsonObject = new JSONObject(match.trim());
                                Iterator<String> it = jsonObject.keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    if (injectPlugins.contains(key)) {
                                        String value = jsonObject.getString(key);
                                        newObject.put(key, value);
                                    }
                                }

                                Timber.d(newObject.toString());
                                // This replacement pattern runs from the TOP to the BOTTOM OF
                                // METADATA marker, so both markers and everything between them
                                // become the filtered object followed by a semicolon.
                                jsContent = jsContent.replaceAll("// TOP OF METADATA(.*?)// BOTTOM OF METADATA", newObject.toString() + ";");
                            }
                        }

                        //添加默认服务
                        for (String defaultPluginService : DEFAULT_PLUGIN_SERVICES) {
                            if (!pluginServices.contains(defaultPluginService)) {
                                pluginServices.add(defaultPluginService);
                            }
                        }

                        return jsContent;
                    }
                })
                .map(new Function<String, WebConfig>() {
                    @Override
                    public WebConfig apply(String jsContent) {
                        //内容含有 "// all plugins" 标记时清空服务列表
                        if (jsContent.contains("// all plugins")) {
                            webConfig.setPluginServices(null);
                        }

                        //获取注入的插件ID
                        final List<String> injectPlugins = webConfig.getInjectPlugins();

                        //比较两次的注入插件列表是否相同，不同则删除本地文件
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        // The stored value is the List.toString form of the previous plugin list,
                        // e.g. "[a, b]". It is empty on the first run, and "[b, a]" differs from
                        // "[a, b]", so a leftover folder built for another list, or for another
                        // order of the same list, is deleted and rebuilt.
                        String injectPluginsCache = preferences.getString("injectPlugins", "");
                        if (injectPluginsCache != null && !injectPluginsCache.equals(injectPlugins.toString())) {
                            if (destDir.exists()) {
                                IOUtils.delFileOrFolder(destDir);
                            }
                        }

                        //如果bundle已经迁移过，则不再迁
                        if (destDir.exists()) {
                            return webConfig;
                        }
                        File[] wwwFiles = wwwDir.listFiles();
                        if (wwwFiles == null) {
                            // Thrown before the preference is written or the folder is created, so
                            // the next run tries again.
                            throw new IllegalStateException("Cannot list " + wwwDir.getAbsolutePath());
                        }
                        //缓存这次注入的插件列表
                        preferences.edit().putString("injectPlugins", injectPlugins.toString()).apply();

                        //创建目录
                        IOUtils.createFolder(destDir);
                        //复制cordova-js-src, cordova.js, cordova_plugins.js文件及注入的插件
                        for (File file : wwwFiles) {
                            String name = file.getName();
                            //复制cordova-js-src, cordova.js, cordova_plugins.js文件
                            switch (name) {
                                case "cordova-js-src":
                                case "cordova.js":
                                case "cordova_plugins.js": {
                                    FileManager.copy(file, new File(destDir, name));
                                }
                                break;
                                case "plugins": {
                                    // Only plugin folders whose names equal an injected plugin ID
                                    // are copied, each into destDir/plugins/<id>.
                                    File[] files = file.listFiles(new FileFilter() {
                                        @Override
                                        public boolean accept(File pathname) {
                                            return injectPlugins.contains(pathname.getName());
                                        }
                                    });
                                    File fo = new File(destDir, name);
                                    for (File f : files) {
                                        FileManager.copy(f, new File(fo, f.getName()));
                                    }
                                }
                                break;
                            }
                        }
                        //覆盖cordova_plugins.js
                        File pluginFile = new File(destDir, "cordova_plugins.js");
                        FileOutputStream fileOutputStream = null;
                        OutputStreamWriter outputStreamWriter = null;
                        BufferedWriter bufferedWriter = null;
                        try {
                            fileOutputStream = new FileOutputStream(pluginFile);
                            outputStreamWriter = new OutputStreamWriter(fileOutputStream, Charset.forName("UTF-8"));
                            bufferedWriter = new BufferedWriter(outputStreamWriter);
                            bufferedWriter.write(jsContent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            IOUtils.closeQuietly(bufferedWriter);
                            IOUtils.closeQuietly(outputStreamWriter);
                            IOUtils.closeQuietly(fileOutputStream);
                        }

                        // The same WebConfig instance parsed in execute is what the subscriber
                        // receives.
                        return webConfig;
                    }
                });
    }
}
