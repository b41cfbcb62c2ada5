/*
 * Parts are kept in two parallel lists: each head (boundary line and headers) sits at the same
 * index as its body, which is UTF-8 bytes for a field or an InputStreamAt for a file.
 * getContentLength sums the heads, the bodies, one CRLF per part and the closing boundary, and
 * writeTo emits exactly those bytes in that order, so the two methods must stay in step.
 */
package com.pingan.frame.util;

import com.pingan.frame.http.HttpOperateException;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * multipart/form-data body of text fields and file parts. Its exact length is known before writing,
 * and writing reports upload progress to the request's listener.
 */
public class MultipartEntity {

    private static final byte[] CRLF = {'\r', '\n'};
    private final HttpRequest mRequest;
    /**
     * A random UUID without dashes makes the boundary unlikely to occur inside any part.
     */
    private final String mBoundary = "----PAFrame" + UUID.randomUUID().toString().replace("-", "");
    private final List<byte[]> mHeads = new ArrayList<>();
    /**
     * Holds only byte[] or InputStreamAt; any other type would fail the casts in getContentLength
     * and writeTo.
     */
    private final List<Object> mBodies = new ArrayList<>();

    public MultipartEntity(HttpRequest request) {
        mRequest = request;
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    public void addField(String name, String value) {
        mHeads.add(bytes("--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"));
        // A null value is sent as an empty field.
        mBodies.add(bytes(value == null ? "" : value));
    }

    public void addFile(String name, String contentType, String fileName, InputStreamAt content) {
        mHeads.add(bytes("--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n"));
        mBodies.add(content);
    }

    private static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] tail() {
        return bytes("--" + mBoundary + "--\r\n");
    }

    public long getContentLength() {
        // Example: a field a=1 adds its head, 1 body byte and 2 CRLF bytes on top of the closing
        // boundary's length.
        long length = tail().length;
        for (int i = 0; i < mHeads.size(); i++) {
            Object body = mBodies.get(i);
            length += mHeads.get(i).length + CRLF.length
                    + (body instanceof byte[] ? ((byte[]) body).length : ((InputStreamAt) body).length());
        }
        return length;
    }

    public void writeTo(OutputStream out) throws IOException, HttpOperateException {
        long total = getContentLength();
        long written = 0;
        byte[] buffer = new byte[8192];
        for (int i = 0; i < mHeads.size(); i++) {
            out.write(mHeads.get(i));
            written += mHeads.get(i).length;
            Object body = mBodies.get(i);
            if (body instanceof byte[]) {
                out.write((byte[]) body);
                written += ((byte[]) body).length;
            } else {
                InputStreamAt part = (InputStreamAt) body;
                // The file is opened only now, so its length must not change after
                // getContentLength, or the bytes written would differ from the declared total.
                InputStream in = part.open();
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        written += n;
                        // Progress is posted after each buffer of up to 8192 file bytes; head and
                        // field bytes add to written but post nothing themselves.
                        HttpThread.postUploadProgress(mRequest, written, total);
                    }
                } finally {
                    in.close();
                    // Closing the part may delete its source file, so it runs in finally, after
                    // the stream is closed, whether or not the copy failed.
                    part.close();
                }
            }
            out.write(CRLF);
            written += CRLF.length;
        }
        out.write(tail());
        out.flush();
        // A final report of total out of total is posted even when there were no file parts.
        HttpThread.postUploadProgress(mRequest, total, total);
    }
}
