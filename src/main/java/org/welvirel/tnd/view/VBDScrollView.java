package org.welvirel.tnd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The scroll view inside the sliding panel: it scrolls only while the panel is expanded (before
 * that, drags move the panel), and can return to a saved scroll position once laid out.
 */
public class VBDScrollView extends ScrollView {

	private SlidingUpPanelLayout mSlidingContainer;

	private boolean mReScroll;

	private int mSavedPosition;

	public VBDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSlidingContainer(SlidingUpPanelLayout slidingContainer) {
		mSlidingContainer = slidingContainer;
	}

	/**
	 * True: the next layout scrolls back to the position given to {@link #setSavedPostion(int)}.
	 */
	public void setReScroll(boolean reScroll) {
		mReScroll = reScroll;
	}

	public void setSavedPostion(int position) {
		mSavedPosition = position;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mReScroll && mSavedPosition != 0) {
			scrollTo(0, mSavedPosition);
			mSavedPosition = 0;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mSlidingContainer != null && !mSlidingContainer.isExpanded())
			return false;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mSlidingContainer != null && !mSlidingContainer.isExpanded())
			return false;
		return super.onTouchEvent(ev);
	}
}
