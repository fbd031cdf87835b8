/*
 * Wraps a release directory as a file URI and loads its Manifest from that URI when constructed.
 * The three constructors differ only in how they build the URI.
 */
package com.evdarix.foundation;

import android.net.Uri;

import java.io.File;

public class Release {
    private static final String TAG = "MLFoundation";
    private Manifest mManifest;
    private Uri mPath;

    public Release(Foundation.FoundationContext foundationContext, Uri path) {
        mPath = path;
        mManifest = new Manifest(foundationContext, mPath);
    }

    public Release(Foundation.FoundationContext foundationContext, File path) {
        String pathString = "file://"+path.getAbsolutePath();
        mPath = Uri.parse(pathString);
        mManifest = new Manifest(foundationContext, mPath);
    }

    public Release(Foundation.FoundationContext foundationContext, String path) {
        mPath = Uri.parse("file://"+path);
        mManifest = new Manifest(foundationContext, mPath);
    }

    /**
     * A release takes the content type of its first product, so an empty products array makes this
     * throw.
     */
    public String getContentType() {return getManifest().getProducts()[0].getContentType();}

    public Manifest getManifest() {
        return mManifest;
    }

    public Uri getPath() {
        return mPath;
    }
}
