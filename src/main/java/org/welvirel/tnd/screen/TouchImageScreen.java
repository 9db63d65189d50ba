/*
 * Shows a list of image URLs in a swipeable gallery pager, opened at a chosen index. Callers must
 * call setImageItems and setCurrentItem before initAllViews, which builds the adapter from them.
 * The screen makes the action bar opaque while it is open, and on back puts the transparency back
 * only if it was transparent before, then clears the image loader cache.
 */
package org.welvirel.tnd.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.view.touchgallery.GalleryViewPager;
import org.welvirel.tnd.view.touchgallery.UrlPagerAdapter;

public class TouchImageScreen extends Screen {

	public static final String TAG = TouchImageScreen.class.getName();
	private List<String> mResource;
	private int mCurrent = 0;
	private boolean mIsActionBarTransparent = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_gallery, null);
		return rootView;
	}

	private void initGalleryViewPager(View rootView) {
		GalleryViewPager vp = (GalleryViewPager) rootView.findViewById(R.id.gallery_view_pager);
		// mResource is read here, so a null list at this point means the adapter receives null.
		UrlPagerAdapter adapter = new UrlPagerAdapter(getActivity(), mResource);
		vp.setAdapter(adapter);
		vp.setCurrentItem(mCurrent);
	}

	public void setImageItems(List<String> items) {
		mResource = items;
	}

	public void setCurrentItem(int index) {
		mCurrent = index;
	}

	@Override
	public void initAllViews() {
		View rootView = getView();
		initGalleryViewPager(rootView);
		// The current transparency is recorded before being overridden, so onBackPressed can
		// restore it.
		mIsActionBarTransparent = App.activity.isActionBarTransparent();
		App.activity.setActionBarBackgroundAlpha(255);
	}

	@Override
	public void updateAllViews() {

	}

	@Override
	public boolean onBackPressed() {
		// getFragmentManager is checked for null because the fragment may already be detached when
		// back is pressed.
		if (getFragmentManager() != null) {
			getFragmentManager().popBackStack();			
		}
		if (mIsActionBarTransparent) {
			App.activity.setActionBarBackgroundAlpha(0);
		}
		App.imageLoader.clearCache();
		return true;

	}

	@Override
	public String getName() {
		return TAG;
	}
}
