/*
 * Extracts a gzip-compressed tar archive into a destination directory and can report per-entry
 * progress. Every inflate overload ends in the five-argument InputStream version, filling missing
 * arguments with null. The path-based overloads open the file twice so the second stream can count
 * entries first. Extraction skips macOS metadata entries, creates directories, and copies regular
 * files in 1024-byte chunks. Any entry whose path resolves outside the destination is rejected.
 */
package com.evdarix.kioskcore.operation.unpacking;

import android.app.Activity;
import android.util.Log;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class Untargzipper {
    private static final String TAG = "Unpackaging";

    public static void inflate(String archive, String destination) throws IOException {
        Untargzipper.inflate(null, archive, destination, null);
    }

    public static void inflate(Activity activity, String archive, String destination) throws IOException {
        Untargzipper.inflate(activity, archive, destination, (IUntargzListener)null);
    }

    public static void inflate(String archive, String destination, IUntargzListener listener) throws IOException {
        // Two independent streams over the same file: the second one is consumed by the counting
        // pass, so progress is reported.
        Untargzipper.inflate(null, new FileInputStream(archive), destination, listener, new FileInputStream(archive));
    }

    public static void inflate(Activity activity, String archive, String destination, IUntargzListener listener) throws IOException {
        Untargzipper.inflate(activity, new FileInputStream(archive), destination, listener, new FileInputStream(archive));
    }

    public static void inflate(InputStream archive, String destination, InputStream archive2) throws IOException {
        // Without a listener, the counting stream only costs an extra pass over the archive.
        Untargzipper.inflate(null, archive, destination, null, archive2);
    }

    public static void inflate(Activity activity, InputStream archive, String destination, InputStream archive2) throws IOException {
        Untargzipper.inflate(activity, archive, destination, null, archive2);
    }

    public static void inflate(InputStream archive, String destination) throws IOException {
        // With no second stream the entry count stays 0, so no progress is ever reported.
        Untargzipper.inflate(null, archive, destination, null, null);
    }

    public static void inflate(Activity activity, InputStream archive, String destination) throws IOException {
        Untargzipper.inflate(activity, archive, destination, null, null);
    }

    public static void inflate(InputStream archive, String destination, IUntargzListener listener) throws IOException {
        Untargzipper.inflate(null, archive, destination, listener, null);
    }

    public static void inflate(Activity activity, InputStream archive, String destination, IUntargzListener listener) throws IOException {
        Untargzipper.inflate(activity, archive, destination, listener, null);
    }

    public static void inflate(InputStream archive, String destination, IUntargzListener listener, InputStream archive2) throws IOException {
        Untargzipper.inflate(null, archive, destination, listener, archive2);
    }

    public static void inflate(Activity activity, InputStream archive, String destination, IUntargzListener listener, InputStream archive2) throws IOException {

        // Make sure the destination directory exists
        Untargzipper.makeDirectory(new File(destination).getAbsolutePath());

        try {
        // Remains 0 when no second stream is given, which disables every progress call below.
        int numFiles = 0;

        Log.d(TAG, "inflating into " + destination);

        // A second stream over the same archive is only used to count the entries for progress reporting
        TarArchiveInputStream tarArchiveInputStream;
        TarArchiveEntry tarArchiveEntry;
        if (archive2 != null) {
            GZIPInputStream gzipInputStream = new GZIPInputStream(archive2);
            tarArchiveInputStream = new TarArchiveInputStream(gzipInputStream);
            while ((tarArchiveEntry = tarArchiveInputStream.getNextTarEntry()) != null) {
                // Counts every entry that passes the name filter, directories included, matching
                // the filter used in the extraction loop.
                if (Untargzipper.isValidName(tarArchiveEntry.getName())) {
                    ++numFiles;
                }
            }
            tarArchiveInputStream.close();
        }

        GZIPInputStream gzipInputStream = new GZIPInputStream(archive);
        tarArchiveInputStream = new TarArchiveInputStream(gzipInputStream);

        // Starts at 1 because the initial (0, total) report already happened; after N valid
        // entries the last call is (N, N).
        int currFile = 1;
        if (listener != null && numFiles != 0) {
            listener.onUntargzProgress(0, numFiles);
        }

        File destinationDir = new File(destination);
        while ((tarArchiveEntry = tarArchiveInputStream.getNextTarEntry()) != null) {

            // Filtered entries skip the progress step as well, so currFile stays in step with the
            // counted total.
            if (!Untargzipper.isValidName(tarArchiveEntry.getName())) continue;

            if (tarArchiveEntry.isDirectory()) {

                Untargzipper.resolveEntry(destinationDir, tarArchiveEntry.getName()).mkdirs();

            } else if (tarArchiveEntry.isFile()) {
                final long size = tarArchiveEntry.getSize();
                // FileOutputStream does not create parent folders, so a file's directory must
                // already exist from an earlier directory entry or the destination itself.
                final FileOutputStream outStream = new FileOutputStream(Untargzipper.resolveEntry(destinationDir, tarArchiveEntry.getName()));
                try {
                final byte[] buffer = new byte[1024];
                long bytesCopied = 0;
                // Copies exactly the declared entry size in chunks of at most 1024 bytes; a
                // 2500-byte entry is read as 1024, 1024, 452. An early end of stream stops the
                // copy and leaves a shorter file.
                while (bytesCopied < size) {
                    int remainingBytes = (int)(size - bytesCopied);
                    int bytes = Math.max(0, remainingBytes);
                    bytes = Math.min(buffer.length, bytes);
                    if (bytes > 0) {
                        bytes = tarArchiveInputStream.read(buffer, 0, bytes);
                        if (bytes < 0) {
                            break;
                        }
                        outStream.write(buffer, 0, bytes);
                    }
                    bytesCopied += bytes;
                }
                } finally {
                    outStream.close();
                }
            }

            // Reported once per valid entry, including entries that are neither files nor
            // directories and so write nothing.
            if (listener != null && numFiles != 0) {
                listener.onUntargzProgress(currFile, numFiles);
            }

            currFile++;
        }

        // Close the tar.gz archive
        tarArchiveInputStream.close();
        } finally {
            // The caller's streams are closed even on failure, so callers must not reuse them
            // afterwards.
            if (archive != null) archive.close();
            if (archive2 != null) archive2.close();
        }

    }

    /**
     * Rejects macOS archive metadata: anything under the "__MACOSX/" folder and any ".DS_Store"
     * file.
     */
    private static boolean isValidName(String name) {

        if (name.startsWith("__MACOSX/")) return false;
        if (name.endsWith(".DS_Store")) return false;

        return true;

    }

    /**
     * Compares canonical paths to confine entries to the destination. For destination /d, entry
     * "../e/f" resolves to /e/f and throws, aborting the whole extraction. Appending the separator
     * stops /d2 from passing as a child of /d.
     */
    private static File resolveEntry(File destinationDir, String name) throws IOException {
        File target = new File(destinationDir, name);
        String basePath = destinationDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Archive entry is outside of the destination directory: " + name);
        }
        return target;
    }

    private static void makeDirectory(String path) {
        File destDir = new File(path);
        // mkdirs failure is ignored here; a missing directory surfaces later when files are
        // written.
        if (!destDir.isDirectory()) {
            destDir.mkdirs();
        }
    }

}
