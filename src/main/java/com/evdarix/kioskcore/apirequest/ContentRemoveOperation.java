/*
 * Deletes a directory tree as an asynchronous operation: start queues a runnable on the
 * TaskManager queue named "remove", which deletes mDestinationPath and reports through the
 * DefaultOperation triggers, with success carrying the path.
 */
package com.evdarix.kioskcore.apirequest;

import android.content.Context;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.utils.KioskCoreUtils;
import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.kioskcore.utils.TaskManager;

import java.io.File;

public class ContentRemoveOperation extends DefaultOperation {

    private String mDestinationPath;

    public ContentRemoveOperation(Context context) {
        super(context, null);
    }

    public ContentRemoveOperation(Context context, OperationCallback cb) {
        super(context, cb);
    }

    /**
     * setDestinationPath must be called first; a null path makes new File throw
     * NullPointerException, which the catch reports through triggerError.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void start() {
        Runnable runn = new Runnable() {
            @Override
            public void run() {
                try {
                    String path = mDestinationPath;
                    if (deleteDirectory(new File(path))) {
                        triggerSuccess((Maps.<String, Object>asMap("path", mDestinationPath)));
                    } else {
                        triggerError("100000", "error on directory suppression");
                    }
                } catch (Throwable th) {
                    triggerError(th);
                }
            }
        };
        TaskManager.byName("remove").add(runn, false);
    }

    public void setDestinationPath(String path) {
        mDestinationPath = path;
    }
    /**
     * Success is judged only by the path no longer existing afterwards, so a path that never
     * existed also returns true.
     */
    public boolean deleteDirectory(File path) {
        KioskCoreUtils.deleteRecursive(path);
        return (!path.exists());
    }
}
