/*
 * Carries a download's state code and, for responses built with one, the local file path; error
 * responses leave the path null. createSameResponse copies both onto a response for another
 * request.
 */
package com.pingan.frame.http.download;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;

public class HttpDownloadResponse extends HttpResponse {

    private String mFilePath;

    protected HttpDownloadResponse(int stateCode, HttpRequest queryData) {
        super(stateCode, queryData);
    }

    protected HttpDownloadResponse(int stateCode, HttpRequest queryData,
            String filePath) {
        super(stateCode, queryData);
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    @Override
    public String toString() {
        // The path appears in the text only when the state is STATE_SUCCESS.
        if (getStateCode() == STATE_SUCCESS)
            return "文件下载成功     保存到地址:" + mFilePath;
        else
            return "文件下载失败";
    }

    @Override
    public HttpResponse createSameResponse(HttpRequest queryData) {
        return new HttpDownloadResponse(getStateCode(), queryData, mFilePath);
    }

}
