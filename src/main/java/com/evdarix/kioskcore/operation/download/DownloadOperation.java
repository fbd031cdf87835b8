/*
 * Downloads a URL to a destination path through the shared DownloadManager, writing to a ".tmp"
 * sibling and renaming it into place when the downloader reports completion. The operation
 * observes its Downloader, and update turns each state change into a progress, success or error
 * callback. It retries failed downloads, and it detaches from and unregisters the downloader once
 * it finishes, fails for good, pauses or is cancelled. setDownloadURL and setDestinationPath must
 * be called before start.
 */
package com.evdarix.kioskcore.operation.download;

import android.content.Context;

import com.evdarix.kioskcore.downloader.DownloadManager;
import com.evdarix.kioskcore.downloader.Downloader;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.utils.KioskCoreUtils;
import com.evdarix.kioskcore.utils.Maps;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Basic download operation
 * 
 */
public class DownloadOperation extends DefaultOperation implements Observer {
	
	private Downloader mDownloader;
	private String mDownloadURL;
	private String mDestinationPath;
	/**
	 * Time in milliseconds of the last progress callback, used to throttle them.
	 */
	private long mLastUpdateTime = 0;
	/**
	 * Retries left after the first attempt: with 3, a download can run up to four times before the
	 * final error.
	 */
	private int mAttemptsLeft = 3;
	
	
	public DownloadOperation(Context context, DefaultOperation.OperationCallback callback) {
		super(context, callback);
	}
	
	
	public DownloadOperation(Context context) {
		this(context, null);
	}

	
	@Override
	public void start() {
		startDownload();
	}
	
	@Override
	public void cancel() {
	    stopDownload();
	}
	
	public void stopDownload() {
		// Does nothing when no downloader is attached yet.
		if (mDownloader != null) {
			mDownloader.pause();
		}
	}
	
	public void startDownload() {		
		if (mDownloader == null) {			
			// The destination must contain a '/'. For "/data/issues/mag.pdf" the folder is
			// "/data/issues" and the file is "mag.pdf.tmp", the same path update later checks as
			// destination plus ".tmp".
			String outputFolder = mDestinationPath.substring(0, mDestinationPath.lastIndexOf('/'));
			String fileName = mDestinationPath.substring(mDestinationPath.lastIndexOf('/') + 1) + ".tmp";
			
			// Reuse a matching download that is already registered
			for (Downloader currentDownloader : DownloadManager.getInstance().getDownloadList()) {
				if (currentDownloader.getURL().equals(mDownloadURL) && 
					currentDownloader.getOutputFolder().equals(outputFolder) && 
					currentDownloader.getFileName().equals(fileName)) {
					
					mDownloader = currentDownloader;
					break;
				}
			}
			
			if (mDownloader == null) {
				try {
					// A malformed URL reports an error and leaves mDownloader null, so a later
					// start tries again.
					mDownloader = DownloadManager.getInstance().createDownload(new URL(mDownloadURL), outputFolder, fileName);
					mDownloader.addObserver(this);
					
				} catch (MalformedURLException e) {
					triggerError(e);
				}
			}
			else {
				// State 0 is the progress state; a reused downloader in any other state is resumed
				// before observing it.
				if (mDownloader.getState() != 0) {
					mDownloader.resume();
				}
				mDownloader.addObserver(this);
			}
			
		} else {
			if (mDownloader.getState() != 0) {
				mDownloader.resume();
			}
			mDownloader.addObserver(this);
		}
	}
	
	
	public void setDownloadURL(String downloadURL) {
		mDownloadURL = downloadURL;
	}
	
	
	public String getDownloadURL() {
		return mDownloadURL;
	}
	
	
	public void setDestinationPath(String destinationPath) {
		mDestinationPath = destinationPath;
	}
	
	
	public String getDestinationPath() {
		return mDestinationPath;
	}
	
	
	@Override
	public void update(Observable observable, Object data) {
		Downloader downloader = (Downloader) observable;
		int state = downloader.getState();
		
		switch (state) {
		
			// Progress
			case 0: {
				long downloadedBytes = downloader.getDownloadedBytes();
				long fileSize = downloader.getFileSize();
				
				// Progress is sent at most once per 100 ms, except for the completed count: with
				// the last callback at t=1000, an update at t=1050 is dropped and one at t=1101 is
				// sent.
				if ((downloadedBytes == fileSize && downloadedBytes != 0)  || 
					(new Date().getTime() - mLastUpdateTime > 100)) {
					
					triggerProgress(downloadedBytes, fileSize);
					mLastUpdateTime = new Date().getTime();
				}
			} break;
			
			// Success
			case 2: {
				File tmpFile = new File(mDestinationPath + ".tmp");
				// The temp file must exist and match the reported size before it replaces any
				// existing file or directory at the destination.
				if (!tmpFile.exists() || downloader.getFileSize() != tmpFile.length()) {
					triggerError("Temporary file doesn't exist after download");
					
				} else {
					File finalFile = new File(mDestinationPath);
					if (finalFile.exists()) {
						KioskCoreUtils.deleteRecursive(finalFile);
					}
					tmpFile.renameTo(finalFile);
					
					if (finalFile.exists()) {
						triggerSuccess(Maps.asMap(new Object[] {"path", mDestinationPath}));
						
					} else {
						triggerError("Final file doesn't exist after download");
					}
				}
				
				// Unregistering and clearing the downloader lets a later start create a new
				// download instead of reusing this finished one.
				if (mDownloader != null) {
					mDownloader.deleteObserver(this);
					DownloadManager.getInstance().getDownloadList().remove(mDownloader);
					mDownloader = null;
				}
			} break;
			
			// Error
			case 4: {
				if (mDownloader != null) {
					mDownloader.deleteObserver(this);
					DownloadManager.getInstance().getDownloadList().remove(mDownloader);
					mDownloader = null;
				}
				
				// Manage the number of attempts
				if (mAttemptsLeft > 0) {
					mAttemptsLeft--;
					startDownload();
					
				} else {
					triggerError("Error on download");
				}
				
			} break;
			
			// Pause
			case 1: {
				triggerError("Download paused");
				if (mDownloader != null) {
					mDownloader.deleteObserver(this);
					DownloadManager.getInstance().getDownloadList().remove(mDownloader);
					mDownloader = null;
				}
			} break;
			
			// Cancel
			case 3: {
				triggerError("Download cancelled");
				if (mDownloader != null) {
					mDownloader.deleteObserver(this);
					DownloadManager.getInstance().getDownloadList().remove(mDownloader);
					mDownloader = null;
				}
			} break;
		}
	}
}
