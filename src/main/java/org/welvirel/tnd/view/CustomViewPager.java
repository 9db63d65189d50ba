/*
 * Gates ViewPager's touch handling behind a flag and can force an exact height from a layout
 * attribute. setCurrentItem still changes pages while swiping is off.
 */
package org.welvirel.tnd.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.welvirel.tnd.app.R;

/**
 * A ViewPager whose swiping can be turned off, so pages change only from code.
 * {@code cvp_size_normal}, when set, fixes the pager's height.
 */
public class CustomViewPager extends ViewPager {

	private boolean mPagingEnable = true;

	private int mSizeNormal;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomViewPager);
		mSizeNormal = a.getDimensionPixelSize(R.styleable.CustomViewPager_cvp_size_normal, 0);
		a.recycle();
	}

	public void setPagingEnable(boolean enable) {
		mPagingEnable = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When paging is off, super is never reached, so the pager tracks no drag and reports the
		// touch as unhandled.
		return mPagingEnable && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mPagingEnable && super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 0 (attribute absent) keeps the parent's height spec; otherwise the height becomes
		// EXACTLY that many pixels, e.g. 200 px whatever the parent offered.
		if (mSizeNormal > 0)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mSizeNormal, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
