/*
 * Runs issue downloads one at a time in the order they were added. `add` appends an operation and
 * starts it if nothing is running. `startNextIfNeeded` wraps the head operation's callback so
 * that, after forwarding the result, it clears the running slot, removes the operation from the
 * list and starts the next one.
 */
package com.evdarix.kioskcore.library;

import com.evdarix.kioskcore.downloader.DownloadManager;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.issue.IssueDownloadOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LibraryIssueDownloadQueue
{
	/**
	 * Singleton implementation.
	 */
	private static LibraryIssueDownloadQueue sInstance = null;

	/**
	 * The running operation stays at the head of the list until its success or failure callback
	 * removes it.
	 */
	private List<IssueDownloadOperation> mOperations = Collections.synchronizedList(new ArrayList<IssueDownloadOperation>());

	private IssueDownloadOperation mCurrentRunningOperation = null;

	public static synchronized LibraryIssueDownloadQueue getInstance () {
		if (sInstance == null) {
			sInstance = new LibraryIssueDownloadQueue();
		}
		// Applied on every call, not only the first: each download uses a single connection.
		DownloadManager.getInstance().SetNumConnPerDownload(1);
		return sInstance;
	}

	public void add (IssueDownloadOperation operation) {

		synchronized (this) {
			// Add at the end of the queue
			mOperations.add(operation);

			// Verify if there is already an operation running, start directly if no one is running
			startNextIfNeeded();
		}

	}

	public void startNextIfNeeded () {
		synchronized (this) {
			if (mCurrentRunningOperation == null && mOperations.size() > 0) {
				IssueDownloadOperation op = mOperations.get(0);

				// The original callback runs before the slot is freed. A retry that `LibraryIssue`
				// enqueues from its failure callback therefore waits behind the slot, and it
				// starts once the failed operation is removed.
				final DefaultOperation.OperationCallback originalCallback = op.getCallback();
				final LibraryIssueDownloadQueue queue = this;
				op.setCallback(new DefaultOperation.OperationCallback() {
					@Override
					public void onOperationSuccess (final DefaultOperation operation, Map<String, Object> result) {
						if (originalCallback != null) {
							originalCallback.onOperationSuccess(operation, result);
						}
						synchronized (queue) {
							mCurrentRunningOperation = null;
							mOperations.remove(operation);
						}
						startNextIfNeeded();
					}

					@Override
					public void onOperationFailed (final DefaultOperation operation, Map<String, Object> error) {
						if (originalCallback != null) {
							originalCallback.onOperationFailed(operation, error);
						}
						synchronized (queue) {
							mCurrentRunningOperation = null;
							mOperations.remove(operation);
						}
						startNextIfNeeded();
					}

					@Override
					public void onOperationProgress (final DefaultOperation operation, long receivedBytes, long totalBytes) {
						if (originalCallback != null) {
							originalCallback.onOperationProgress(operation, receivedBytes, totalBytes);
						}
					}
				});

				mCurrentRunningOperation = op;
				op.start();
			}
		}
	}
}
