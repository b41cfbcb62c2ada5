/*
 * Holds the result of one upload: the server key, the hash, a download URL built from the host URL
 * and key, and for images the path of the local compressed copy. Constructors that take the reply
 * JSON read key and hash from it and only print JSON errors, so unread fields keep their defaults.
 * createSameResponse copies key, hash and URL onto a response for another request.
 */
package com.pingan.frame.http.upload;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务功能： 文件上传的返回结果<br>
 */

public class HttpUploadResponse extends HttpResponse {

    /**
     * Field names in the upload reply JSON; HttpUploadRequest also reads KEY_HASH to decide
     * success.
     */
    public final static String KEY_FILE_NAME = "key";
    public final static String KEY_HASH = "hash";

    /**
     * Defaults are empty strings, so failed responses return "" rather than null; the image
     * constructor can still set mImageLocalPath to null.
     */
    private String mFileName = ""; // 上传到服务器的名字
    private String mHash = "";
    private String mDownloadUrl = "";
    private String mImageLocalPath = "";

    /**
     * @param stateCode
     *            状态码
     * @param imageLocalPath
     *            本地文件地址
     * @param returnJSON
     *            上传成功后返回的json数值
     * @param hostUrl
     *            服务器的域名地址
     */
    protected HttpUploadResponse(int stateCode, HttpRequest request,String imageLocalPath, JSONObject returnJSON,String hostUrl) {
        super(stateCode,request);
        try {
            // If the key is missing, the exception skips every later assignment, so URL, path and
            // hash stay empty; a missing hash leaves only mHash empty.
            mFileName = returnJSON.getString(KEY_FILE_NAME);
            if(hostUrl != null) {
            	// Example: host "h" and key "k" give "h/k"; a null host, as for private spaces,
            	// leaves only "k".
            	mDownloadUrl = hostUrl + "/" + mFileName;
            }else {
            	mDownloadUrl = mFileName;
            }
            mImageLocalPath = imageLocalPath;
            mHash = returnJSON.getString(KEY_HASH);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * @param stateCode
     *            状态码
     * @param returnJSON
     *            上传成功后返回的json数值
     * @param hostUrl
     *            服务器的域名地址
     */
    protected HttpUploadResponse(int stateCode, HttpRequest request,JSONObject returnJSON,String hostUrl) {
        super(stateCode,request);
        try {
            mFileName = returnJSON.getString(KEY_FILE_NAME);
            if(hostUrl != null) {
            	mDownloadUrl = hostUrl + "/" + mFileName;
            }else {
            	mDownloadUrl = mFileName;
            }
            mHash = returnJSON.getString(KEY_HASH);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param stateCode
     *            状态码
     * @param fileName
     *            上传到服务器的名字
     * @param hash
     *            上传文件的hash值
     * @param downloadUrl
     *            下载地址
     */
    private HttpUploadResponse(int stateCode, HttpRequest request, String fileName, String hash,
                               String downloadUrl) {
        // Used by createSameResponse; the copy's mImageLocalPath stays "".
        super(stateCode,request);
        mFileName = fileName;
        mHash = hash;
        mDownloadUrl = downloadUrl;
    }

    protected HttpUploadResponse(int stateCode, HttpRequest request) {
        super(stateCode,request);
    }

    @Override
    public String toString() {
        String info;
        // Success prints every field; any other state code gives a fixed failure message.
        if (getStateCode() == STATE_SUCCESS) {
            info = "文件上传成功" + "     " + "文件名称:" + mFileName + "  mHash:" + mHash
                    + "  文件地址:" + mDownloadUrl + "  mImageLocalPath:"
                    + mImageLocalPath;
        } else {
            info = "文件上传失败";
        }
        return info;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getHash() {
        return mHash;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    @Override
    public HttpResponse createSameResponse(HttpRequest httpRequest) {
        return new HttpUploadResponse(getStateCode(),httpRequest,getFileName(),mHash,mDownloadUrl);
    }

    public String getImageLocalPath() {
        return mImageLocalPath;
    }

}
