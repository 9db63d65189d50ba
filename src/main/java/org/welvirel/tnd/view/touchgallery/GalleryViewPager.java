package org.welvirel.tnd.view.touchgallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager of zoomable images: while the current image is zoomed in, drags move the image
 * instead of turning the page.
 */
public class GalleryViewPager extends ViewPager {

	/** The page shown, set by the adapter. */
	TouchImageView mCurrentView;

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mCurrentView != null && mCurrentView.isZoomed())
			return false;
		return super.onInterceptTouchEvent(ev);
	}
}
