/*
 * Downloads and installs an issue as a chain of asynchronous steps, each started from the callback
 * of the one before it. start marks the library issue as Downloading, wipes the destination
 * directory and asks TicketCreateOperation for a ticket. The ticket MID is appended to the base
 * download URL, and DownloadOperation writes the archive to the destination path plus ".complete".
 * finishDownload checks the archive before CompleteUnpackOperation expands it into the
 * destination; an optional one-shot PostInstallTask then runs before the issue is marked
 * Available. setDestinationPath must be called before start, because it also derives the archive
 * path, and cancel only reaches the download step.
 */
package com.evdarix.kioskcore.operation.issue;

import android.content.Context;
import android.util.Log;

import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.download.DownloadOperation;
import com.evdarix.kioskcore.operation.ticket.TicketCreateOperation;
import com.evdarix.kioskcore.operation.unpacking.CompleteUnpackOperation;
import com.evdarix.kioskcore.utils.KioskCoreUtils;

import java.io.File;
import java.util.Map;

/**
 * This {@link DefaultAPIOperation} subclass handles the download/restore process of an issue, its
 * unpacking, and the install steps.
 *
 * Basic usage :
 *
 * <pre><code>IssueDownloadOperation operation = new IssueDownloadOperation(context);
 * operation.setAuth("<AUTH>");
 * operation.setPointOfSale("<POINT_OF_SALE>");
 * operation.setMembers({"<MEMBER_01>", "<MEMBER_02>", ...});
 * operation.setIssueMid("<ISSUE_MID>");
 * operation.setFormat("page-tablet");
 * operation.setDestinationPath("<DESTINATION_PATH>");
 * operation.setCallback(new DefaultOperation.OperationCallback() {
 *     
 *     // Optional. May be invoked as many time as the progress updates.
 *     public void onOperationProgress(DefaultOperation operation, long current, long total) {
 *     }
 * 
 *     // The request execution was successful. The raw JSON response dictionary is passed.
 *     public void onOperationSuccess(DefaultOperation operation, Map data) {
 *     }
 * 
 *     // An error occurred within the request. Either a connectivity issue (unavailable network
 *     // or no internet, or an API error containing a status code and a message.
 *     public void onOperationFailed(DefaultOperation operation, Map error) {
 *     }
 * 
 * });
 * operation.start();</code></pre>
 *
 * <p>Along with the {@link CompleteUnpackOperation}, this class handles all the steps of an issue's download :
 * <ol>
 *  <li>The download of the archive from the given download URL.</li>
 *  <li>When complete, the CompleteUnpackOperation will be called to expand the archive.</li>
 *  <li>Finalization steps, if needed, will be performed once the archive is unpacked.</li>
 * </ol>
 */

public class IssueDownloadOperation extends DefaultAPIOperation {
	
	/**
	 * MID of the issue whose library entry receives status changes; it is also passed on to the
	 * ticket and unpack operations.
	 */
	private String mIssueMid;
	private String mFormat;
	private String mDestinationPath;
	/**
	 * Set only by setDestinationPath, e.g. "/issues/42" gives "/issues/42.complete"; a null path
	 * gives "null.complete" because of String.valueOf.
	 */
	private String mArchivePath;
	/**
	 * Base URL that the ticket MID is appended to with no separator, e.g. base "X/" and ticket
	 * "abc" give "X/abc".
	 */
	private String mDownloadURL;
	/**
	 * Full URL for the current ticket, built in downloadIssueWithTicket and read by startDownload.
	 */
	private String mGeneratedDownloadURL;
	/**
	 * Passed unchanged to the ticket request.
	 */
	private int mLifetime;
	/**
	 * Minimum archive length in bytes that finishDownload accepts.
	 */
	private long mExpectedFileSize;
	/**
	 * Picks which method runs once the ticket arrives; the constructor sets it to false.
	 */
	private boolean mShouldLoadDecryptionKey;
    /**
     * When true, setStatus does nothing and start takes the preview ticket branch instead of
     * createTicket.
     */
    private boolean mIsPreview;
	/**
	 * Null until startDownload runs; kept so that cancel can stop a download that is still
	 * running.
	 */
	private DownloadOperation mDownloadOperation;
	/**
	 * Runs at most once, because finishInstallation clears this field before calling it.
	 */
	private PostInstallTask mPostInstallTask;

	/**
	 * Outcome of a PostInstallTask: the data given to onSuccess is ignored and the unpack result
	 * is reported instead, while the data given to onError becomes the operation's error.
	 */
	public interface PostInstallTaskCallback {
        void onSuccess(Map<String, Object> data);
        void onError(Map<String, Object> data);
    }

    /**
     * run must eventually call one method of the callback; until it does, the operation reports
     * neither success nor failure.
     */
    public interface PostInstallTask {
        void run(PostInstallTaskCallback callback);
    }

	public IssueDownloadOperation(Context context) {
		this(context, null);
	}
	
	/**
	 * The default base URL is the first platform download URL; List.get(0) throws if that list is
	 * empty. Call setDownloadURL to replace it.
	 */
	public IssueDownloadOperation(Context context, OperationCallback callback) {
		super(context, callback);
		
		mShouldLoadDecryptionKey = false;
		mIsPreview = false;

        mDownloadURL = KioskCoreContext.defaultContext().getPlatformDownloadURLs().get(0);
	}

    public PostInstallTask getPostInstallTask() {
        return mPostInstallTask;
    }

    public void setPostInstallTask(PostInstallTask postInstallTask) {
        mPostInstallTask = postInstallTask;
    }

	@Override
	public void start() {
        // Checked before any side effect, so a cancelled operation leaves the status and the files
        // untouched.
        if (isCancelled()) {
            triggerError("Operation was cancelled before even being started.");
            return;
        }

		setStatus(LibraryIssue.ContentStatus.Downloading);

		// Removes anything left from an earlier attempt before the new download begins;
		// mDestinationPath must already be set, or new File throws.
		cleanupDestinationPath();

		if (mIsPreview) {
			createTicketForPreview();
		}
		else {
			createTicket();
		}		
	}

	/**
	 * Writes the status to the library entry for mIssueMid. When the MID is null, there is no
	 * library, or no issue matches, only a warning is logged and the status is not recorded.
	 */
	private void setStatus(LibraryIssue.ContentStatus status) {
		if (!mIsPreview) {
			if(mIssueMid != null && Library.getInstance() != null && Library.getInstance().getIssueForMID(mIssueMid) != null) {
				Library.getInstance().getIssueForMID(mIssueMid).setContentStatus(status);
			} else {
				Log.w("MLKC", "IssueDownloadOperation: setStatus issue Mid null");
			}
		}
	}

	private LibraryIssue.ContentStatus getStatus() {
		if (mIsPreview) {
			return null;
		}
		else {
			return Library.getInstance().getIssueForMID(mIssueMid).getContentStatus();
		}
	}

	private void createTicketForPreview() { }

	/**
	 * Forwards the credentials, members, format, issue MID and lifetime held by this operation, so
	 * they must be set before start.
	 */
	private void createTicket() {
		TicketCreateOperation operation = new TicketCreateOperation(getContext());
		operation.setAuth(getAuth());
		operation.setPointOfSale(getPointOfSale());
		operation.setDeviceID(getDeviceID());
		operation.setMembers(getMembers());
		operation.setMainMember(getMainMember());
		operation.setFormat(getFormat());
		operation.setIssueMid(getIssueMid());
		operation.setLifetime(getLifetime());
		operation.setCallback(new BaseOperationCallback() {

			@Override
			public void onOperationSuccess(DefaultOperation operation, Map<String, Object> data) {
				// Expects a result like {"value": {"mid": "t1"}}; if "value" is not a map or has
				// no "mid", an error is reported and nothing is downloaded.
				if (data.get("value") instanceof Map && ((Map) data.get("value")).get("mid") != null) {
					
					// The destination directory must exist before either download branch runs.
					boolean directoryCreated = KioskCoreUtils.createDirectoryAtPath(getDestinationPath());
					
					if (directoryCreated) {
						String ticketMID = (String)((Map)data.get("value")).get("mid");
						
						if (mShouldLoadDecryptionKey) {
							downloadKeyWithTicket(ticketMID);
						}
						else {
							downloadIssueWithTicket(ticketMID);
						}
					} else {
						triggerError("unknown", "Can't create directory for download: " + getDestinationPath());
					}
				} else {
					triggerError("unknown", "Ticket MID does not exist in result's dictionary.");
				}
			}

			@Override
			public void onOperationFailed(DefaultOperation operation, Map<String, Object> data) {
                triggerError(data);
			}

		});
		operation.start();
	}

	private void downloadKeyWithTicket(String ticketMID) {
	}

	/**
	 * The URL is the base URL followed by the ticket MID. The directory is checked again here, and
	 * the download starts only if it exists.
	 */
	private void downloadIssueWithTicket(String ticketMID) {
		StringBuilder downloadURL = new StringBuilder(String.valueOf(this.mDownloadURL));
		downloadURL.append(ticketMID);

        Log.i("MLKC", "Download URL: " + downloadURL.toString());
		
		if(KioskCoreUtils.createDirectoryAtPath(getDestinationPath())) {
			mGeneratedDownloadURL = downloadURL.toString();
			startDownload();
		}else {
			triggerError("unknown", "Unable to create directory at path " + getDestinationPath());
		}
	}

	private void startDownload() {
		mDownloadOperation = new DownloadOperation(getContext());
		mDownloadOperation.setDownloadURL(mGeneratedDownloadURL);
		mDownloadOperation.setDestinationPath(mArchivePath);
		// Progress from the download is passed straight through as this operation's progress.
		mDownloadOperation.setCallback(new OperationCallback() {
			
			@Override
			public void onOperationSuccess(DefaultOperation operation, Map<String, Object> data) {
				finishDownload();
			}
			
			@Override
			public void onOperationProgress(DefaultOperation operation, long current, long total) {
				triggerProgress(current, total);
			}
			
			@Override
			public void onOperationFailed(DefaultOperation operation,
					Map<String, Object> data) {
				// A failure after cancel is reported as a cancellation message instead of the
				// download's own error map.
				if (isCancelled()) {
					triggerError("unknown", "The download has been cancelled.");
				} else {
					triggerError(data);
				}
			}
		});
		mDownloadOperation.start();
	}

	public String getIssueMid() {
		return mIssueMid;
	}

	public void setIssueMid(String issueMid) {
		mIssueMid = issueMid;
	}
	
	public String getFormat() {
		return mFormat;
	}
	
	public void setFormat(String format) {
		mFormat = format;
	}
	
	public String getDestinationPath() {
		return mDestinationPath;
	}
	
	/**
	 * Also derives mArchivePath, so the archive sits beside the destination directory rather than
	 * inside the folder that cleanup deletes.
	 */
	public void setDestinationPath(String path) {
		mDestinationPath = path;
		
		StringBuilder archiverPath = new StringBuilder(String.valueOf(path));
		archiverPath.append(".complete");
		
		mArchivePath = archiverPath.toString();
	}
	
	public String getDownloadURL() {
		return mDownloadURL;
	}
	
	/**
	 * Replaces the default base URL taken from the platform list in the constructor.
	 */
	public void setDownloadURL(String downloadURL) {
		mDownloadURL = downloadURL;
	}
	
	public int getLifetime() {
		return mLifetime;
	}
	
	public void setLifetime(int lifetime) {
		mLifetime = lifetime;
	}
	
	public String getArchivePath() {
		return mArchivePath;
	}

	public long getExpectedFileSize() {
		return mExpectedFileSize;
	}

	public void setExpectedFileSize(long expectedFileSize) {
		mExpectedFileSize = expectedFileSize;
	}

	/**
	 * Runs at start and again when unpacking fails, so a failed install leaves no partial issue
	 * directory.
	 */
	private void cleanupDestinationPath() {

		File directory;

		directory = new File(mDestinationPath);
		if (directory.exists()) {
			KioskCoreUtils.deleteRecursive(directory);
		}
	}

	/**
	 * Called only when unpacking fails.
	 */
	private void cleanupArchivePath() {

		File archiveFile = new File(mArchivePath);
		if(archiveFile.exists()) {
			KioskCoreUtils.deleteRecursive(archiveFile);
		}
	}

    /**
     * Example: with an expected size of 1000, a 900-byte archive is deleted and an error is
     * reported; with an expected size of 0, only the archive's existence is checked.
     */
    private void finishDownload() {

        File archive = new File(mArchivePath);
        boolean archiveExists = archive.exists();
        // An expected size of 1 or less disables the size check
        if (!archiveExists || (mExpectedFileSize > 1 && archive.length() < mExpectedFileSize)) {
            Log.e("451", "EXISTS=" + archiveExists);
            if (archiveExists) {
                Log.e("451", "SIZE=" + archive.length());
            }

            Log.e("451", "EXPECTED=" + mExpectedFileSize);

            // The short or missing archive is deleted before the error is reported, so the unpack
            // step is never reached.
            archive.delete();
            triggerError("unknown", "File size is invalid. Error when downloading file: " + mDestinationPath);
            return;
        }

		unpackIssue(mArchivePath, mDestinationPath);
	}

	private void unpackIssue(String archivePath, String destinationPath) {
		boolean directoryCreated = KioskCoreUtils.createDirectoryAtPath(destinationPath);

		if(directoryCreated) {
			// Installing is set only after the destination directory exists; every failure path
			// below sets Paused instead.
			setStatus(LibraryIssue.ContentStatus.Installing);
			
			CompleteUnpackOperation operation = new CompleteUnpackOperation(getContext());
			operation.setArchivePath(getArchivePath());
			operation.setDestinationPath(getDestinationPath());
			operation.setIssueMID(getIssueMid());
			operation.setIssueFormat(getFormat());
			operation.setCallback(new BaseOperationCallback() {
				
				@Override
				public void onOperationSuccess(DefaultOperation operation,
						Map<String, Object> data) {
					finishInstallation(data);
				}
				
				@Override
				public void onOperationFailed(DefaultOperation operation, Map<String, Object> data) {
					Log.e("MLKC", "Problem when unpacking: " + data);
					// Both the partly unpacked directory and the archive are removed before Paused
					// is set and the error is reported.
					cleanupDestinationPath();
					cleanupArchivePath();
					setStatus(LibraryIssue.ContentStatus.Paused);
					triggerError(data);
				}
			});
			operation.start();
		} else {
			setStatus(LibraryIssue.ContentStatus.Paused);
			triggerError("unknown", "Can't create directory for unpack: " + destinationPath);
		}
	}

	/**
	 * The status is set to Available before triggerSuccess, so success listeners already see it.
	 * Either way, the map reported is the unpack result.
	 */
	private void finishInstallation(final Map<String, Object> unpackResult) {
        if (mPostInstallTask != null) {
            PostInstallTask task = mPostInstallTask;
            // Cleared before run, so a second finishInstallation call would not run the task
            // again.
            mPostInstallTask = null;

            task.run(new PostInstallTaskCallback() {
                @Override
                public void onSuccess(Map<String, Object> data) {
                    setStatus(LibraryIssue.ContentStatus.Available);
                    triggerSuccess(unpackResult);
                }

                @Override
                public void onError(Map<String, Object> data) {
                    setStatus(LibraryIssue.ContentStatus.Paused);
                    triggerError(data);
                }
            });
        } else {
            setStatus(LibraryIssue.ContentStatus.Available);
            triggerSuccess(unpackResult);
        }
	}

    @Override
    public void cancel() {
        // super.cancel sets the cancelled state that start and the download failure handler check.
        // Only the download is stopped here; the ticket and unpack operations are not kept in
        // fields.
        super.cancel();

        if (mDownloadOperation != null) {
            mDownloadOperation.cancel();
        }
    }

}
