/*
 * Downloads a remote file to a local save path and records where it was stored, so a later request
 * with the same cache key can reuse the local copy. onPreExecute() first checks the download cache
 * under mCacheXmlUrl; on a hit it returns a success response with the local path, otherwise it
 * sets the GET URL either from the file name or from a token. onPreExecute(conn) adds a Range
 * header for an entry marked as still downloading. onDoingExecute streams the body to disk, or
 * into memory for bitmap requests when the disk lacks room, and then calls the overridable
 * executeContent, which registers the result in the cache.
 */
package com.pingan.frame.http.download;

import android.content.Context;

import com.pingan.frame.http.HttpHelper;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.HttpThread;
import com.pingan.frame.http.bitmap.HttpBitmapRequest;
import com.pingan.frame.http.listener.TokenCallback;
import com.pingan.frame.http.upload.AuthPolicy;
import com.pingan.frame.util.AppFluxLog;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.DownloadFileSaveUtil;
import com.pingan.frame.util.FileUtil;
import com.pingan.frame.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;

public class HttpDownloadRequest extends HttpRequest {
    public static final String STYLE_NAME_VIDEO_LOW = "android_low";

    public static final String STYLE_NAME_VIDEO_HIGH = "android_high";

    public static final String STYLE_NAME_VIDEO_NORMAL = "android";

    private final String TAG = "HttpDownloadRequest";

    protected Context mContext;

    private final String mSavePath;

    private final String mStyleName;

    private final String mFileName;

    private final TokenCallback mTokenCallback;

    /**
     * Key for every download-cache lookup and save: the file name, plus the style name if one is
     * given, plus any name later appended by setSaveFileName.
     */
    protected String mCacheXmlUrl;

    private String mSaveFileName;

    private String mSaveFilePath;

    private boolean isNeedContinueDownload = false;

    private DownloadFileSaveUtil.DownloadFileSave mDownloadFileSave;

    /**
     * Stays -1 until onDoingExecute reads Content-Length; HttpURLConnection also reports -1 when
     * that header is absent.
     */
    protected long mContentLength = -1;

    public HttpDownloadRequest(Context context, String fileName,
            String savePath) {
        super(null, "GET");
        mContext = context;

        // Null arguments become "" so that isComplete and equals can call string methods without
        // null checks.
        mSavePath = savePath == null ? "" : savePath;
        mFileName = fileName == null ? "" : fileName;
        mStyleName = "";
        mTokenCallback = null;
        mCacheXmlUrl = mFileName;
    }

    public HttpDownloadRequest(Context context, String fileName,
            String savePath, TokenCallback tokenCallback) {
        super(null, "GET");
        mContext = context;
        mSavePath = savePath == null ? "" : savePath;
        mFileName = fileName == null ? "" : fileName;
        mStyleName = "";
        mTokenCallback = tokenCallback;
        mCacheXmlUrl = mFileName;
    }

    public HttpDownloadRequest(Context context, String fileName,
            String savePath, String styleName, TokenCallback tokenCallback) {
        super(null, "GET");
        mContext = context;
        mSavePath = savePath == null ? "" : savePath;
        mFileName = fileName == null ? "" : fileName;
        mStyleName = styleName == null ? "" : styleName;
        mTokenCallback = tokenCallback;

        // The key joins the two names with no separator, e.g. "v.mp4" and "android_low" give
        // "v.mp4android_low", unlike the URL built in onPreExecute, which inserts "/".
        if (!Tools.isEmpty(styleName)) {
            mCacheXmlUrl = mFileName + mStyleName;
        } else {
            mCacheXmlUrl = "" + mFileName;
        }
    }

    public String getStyleName() {
        return mStyleName;
    }

    public String getSavePath() {
        return mSavePath;
    }

    public String getFileName() {
        return mFileName;
    }

    @Override
    public boolean isComplete() {
        // Because the constructors turn null into "", these emptiness checks also reject null file
        // names and save paths.
        if (Tools.isEmpty(mFileName)) {
            AppLog.e(TAG, "httpFrame 下载地址不能为空");
            return false;
        }
        if (Tools.isEmpty(mSavePath)) {
            AppLog.e(TAG, "httpFrame 下载完成后的保存地址不能为空");
            return false;
        }
        return true;
    }

    @Override
    public int getFirstLevel() {
        return mFirstLevel;
    }

    @Override
    public int getRequestType() {
        return REQUEST_TYPE_DOWNLOAD;
    }

    @Override
    public HttpResponse createErrorResponse(int stateCode,
            HttpRequest queryData) {
        // Error responses carry no file path, so getFilePath on them returns null.
        return new HttpDownloadResponse(stateCode, queryData);
    }

    @Override
    public HttpResponse onPreExecute() throws Exception {
        // Bitmap requests skip the local-cache lookup and go straight to setting the URL.
        if (!(this instanceof HttpBitmapRequest)) {
            String localPath = DownloadFileSaveUtil.getUsableCachePath(
                    mContext, mCacheXmlUrl);
            if (localPath != null) {
                    AppLog.i(TAG, "httpFrame  threadName:"
                            + Thread.currentThread().getName() + " 已经找到本地路径的文件无需下载");

                return new HttpDownloadResponse(HttpResponse.STATE_SUCCESS, this, localPath);
            }
        }

        if (HttpHelper.hasProtocol(mFileName)) {
            if (mStyleName != null && mStyleName.length() > 0) {
                setUrl(mFileName + "/" + mStyleName);
            } else {
                setUrl(mFileName);
            }
        } else {
            setUrl(URLDecoder.decode(getTokenStr()));
        }
        return null;

    }

    /**
     * Without a callback the default token map from AuthPolicy is used; a callback that returns
     * null makes this throw, which fails onPreExecute.
     */
    private HashMap<String, String> getToken() throws Exception {
        if (mTokenCallback == null) {
            return AuthPolicy.getDefaultToken();
        }

        HashMap<String, String> tokenInfo = mTokenCallback.getToken(this);
        if (tokenInfo == null) {
            AppLog.e(TAG, "httpFrame  threadName:"
                    + Thread.currentThread().getName() + "  threadName:"
                    + Thread.currentThread().getName()
                    + " getToken  token 获取失败");
            throw new Exception("httpFrame getToken  token 获取失败");
        }
        return tokenInfo;
    }

    private String getTokenStr() throws Exception {
        HashMap<String, String> tokenInfo = getToken();
        if (tokenInfo == null) {
            AppLog.e(TAG, "httpFrame threadName:"
                    + Thread.currentThread().getName()
                    + " getTokenStr  token 获取失败");
            return null;
        }
        return tokenInfo.get("Token");
    }

    public String getCacheUrl() {
        return mCacheXmlUrl;
    }

    /**
     * Prefers the quoted file name in Content-Disposition and falls back to getFileName when the
     * header or its quoted name is absent. For example, attachment; filename="clip.mp4" gives
     * "clip.mp4", which is then passed to FileUtil.getExtensionName.
     */
    public String getExtension(HttpURLConnection conn) {
        String extension = "";
        String filename = conn
                .getHeaderField("Content-Disposition");
        if (filename != null) {
            // skip past `filename="` and stop at the closing quote
            int start = filename.indexOf("filename=\"");
            // 10 is the length of filename=" ; when that marker is missing, end is forced to -1 so
            // the fallback name is used.
            int end = start < 0 ? -1 : filename.indexOf('"', start + 10);
            extension = end < 0 ? getFileName() : filename.substring(
                    start + 10,
                    end);
        } else {
            extension = getFileName();
        }
        extension = FileUtil.getExtensionName(extension);

        return extension;
    }

    @Override
    public HttpResponse onDoingExecute(HttpURLConnection conn) throws Exception {
        InputStream inStream = conn.getInputStream();
        mContentLength = conn.getContentLength();
        FileOutputStream fileStream = null;
        ByteArrayOutputStream byteStream = null;
        final byte[] buff = new byte[1024];
        int numRead = 0;
        int numWrittenIn = 0;
        String fileExten = getExtension(conn);
        // With an unknown length of -1, any non-negative free size passes this test, so the body
        // goes to disk.
        if (FileUtil.getSDFreeSize(mSavePath) > mContentLength) { // 如果SD卡空间足够保存数据
            AppLog.i(TAG, "httpFrame threadName:"
                    + Thread.currentThread().getName()
                    + " onDoingExecute 手机拥有足够内存，先保存进内存卡中");
            // An explicit save file name wins; otherwise a time-based name is used, with the
            // extension appended only when one was found.
            if (mSaveFileName != null && !mSaveFileName.trim().equals("")) {
                mSaveFilePath = mSavePath
                        + File.separator + mSaveFileName;
            } else {
                mSaveFilePath = mSavePath
                        + File.separator
                        + FileUtil.getTimeMillisFileName();
                if (fileExten != null && fileExten.length() > 0) {
                    mSaveFilePath += "." + fileExten;
                }
            }
            File saveFile = new File(mSaveFilePath);
            // If the file already exists, createNewFile leaves it alone, and FileOutputStream then
            // truncates it before writing.
            saveFile.createNewFile();
            try {
                fileStream = new FileOutputStream(saveFile);
                while ((numRead = inStream.read(buff)) != -1) {
                    numWrittenIn += numRead;
                    fileStream.write(buff, 0, numRead);
                    // Progress is posted after each chunk of up to 1024 bytes, with the running
                    // total and mContentLength, which may be -1.
                    HttpThread.postUploadProgress(this, numWrittenIn,
                            mContentLength);
                }
            } catch (Exception e) {
                // Any read or write error is replaced by this generic exception. The finally block
                // still closes the stream, so the partly written file stays on disk.
                throw new Exception("下载失败   IO流处理出错");
            } finally {
                if (fileStream != null) {
                    fileStream.flush();
                    fileStream.close();
                }
            }
            AppFluxLog.i("AppFluxLog", "上行:"
                    + "未知" + "      下行:"
                    + saveFile.length() + "   时间:"
                    + AppFluxLog.LOG_TIME_FORMAT
                            .format(new Date(System.currentTimeMillis())) + "   url:"
                    + mUrl);
            // The logged traffic figure is the saved file's size on disk, while numWrittenIn
            // counts the bytes read.
            return executeContent(mSaveFilePath, fileExten,
                    numWrittenIn);
        } else {
            // Only bitmap requests fall back to memory; other requests return
            // STATE_MEMORY_NOT_ENOUGH without reading the body.
            if (this instanceof HttpBitmapRequest) { // 采用内存
                AppLog.i(TAG, "httpFrame threadName:"
                        + Thread.currentThread().getName()
                        + " onDoingExecute 手机内存卡空间不足，只能采用内存");
                byteStream = new ByteArrayOutputStream();
                while ((numRead = inStream.read(buff)) != -1) {
                    numWrittenIn += numRead;
                    HttpThread.postUploadProgress(this, numWrittenIn,
                            mContentLength);
                    byteStream.write(buff, 0, numRead);
                }
                // The whole body is held in memory before it is handed on.
                byte[] data = byteStream.toByteArray();
                byteStream.flush();
                byteStream.close();
                AppFluxLog.i("AppFluxLog", "上行:"
                        + "未知" + "      下行:"
                        + data.length + "   时间:"
                        + AppFluxLog.LOG_TIME_FORMAT
                                .format(new Date(System.currentTimeMillis())) + "   url:"
                        + mUrl);
                return executeContent(data, fileExten, numWrittenIn);
            } else {
                return new HttpDownloadResponse(HttpResponse.STATE_MEMORY_NOT_ENOUGH,
                        this);
            }
        }
    }

    /**
     * The base version writes the bytes through FileUtil.saveFile under mSavePath and passes the
     * resulting path on; subclasses can override either executeContent overload.
     */
    protected HttpResponse executeContent(byte[] byteArray, String extension,
            long numWritten) {
        return executeContent(
                FileUtil.saveFile(mSavePath, extension, byteArray), extension,
                numWritten);
    }

    protected HttpResponse executeContent(String filePath, String extension,
            long numWritten) {
        // Stores the path under mCacheXmlUrl, the same key that onPreExecute passes to
        // getUsableCachePath.
        DownloadFileSaveUtil.saveFile(mContext, mCacheXmlUrl, new DownloadFileSaveUtil.DownloadFileSave(
                filePath));
        return new HttpDownloadResponse(HttpResponse.STATE_SUCCESS, this, filePath);
    }

    @Override
    public void onPostExecute(boolean isSucceed) {
        // Only on failure with isNeedContinueDownload set, the partial file path and expected
        // length are saved, keyed by mUrl.
        if (!isSucceed) {
            if (isNeedContinueDownload) {
                DownloadFileSaveUtil.saveFile(mContext,
                        mUrl, new DownloadFileSaveUtil.DownloadFileSave(
                        mSaveFilePath, mContentLength));
            }
        }
    }

    @Override
    public long getConnectTimeout() {
        // Both the connect and read timeouts are 40 seconds.
        return 40000L;
    }

    @Override
    public long getReadTimeout() {
        return 40000L;
    }

    @Override
    public Object getParamData() {
        return null;
    }

    @Override
    public boolean equals(Object data) {
        // Two requests are equal when file name, style name and save path all match; the token
        // callback and save file name are not compared.
        if (data instanceof HttpDownloadRequest) {
            HttpDownloadRequest tmp = (HttpDownloadRequest) data;
            return mFileName.equals(tmp.getFileName())
                    && mStyleName.equals(tmp.getStyleName())
                    && mSavePath.equals(tmp.getSavePath());
        }
        return false;
    }

    /**
     * Each call appends to the cache key, so the name must be set before onPreExecute reads the
     * key. Calling it twice appends twice, e.g. "a.mp4" then "x" then "x" gives "a.mp4xx".
     */
    public void setSaveFileName(String saveFileName) {
        mSaveFileName = saveFileName;
        mCacheXmlUrl = mCacheXmlUrl + saveFileName;
    }

    private void setNeedContinueDownload(boolean isNeedContinueDownload) {
        this.isNeedContinueDownload = isNeedContinueDownload;
    }

    @Override
    public void onPreExecute(HttpURLConnection conn) throws Exception {
        mDownloadFileSave = DownloadFileSaveUtil.getFile(
                mContext, mCacheXmlUrl);
        // 300: download interrupted, resume from the saved length
        if (mDownloadFileSave != null
                && mDownloadFileSave.getDownloaStatus() == DownloadFileSaveUtil.DownloadFileSave.DOWNLOAD_STATUS_DOWNLOADING) {
            // The header is "bytes=" followed by the saved length, e.g. a saved length of 2048
            // gives "bytes=2048".
            conn.setRequestProperty("Range", "bytes="
                    + mDownloadFileSave.mFileLength);
        }
    }

}
