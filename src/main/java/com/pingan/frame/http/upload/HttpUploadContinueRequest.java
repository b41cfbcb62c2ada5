/*
 * Each request object owns one chunk: onPreExecute() reads it from the file at mOffset,
 * getParamData hands it over as the POST body, and onPreExecute(connection) sets the headers that
 * describe it. When the reply arrives, onDoingExecute posts progress and either builds the request
 * for the next offset, sharing url, handler, listener and host prefix, or parses the final JSON.
 * onPostExecute drops the chunk buffer.
 */
package com.pingan.frame.http.upload;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.HttpThread;
import com.pingan.frame.util.Tools;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Uploads a file in chunks of HttpUploadUtil.PUT_CHUNK_SIZE, one POST per chunk with a
 * "Content-Range: bytes start-end/total" header. Each chunk's response continues with the next
 * chunk; the server's JSON reply to the last one ("key", "hash") becomes the HttpUploadResponse.
 */
public class HttpUploadContinueRequest extends HttpRequest {

    private final File mFile;
    private final long mOffset;
    private final String mHostUrl;
    /**
     * Filled by onPreExecute() and cleared by onPostExecute, so the headers and the body must be
     * built between those two calls.
     */
    private byte[] mChunk;

    /**
     * @param hostUrl prefix of the download url built from the returned key; may be null
     */
    public HttpUploadContinueRequest(String url, String filePath, String hostUrl) {
        this(url, new File(filePath), 0, hostUrl);
    }

    private HttpUploadContinueRequest(String url, File file, long offset, String hostUrl) {
        super(url, REQUEST_METHOD_POST);
        mFile = file;
        mOffset = offset;
        mHostUrl = hostUrl;
    }

    @Override
    public boolean isComplete() {
        // A file deleted after construction makes the request incomplete.
        return super.isComplete() && mFile.isFile();
    }

    @Override
    public int getRequestType() {
        return REQUEST_TYPE_UPLOAD;
    }

    @Override
    public HttpResponse onPreExecute() throws Exception {
        long length = mFile.length();
        // With a chunk size C and a file of 2.5C bytes, the offsets run 0, C, 2C and the last
        // chunk holds 0.5C bytes; an offset past the end gives a negative size, clamped to an
        // empty array below.
        int size = (int) Math.min(HttpUploadUtil.PUT_CHUNK_SIZE, length - mOffset);
        mChunk = new byte[Math.max(size, 0)];
        RandomAccessFile file = new RandomAccessFile(mFile, "r");
        try {
            file.seek(mOffset);
            // readFully throws EOFException if the file has shrunk since its length was taken,
            // which fails this chunk.
            file.readFully(mChunk);
        } finally {
            file.close();
        }
        return null;
    }

    @Override
    public void onPreExecute(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // The range is inclusive: offset 0 with 1000 bytes of a 2500-byte file gives "bytes
        // 0-999/2500".
        connection.setRequestProperty("Content-Range",
                "bytes " + mOffset + "-" + (mOffset + mChunk.length - 1) + "/" + mFile.length());
    }

    @Override
    public Object getParamData() {
        return mChunk;
    }

    @Override
    public HttpResponse onDoingExecute(HttpURLConnection connection) throws Exception {
        String body = Tools.inputStream2String(connection.getInputStream());
        // For a 2500-byte file sent in 1000-byte chunks, sent is 1000, then 2000, then 2500, and
        // only 2500 stops the chain; mFile.length() is read again each time, so the file must keep
        // its size during the upload.
        long sent = mOffset + mChunk.length;
        HttpThread.postUploadProgress(this, sent, mFile.length());
        if (sent < mFile.length()) {
            HttpUploadContinueRequest next = new HttpUploadContinueRequest(getUrl(), mFile, sent, mHostUrl);
            next.setHandler(getHandler());
            next.setHttpListener(getHttpListener());
            // The next chunk is read from disk here, before the continuation response is returned.
            next.onPreExecute();
            return new ChunkResponse(this, next);
        }
        // Only the last chunk's reply is parsed; a reply that is not a JSON object makes the
        // JSONObject constructor throw.
        return new HttpUploadResponse(HttpResponse.STATE_SUCCESS, this, new JSONObject(body), mHostUrl);
    }

    @Override
    public void onPostExecute(boolean isSuccess) {
        // Frees the chunk buffer, which can be as large as PUT_CHUNK_SIZE bytes.
        mChunk = null;
    }

    @Override
    public HttpResponse createErrorResponse(int state, HttpRequest request) {
        return new HttpUploadResponse(state, request);
    }

    @Override
    public long getConnectTimeout() {
        return 60000L;
    }

    @Override
    public long getReadTimeout() {
        return 60000L;
    }

    @Override
    public int getFirstLevel() {
        return mFirstLevel;
    }

    /**
     * Intermediate result that only hands on the next chunk.
     */
    private static class ChunkResponse extends HttpResponse {
        ChunkResponse(HttpRequest request, HttpRequest next) {
            super(STATE_SUCCESS, request, next);
        }

        @Override
        public HttpResponse createSameResponse(HttpRequest request) {
            // The copy still points at the same next request, now attached to the given request.
            return new ChunkResponse(request, getHttpContinueRequest());
        }
    }
}
