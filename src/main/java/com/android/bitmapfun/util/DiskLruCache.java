package com.android.bitmapfun.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Files in one folder, one per key ("key.0"), capped at maxSize bytes: when a commit goes over the
 * cap, the least recently read or written files are deleted. A key being edited cannot be edited
 * again until its editor commits or aborts.
 */
public final class DiskLruCache {

    private final File mDirectory;
    private final long mMaxSize;
    private final Set<String> mEditing = new HashSet<>();

    private DiskLruCache(File directory, long maxSize) {
        mDirectory = directory;
        mMaxSize = maxSize;
    }

    public static DiskLruCache open(File directory, long maxSize) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        return new DiskLruCache(directory, maxSize);
    }

    public File getDirectory() {
        return mDirectory;
    }

    private File entry(String key) {
        return new File(mDirectory, key + ".0");
    }

    /**
     * @return the entry, or null if the key has none
     */
    public synchronized Snapshot get(String key) throws IOException {
        File file = entry(key);
        if (!file.isFile()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return new Snapshot(file);
    }

    /**
     * @return an editor, or null while another edit of the key is open
     */
    public synchronized Editor edit(String key) throws IOException {
        if (!mEditing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    private synchronized void complete(String key, File tmp, boolean success) {
        mEditing.remove(key);
        if (success) {
            File file = entry(key);
            file.delete();
            tmp.renameTo(file);
            trimToSize();
        } else {
            tmp.delete();
        }
    }

    private void trimToSize() {
        File[] files = mDirectory.listFiles((dir, name) -> name.endsWith(".0"));
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        if (size <= mMaxSize) {
            return;
        }
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : files) {
            if (size <= mMaxSize) {
                break;
            }
            size -= file.length();
            file.delete();
        }
    }

    public final class Snapshot {
        private final File mFile;

        private Snapshot(File file) {
            mFile = file;
        }

        /**
         * Each entry has a single value, index 0.
         */
        public InputStream getInputStream(int index) throws FileNotFoundException {
            return new FileInputStream(mFile);
        }
    }

    public final class Editor {
        private final String mKey;
        private final File mTmp;
        private OutputStream mOut;

        private Editor(String key) {
            mKey = key;
            mTmp = new File(mDirectory, key + ".0.tmp");
        }

        public OutputStream newOutputStream(int index) throws IOException {
            mOut = new FileOutputStream(mTmp);
            return mOut;
        }

        public void commit() throws IOException {
            if (mOut != null) {
                mOut.close();
            }
            complete(mKey, mTmp, mTmp.isFile());
        }

        public void abort() throws IOException {
            if (mOut != null) {
                mOut.close();
            }
            complete(mKey, mTmp, false);
        }
    }
}
