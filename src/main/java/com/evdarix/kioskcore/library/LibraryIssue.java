/*
 * Tracks one library issue: its raw server metadata, content status, download progress, retry
 * attempt and release format, and notifies Observers and the context listener whenever the status
 * or progress changes. `fromSerializedMap` and `toSerializedMap` carry the persistent fields to
 * and from a plain map, with status stored as a lowercase string. `startDownload` picks a format,
 * either directly or after an `IssueRetrieveOperation` supplies a release. `performDownload` then
 * builds an `IssueDownloadOperation`, marks the issue Queued and hands it to
 * `LibraryIssueDownloadQueue`. Failures go through `retryDownload`, which walks the context's
 * platform download URLs using `mAttempt`, and a post-install task copies encrypted HD pages into
 * per-device files.
 */
package com.evdarix.kioskcore.library;

import android.content.Context;
import android.util.Log;

import com.evdarix.foundation.Product;
import com.evdarix.foundation.Release;
import org.apache.commons.compress.utils.IOUtils;
import com.evdarix.kioskcore.apirequest.ContentRemoveOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.issue.IssueDownloadOperation;
import com.evdarix.kioskcore.operation.issue.IssueRetrieveOperation;
import com.evdarix.kioskcore.utils.Booleans;
import com.evdarix.kioskcore.utils.Lists;
import com.evdarix.kioskcore.utils.MD5;
import com.evdarix.kioskcore.utils.Maps;
import com.evdarix.kioskcore.utils.Numbers;
import com.evdarix.kioskcore.utils.TaskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class LibraryIssue extends Observable
{
	private String mMid;
	private String mProductIdentifier;
	private Map<String, Object> mRawIssueData;
	private ContentStatus mContentStatus;
	private float mDownloadProgress;
	/**
	 * The running download; null when none is active, and cleared in both the success and the
	 * failure callbacks. Being transient and absent from the serialized map, it is always null
	 * after `fromSerializedMap`, which `resumeIfNeeded` relies on.
	 */
	private transient IssueDownloadOperation mIssueDownloadOperation;

	/**
	 * Set to the current epoch milliseconds by `setContentStatus` on a change to Downloading or
	 * Queued.
	 */
	private long mTimeStartDownload; // 0 if never started
	/**
	 * Set to the current epoch milliseconds by `setContentStatus` on a change to Installing.
	 */
	private long mTimeStartUnpack;   // 0 if never unpacked

	/**
	 * Index into the context's platform download URL list for the current retry; `performDownload`
	 * resets it to 0 when no URL is given.
	 */
	private int mAttempt;

	/**
	 * Preview issues never trigger `saveLibraryOnDisk` on status changes.
	 */
	private boolean mIsPreview;

	private String mReleaseFormat;

	public Context getContext () {
		return KioskCoreContext.defaultContext().getContext();
	}

	public String getMID () {
		return mMid;
	}

	public String getProductIdentifier () {
		return mProductIdentifier;
	}

	public Map<String, Object> getRawIssueData () {
		return this.mRawIssueData;
	}

	public ContentStatus getContentStatus () {
		return mContentStatus;
	}

	public float getDownloadProgress () {
		return mDownloadProgress;
	}

	public IssueDownloadOperation getDownloadOperation () {
		return mIssueDownloadOperation;
	}

	/**
	 * Inverse of `toSerializedMap`. An unknown, "none" or missing status string leaves the status
	 * at None, and the download operation is not restored.
	 */
	public static LibraryIssue fromSerializedMap (Map<String, Object> map) {

		LibraryIssue libraryIssue = new LibraryIssue();

		libraryIssue.mMid = (String)map.get("mid");
		libraryIssue.mProductIdentifier = (String)map.get("product_id");
		libraryIssue.mRawIssueData = (Map)map.get("raw");
		libraryIssue.mContentStatus = ContentStatus.None;
		String status = (String)map.get("status");
		if ("available".equals(status)) {
			libraryIssue.mContentStatus = ContentStatus.Available;
		} else if ("downloadable".equals(status)) {
			libraryIssue.mContentStatus = ContentStatus.Downloadable;
		} else if ("downloading".equals(status)) {
			libraryIssue.mContentStatus = ContentStatus.Downloading;
		} else if ("installable".equals(status)) {
			libraryIssue.mContentStatus = ContentStatus.Installable;
		} else if ("installing".equals(status)) {
			libraryIssue.mContentStatus = ContentStatus.Installing;
		} else if ("paused".equals(status)) {
			libraryIssue.mContentStatus = ContentStatus.Paused;
		} else if ("queued".equals(status)) {
			libraryIssue.mContentStatus = ContentStatus.Queued;
		} else if ("purchasing".equals(status)) {
			libraryIssue.mContentStatus = ContentStatus.Purchasing;
		}
		libraryIssue.mDownloadProgress = Numbers.asFloat(map.get("progress"));
		libraryIssue.mAttempt = Numbers.asInt(map.get("attempt"));
		libraryIssue.mIsPreview = Booleans.asBoolean(map.get("is_preview"));

		// Cast through `Number` so any numeric type read back is accepted; a missing key leaves
		// the time at 0.
		if (map.get("start_download") != null) {
			libraryIssue.mTimeStartDownload = ((Number)map.get("start_download")).longValue();
		}
		if (map.get("start_unpack") != null) {
			libraryIssue.mTimeStartUnpack = ((Number)map.get("start_unpack")).longValue();
		}

		libraryIssue.mReleaseFormat = (String)map.get("format");
		if (libraryIssue.mReleaseFormat == null) {
			// Older maps without "format" fall back to the first release format in the raw data,
			// or to the context default.
			libraryIssue.mReleaseFormat = libraryIssue.getIssueDownloadFormat(null);
		}

		return libraryIssue;
	}

	/**
	 * Timestamps are written only when nonzero, so a later `fromSerializedMap` reads a missing key
	 * back as 0.
	 */
	protected Map<String, Object> toSerializedMap () {
		Map<String, Object> map = new HashMap<>();
		map.put("mid",         this.mMid);
		map.put("product_id",  this.mProductIdentifier);
		map.put("raw",         this.mRawIssueData);
		map.put("format",      this.mReleaseFormat);

		if (this.mContentStatus == ContentStatus.Available) {
			map.put("status", "available");
		} else if (this.mContentStatus == ContentStatus.Downloadable) {
			map.put("status", "downloadable");
		} else if (this.mContentStatus == ContentStatus.Downloading) {
			map.put("status", "downloading");
		} else if (this.mContentStatus == ContentStatus.Installable) {
			map.put("status", "installable");
		} else if (this.mContentStatus == ContentStatus.Installing) {
			map.put("status", "installing");
		} else if (this.mContentStatus == ContentStatus.Paused) {
			map.put("status", "paused");
		} else if (this.mContentStatus == ContentStatus.Purchasing) {
			map.put("status", "purchasing");
		} else if (this.mContentStatus == ContentStatus.Queued) {
			map.put("status", "queued");
		} else {
			map.put("status", "none");
		}

		map.put("progress",    this.mDownloadProgress);
		map.put("attempt",     this.mAttempt);
		map.put("is_preview",  this.mIsPreview);

		if (mTimeStartDownload != 0) {
			map.put("start_download", mTimeStartDownload);
		}

		if (mTimeStartUnpack != 0) {
			map.put("start_unpack", mTimeStartUnpack);
		}

		return map;
	}

	/**
	 * Used only by `fromSerializedMap`, which fills every field itself.
	 */
	private LibraryIssue () {
	}

	/**
	 * Builds an issue from server data: the product identifier is the first entry of
	 * "product_ids", and the format comes from the first release that has one.
	 */
	public LibraryIssue (Map<String, Object> rawIssueData) {

		mContentStatus = ContentStatus.None;
		mDownloadProgress = 0f;
		mAttempt = 0;
		mIsPreview = false;

		mRawIssueData = rawIssueData;
		mMid = (String)rawIssueData.get("mid");
		if (rawIssueData.get("product_ids") != null) {
			List<String> product_ids = (List<String>)rawIssueData.get("product_ids");
			mProductIdentifier = product_ids.get(0);
		}

		if (Booleans.asBoolean(rawIssueData.get("is_preview"))) {
			mIsPreview = true;
		}

		mTimeStartDownload = 0;
		mTimeStartUnpack = 0;

		mReleaseFormat = getIssueDownloadFormat(null);
	}

	/**
	 * Leaves the raw data and the release format null; the attempt and preview fields keep the
	 * Java defaults 0 and false.
	 */
	public LibraryIssue (final String issueMID, final String productIdentifier) {

		mContentStatus = ContentStatus.None;
		mDownloadProgress = 0f;

		mMid = issueMID;
		mProductIdentifier = productIdentifier;

		mTimeStartDownload = 0;
		mTimeStartUnpack = 0;
	}

	/**
	 * Does nothing when the status is unchanged, so timestamps, notifications and disk saves
	 * happen only on real transitions. Queued followed by Downloading resets the download start
	 * time twice.
	 */
	public void setContentStatus (ContentStatus status) {
		synchronized (this) {
			if (mContentStatus != status) {
				mContentStatus = status;

				if ((status == ContentStatus.Downloading) || (status == ContentStatus.Queued)) {
					mTimeStartDownload = new Date().getTime();
				} else if (status == ContentStatus.Installing) {
					mTimeStartUnpack = new Date().getTime();
				}


				Log.i("MLKC", "Set status: " + mContentStatus + " for issue: " + mMid);
				new Throwable().printStackTrace();

				stateChanged();

				if (KioskCoreContext.defaultContext().getListener() != null) {
					KioskCoreContext.defaultContext().getListener().onIssueStatusChanged(mMid);
				}

				// Preview issues are kept out of the saved library.
				if (!mIsPreview) {
					Library.getInstance().saveLibraryOnDisk();
				}
			}
		}
	}

	/**
	 * For example, mid "42" gives "<external files dir>/downloadedIssues/issue42". The same path
	 * is used for the download destination, for removal and for reading the Release.
	 */
	public String getContentPath () {
		return KioskCoreContext.defaultContext().getContext().getExternalFilesDir(null) + "/downloadedIssues/issue" + mMid;
	}

	public void startDownload () {
		// A null format lets the release data, or a retrieve, decide the format.
		startDownload(null, null);
	}

	public void startDownload (String format, IssueDownloadCallback callback) {
		// An existing operation blocks a new request unless the issue is Paused, in which case a
		// new operation replaces it.
		if (mIssueDownloadOperation != null && mContentStatus != ContentStatus.Paused) {
			Log.e("MLKC", "A download request is already active for this issue.");
			return;
		}

		// Only None, Paused and Downloadable may start. Queued, Downloading, Installing,
		// Installable, Available and Purchasing are rejected.
		if (mContentStatus != ContentStatus.None && mContentStatus != ContentStatus.Paused && mContentStatus != ContentStatus.Downloadable) {
			Log.e("MLKC", "A download operation is already active for this issue, or the content has already been downloaded.");
			return;
		}

		List<Object> releases = null;

		if (mRawIssueData.get("releases") instanceof List) {
			releases = (List)mRawIssueData.get("releases");
		}

		// A nonempty format downloads directly, and an empty string does nothing at all, not even
		// a callback. A null format retrieves releases first when none are known; otherwise the
		// format is taken from the existing releases.
		if (format != null) {
			if (format.length() > 0) {
				performDownload("", format, callback);
			}
		}
		else if (releases == null || releases.size() == 0) {
			performDownloadAfterRetrieveFormat(callback);
		}
		else {
			performDownload("", format, callback);
		}
	}

	/**
	 * Called for the first try and for every retry, so each call builds a fresh operation that
	 * replaces `mIssueDownloadOperation`.
	 */
	private void performDownload (String platformDownloadURL, String format, IssueDownloadCallback callback) {

		mIssueDownloadOperation = new IssueDownloadOperation(getContext());
		mIssueDownloadOperation.setIssueMid(mMid);
		mIssueDownloadOperation.setLifetime(600);
		mIssueDownloadOperation.setDestinationPath(getContentPath());
		mIssueDownloadOperation.setPostInstallTask(new IssueDownloadOperation.PostInstallTask() {
			@Override
			public void run (IssueDownloadOperation.PostInstallTaskCallback callback) {
				// Reports back through the post-install callback: `onError` on the first missing
				// HD file or on any Throwable, and `onSuccess` once every encrypted page is
				// copied.
				TaskManager.byName("issue-install").add(new Runnable() {
					@Override
					public void run () {
						Log.i("MLKC", "Perform post-unpack install tasks");

						try {
							String deviceId = KioskCoreContext.defaultContext().getDeviceID();
							Product product = LibraryIssue.this.getProduct();

							IssueMaterial material = new IssueMaterial(product);

							// Deduplicates by path with the anchor removed, so a file shared by
							// several pages is copied once.
							Set<String> copiedHrefs = new HashSet<>();

							int nb = material.getNumberOfPages();
							for (int i = 0; i < nb; i++) {
								if (material.isHdPageEncrypted(i)) {
									// "real" HREFs (without anchors, if present)
									String hdHref = material.getHdPageSrc(i);
									// Drops the anchor, for example "p3.html#zoom" becomes
									// "p3.html".
									if (hdHref.lastIndexOf("#") != -1) {
										hdHref = hdHref.substring(0, hdHref.lastIndexOf("#"));
									}
									String hdPath = material.getHdPagePath(i);
									if (hdPath.lastIndexOf("#") != -1) {
										hdPath = hdPath.substring(0, hdPath.lastIndexOf("#"));
									}

									if (!copiedHrefs.contains(hdPath)) {
										copiedHrefs.add(hdPath);
										// The file name hashes the device ID with the page path,
										// so the copy is tied to this device; it goes into the
										// product directory with a ".data" suffix.
										String encryptedPath = product.getUri().getPath() + "/" + MD5.encode(deviceId + " ~ " + hdPath) + ".data";

										if (!new File(hdPath).exists()) {
											callback.onError(Maps.asMap(new Object[]{
												"code", "unknown",
												"message", "File " + hdPath + " does not exist"
											}));
											return;
										}

										// The encrypted stream is opened by its href, while the
										// path is used for the existence check and the file name.
										// Try-with-resources closes both streams even when the
										// copy throws.
										try (InputStream in = product.openEncryptedInputStream(hdHref);
											 FileOutputStream out = new FileOutputStream(encryptedPath)) {
											IOUtils.copy(in, out);
										}
									}
								}
							}

							callback.onSuccess(Maps.asMap(new Object[]{"message", "done."}));
						}
						catch (Throwable e) {
							e.printStackTrace();
							callback.onError(Maps.asMap(new Object[]{
								"code", "unknown",
								"message", "Unable to read material."
							}));
						}
					}
				}, false);
			}
		});

		// A nonempty URL means a retry against an alternate platform URL. An empty one is a fresh
		// start, so the attempt counter restarts at 0.
		if (platformDownloadURL != null && platformDownloadURL.length() > 0) {
			mIssueDownloadOperation.setDownloadURL(platformDownloadURL);
		}
		else {
			mAttempt = 0;
		}
		// Init the operation and set the required format
		String issueDownloadFormat = getIssueDownloadFormat(format);
		mIssueDownloadOperation.setFormat(issueDownloadFormat);
		// A nonempty format passes through `getIssueDownloadFormat` unchanged, so the stored
		// format matches the operation's.
		mReleaseFormat = getIssueDownloadFormat(issueDownloadFormat);

		mIssueDownloadOperation.setCallback(new DefaultOperation.OperationCallback() {

			@Override
			public void onOperationSuccess (final DefaultOperation operation, Map<String, Object> result) {

				// Clearing the operation lets the guard in `startDownload` accept later requests.
				mIssueDownloadOperation = null;

				Library library = Library.getInstance();
				// Each finished download lets the library drop issues beyond its limits.
				library.removeIssuesOutOfLimitation();

				if (callback != null) {
					callback.onSuccess(result);
				}
			}

			@Override
			public void onOperationFailed (final DefaultOperation operation, Map<String, Object> error) {
				Log.d("MLKC", "Error " + error);

				mIssueDownloadOperation = null;

				retryDownload(format, error, callback);
			}

			@Override
			public void onOperationProgress (final DefaultOperation operation, long receivedBytes, long totalBytes) {
				IssueDownloadOperation op = (IssueDownloadOperation)operation;

				// Clamped to the range 0 to 1. For example, 512 of 1024 bytes gives 0.5, and 2048
				// of 1024 gives 1.
				mDownloadProgress = Math.min(Math.max(0f, receivedBytes * 1f / totalBytes), 1.0f);

				stateChanged();

				if (KioskCoreContext.defaultContext().getListener() != null) {
					KioskCoreContext.defaultContext().getListener().onIssueProgressChanged(mMid, mDownloadProgress);
				}

				// An expected size of 0 or 1 counts as unknown.
				if (op.getExpectedFileSize() <= 1) {
					// For some reason we don't know expected file size, so just trust the callback
					op.setExpectedFileSize(totalBytes);
				}
			}
		});

		// The status is set before enqueuing, since `add` may start the operation at once.
		setContentStatus(ContentStatus.Queued);
		LibraryIssueDownloadQueue.getInstance().add(mIssueDownloadOperation);
	}

	private void retryDownload (String format, Map<String, Object> error, final IssueDownloadCallback callback) {
		// Example with 3 URLs: attempt 0 fails, 3 > 1, so URL[1] is tried; that fails, 3 > 2, so
		// URL[2] is tried; that fails, 3 > 3 is false, so the issue pauses. A fresh start never
		// explicitly uses URL[0].
		if (KioskCoreContext.defaultContext().getPlatformDownloadURLs().size() > mAttempt + 1) {
			mAttempt += 1;
			performDownload((String)KioskCoreContext.defaultContext().getPlatformDownloadURLs().get(mAttempt), format, callback);
		} else {
			// When the URLs run out, the issue is left Paused so `startDownload` can try again,
			// and the last error goes to the caller.
			setContentStatus(ContentStatus.Paused);
			if (callback != null) {
				callback.onError(error);
			}
		}
	}

	/**
	 * Cancels and pauses first, then deletes the content directory; the removal result is only
	 * logged, and the status stays Paused.
	 */
	public void removeDownloadedAssets () {
		// Cancel any download operation if available
		stopDownloadForRemove();

		// Remove the issue files by using a ContentRemoveOperation
		ContentRemoveOperation contentRemoveOperation = new ContentRemoveOperation(getContext());
		contentRemoveOperation.setDestinationPath(getContentPath());
		contentRemoveOperation.setCallback(new DefaultOperation.BaseOperationCallback() {
			@Override
			public void onOperationSuccess (final DefaultOperation operation, Map<String, Object> result) {
				Log.i("451", "Success while removing the issue content: " + result);
			}

			@Override
			public void onOperationFailed (final DefaultOperation operation, Map<String, Object> error) {
				Log.i("451", "Error while removing the issue content: " + error);
			}
		});
		contentRemoveOperation.start();
	}


	/**
	 * Runs the same removal on the "remove" task queue instead of the calling thread.
	 */
	public void removeDownloadedAssetsAsync () {
		final LibraryIssue li = this;

		TaskManager.byName("remove").add(new Runnable() {
			@Override
			public void run () {
				li.removeDownloadedAssets();
			}
		}, false);
	}

	/**
	 * Priority is a nonempty argument, then the first release whose "format" is a String, then the
	 * context default. It reads `mRawIssueData`, so the raw data must be set.
	 */
	private String getIssueDownloadFormat (String downloadURL) {
		String format = KioskCoreContext.defaultContext().getDefaultFormat();
		if (downloadURL != null && downloadURL.length() > 0) {
			format = downloadURL;
		} else if (mRawIssueData.get("releases") instanceof List) {
			List<Map<String, Object>> releases = (List)mRawIssueData.get("releases");
			for (Map<String, Object> release : releases) {
				if (release != null && release.get("format") instanceof String) {
					format = (String)release.get("format");
					break;
				}
			}
		}

		return format;
	}


	/**
	 * Perform a Retrieve Operation to get an updated metadata about the issue. The metadata
	 * returned by the retrieve operation contain the releases[] nested objects for the formats
	 * accepted by the current KioskCoreContext object (releaseFormat property).
	 */
	private void performDownloadAfterRetrieveFormat (final IssueDownloadCallback callback) {

		// On success, keeps only the first returned release and then downloads with an empty
		// format, so the format is read from that release. On failure or an unexpected response
		// shape, it reports an error and pauses.
		final IssueRetrieveOperation issueRetrieveOperation = new IssueRetrieveOperation(getContext());

		// Setup the load options.
		issueRetrieveOperation.setAcceptFormats(KioskCoreContext.retrieveIssueFormats(KioskCoreContext.defaultContext().getReleaseFormat()));

		// Set the issue ID to load the content.
		issueRetrieveOperation.setIssueMID(mMid);

		// Catch the callback when the content is loaded, to start the download with the retrieved release
		issueRetrieveOperation.setCallback(new DefaultOperation.BaseOperationCallback() {

			@Override
			public void onOperationFailed (final DefaultOperation operation, Map<String, Object> result) {

				if (callback != null) {
					callback.onError(result);
				}

				setContentStatus(ContentStatus.Paused);
			}

			@Override
			public void onOperationSuccess (final DefaultOperation operation, Map<String, Object> result) {

				if (result.get("value") instanceof List) {
					List<Object> value = (List)result.get("value");
					if (value.size() > 0 && value.get(0) instanceof Map) {
						Map<String, Object> issue = (Map)value.get(0);
						if (issue.get("releases") instanceof List && !((List)issue.get("releases")).isEmpty() && ((List)issue.get("releases")).get(0) instanceof Map) {
							Map<String, Object> rel = (Map)((List)issue.get("releases")).get(0);

							// Works on a copy, so the previous raw map object is not modified.
							Map<String, Object> data = new HashMap(mRawIssueData);
							data.put("releases", Lists.asList(rel));

							mRawIssueData = data;

							performDownload("", "", callback);
							return;
						}
					}
				}

				// Reached when the response has no usable release.
				if (callback != null) {
					callback.onError(Maps.asMap(new Object[]{
						"code", "unknown",
						"message", "No release available."
					}));
				}

				setContentStatus(ContentStatus.Paused);
			}
		});

		// Queued blocks a second `startDownload` while the retrieve is in flight.
		setContentStatus(ContentStatus.Queued);
		issueRetrieveOperation.start();
	}

	/**
	 * Cancels any running operation, then always sets Paused, even when nothing was running.
	 */
	public void stopDownload () {
		if (mIssueDownloadOperation != null) {
			mIssueDownloadOperation.cancel();
		}
		setContentStatus(ContentStatus.Paused);
	}

	/**
	 * Same steps as `stopDownload`; `removeDownloadedAssets` calls this one.
	 */
	public void stopDownloadForRemove () {
		if (mIssueDownloadOperation != null) {
			mIssueDownloadOperation.cancel();
		}
		setContentStatus(ContentStatus.Paused);
	}

	protected void stateChanged () {
		// Without `setChanged`, `notifyObservers` would notify no one.
		setChanged();
		notifyObservers();
	}

	/**
	 * After a reload from disk, a Downloading or Queued status has no operation behind it.
	 * Switching to Paused first is needed because `startDownload` rejects those two statuses.
	 */
	protected void resumeIfNeeded () {
		// If a download exists but no operation is associated, try to resume the download
		if ((mContentStatus == ContentStatus.Downloading || mContentStatus == ContentStatus.Queued) && mIssueDownloadOperation == null) {
			setContentStatus(ContentStatus.Paused);
			Log.i("MLKC", "Resume download of issue: " + mMid);
			startDownload();
		}
	}

	/**
	 * Re-reads the release manifest on every call, uses only the first product, and returns null
	 * on any failure.
	 */
	public String getProductPath () {
		String productPath = null;
		try {
			Release release = new Release(KioskCoreContext.defaultContext().getFoundationContext(), getContentPath());
			productPath = release.getManifest().getProducts()[0].getUri().getPath();
		}
		catch (Throwable ignore) {
			// Release can't be read: return null
		}
		return productPath;
	}

	/**
	 * Same manifest read as `getProductPath`; returns the first product's content type, or null.
	 */
	public String getContentType () {
		String contentType = null;
		try {
			Release release = new Release(KioskCoreContext.defaultContext().getFoundationContext(), getContentPath());
			contentType = release.getManifest().getProducts()[0].getContentType();
		}
		catch (Throwable ignore) {
			// Release can't be read: return null
		}
		return contentType;
	}

	/**
	 * Same manifest read; the post-install task uses this product to open and place the encrypted
	 * pages.
	 */
	public Product getProduct () {
		Product product = null;
		try {
			Release release = new Release(KioskCoreContext.defaultContext().getFoundationContext(), getContentPath());
			product = release.getManifest().getProducts()[0];
		}
		catch (Throwable ignore) {
			// Release can't be read: return null
		}
		return product;
	}

	/**
	 * The numeric codes are exposed through `getCode`; serialization uses lowercase names instead.
	 */
	public enum ContentStatus implements Serializable
	{
		None(1),
		Purchasing(2),
		Downloadable(3),
		Queued(4),
		Downloading(5),
		Installing(6),
		Available(7),
		Paused(8),

		Installable(9);

		private int code;

		ContentStatus (int c) {
			code = c;
		}

		public int getCode () {
			return code;
		}
	}

	public String getReleaseFormat () {
		return mReleaseFormat;
	}

	/**
	 * Receives the final outcome of `startDownload`: success after the download, or the last error
	 * once retries are exhausted or no release is found.
	 */
	public interface IssueDownloadCallback
	{
		void onSuccess (Map<String, Object> result);

		void onError (Map<String, Object> error);
	}


}
