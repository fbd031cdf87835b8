package com.evdarix.kioskcore.library;

import android.os.Environment;
import android.util.Log;

import net.arnx.jsonic.JSON;
import com.evdarix.kioskcore.operation.KioskCoreContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Process-wide list of issues, persisted as JSON under the app's external files directory, with
 * observers and the context listener told of each change.
 */
public class Library extends Observable implements Serializable {

    private static transient volatile Library sInstance;

    private static final long serialVersionUID = 1L;

    /**
     * The list is synchronized per call, but multi-step reads and writes also take sLock.
     */
    private List<LibraryIssue> mIssues = Collections.synchronizedList(new ArrayList<LibraryIssue>());

    private static final Object sLock = new Object();

    /**
     * Prepares an instance of Library from its persisted data.
     *
     * @param persistentMap The persistent data of the library.
     * @return A newly allocated and initialised Library instance.
     */
    @SuppressWarnings("unchecked")
    protected static Library fromSerializedMap(Map<String, Object> persistentMap) {
        Library library = new Library();

        final List<Map<String,Object>> issuesMap = (List<Map<String,Object>>)persistentMap.get("issues");

        // A map without "issues" gives an empty library.
        if (issuesMap != null) {
            for (Map<String,Object> issue : issuesMap) {
                library.mIssues.add(LibraryIssue.fromSerializedMap(issue));
            }
        }

        return library;
    }

    /**
     * Produces the data to be persisted in a serializable format.
     *
     * @return A map contained the persistent data of the library.
     */
    protected Map<String, Object> toSerializedMap() {
        Map<String, Object> serialized = new HashMap<String, Object>();

        List<Map<String, Object>> mIssueSerializedObject = new ArrayList<Map<String, Object>>();

        synchronized (sLock) {
            for (LibraryIssue i : mIssues) {
                mIssueSerializedObject.add(i.toSerializedMap());
            }
        }

        serialized.put("issues", mIssueSerializedObject);

        return serialized;
    }

    public List<LibraryIssue> getIssues() {
        return mIssues;
    }

    /**
     * Get the unique Library manager instance.
     *
     * @return A Library instance.
     */
    public static Library getInstance() {
        Library result;

        // The first call loads from disk under sLock; only issues loaded from disk get
        // resumeIfNeeded, a fresh library has none.
        if (sInstance != null) {
            result = sInstance;
        } else {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = loadLibraryFromDisk();

                    if (sInstance == null) {
                        sInstance = new Library();
                    } else {
                        for (LibraryIssue issue : sInstance.getIssues()) {
                            issue.resumeIfNeeded();
                        }
                    }
                }

                result = sInstance;
            }
        }

        return result;
    }

    /**
     * Search in the library for an issue matching the specified MID.
     *
     * @param mid The issue MID.
     * @return Null if not found.
     */
    public LibraryIssue getIssueForMID(String mid) {
        LibraryIssue result = null;

        // sLock is reentrant, so addIssue can call this while already holding it.
        synchronized (sLock) {
            for (LibraryIssue curIssue : mIssues) {
                if (curIssue.getMID().equals(mid)) {
                    result = curIssue;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Add the specified issue (by MID) to the library and save the updated version to disk.
     *
     * @param issue The issue to add to the library.
     */
    public LibraryIssue addIssue(LibraryIssue issue) {
        LibraryIssue result = null;

        // Lookup and add share one lock so two issues with the same MID are never both stored;
        // callers should use the returned instance, which may be the existing one.
        synchronized (sLock) {
            result = getIssueForMID(issue.getMID());
            if (result != null) {
                // The issue is already in the library
                return result;
            }

            mIssues.add(issue);
        }

        // Saving and notifying happen outside the lock.
        libraryDidChange();

        return issue;
    }

    /**
     * Removes the specified issue (by MID) from the library.
     *
     * @param issue The issue to remove from the library.
     */
    public void removeIssue(LibraryIssue issue) {
        synchronized (sLock) {
            // Iterates a copy so removing does not break the loop; every entry with the MID is
            // removed.
            for (LibraryIssue curIssue : new ArrayList<LibraryIssue>(mIssues)) {
                if (curIssue.getMID().equals(issue.getMID())) {
                    mIssues.remove(curIssue);
                }
            }
        }

        // Remove downloaded file of the issue
        issue.removeDownloadedAssets();

        libraryDidChange();
    }

    protected void removeIssuesOutOfLimitation() {
    }

    /**
     * Initialize a Library object from the data file on disk.
     *
     * @return A Library instance on success, null else.
     */
    public static Library loadLibraryFromDisk() {
        Library result = null;

        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false, mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            // to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        // Any failure reading the main file falls back to the backup; null results when storage is
        // unreadable or no file loads.
        if (mExternalStorageAvailable) {
            try {
                FileInputStream libraryFile = new FileInputStream(getPersistentFilePath());

                try {
                    result = Library.fromSerializedMap((Map)JSON.decode(libraryFile));
                } finally {
                    libraryFile.close();
                }
            } catch (Throwable e) {
                try {
                    FileInputStream backupLib = new FileInputStream(getPreviousPersistentFilePath());

                    try {
                        result = Library.fromSerializedMap((Map)JSON.decode(backupLib));
                    } finally {
                        backupLib.close();
                    }
                } catch (IOException exception) {
                    Log.w("MLKC", "Not library file found.");
                }
            }

        }

        return result;
    }

    public Boolean saveLibraryOnDisk() {
        Boolean result = false;

        if (hasExternalStoragePrivateFile()) {

            try {
                // Order matters: drop the old backup, rename the current file to the backup, then
                // write anew, so a failed write still leaves the previous state for
                // loadLibraryFromDisk.
                try {
                    File backupFile = new File(getPreviousPersistentFilePath());

                    if (backupFile.exists()) {
                        backupFile.delete();
                    }

                    File libFile = new File(getPersistentFilePath());

                    if (libFile.exists()) {
                        libFile.renameTo(new File(getPreviousPersistentFilePath()));
                    }

                    FileOutputStream libraryFile = new FileOutputStream(getPersistentFilePath(),false);

                    try {
                        JSON.encode(toSerializedMap(), libraryFile);
                        libraryFile.close();
                        result = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        libraryFile.close();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else {
            // With no file yet, an empty one is created and the call retried, which then takes the
            // saving branch.
            File library = new File(getPersistentFilePath());
            try {
                library.createNewFile();
                return saveLibraryOnDisk();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return result;
    }

    public static String getPersistentFilePath() {
        return KioskCoreContext.defaultContext().getContext().getExternalFilesDir(null) + "/library.data";
    }
    
    public static String getPreviousPersistentFilePath() {
        return KioskCoreContext.defaultContext().getContext().getExternalFilesDir(null) + "/library.backup.data";
    }

    public boolean hasExternalStoragePrivateFile() {
        File file = new File(Library.getPersistentFilePath());

        return file.exists();
    }

    /**
     * Puts downloads interrupted mid-way into a resumable state: Queued and Installing become
     * Paused, Downloading is stopped.
     */
    public void managedDownloadIssueContentStatus() {
        synchronized (sLock) {
            for (LibraryIssue issue : mIssues) {
                if (issue.getContentStatus() == LibraryIssue.ContentStatus.Queued) {
                    // Reset the downloads.
                    issue.setContentStatus(LibraryIssue.ContentStatus.Paused);
                }

                if (issue.getContentStatus() == LibraryIssue.ContentStatus.Downloading) {
                    // Reset the downloads.
                    issue.stopDownload();
                }

                if (issue.getContentStatus() == LibraryIssue.ContentStatus.Installing) {
                    issue.setContentStatus(LibraryIssue.ContentStatus.Paused);
                }
            }
        }

        saveLibraryOnDisk();
    }

    /**
     * Each change is written to disk before observers and the listener hear of it.
     */
    private void libraryDidChange() {
        saveLibraryOnDisk();
        stateChanged();
    }

    protected void stateChanged() {
        setChanged();
        notifyObservers();

        // The context listener is optional.
        if (KioskCoreContext.defaultContext().getListener() != null) {
            KioskCoreContext.defaultContext().getListener().onLibraryChanged(this);
        }
    }

}
