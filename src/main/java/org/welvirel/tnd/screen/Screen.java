package org.welvirel.tnd.screen;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import org.welvirel.tnd.utils.async.AsyncTaskThreadPool;

/**
 * Base of every screen stacked over the map. The views are built by initAllViews() once the
 * fragment's view exists; getName() is the tag the screen is added and found under.
 */
public abstract class Screen extends Fragment {

	protected boolean mInitialized = false;

	/**
	 * Hàm xử lí trên MainThread
	 */
	protected Handler mHandler = new Handler();

	/**
	 * Hàm xử lí Async task
	 */
	protected AsyncTaskThreadPool mAsyncTaskThreadPool = new AsyncTaskThreadPool(1, 2, 10);

	public Screen() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initAllViews();
	}

	public abstract void initAllViews();

	public abstract void updateAllViews();

	/**
	 * Returns true when the screen handled the back key itself.
	 */
	public abstract boolean onBackPressed();

	/**
	 * Returns the fully qualified runtime class name, the tag the screen is added under.
	 */
	public String getName() {
		return getClass().getName();
	}
}
