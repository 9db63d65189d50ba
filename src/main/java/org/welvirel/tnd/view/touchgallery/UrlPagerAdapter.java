/*
 * Builds one image page per URL string, adds it to the pager and starts loading its image through
 * the app's shared loader. The page object handed back to the pager is the view itself. Each time
 * the pager settles on a page, the adapter records it as the pager's current view, so the pager
 * can check whether that image is zoomed before taking a drag.
 */
package org.welvirel.tnd.view.touchgallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import org.welvirel.tnd.app.App;

import java.util.List;

/**
 * Pages of zoomable images, one for each URL, each loaded through the app's image loader.
 */
public class UrlPagerAdapter extends PagerAdapter {

	private final Context mContext;

	private final List<String> mResources;

	public UrlPagerAdapter(Context context, List<String> resources) {
		mContext = context;
		mResources = resources;
	}

	@Override
	public int getCount() {
		// A null list gives no pages.
		return mResources == null ? 0 : mResources.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TouchImageView imageView = new TouchImageView(mContext);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(imageView);
		App.imageLoader.setReqSize(0, 0);
		App.imageLoader.displayImage(mResources.get(position), imageView, false);
		return imageView;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		((GalleryViewPager) container).mCurrentView = (TouchImageView) object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's object is its view, so identity is enough.
		return view == object;
	}
}
