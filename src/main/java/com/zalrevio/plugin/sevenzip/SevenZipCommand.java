/*
 * Creates 7z archives with Apache Commons Compress and extracts them. compress writes each given
 * file or folder under its own name at the archive root, and add walks folders depth first so that
 * each entry is written and closed before the next one opens. deCompress reads the entries in
 * order and writes each one below the destination directory.
 */
package com.zalrevio.plugin.sevenzip;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 7z (LZMA2) archives: compress files and folders into one archive, or extract an archive.
 */
public class SevenZipCommand {

    public static void compress(String archivePath, String[] files) throws IOException {
        File archive = new File(archivePath);
        File parent = archive.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // A missing input throws from inside the try, so the archive is closed holding the entries
        // added so far.
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            for (String path : files) {
                File file = new File(path);
                if (!file.exists()) {
                    throw new IOException(path + " 不存在");
                }
                // Each top-level input keeps only its own name, e.g. /a/b/docs becomes docs, then
                // docs/x.txt and so on.
                add(out, file, file.getName());
            }
        }
    }

    private static void add(SevenZOutputFile out, File file, String name) throws IOException {
        // Folders get an entry too, with no data, so empty folders are kept when extracted.
        out.putArchiveEntry(out.createArchiveEntry(file, name));
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }
        out.closeArchiveEntry();
        // listFiles returns null for a plain file, so only directories recurse.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                add(out, child, name + "/" + child.getName());
            }
        }
    }

    public static void deCompress(String archivePath, String destDir) throws IOException {
        File dest = new File(destDir);
        // Canonical paths resolve ".." segments, so an entry named ../x is caught by the check
        // below.
        String destPath = dest.getCanonicalPath();
        try (SevenZFile archive = new SevenZFile(new File(archivePath))) {
            SevenZArchiveEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = archive.getNextEntry()) != null) {
                File target = new File(dest, entry.getName());
                String targetPath = target.getCanonicalPath();
                // Rejects any entry that lands outside destDir; the separator suffix stops a
                // sibling such as /out2 from matching /out.
                if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
                    throw new IOException("entry outside destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    int n;
                    // read returns data of the current entry only and -1 at its end, so an empty
                    // entry yields an empty file.
                    while ((n = archive.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
