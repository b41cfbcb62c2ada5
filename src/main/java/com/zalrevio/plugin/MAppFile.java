/*
 * Exposes file-system actions to a Cordova web layer: onExecute maps each action name to a
 * handler, which reads its arguments from the first JSON object in args and answers through the
 * CallbackWrapper. Most handlers first call parseBasePath. When a programId is given, it rebuilds
 * the allowed-path list for that program's folder under apps_data. It then checks the requested
 * path with checkPermissions and converts it to an absolute path. The allowed list,
 * permissionsList, is instance state rebuilt by each call of getAllFilePathsJSONObj. It starts
 * empty, so every path check fails until getPathWithProgramId, getAllFilePaths or a request
 * carrying a programId has filled it. Unzipping runs on the Cordova thread pool; every other
 * handler completes synchronously inside onExecute.
 */
package com.zalrevio.plugin;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MD5Utils;
import com.zalrevio.core.util.ZipUtils;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.sevenzip.SevenZipCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Every handler answers once through the wrapper, with success or an error, except handleUnzip,
 * which sends several success messages before the final one.
 */
public class MAppFile extends BaseCordovaPlugin {
    /**
     * Result codes sent by handleUnzip: CODE_START once, CODE_PROGRESS with a percentage after
     * each archive entry, and CODE_FINISH at the end.
     */
    private final int CODE_START = 1;
    private final int CODE_PROGRESS = 2;
    private final int CODE_FINISH = 3;
    /**
     * Selects the key naming in getAllFilePathsJSONObj: TYPE_APP gives short keys such as
     * "sharedDir", TYPE_WORKER gives long keys such as "sharedDirectory".
     */
    private final int TYPE_WORKER = 1;
    private final int TYPE_APP = 2;
    /**
     * Values returned by the "type" action for a directory and for a regular file.
     */
    public static final int FLAG_DIRECTORY = 0;
    public static final int FLAG_FILE = 1;
    /**
     * Root folder of the host program, found by reflection in initialize; it stays null when that
     * lookup fails, and then "getAllFilePaths" omits the www, data and cache entries.
     */
    private String mProgramPath;
    /**
     * Path prefixes under which checkPermissions allows access; getAllFilePathsJSONObj clears and
     * refills it on each call, and both methods lock the plugin instance so a check never iterates
     * over a half-built list.
     */
    private List<String> permissionsList = new ArrayList<>();


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        try {
            // The utility class is loaded by name, so this plugin builds and runs even where that
            // class is absent; in that case the exception is swallowed and mProgramPath keeps its
            // null value.
            Class<?> superAppUtilClass = Class.forName("com.zalrevio.mobileplatform.workbench.util.MSuperAppUtil");
            Method getProgramPathMethod = superAppUtilClass.getMethod("getProgramPath");
            Object pathObject = getProgramPathMethod.invoke(null); // 静态方法，无需实例
            if (pathObject != null) {
                mProgramPath = pathObject.toString();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unrecognized action names return false; every known action returns true, even when its
     * handler reports an error through the callback.
     */
    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callbackWrapper) throws JSONException {
        switch (action) {
            case "getPathWithProgramId":
                getPathWithProgramId(args, callbackWrapper);
                return true;
            case "getAllFilePaths":
                callbackWrapper.success(getAllFilePathsJSONObj(mProgramPath, TYPE_APP));
                return true;
            case "exists":
                exist(args, callbackWrapper);
                return true;
            case "type":
                type(args, callbackWrapper);
                return true;
            case "mkdirs":
                mkdirs(args, callbackWrapper);
                return true;
            case "zipFile":
                handleZip(args, callbackWrapper);
                return true;
            case "unZipFile":
                handleUnzip(args, callbackWrapper);
                return true;
            case "createFile":
                handleCreateFile(args, callbackWrapper);
                return true;
            case "deleteFile":
                handleDelete(args, callbackWrapper);
                return true;
            case "copyFile":
                handleCopyFile(args, callbackWrapper);
                return true;
            case "md5":
                getMD5(args, callbackWrapper);
                return true;
            case "readFile":
                readFile(args, callbackWrapper);
                return true;
            case "appendContent":
                appendContent(args, callbackWrapper);
                return true;
            case "lzmaFile":
                lzmaFile(args, callbackWrapper);
                return true;
            case "unLzmaFile":
                unLzmaFile(args, callbackWrapper);
                return true;
            case "contentsOfDirectory":
                contentsOfDirectory(args, callbackWrapper);
                return true;
        }

        return false;
    }

    /**
     * Resolves the folder filesDir/apps_data/<programId>, creates it, and returns the long-key
     * path set for it; an empty id, an id that resolves outside apps_data, or any exception all
     * give error 1004.
     */
    private void getPathWithProgramId(JSONArray jsonArray, CallbackWrapper callbackWrapper) {
        try {
            String programId = jsonArray.getJSONObject(0).getString("programId");
            if (programId == null || programId.trim().isEmpty()) {
                callbackWrapper.error(1004,"programid错误");
                return;
            }
            File file = new File(cordova.getContext().getFilesDir(), "apps_data" + File.separator + programId);
            // isProgramDir compares canonical paths, so an id such as "../x" resolves outside
            // apps_data and is rejected before any folder is created.
            if (!isProgramDir(file)) {
                callbackWrapper.error(1004,"programid错误");
                return;
            }
            IOUtils.createFolder(file);
            String programPath = file.getPath() + File.separator;
            callbackWrapper.success(getAllFilePathsJSONObj(programPath,TYPE_WORKER));
        } catch (Exception e) {
            e.printStackTrace();
            callbackWrapper.error(1004,"programid错误");
        }

    }

    private synchronized JSONObject getAllFilePathsJSONObj(String programPath, int flag){
        File file = new File(cordova.getContext().getFilesDir(), "apps_shared");
        IOUtils.createFolder(file);
        String sharedDirPath = file.getPath() + File.separator;
        File cacheDir = cordova.getContext().getExternalCacheDir();
        File dataDir = cordova.getContext().getExternalFilesDir("");
        String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        // A missing external directory (null) becomes an empty string; checkPermissions skips
        // empty entries, so such a directory grants no access.
        String externalCacheDirectory = cacheDir == null ? "" : cacheDir.getPath() + File.separator;
        String externalDataDirectory = dataDir == null ? "" : dataDir.getPath() + File.separator;
        // Takes the text before "files" as the app's external storage root, e.g.
        // "/storage/emulated/0/Android/data/pkg/files/" splits into
        // "/storage/emulated/0/Android/data/pkg/" and "/", and the first part is kept; with an
        // empty data dir the split has one element and the result is "".
        String externalApplicationStorageDirectory = externalDataDirectory.split("files").length > 1 ? externalDataDirectory.split("files")[0] : "";

        permissionsList.clear();
        permissionsList.add(sharedDirPath);
        permissionsList.add(rootDir);
        permissionsList.add(externalApplicationStorageDirectory);
        permissionsList.add(externalCacheDirectory);
        permissionsList.add(externalDataDirectory);
        JSONObject pathsJson = new JSONObject();
        try {
            pathsJson.put(flag == TYPE_APP ? "sharedDir" : "sharedDirectory", "file://" + sharedDirPath);
            pathsJson.put("externalRootDirectory", "file://" + rootDir);
            pathsJson.put("externalApplicationStorageDirectory", "file://" + externalApplicationStorageDirectory);
            pathsJson.put("externalCacheDirectory", "file://" + externalCacheDirectory);
            pathsJson.put("externalDataDirectory", "file://" + externalDataDirectory);
        } catch (Exception e) {
        }

        // The program's www, data and cache subfolders are added only when a program path is
        // known; a missing trailing separator is appended first so the joined paths stay well
        // formed.
        if (!TextUtils.isEmpty(programPath)) {
            if (!programPath.endsWith(File.separator)) {
                programPath += File.separator;
            }
            String wwwPath = programPath + "www" + File.separator;
            String dataPath = programPath + "data" + File.separator;
            String cachePath = programPath + "cache" + File.separator;
            permissionsList.add(wwwPath);
            permissionsList.add(dataPath);
            permissionsList.add(cachePath);
            try {
                pathsJson.put(flag == TYPE_APP ? "wwwDir" : "wwwDirectory", "file://" + wwwPath);
                pathsJson.put(flag == TYPE_APP ? "dataDir" : "dataDirectory", "file://" + dataPath);
                pathsJson.put(flag == TYPE_APP ? "cacheDir" : "cacheDirectory", "file://" + cachePath);
            } catch (JSONException e) {
            }
        }

        return pathsJson;
    }

    /**
     * Answers true or false for existence; a path that fails validation gets an error instead and
     * no boolean.
     */
    public void exist(JSONArray args, CallbackWrapper callbackWrapper) throws JSONException {
        String path = parseBasePath(args, "path", callbackWrapper);
        if (path == null) {
            return;
        }
        callbackWrapper.success(new File(path).exists());
    }



    /**
     * Shared entry step for the handlers: returns the absolute path stored under pathKey, or null
     * after an error has already been sent, so callers only need to return on null.
     */
    private String parseBasePath(JSONArray args, String pathKey, CallbackWrapper callbackWrapper) throws JSONException {
        JSONObject jsonObject = args.getJSONObject(0);
        String path = jsonObject.optString(pathKey);
        String programId = jsonObject.optString("programId");

        if(programId!=null && !programId.isEmpty()){
            //当前程序的根目录
            File file = new File(cordova.getContext().getFilesDir(), "apps_data" + File.separator + programId);
            if (!isProgramDir(file)) {
                callbackWrapper.error(1004,"programid错误");
                return null;
            }
            IOUtils.createFolder(file);
            String programPath = file.getPath() +File.separator;
            // Called only for its side effect of rebuilding permissionsList around this program's
            // folder; the returned JSON is discarded.
            getAllFilePathsJSONObj(programPath,TYPE_WORKER);
        }
        // Runs whether or not a programId was given, so without one the check uses whatever list
        // the last rebuild left.
        if (!checkPermissions(path, callbackWrapper)) {
            return null;
        }
        path = FileUtils.getAbsolutePath(path);
        return path;
    }


    /**
     * Answers FLAG_DIRECTORY or FLAG_FILE; a missing path is an error rather than a third value.
     */
    public void type(JSONArray jsonArray, CallbackWrapper callbackWrapper) throws JSONException {
        String parseBasePath = parseBasePath(jsonArray, "path", callbackWrapper);
        if (parseBasePath == null) {
            return;
        }
        File file = new File(parseBasePath);
        if (file.exists()) {
            if (file.isDirectory()) {
                callbackWrapper.success(FLAG_DIRECTORY);
            } else {
                callbackWrapper.success(FLAG_FILE);
            }
        } else {
            callbackWrapper.defError("文件不存在");
        }
    }

    public void mkdirs(JSONArray jsonArray, CallbackWrapper callbackWrapper) throws JSONException {
        String parseBasePath = parseBasePath(jsonArray, "path", callbackWrapper);
        if (parseBasePath == null) {
            return;
        }
        File file = new File(parseBasePath);
        // An existing path counts as success even if it is a regular file, so mkdirs succeeds
        // without creating anything in that case.
        if (file.exists()) {
            callbackWrapper.success();
        } else if (file.mkdirs()) {
            callbackWrapper.success();
        } else {
            callbackWrapper.defError("创建目录失败");
        }
    }


    private synchronized boolean checkPermissions(String path, CallbackWrapper callback) {
        if (path == null || path.isEmpty() || "null".equalsIgnoreCase(path)) {
            callback.defError("path路径不合法");
            return false;
        }
        if (!path.startsWith("file:///") && !path.startsWith("/")) {
            callback.defError("path路径不合法");
            return false;
        }
        String absolutePath = FileUtils.getAbsolutePath(path);
        if (absolutePath != null) {
            File target = new File(absolutePath);
            for (String temp : permissionsList) {
                if (!temp.isEmpty() && isWithin(target, temp, true)) {
                    return true;
                }
            }
        }
        callback.error(10002, "路径错误：没有访问该路径的权限 ");
        return false;
    }

    /**
     * The apps_data folder itself is not accepted (allowBase false), only folders strictly below
     * it.
     */
    private boolean isProgramDir(File programDir) {
        File appsDataDir = new File(cordova.getContext().getFilesDir(), "apps_data");
        return isWithin(programDir, appsDataDir.getPath(), false);
    }

    /**
     * Both sides are made canonical, so ".." segments and symbolic links are resolved before
     * comparing; an IOException from that counts as outside.
     */
    private static boolean isWithin(File file, String basePath, boolean allowBase) {
        try {
            String target = file.getCanonicalPath();
            String base = new File(basePath).getCanonicalPath();
            if (target.equals(base)) {
                return allowBase;
            }
            // Appending the separator prevents a sibling with a longer name from matching, e.g.
            // base "/a/apps_data" gives prefix "/a/apps_data/", which "/a/apps_data2/f" does not
            // start with.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 文件压缩
     *
     */
    public void handleZip(JSONArray jsonArray, CallbackWrapper callbackWrapper) throws JSONException {
        // "path" is the archive to create; the entries of "files" are each checked separately and
        // the first rejected one ends the call, with its error already sent.
        String parseBasePath = parseBasePath(jsonArray, "path", callbackWrapper);
        if (parseBasePath == null) {
            return;
        }
        try {
            // A missing "files" array yields null here, and the resulting exception inside the try
            // is reported as a compression failure.
            JSONArray jsonArrayFiles = jsonArray.getJSONObject(0).optJSONArray("files");
            File[] fileArray = new File[jsonArrayFiles.length()];
            for (int i = 0; i < jsonArrayFiles.length(); i++) {
                if (!checkPermissions(jsonArrayFiles.getString(i), callbackWrapper)) {
                    return;
                }
                String tempPath = FileUtils.getAbsolutePath(jsonArrayFiles.getString(i));
                fileArray[i] = new File(tempPath);
            }
            ZipUtils.zip(new File(parseBasePath), fileArray);
            callbackWrapper.success();
        } catch (Exception e) {
            callbackWrapper.defError("压缩失败:" + StrUtils.transformThrowable(e));
            return;
        }
    }

    /**
     * 文件解压
     *
     * @param jsonArray
     * @param callbackWrapper
     */
    public void handleUnzip(JSONArray jsonArray, CallbackWrapper callbackWrapper) {
        // Extraction runs on the Cordova thread pool so long archives do not block the caller; all
        // results, including errors, are sent from that worker thread.
        cordova.getThreadPool().submit(() -> {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                String srcPath = jsonObject.optString("srcPath");
                String destPath = jsonObject.optString("destPath");
                // optString returns "" for a missing key, and a JSON null can arrive as the text
                // "null", so both forms are rejected with a message naming the field.
                if ("null".equals(srcPath) || TextUtils.isEmpty(srcPath)) {
                    callbackWrapper.defError("srcPath不能为空");
                    return;
                }
                if ("null".equals(destPath) || TextUtils.isEmpty(destPath)) {
                    callbackWrapper.defError("destPath不能为空");
                    return;
                }
                // The source passes through parseBasePath, which may rebuild the allowed list from
                // programId, before the destination is checked against that list.
                String tempSrcPath = parseBasePath(jsonArray, "srcPath", callbackWrapper);
                if (tempSrcPath == null) {
                    return;
                }
                if (!checkPermissions(destPath, callbackWrapper)) {
                    return;
                }
                destPath = FileManager.getAbsolutePath(destPath);
                // setRunInThread(false) keeps zip4j working on this worker thread, so each
                // extractFile returns only when that entry is written and the progress count stays
                // in step.
                ZipFile zipFile = new ZipFile(tempSrcPath);
                zipFile.setCharset(StandardCharsets.UTF_8);
                zipFile.setRunInThread(false);
                if (!zipFile.isValidZipFile()) {
                    callbackWrapper.defError("压缩文件不合法,可能被损坏.");
                    return;
                }
                File destDir = new File(destPath);
                if (destDir.isDirectory() && !destDir.exists()) {
                    destDir.mkdir();
                }
                // The start and progress messages are sent with keep(true); only the final
                // CODE_FINISH message is sent without it.
                callbackWrapper.keep(true).success(CODE_START, "start");
                List<FileHeader> headerList = zipFile.getFileHeaders();
                // Progress is integer division over all entries, skipped ones included, e.g. 3
                // entries give 33, 66 and 100; an empty archive skips the loop, so there is no
                // division by zero.
                int size = headerList.size();
                for (int i = 0; i < size; i++) {
                    FileHeader fileHeader = headerList.get(i);
                    // Entries under "__MACOSX" and directory entries are not extracted but still
                    // advance the progress count.
                    if (fileHeader.getFileName().startsWith("__MACOSX")) {
                        callbackWrapper.keep(true).success(CODE_PROGRESS, 100 * (i + 1) / size);
                        continue;
                    }
                    if (fileHeader.isDirectory()) {
                        callbackWrapper.keep(true).success(CODE_PROGRESS, 100 * (i + 1) / size);
                        continue;
                    }
                    zipFile.extractFile(fileHeader, destPath);
                    callbackWrapper.keep(true).success(CODE_PROGRESS, 100 * (i + 1) / size);
                }
                callbackWrapper.success(CODE_FINISH, "false");
            } catch (Exception e) {
                e.printStackTrace();
                callbackWrapper.defError("解压失败:" + StrUtils.transformThrowable(e));
            }
        });
    }

    /**
     * 创建文件
     */
    public void handleCreateFile(JSONArray jsonArray, CallbackWrapper callbackWrapper) throws JSONException {
        // Writes "content" through FileUtils.generateFile; a missing "content" key becomes an
        // empty string.
        String path = parseBasePath(jsonArray, "path", callbackWrapper);
        if (path == null) {
            return;
        }
        File newFile = new File(path);
        JSONObject jsonObj = jsonArray.getJSONObject(0);
        String content = jsonObj.optString("content");
        try {
            FileUtils.generateFile(newFile, content);
            callbackWrapper.success();
        } catch (IOException e) {
            Timber.e("文件创建失败:%s", e.getMessage());
            e.printStackTrace();
            callbackWrapper.defError("文件创建失败:" + StrUtils.transformThrowable(e));
        }
    }

    /**
     * 文件删除
     */
    public void handleDelete(JSONArray jsonArray, CallbackWrapper callbackWrapper) throws JSONException {
        // Success or failure follows only the boolean from FileUtils.deleteFile.
        String path = parseBasePath(jsonArray, "path", callbackWrapper);
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (FileUtils.deleteFile(file)) {
            callbackWrapper.success();
        } else {
            callbackWrapper.defError("删除失败");
        }
    }

    /**
     * 文件复制
     *
     * @param jsonArray
     * @param callbackWrapper
     */
    public void handleCopyFile(JSONArray jsonArray, CallbackWrapper callbackWrapper) throws JSONException {
        // The destination is read before parseBasePath so that both paths come from the same
        // argument object; the destination is checked after the source, against the list
        // parseBasePath may have just rebuilt.
        JSONObject jsonObj = jsonArray.getJSONObject(0);
        String dstPath = jsonObj.optString("dstPath");
        boolean delete = jsonObj.optBoolean("delete");
        String srcPath = parseBasePath(jsonArray, "srcPath", callbackWrapper);
        if (srcPath == null) {
            return;
        }
        String absoluteDstPath = FileUtils.getAbsolutePath(dstPath);
        if (!checkPermissions(dstPath, callbackWrapper)) {
            return;
        }
        try {
            if (FileUtils.copy(srcPath, absoluteDstPath)) {
                // With "delete" true the source is removed only after a successful copy, turning
                // the call into a move.
                if (delete) {
                    FileUtils.deleteFile(new File(srcPath));
                }
                callbackWrapper.success();
            } else {
                callbackWrapper.defError("复制失败");
            }
        } catch (IOException e) {
            Timber.e("复制操作失败：%s", e);
            callbackWrapper.defError("操作失败：" + StrUtils.transformThrowable(e));
        }

    }

    /**
     * Answers with the string from MD5Utils.calculateBase64Md5 for an existing path; a missing
     * file gives "file not exists".
     */
    public void getMD5(JSONArray jsonArray, CallbackWrapper callbackWrapper) throws JSONException {
        String path = parseBasePath(jsonArray, "path", callbackWrapper);
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            try {
                callbackWrapper.success(MD5Utils.calculateBase64Md5(path));
            } catch (IOException e) {
                Timber.e("getMD5: %s", e);
                callbackWrapper.defError("getMD5:" + e.toString());
            }
        } else {
            callbackWrapper.defError("file not exists");
        }
    }

    /**
     * 读取文件内容
     *
     * @param jsonArray
     * @param callbackWrapper
     * @throws JSONException
     */
    public void readFile(JSONArray jsonArray, CallbackWrapper callbackWrapper) throws JSONException {
        String path = parseBasePath(jsonArray, "path", callbackWrapper);
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            // Reads the whole file into memory in 1024-byte chunks; the try-with-resources also
            // closes the stream if reading fails.
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] bytes = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len;
                while ((len = fis.read(bytes)) != -1) {
                    baos.write(bytes, 0, len);
                }
                baos.close();
                fis.close();
                // Bytes are decoded with the platform default charset, since no charset is passed.
                callbackWrapper.success(new String(baos.toByteArray()));
            } catch (Exception e) {
                callbackWrapper.defError("read fail:" + StrUtils.transformThrowable(e));
            }
        } else {
            callbackWrapper.defError("file not exists");
        }
    }

    /**
     * 文件内容追加
     *
     * @param jsonArray
     * @param callbackWrapper
     * @throws JSONException
     */
    public void appendContent(JSONArray jsonArray, CallbackWrapper callbackWrapper) throws JSONException {
        // Appends to an existing file or creates it with the content; the success answer carries
        // no value.
        String path = parseBasePath(jsonArray, "path", callbackWrapper);
        if (path == null) {
            return;
        }
        JSONObject jsonObject = jsonArray.getJSONObject(0);
        String content = jsonObject.optString("content");
        // An empty "content" is refused, so this action never creates an empty file.
        if (TextUtils.isEmpty(content)) {
            callbackWrapper.defError("content不能为空");
            return;
        }
        File file = new File(path);
        try {
            // FileWriter is opened in append mode (second argument true), so existing bytes are
            // kept and the content is copied after them in 1024-character pieces.
            if (FileUtils.isExistFile(path)) {
                try (FileWriter fw = new FileWriter(file, true)) {
                    int count = 0;
                    char[] buffer = new char[1024];
                    Reader in = new StringReader(content);
                    while ((count = in.read(buffer)) != -1) {
                        fw.write(buffer, 0, count);
                    }
                    fw.flush();
                    fw.close();
                    in.close();
                }
            } else {
                FileUtils.generateFile(file, content);
            }
            callbackWrapper.success();
        } catch (IOException e) {
            callbackWrapper.defError("appendWrite fail:" + StrUtils.transformThrowable(e));
        }

    }

    /**
     * 7z压缩文件
     *
     * @param jsonArray
     * @param callbackWrapper
     */
    public void lzmaFile(JSONArray jsonArray, CallbackWrapper callbackWrapper) throws JSONException {
        // 7z counterpart of handleZip: the same argument layout and per-file permission check,
        // with the work done by SevenZipCommand.compress.
        String parseBasePath = parseBasePath(jsonArray, "path", callbackWrapper);
        if (parseBasePath == null) {
            return;
        }
        JSONArray sourceFileList = jsonArray.getJSONObject(0).optJSONArray("files");
        try {
            String[] fileArray = new String[sourceFileList.length()];
            for (int i = 0; i < sourceFileList.length(); i++) {
                if (!checkPermissions(sourceFileList.getString(i), callbackWrapper)) {
                    return;
                }
                fileArray[i] = FileUtils.getAbsolutePath(sourceFileList.getString(i));
            }
            SevenZipCommand.compress(parseBasePath, fileArray);
            callbackWrapper.success();
        } catch (Exception e) {
            callbackWrapper.defError("7z压缩失败:" + StrUtils.transformThrowable(e));
        }
    }

    /**
     * 7z文件解压
     *
     * @param jsonArray
     * @param callbackWrapper
     */
    public void unLzmaFile(JSONArray jsonArray, CallbackWrapper callbackWrapper) throws JSONException {
        // Reads the destination from "desPath", while handleUnzip uses "destPath"; callers must
        // send the key each action expects.
        String parseBasePath = parseBasePath(jsonArray, "srcPath", callbackWrapper);
        if (parseBasePath == null) {
            return;
        }
        JSONObject jsonObject = jsonArray.getJSONObject(0);
        String desPath = jsonObject.optString("desPath");
        try {
            // An empty or missing "desPath" fails this check with the invalid-path error before
            // any extraction starts.
            if (!checkPermissions(desPath, callbackWrapper)) {
                return;
            }
            SevenZipCommand.deCompress(parseBasePath, FileUtils.getAbsolutePath(desPath));
            callbackWrapper.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackWrapper.defError("解压失败:" + StrUtils.transformThrowable(e));
        }
    }

    /**
     * 获取指定文件夹下的所有文件及文件夹
     *
     * @param jsonArray
     * @param callbackWrapper
     * @throws JSONException
     */
    public void contentsOfDirectory(JSONArray jsonArray, CallbackWrapper callbackWrapper) throws JSONException {
        // Lists only the direct children of the folder, one JSON object each, in the order
        // File.listFiles returns them.
        String parseBasePath = parseBasePath(jsonArray, "path", callbackWrapper);
        if (parseBasePath == null) {
            return;
        }
        File file = new File(parseBasePath);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                JSONArray array = new JSONArray();
                // listFiles returns null on an I/O error; that case and an empty folder both
                // answer with an empty array.
                if (files != null && files.length > 0) {
                    for (File temp : files) {
                        array.put(fileFormatForJson(temp));
                    }
                }
                callbackWrapper.success(array);
            } else {
                callbackWrapper.defError("无效的文件夹路径");
            }
        } else {
            callbackWrapper.defError("指定的文件夹路径不存在");
        }
    }

    /**
     * Describes one entry; "length" comes from FileUtils.getDirOrFileSize, so for folders it is
     * that helper's total rather than File.length.
     */
    private JSONObject fileFormatForJson(File file) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Folder URLs end with "/" and file URLs do not, the same trailing-separator form that
        // getAllFilePathsJSONObj uses for its folder entries.
        jsonObject.put("path", file.isDirectory() ? ("file://" + file.getAbsolutePath() + "/") : ("file://" + file.getAbsolutePath()));
        jsonObject.put("name", file.getName());
        jsonObject.put("isFile", file.isFile());
        jsonObject.put("isHidden", file.isHidden());
        jsonObject.put("isDirectory", file.isDirectory());
        jsonObject.put("lastModified", file.lastModified());
        jsonObject.put("length", FileUtils.getDirOrFileSize(file));
        return jsonObject;
    }


}
