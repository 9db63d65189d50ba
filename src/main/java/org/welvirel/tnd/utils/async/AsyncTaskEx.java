package org.welvirel.tnd.utils.async;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Future;

/**
 * An AsyncTask run by {@link AsyncTaskThreadPool}: onPreExecute on the caller's thread,
 * doInBackground on a pool thread, onProgressUpdate and onPostExecute on the main thread.
 * onPostExecute runs even when the task was cancelled while working, so it can check
 * isCancelled().
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {
	public static final String TAG = AsyncTaskEx.class.getName();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mCancelled = false;
	Future<?> mFuture;

	public abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	@SuppressWarnings("unchecked")
	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * Can be called from any thread; the values reach onProgressUpdate on the main thread unless
	 * the task was cancelled.
	 */
	@SuppressWarnings("unchecked")
	public void publishProgress(final Progress... values) {
		if (mCancelled)
			return;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(values);
			}
		});
	}

	void cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		if (mFuture != null)
			mFuture.cancel(mayInterruptIfRunning);
	}

	void run(Params... params) {
		final Result result;
		try {
			result = doInBackground(params);
		} catch (RuntimeException e) {
			Log.e(TAG, "doInBackground", e);
			throw e;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				onPostExecute(result);
			}
		});
	}
}
