/*
 * An AsyncTask base that runs an optional Runnable once the background work has finished and
 * onPostExecute has run; a null callback is skipped.
 */
package com.evdarix.api.task;

import android.os.AsyncTask;

public abstract class AsyncTaskWithCallback<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>{

	private Runnable mCallback = null;


	public AsyncTaskWithCallback(Runnable callback) {
		mCallback = callback;
	}

	public Runnable getCallback() {
		return mCallback;
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		if(mCallback != null)	mCallback.run();
	}

}
