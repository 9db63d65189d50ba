package org.welvirel.tnd.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that can be tied to another one: whichever of the two turns a page, the other
 * follows it to the same page.
 */
public class CustomPager extends ViewPager {

	private CustomPager mOtherPager;

	public CustomPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				// once the change that selected the page has reached the other pager's adapter too
				post(new Runnable() {
					public void run() {
						if (mOtherPager != null && mOtherPager.getAdapter() != null
								&& position < mOtherPager.getAdapter().getCount()
								&& mOtherPager.getCurrentItem() != position)
							mOtherPager.setCurrentItem(position, false);
					}
				});
			}
		});
	}

	/**
	 * Keeps the given pager on this pager's page.
	 */
	public void setViewPager(CustomPager pager) {
		mOtherPager = pager;
	}
}
