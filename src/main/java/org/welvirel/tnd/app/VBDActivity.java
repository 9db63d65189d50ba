/*
 * Base activity that logs each lifecycle callback under the runtime class name and gives
 * subclasses shared helpers. The helpers post toasts to the UI thread, show or hide the action
 * bar, and hide the soft keyboard. Each subclass also gets a main-thread Handler and a thread pool
 * for background work.
 */
package org.welvirel.tnd.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.welvirel.tnd.utils.async.AsyncTaskThreadPool;

public class VBDActivity extends Activity {
	/**
	 * Hàm xử lí trên MainThread
	 */
	protected Handler mHandler = new Handler();

	/**
	 * Hàm xử lí Async task
	 */
	protected AsyncTaskThreadPool mAsyncTaskThreadPool = new AsyncTaskThreadPool(1, 2, 10);

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The tag comes from getName, so a subclass's log lines carry its own class name rather
		// than this base class's.
		Log.d(getName(), "onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(getName(), "onRestoreInstanceState");
	}

	@Override
	protected void onStart() {
		// On start, resume, pause, stop, restart and destroy the log line is written before the
		// superclass callback runs. On save and restore it is written after.
		Log.d(getName(), "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d(getName(), "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(getName(), "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(getName(), "onStop");
		super.onStop();
	}

	@Override
	protected void onRestart() {
		Log.d(getName(), "onRestart");
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		Log.d(getName(), "onDestroy");
		super.onDestroy();
	}

	public String getName() {
		// getClass returns the runtime subclass, so the value is the subclass's fully qualified
		// name.
		return getClass().getName();
	}

	public void showToastOnUiThread(final String text) {
		// Going through runOnUiThread lets background code, such as tasks on mAsyncTaskThreadPool,
		// call this. When called on the UI thread, the runnable runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(VBDActivity.this, text, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	public void showToastOnUiThread(final int resId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Same as the String overload, but the text is looked up from a string resource
				// id.
				Toast toast = Toast.makeText(VBDActivity.this, resId, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	public ActionBar showActionBar() {
		// getActionBar returns null when the theme has no action bar. In that case nothing is
		// changed and null is returned.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// show is called only when the bar is hidden, so repeated calls leave a visible bar
			// untouched.
			if (!actionBar.isShowing()) {
				actionBar.show();
			}
		}
		return actionBar;
	}

	public ActionBar hideActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (actionBar.isShowing()) {
				actionBar.hide();
			}
		}
		return actionBar;
	}

	/**
	 * Yêu cầu ẩn bàn phím
	 */
	public void hideSoftKeyBoard() {
		// Lấy thao tác đang tập trung vào element nào, sau đó ẩn cái keyboard
		// đó đi.
		View v = getCurrentFocus();
		// With no focused view there is no window token to pass, so the keyboard request is
		// skipped.
		if (v != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
			inputManager.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			v.clearFocus();
		}
	}
}
