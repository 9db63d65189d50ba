package org.welvirel.tnd.utils;

import android.view.View;

/**
 * Short view animations run through the view's ViewPropertyAnimator (view.animate()), so a caller
 * can set its listener right after the call.
 */
public class AnimUtils {

	public static final long DURATION = 300;

	/**
	 * Fades viewOut out and then hides it (GONE), while viewIn is shown and fades in.
	 */
	public static void fadeOutAndFadeIn(final View viewOut, View viewIn) {
		viewOut.animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				viewOut.setVisibility(View.GONE);
			}
		});
		viewIn.setAlpha(0f);
		viewIn.setVisibility(View.VISIBLE);
		viewIn.animate().alpha(1f).setDuration(DURATION);
	}

	/**
	 * Slides the view up from below its place into it; with fade it also fades in. The caller
	 * makes it visible (e.g. in the listener's onAnimationStart).
	 */
	public static void slideInToTop(View view, boolean fade) {
		int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
		view.setTranslationY(height);
		if (fade)
			view.setAlpha(0f);
		view.animate().translationY(0f).alpha(1f).setDuration(DURATION);
	}

	/**
	 * Moves the view down out of its place; with fade it also fades out. The caller hides it
	 * (e.g. in the listener's onAnimationEnd).
	 */
	public static void fadeOutToBottom(View view, boolean fade) {
		int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
		view.animate().translationY(height).alpha(fade ? 0f : 1f).setDuration(DURATION);
	}
}
