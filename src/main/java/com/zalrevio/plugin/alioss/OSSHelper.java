/*
 * Wraps the Alibaba OSS Android SDK: getOSSClient builds or reuses an OSSClient whose credential
 * provider reads federation tokens from an OSSOptionsInfo, and the other methods take that client
 * plus an object description to do one blocking transfer or metadata query. upload and download do
 * a single put or get. resumeUpload hands checkpointing to the SDK's resumable upload.
 * resumeDownload issues ranged GETs and appends to a partial local file. head returns the object's
 * raw metadata as JSON. The static client pool is guarded only by getOSSClient's synchronized
 * lock, and SDK and IO failures propagate to the caller.
 */
package com.zalrevio.plugin.alioss;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.Range;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

import timber.log.Timber;

public class OSSHelper {

    /**
     * Pooled clients keyed by endpoint string; being a WeakHashMap, an entry can vanish once no
     * other strong reference to its key remains, in which case getOSSClient simply builds a new
     * client.
     */
    private final static Map<String, OSSClient> OSS_CLIENT_POOL = new WeakHashMap<>();

    /**
     * The options each pooled client was built with; a pooled client is reused only for these.
     */
    private final static Map<OSSClient, OSSOptionsInfo> POOLED_OPTIONS = new WeakHashMap<>();

    /**
     * A positive requestTimeout (seconds) yields a fresh, unpooled client with that timeout, e.g.
     * 15 gives 15000 ms connect and socket timeouts; otherwise a pooled client with 60 s timeouts
     * is returned. Either way the SDK's concurrency is capped at 10 requests with one retry.
     */
    public synchronized static OSSClient getOSSClient(Context context, String endPoint, final OSSOptionsInfo optionsInfo) {
        // The token is read lazily each time the SDK asks, so it reflects whatever stsParams holds
        // at that moment; getOSSFederationToken returns null until STS parameters exist, so
        // checkStsParams should have succeeded first.
        OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() {
                return optionsInfo.getOSSFederationToken();
            }
        };
        OSSClient client;
        if (optionsInfo.getRequestTimeout() > 0) {
            client = new OSSClient(context, endPoint, credentialProvider, new ClientConfiguration() {
                {
                    setConnectionTimeout(optionsInfo.getRequestTimeout() * 1000);
                    setSocketTimeout(optionsInfo.getRequestTimeout() * 1000);
                    setMaxConcurrentRequest(10);
                    setMaxErrorRetry(1);
                }
            });
        } else {
            client = OSS_CLIENT_POOL.get(endPoint);
            // The options check is by identity: a different OSSOptionsInfo instance with equal
            // contents still builds a new client and replaces the pool entry for this endpoint.
            if (client == null || POOLED_OPTIONS.get(client) != optionsInfo) {
                client = new OSSClient(context, endPoint, credentialProvider, new ClientConfiguration() {
                    {
                        setConnectionTimeout(60 * 1000);
                        setSocketTimeout(60 * 1000);
                        setMaxConcurrentRequest(10);
                        setMaxErrorRetry(1);
                    }
                });
                OSS_CLIENT_POOL.put(endPoint, client);
                POOLED_OPTIONS.put(client, optionsInfo);
                Timber.d("new oss client with %s", endPoint);
            }
        }
        // A pooled client is only reused for the options it was built with, so this provider reads
        // tokens from the same options as the one it replaces.
        client.updateCredentialProvider(credentialProvider);
        return client;
    }

    public static void upload(OSSClient oss, OSSObjectBatchInfo.OSSObject ossObject) throws Exception {
        PutObjectRequest putObjectRequest = new PutObjectRequest(ossObject.getBucket(), ossObject.getObjectKey(), ossObject.getObjectLocalPath());
        PutObjectResult putObjectResult = oss.putObject(putObjectRequest);
        Timber.d("upload -----> uploadFilePath: %s, statusCode: %s, eTag: %s", ossObject.getObjectLocalPath(), putObjectResult.getStatusCode(), putObjectResult.getETag());
    }

    /**
     * Creates the parent folder, then copies the whole object body into the local path in 4 KB
     * chunks, overwriting any existing file; a failure mid-copy leaves the bytes written so far.
     */
    public static void download(OSSClient oss, OSSObjectBatchInfo.OSSObject ossObject) throws Exception {
        File file = new File(ossObject.getObjectLocalPath());
        IOUtils.createFolder(file.getParent());
        GetObjectRequest getRequest = new GetObjectRequest(ossObject.getBucket(), ossObject.getObjectKey());
        GetObjectResult getResult = oss.getObject(getRequest);
        Timber.d("download -----> statusCode: %s", getResult.getStatusCode());
        InputStream inputStream = getResult.getObjectContent();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
            Timber.d("download -----> downloadFilePath: %s", ossObject.getObjectLocalPath());
        } finally {
            // Both streams are closed even when the copy throws; the output stream may still be
            // null if opening the file failed.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * The "oss_record" folder under the app's files directory is passed as the SDK's record
     * directory, where it keeps progress so a later call for the same file and object can continue
     * an interrupted upload.
     */
    public static void resumeUpload(Context context, OSSClient oss, OSSObjectInfo ossInfo, OSSProgressCallback<?> progressCallback) throws Exception {
        File file = new File(context.getFilesDir(), "oss_record");
        IOUtils.createFolder(file);
        ResumableUploadRequest resumableUploadRequest = new ResumableUploadRequest(ossInfo.getBucket(), ossInfo.getObjectKey(), ossInfo.getObjectLocalPath(), file.getAbsolutePath());
        resumableUploadRequest.setProgressCallback(progressCallback);
        ResumableUploadResult resumableUploadResult = oss.resumableUpload(resumableUploadRequest);
        Timber.d("resumeUpload -----> uploadFilePath: %s, statusCode: %s, eTag: %s", ossInfo.getObjectLocalPath(), resumableUploadResult.getStatusCode(), resumableUploadResult.getETag());
    }

    /**
     * Example with checkpoint enabled: object 10000 bytes, local file 4000 bytes, downloadLength
     * 2048 gives start 4000 and end 6047, so bytes 4000 to 6047 are appended and progress reports
     * 4000 plus bytes read, out of 10000.
     */
    public static void resumeDownload(OSSClient oss, OSSObjectInfo ossInfo, OSSProgressCallback<?> progressCallback) throws Exception {
        File file = new File(ossInfo.getObjectLocalPath());
        IOUtils.createFolder(file.getParent());
        long contentLength = -1;
        long start = 0;
        long end = -1;
        if (ossInfo.isEnableCheckPoint()) {
            HeadObjectRequest headObjectRequest = new HeadObjectRequest(ossInfo.getBucket(), ossInfo.getObjectKey());
            HeadObjectResult headObjectResult = oss.headObject(headObjectRequest);
            contentLength = headObjectResult.getMetadata().getContentLength();
            // Continue after the existing partial file; restart when it is already complete
            if (file.exists() && file.isFile()) {
                start = file.length();
                if (start >= contentLength) {
                    // Note that this mutates the caller's ossInfo, so the file is later opened for
                    // overwrite and stays non-checkpointed for any further call with the same
                    // object.
                    ossInfo.setEnableCheckPoint(false);
                    start = 0;
                }
            }
            // Limit this chunk to downloadLength bytes, at least 1024
            if (ossInfo.getDownloadLength() > 0) {
                if (ossInfo.getDownloadLength() < 1024) {
                    end = start + 1023;
                } else {
                    end = start + ossInfo.getDownloadLength() - 1;
                }
            }
        }
        // An end past the object size becomes -1, meaning read to the end; e.g. start 9000 with
        // downloadLength 2048 gives end 11047 > 10000, so the range is 9000 to end. With
        // checkpoint disabled both end and contentLength are -1, giving a full-object range 0 to
        // -1.
        Range range = new Range(start, end <= contentLength ? end : -1);
        Timber.d("resumeDownload -----> range: %s", range.toString());
        GetObjectRequest getRequest = new GetObjectRequest(ossInfo.getBucket(), ossInfo.getObjectKey());
        getRequest.setRange(range);
        GetObjectResult getResult = oss.getObject(getRequest);
        Timber.d("resumeDownload -----> statusCode: %s", getResult.getStatusCode());
        long tempLength = getResult.getContentLength();
        // Without a HEAD request the total comes from this response's length, which is the whole
        // object because the range covered all of it.
        if (contentLength <= 0) {
            contentLength = tempLength;
        }
        InputStream inputStream = getResult.getObjectContent();
        FileOutputStream outputStream = null;
        try {
            // Appends only when resuming; otherwise the file is truncated and rewritten from byte
            // 0.
            outputStream = new FileOutputStream(file, ossInfo.isEnableCheckPoint());
            byte[] buffer = new byte[4096];
            int n;
            long currentSize = 0;
            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
                currentSize += n;
                // progressCallback must be non-null, since it is called after every chunk;
                // positions are absolute, offset by start.
                progressCallback.onProgress(null, start + currentSize, contentLength);
            }
            Timber.d("resumeDownload -----> downloadFilePath: %s", ossInfo.getObjectLocalPath());
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Returns every raw response header the SDK exposes for the object, as a JSON object keyed by
     * header name.
     */
    public static JSONObject head(OSSClient oss, OSSObjectInfo ossInfo) throws Exception {
        HeadObjectRequest headObjectRequest = new HeadObjectRequest(ossInfo.getBucket(), ossInfo.getObjectKey());
        HeadObjectResult headObjectResult = oss.headObject(headObjectRequest);
        Timber.d("head -----> statusCode: %s", headObjectResult.getStatusCode());
        ObjectMetadata objectMetadata = headObjectResult.getMetadata();
        Map<String, Object> rawHeader = objectMetadata.getRawMetadata();
        return new JSONObject(rawHeader);
    }
}
