package com.evdarix.ml451.core.additions;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.evdarix.ml451.core.activity.ML451Activity;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Files {

    /**
     * Remove file or directory recursively
     *
     * @param file the file or directory to delete
     */
    public static void deleteRecursive(File file) {
        // Symbolic paths resolve to absolute ones before the walk.
        deleteRecursive(file.getAbsolutePath());
    }

    /**
     * Remove file or directory recursively
     *
     * @param filePath the path of file or directory to delete
     */
    public static void deleteRecursive(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // Children go first, because File.delete does not remove a directory that still has
            // entries.
            for (String name : file.list()) {
                deleteRecursive(new File(filePath, name).getAbsolutePath());
            }
        }
        file.delete();
        Log.v("451", "deleted " + file.getAbsolutePath());
    }

    /**
     * Copy file or directory recursively
     *
     * @param fromFilePath the path of file or directory to copy
     * @param toFilePath the path of the copied file or directory
     */
    public static boolean copyRecursive(String fromFilePath, String toFilePath) {
        // Accepts both disk paths and "/android_asset/..." paths. Stops at the first failed entry
        // and leaves what was already copied.
        if (isPathDirectory(fromFilePath)) {
            // a directory
            File to = new File(toFilePath);
            // A plain file at the target would block mkdirs, so it is deleted first.
            if (to.exists() && !to.isDirectory()) {
                to.delete();
            }
            to.mkdirs();
            for (String name : getListOfFilesForPath(fromFilePath)) {
                if (!copyRecursive(fromFilePath + "/" + name, toFilePath + "/"
                        + name)) {
                    Log.e("451", "Unable to copy " + fromFilePath + "/"
                            + name + " to " + toFilePath + "/" + name);
                    return false;
                }
            }
            return true;
        }
        // a file
        return copy(fromFilePath, toFilePath);
    }

    /**
     * Copy file
     *
     * @param fromFile the path of file to copy
     * @param toFile the path of the copied file
     */
    public static boolean copy(String fromFile, String toFile) {
        boolean copied = false;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = getStreamFromURL("file://" + fromFile);
            // The existing target is removed first, even if it is a directory.
            if (new File(toFile).exists()) {
                deleteRecursive(toFile);
            }
            new File(toFile).getParentFile().mkdirs();
            out = new FileOutputStream(toFile, false);
            long read = IOUtils.copy(in, out);
            if (read <= 0) {
                Log.w("451", "Nothing copied from " + fromFile + " to " + toFile);
            }
            // Success means only that the target exists. A zero-byte copy still returns true.
            copied = new File(toFile).exists();
        } catch (Throwable e) {
            Log.e("451", "Unable to copy " + fromFile + " to " + toFile);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        return copied;
    }

    /**
     * Return file output stream
     *
     * @param filePath the path of file
     */
    public static FileOutputStream getOutputStream(String filePath) {
        return getOutputStream(new File(filePath));
    }

    /**
     * Return file output stream
     *
     * @param file the file
     */
    public static FileOutputStream getOutputStream(File file) {
        FileOutputStream outputStream = null;
        try {
            // Returns null when the file cannot be opened, so callers must check.
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return outputStream;
    }

    /**
     * Return file input stream
     *
     * @param filePath the path of file
     */
    public static FileInputStream getInputStream(String filePath) {
        return getInputStream(new File(filePath));
    }

    /**
     * Return file input stream
     *
     * @param file the file
     */
    public static FileInputStream getInputStream(File file) {
        FileInputStream inputStream = null;
        try {
            // Returns null when the file is missing or unreadable.
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
        }
        return inputStream;
    }

    /**
     * Copy file from given URL to device
     * @param sourceUrl source file at given URL
     * @return application's external directory path of copied file
     */
    public static String copyToSD(String sourceUrl) {
        // The file name comes from MD5.encode of the URL, so the same URL always maps to the same
        // file under raw/.
        return copyToSD(sourceUrl, MD5.encode(sourceUrl));
    }

    /**
     * Copy file from given URL to device
     * @param sourceUrl source file at given URL
     * @param destinationFileName destination file name
     * @return application's external directory path of copied file
     */
    public static String copyToSD(String sourceUrl, String destinationFileName) {
        String filePath = null;
        File f;
        InputStream in = null;
        OutputStream out = null;
        String path = ML451Activity.getCurrent().getBaseContext().getExternalFilesDir(null) + "/raw/";
        // Sources already inside the external files directory are not copied; their own path is
        // returned.
        if (!Uri.parse(sourceUrl).getPath().startsWith(ML451Activity.getCurrent().getBaseContext().getExternalFilesDir(null) + "/")) {
            try {
                f = new File(path + destinationFileName);
                if (f.exists()) {
                    try {
                        f.delete();
                    } catch (Throwable t) {
                    }
                }
                createDirectoryAtPath(path);
                boolean canWrite = createDirectoryAtPath(path);

                if (canWrite) {
                    in = getStreamFromURL(sourceUrl);
                    out = new FileOutputStream(path + destinationFileName);
                    if (in == null) {
                        out.close();
                        // Returns null here and leaves an empty file behind.
                        return filePath;
                    }
                    byte buf[] = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.flush();
                    out.close();
                    return path + destinationFileName;
                } else {
                    Log.d("451", "cant write");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }
        // On write or I/O failure, the source's own path is returned instead of a copy.
        return Uri.parse(sourceUrl).getPath();
    }

    /**
     * Returns null on a malformed URL or any I/O error, never an exception.
     */
    public static InputStream getStreamFromURL(String url) {
        InputStream in = null;
        try {
            // Android asset URLs go through AssetManager, because java.net.URL cannot open them.
            if (url.startsWith("file:///android_asset/")) {
                String assetName = url.substring("file:///android_asset/".length());
                in = ML451Activity.getCurrent().getAssets().open(assetName);
            } else {
                URL source = new URL(url);
                in = source.openStream();
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        return in;
    }

    public static boolean createDirectoryAtPath(String path) {
        boolean success = true;
        File dir = new File(path);
        if (!dir.exists()) {
            success = dir.mkdirs();
        }
        return success;
    }

    public static boolean isPathDirectory(String path) {
        boolean isDirectory = true;
        if (path.startsWith("/android_asset/")) {
            String fileName;
            AssetManager assetManager;
            try {
                fileName = path.substring("/android_asset/".length());
                assetManager = ML451Activity.getCurrent().getAssets();
            } catch (Throwable e) {
                // If assets cannot be reached, the path counts as a plain file.
                return false;
            }
            // an asset that cannot be opened as a file is treated as a directory
            InputStream inputStream = null;
            try {
                inputStream = assetManager.open(fileName);
            } catch (Throwable t) {
            }
            // A missing asset path also counts as a directory.
            isDirectory = inputStream == null;
            IOUtils.closeQuietly(inputStream);
        } else {
            File f = new File(path);
            // A disk path that does not exist counts as a file.
            isDirectory = f.isDirectory();
        }
        return isDirectory;
    }

    /**
     * Return list of file names at given directory path
     */
    public static List<String> getListOfFilesForPath(String path) {
        // Returns an empty list on any failure, never null.
        List<String> filesList = new ArrayList<String>();
        try {
            if (path.startsWith("/android_asset/")) {
                try {
                    String filesPath = path.substring("/android_asset/".length());
                    for (String file : ML451Activity.getCurrent().getAssets().list(filesPath)) {
                        filesList.add(file);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                File f = new File(path);
                for (String file : f.list()) {
                    filesList.add(file);
                }
            }
        }catch (Throwable t) {
            t.printStackTrace();
        }
        return filesList;
    }
}
