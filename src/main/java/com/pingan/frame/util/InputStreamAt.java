package com.pingan.frame.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content of a multipart file part, from a file or from bytes in memory.
 */
public class InputStreamAt {

    private final File mFile;
    private final byte[] mBytes;
    private final boolean mDeleteWhenClosed;

    private InputStreamAt(File file, byte[] bytes, boolean deleteWhenClosed) {
        mFile = file;
        mBytes = bytes;
        mDeleteWhenClosed = deleteWhenClosed;
    }

    /**
     * @param deleteWhenClosed delete the file once it has been written out
     */
    public static InputStreamAt fromFile(File file, boolean deleteWhenClosed) {
        return new InputStreamAt(file, null, deleteWhenClosed);
    }

    public static InputStreamAt fromString(byte[] bytes) {
        return new InputStreamAt(null, bytes, false);
    }

    public long length() {
        return mFile != null ? mFile.length() : mBytes.length;
    }

    public InputStream open() throws IOException {
        return mFile != null ? new FileInputStream(mFile) : new ByteArrayInputStream(mBytes);
    }

    public void close() {
        if (mFile != null && mDeleteWhenClosed) {
            mFile.delete();
        }
    }
}
