package org.welvirel.tnd.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, so pages change only from code.
 */
public class CustomViewPager extends ViewPager {

	private boolean mPagingEnable = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnable(boolean enable) {
		mPagingEnable = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mPagingEnable && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mPagingEnable && super.onInterceptTouchEvent(ev);
	}
}
