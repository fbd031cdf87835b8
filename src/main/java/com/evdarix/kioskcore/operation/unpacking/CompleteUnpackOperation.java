/*
 * Extracts a tar.gz archive on the "unpack" task queue and reports the outcome through the
 * inherited operation callbacks. start() queues a runnable that calls unpackArchiveAtPath with the
 * archive and destination paths. That method streams the archive into the destination through
 * Untargzipper, forwards throttled progress, and deletes the archive once extraction returns. A
 * true result triggers success with a map holding the destination path, and false triggers error
 * 11000.
 */
package com.evdarix.kioskcore.operation.unpacking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.utils.KioskCoreUtils;
import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.kioskcore.utils.TaskManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CompleteUnpackOperation extends DefaultOperation {

    // Properties
    private String mIssueFormat;
    private String mIssueMID;
    private String mArchivePath;
    private String mDestinationPath;

    // Constructor
    public CompleteUnpackOperation(Context context) {
        this(context, null);
    }

    public CompleteUnpackOperation(Context context, DefaultOperation.OperationCallback callback) {
        super(context, callback);
    }

    @Override
    public void start() {
        TaskManager.byName("unpack").add(new Runnable() {
            @Override
            public void run() {
                try {
                    // The paths are read when the queued task runs, not when start() is called.
                    boolean val = CompleteUnpackOperation.this.unpackArchiveAtPath(CompleteUnpackOperation.this.getArchivePath(), CompleteUnpackOperation.this.getDestinationPath());
                    if (val) {
                        Map<String, Object> untarresult = new HashMap<>();
                        untarresult.put("path", CompleteUnpackOperation.this.getDestinationPath());
                        // The success payload is a single-entry map whose "path" key holds the
                        // destination path.
                        CompleteUnpackOperation.this.triggerSuccess(Maps.asMap("path", CompleteUnpackOperation.this.getDestinationPath()));
                    }
                    else {
                        // Reached when unpackArchiveAtPath caught an exception; the archive file
                        // is then left in place.
                        CompleteUnpackOperation.this.triggerError(11000, "Unpack failed");
                    }
                } catch (Throwable e) {
                    CompleteUnpackOperation.this.triggerError(e);
                }
            }
        }, false);
    }

    // Getters and setters
    public String getIssueFormat() {
        return this.mIssueFormat;
    }

    public void setIssueFormat(final String pFormat) {
        this.mIssueFormat = pFormat;
    }

    public String getIssueMID() {
        return this.mIssueMID;
    }

    public void setIssueMID(final String pMID) {
        this.mIssueMID = pMID;
    }

    public String getArchivePath() {
        return this.mArchivePath;
    }

    public void setArchivePath(final String pArchivePath) {
        this.mArchivePath = pArchivePath;
    }

    public String getDestinationPath() {
        return this.mDestinationPath;
    }

    public void setDestinationPath(final String pDestinationPath) {
        this.mDestinationPath = pDestinationPath;
    }

    // Unpack the archive
    public boolean unpackArchiveAtPath(final String archivePath, final String destinationPath) {

        Log.d("MLKC", "archive path: " + archivePath);
        Log.d("MLKC", "destination path: " + destinationPath);
        try {
            // The context is cast to Activity. A non-Activity context throws ClassCastException,
            // which the catch below turns into a false result.
            Untargzipper.inflate((Activity) this.getContext(), archivePath, destinationPath, new IUntargzListener() {
                // Per-listener timestamp in milliseconds. Starting at 0 makes the first progress
                // call always pass the time check.
                private long mLastUpdateTime = 0;
                @Override
                public void onUntargzProgress(long current, long max) {
                    // Throttles progress to at most one report per 100 ms, but the final call
                    // always passes. Example: calls at 0, 50 and 120 ms after the first report go
                    // out, skipped, out; a call with current == max goes out regardless of timing.
                    if ((current == max && current != 0) || (new Date().getTime() - mLastUpdateTime > 100)) {
                        CompleteUnpackOperation.this.triggerProgress(current, max);
                        mLastUpdateTime = new Date().getTime();
                    }
                }
            });

            // success, delete archive
            File file = new File(archivePath);
            // Only reached when inflate returned without throwing, so a failed extraction never
            // deletes its source.
            KioskCoreUtils.deleteRecursive(file);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from extraction or deletion is printed and mapped to false; the caller
            // reports it as error 11000.
            return false;
        }
    }

}
