/*
 * Represents one content item listed in a Manifest: it locates the item under the manifest
 * directory and opens its encrypted files. The constructor fixes the item URI as the manifest path
 * plus href. Key material comes from a blob path set through setBlob, or otherwise from the key
 * name resolved against the manifest directory. openEncryptedInputStream reads that choice through
 * getBlob each time it is called, so a blob set later only affects streams opened afterwards. A
 * native driver handle is created through CLayer on first request and cached for the life of the
 * instance.
 */
package com.evdarix.foundation;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.UUID;

public class Product {

    private static final String TAG = "MLFoundation";
    private Foundation.FoundationContext mFoundationContext;
    private Manifest mManifest;
    private String mTitle;
    private String mSubTitle;
    private String mHref;
    private String mBlob;
    private String mKey;
    private boolean mEncrypted;
    private String mType;
    private String mReaderName;
    private String mReaderVersion;
    private Uri mUri;
    /**
     * Handle returned by CLayer; -1 means no driver has been created yet for this product.
     */
    private long mDriver = -1;

    public Product(Manifest manifest, String href, String readerName, String readerVersion, String contentType, Boolean encrypted, String key, Foundation.FoundationContext foundationContext, String title, String subTitle) {
        mManifest = manifest;
        mHref = href;
        mUri = Uri.withAppendedPath(manifest.getPath(), mHref);
        mReaderName = readerName;
        mReaderVersion = readerVersion;
        mType = contentType;
        mEncrypted = encrypted;
        mKey = key;
        // No blob is set yet, so getBlob falls back to the key file under the manifest directory.
        mBlob = null;
        mFoundationContext = foundationContext;
        mTitle = title;
        mSubTitle = subTitle;
    }

    public String getContentType() {
        return mType;
    }

    public String getHref() {
        return mHref;
    }

    public Uri getPath() {
        return mUri;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public String getReaderName() {
        return mReaderName;
    }

    public String getReaderVersion() {
        return mReaderVersion;
    }

    public boolean isEncrypted() {
        return mEncrypted;
    }

    public void setKey(String blob) {
        setBlob(blob);
    }

    public void setKeyIfNeeded(String blob) {
        setBlobIfNeeded(blob);
    }

    public void setBlob(String blob) {
        String appPath = mManifest.getPath().getPath();
        String assetName = "/tmpkey";
        // The destination name differs on every call because it joins the manifest directory,
        // tmpkey, a random UUID and .blob into one file name.
        String blobPath = appPath + assetName + UUID.randomUUID().toString() + ".blob";
        InputStream in = null;
        OutputStream out = null;
        try {
            Log.w("MLStandaloneApp", "COPY KEY FROM "+blob+" TO "+blobPath);
            File iFile = new File(blob);
            File oFile = new File(blobPath);
            in = new FileInputStream(iFile);
            out = new FileOutputStream(oFile);
            byte[] buffer = new byte[1024];
            int len;
            // Copies in chunks of up to 1024 bytes until read reports end of stream.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            // mBlob records the source path, not the copy, and the failure branch below does the
            // same.
            mBlob = blob;
        } catch (Throwable e) {
            Log.e(TAG, "Error when copying temporary key.");
            mBlob = blob;
        } finally {
            // Closing here also releases the streams when the copy threw before the explicit close
            // calls, and closeQuietly swallows any close error.
            closeQuietly(in);
            closeQuietly(out);
        }
        return;
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    public void setBlobIfNeeded(String blob) {
        if (needsBlob()) {
            setBlob(blob);
        }
    }

    public boolean needsBlob() {
        if (mEncrypted) {
            // An encrypted product needs a blob when it has no key name or its key file is
            // missing, e.g. key k.bin under /data/r is checked as /data/r/k.bin; an unencrypted
            // product never needs one.
            return (mKey == null) || !(new File(mManifest.getPath().getPath() + "/" + mKey)).exists();
        }
        return false;
    }

    private String getBlob() {
        // A path set through setBlob takes precedence over the key file; with neither, null is
        // handed on to BlobInputStream.
        if (mBlob == null) {
            if (mKey != null) {
                return mManifest.getPath().getPath() + "/" + mKey;
            } else {
                return null;
            }

        } else {
            return mBlob;
        }

    }

    public InputStream openEncryptedInputStream(String path) {
        try {
            // The file path is resolved under this product's URI path; any failure while building
            // the stream is logged and returned as null.
            return new BlobInputStream(this, mUri.getPath() + "/" + path, getBlob(), mFoundationContext.getApp(), mFoundationContext.getUsr());
        } catch (Exception e) {
            MLLog.e(TAG, e.toString(), e);
            return null;
        }
    }


    public String getStringFromEncryptedFile(String path) {
        try {
            InputStream is = openEncryptedInputStream(path);
            // A null stream yields an empty string, so a file that fails to open returns "" rather
            // than null.
            String ret = convertStreamToString(is);
            return ret;
        } catch (Exception e) {
            MLLog.e(TAG, e.toString(), e);
        }

        return null;
    }

    private String convertStreamToString(InputStream is) {
        String ret = "";
        if (is != null) {
            try {
                Writer writer = new StringWriter();

                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(
                            new InputStreamReader(is, "UTF-8"));
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } finally {
                    // The stream is closed even when reading fails; in that case ret stays empty.
                    is.close();
                }
                ret = writer.toString();
            } catch (Exception e) {
                MLLog.e(TAG, e.toString(), e);
            }
        }
        return ret;
    }

    private InputStream openByteArrayInputStream(InputStream is)
    {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int result = is.read();
            while (result != -1) {
                // write(int) keeps only the low eight bits, so each byte value passes through the
                // char cast unchanged.
                buf.write((char)result);
                result = is.read();
            }
            ByteArrayInputStream bs = new ByteArrayInputStream(buf.toByteArray());
            return bs;
        } catch (Exception e) {
            MLLog.e(TAG, e.toString(), e);
        }

        return null;
    }

    public Manifest getManifest() {
        return mManifest;
    }

    protected long getDriver(String path, String key, byte[] app, byte[] usr) {
        // The driver is created once; later calls return the cached handle and ignore their
        // arguments.
        if (mDriver == -1) {
            mDriver = CLayer.mlu_get_or_create_driver(key, app, usr);
        }
        return mDriver;
    }
}
