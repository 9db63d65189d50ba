package org.welvirel.tnd.view.mapstatic;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * A time-based zoom animation: the current zoom goes from the start value given to
 * {@link #startZoom(float)} to 1 (the committed level) over a short time.
 */
public class Zoomer {

	private final Interpolator mInterpolator = new DecelerateInterpolator();

	private final int mAnimationDurationMillis;

	private boolean mFinished = true;

	private float mStartZoom = 1f;

	private float mCurrentZoom = 1f;

	private long mStartRTC;

	public Zoomer(Context context) {
		mAnimationDurationMillis = context.getResources().getInteger(
				android.R.integer.config_shortAnimTime);
	}

	public void forceFinished(boolean finished) {
		mFinished = finished;
	}

	public void startZoom(float startZoom) {
		mStartRTC = SystemClock.elapsedRealtime();
		mStartZoom = startZoom;
		mCurrentZoom = startZoom;
		mFinished = false;
	}

	/**
	 * Works out the current zoom; false once the animation has ended (the frame reaching the end
	 * still returns true).
	 */
	public boolean computeZoom() {
		if (mFinished)
			return false;
		long tRTC = SystemClock.elapsedRealtime() - mStartRTC;
		if (tRTC >= mAnimationDurationMillis) {
			mFinished = true;
			mCurrentZoom = 1f;
			return true;
		}
		float t = tRTC * 1f / mAnimationDurationMillis;
		mCurrentZoom = mStartZoom + (1f - mStartZoom) * mInterpolator.getInterpolation(t);
		return true;
	}

	public float getCurrZoom() {
		return mCurrentZoom;
	}
}
