/*
 * Shows a pager of point-of-interest detail pages inside a sliding panel and keeps the map, the
 * panel image pager and the action bar title in step with the selected page. POIPagerAdapter
 * builds one POIDetailFragment per entry of the shared mPois list. In screen type 1, while more
 * results remain, it also adds one trailing page with no POI, and when that page becomes visible
 * it asks POISearcher for the next page; the result returns through updateUIWithData. Each
 * fragment fills its views from its POI and starts background tasks for details, bookmark state,
 * comments, address lookup, voting, bookmarking and deletion. Those tasks write back into the same
 * POI objects held in mPois. setData and setSlidingContainer must be called before pages are
 * built, because fragments read mPois and mSlidingContainer directly.
 */
package org.welvirel.tnd.screen;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvirel.lib.model.Category;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.core.Point;
import org.oscim.map.Map;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.data.poi.POIProvider;
import org.welvirel.tnd.data.poi.VBDPOIProvider;
import org.welvirel.tnd.data.user.UserInfo;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.layers.overlays.ObjectSelectedOverlay;
import org.welvirel.tnd.layers.overlays.location.LocationHandler;
import org.welvirel.tnd.screen.group.addpoi.EditPOIScreen;
import org.welvirel.tnd.searcher.POISearcher;
import org.welvirel.tnd.searcher.Searcher;
import org.welvirel.tnd.service.ServiceControl;
import org.welvirel.tnd.service.ServerUrl;
import org.welvirel.tnd.view.CustomPager;
import org.welvirel.tnd.view.SlidingUpPanelLayout;
import org.welvirel.tnd.view.VBDScrollView;

/**
 * Class which handles POI detail structure.
 * 
 */
public class POIDetailScreen extends Screen implements Searcher.UpdateUIListener {
	public static final String TAG = POIDetailScreen.class.getName();
	/**
	 * Shared result list. Adapter pages index into it, and updateEditedPOI, the delete task and
	 * updateUIWithData replace or change it, so positions shift whenever it changes.
	 */
	private List<POI> mPois;
	private POIPagerAdapter mAdapter;
	/**
	 * -1 means no page has been chosen yet; getCurrentPOI, updateEditedPOI and findStreet treat
	 * any negative value as the first POI.
	 */
	private int mCurrentPosition = -1;
	private CustomPager mPager;
	/**
	 * Set by setData from MainScreen and linked to mPager; stays null for screen type 4, and then
	 * onPageSelected skips syncing it.
	 */
	private CustomPager mPanelImagePager;
	/**
	 * Becomes true once mPois holds at least totalPOIs results; while it is false in screen type
	 * 1, getCount adds the trailing loading page.
	 */
	private boolean mNoMorePage = false;
	private SlidingUpPanelLayout mSlidingContainer;
	/**
	 * Screen mode read throughout the class; the values 1, 3, 4 and 5 each switch which rows,
	 * tasks and page counts apply.
	 */
	private int mScreenType = 1;
	/**
	 * Captured by resetPager before pages are rebuilt and used once by initScrollView of the page
	 * at mCurrentPosition, which then sets it back to 0.
	 */
	private int mSavedScrollPosition = 0;
	/**
	 * Remembers the current header style, so changeHeaderBackground acts only when the requested
	 * style differs, and new pages copy that style in initScrollView.
	 */
	private boolean mHeaderHasBackground = false;

	public void setScreenType(int type) {
		mScreenType = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.pager_poi_detail, null);

		return rootView;
	}

	/**
	 * getView must already return the inflated root, so this only works after onCreateView;
	 * mInitialized keeps the pager and adapter from being built twice.
	 */
	@Override
	public void initAllViews() {
		if (!mInitialized) {
			View rootView = getView();
			initPager(rootView);
			mInitialized = true;
		}
	}

	@Override
	public void updateAllViews() {
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Called by POISearcher after a next-page search started from setUserVisibleHint; null data is
	 * ignored and leaves the current list and pages as they are.
	 */
	@Override
	public void updateUIWithData(Searcher searcher, Object data) {
		if (data != null) {
			POISearcher poiSearcher = (POISearcher) searcher;
			// Takes the searcher's whole list, not just the new page, so mPois again holds every
			// loaded result in order.
			mPois = poiSearcher.getPOIs();
			mAdapter.notifyDataSetChanged();
			MainScreen.getInstance().reloadPanelImage();
			// Setting the adapter again drops the existing page fragments, so the former loading
			// page is rebuilt as a detail page for its newly loaded POI.
			mPager.setAdapter(mAdapter);
			mPager.setCurrentItem(mCurrentPosition);
			
			MainScreen.getInstance().updatePOIList();
		}
	}

	/**
	 * The value is stored even when the pager or adapter does not exist yet; initPager applies it
	 * later. A position at or beyond getCount is stored but not shown.
	 */
	public void setCurrentPosition(int pos) {
		mCurrentPosition = pos;
		if (mPager != null && mAdapter != null && pos < mAdapter.getCount()) {
			mPager.setCurrentItem(pos);			
			// ViewPager reports a selection only when the item changes, and a freshly set adapter
			// already sits at item 0, so page 0 is selected by hand to move the map and set the
			// title.
			if (mCurrentPosition == 0)
				mAdapter.onPageSelected(0);
		}
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	/**
	 * Returns null for a missing or empty list and for the trailing loading page, whose index
	 * equals mPois.size(); a negative position gives the first POI.
	 */
	public POI getCurrentPOI() {
		POI poi = null;
		if (mPois != null && !mPois.isEmpty()) {
			if (mCurrentPosition < 0)
				poi = mPois.get(0);
			else if (mCurrentPosition < mPois.size())
				poi = mPois.get(mCurrentPosition);
		}
		
		return poi;
	}

	/**
	 * Screen 4 never gets an extra image slot and leaves mPanelImagePager null. For other screens,
	 * screen 1 asks for an extra slot while more results remain. That check reads mNoMorePage
	 * before it is recomputed further down for the new list.
	 */
	public void setData(List<POI> pois, int screen) {
		mPois = pois;
		if (screen != 4) {
			mPanelImagePager = MainScreen.getInstance().setPanelImage(mPois, (screen == 1 && mNoMorePage == false));
		} else {
			MainScreen.getInstance().setPanelImage(mPois, false);
			mPanelImagePager = null;
		}

		// Links each pager to the other, so both have to exist by now; mPager is created in
		// initPager.
		if (mPanelImagePager != null) {
			mPanelImagePager.setViewPager(mPager);
			mPager.setViewPager(mPanelImagePager);
		}

		// Example: with totalPOIs 25, a list of 20 leaves mNoMorePage false and getCount adds a
		// loading page; a list of 25 sets it true and removes that page.
		mNoMorePage = (mPois.size() < POISearcher.getInstance().totalPOIs) ? false : true;
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Replaces the POI at the current page, using index 0 when no page was chosen, then rebuilds
	 * every page so the edited values are shown.
	 */
	public void updateEditedPOI(POI poi) {
		mPois.set(mCurrentPosition < 0 ? 0 : mCurrentPosition, poi);	
		resetPager();	
	}

	public void notifyAdapter() {
		mAdapter.notifyDataSetChanged();
	}

	public void setSlidingContainer(SlidingUpPanelLayout panel) {
		mSlidingContainer = panel;
	}

	/**
	 * Only acts when the panel's scrollable view is a detail ScrollView; a ListView is left alone,
	 * since the cast below would fail.
	 */
	public void adjustScrollView() {
		ViewGroup vg = mSlidingContainer.getScrollableView();
		if (vg instanceof ListView)
			return;

		ScrollView scrollView = (ScrollView) mSlidingContainer.getScrollableView();
		View v = scrollView.findViewById(R.id.poi_detail_header_group);
		int top = v.getMeasuredHeight();
		int actionBarHeight = 0;
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null)
			actionBarHeight = actionBar.getHeight();

		// Example: a 300 px header and a 56 px action bar scroll the view to 244, leaving the
		// header's last 56 px on screen, the height of the action bar. Views already scrolled past
		// the header stay where they are.
		if (scrollView.getScrollY() < top && mSlidingContainer.isExpanded())
			scrollView.smoothScrollTo(0, top - actionBarHeight);
	}

	/**
	 * Rebuilds all pages and clamps mCurrentPosition into the list. Example: with 3 POIs and
	 * position 5, the pager shows item 2 and mCurrentPosition becomes 2.
	 */
	public void resetPager() {
		// Saved before the adapter is reset, because the rebuilt page gets a new scroll view that
		// initScrollView scrolls back to this offset.
		mSavedScrollPosition = mSlidingContainer.getScrollableView().getScrollY();
		
		mPager.setAdapter(mAdapter);
		int lastPosition = mPois.size() - 1;
		if (mCurrentPosition < 0) {
			mPager.setCurrentItem(0);
			mAdapter.onPageSelected(0);
		} else if (mCurrentPosition > lastPosition) {
			mPager.setCurrentItem(lastPosition);
			mCurrentPosition = lastPosition;			
			if (mCurrentPosition == 0)
				mAdapter.onPageSelected(0);
		} else {
			mPager.setCurrentItem(mCurrentPosition);
			if (mCurrentPosition == 0)
				mAdapter.onPageSelected(0);
		}
	}

	public void hideProgressBar() {
		getView().findViewById(R.id.poi_detail_progressbar).setVisibility(View.GONE);
	}

	/**
	 * Switches the header between white text on the action bar drawable, with up to 10 title
	 * lines, and black text with no background, with 2 title lines for screen type 4 and 1 for the
	 * others. If the header cannot be found, the method returns without changing
	 * mHeaderHasBackground, so a later call tries again.
	 */
	public void changeHeaderBackground(boolean flag) {
		if (flag && !mHeaderHasBackground) {
			ViewGroup vg = (ViewGroup) mSlidingContainer.getScrollableView().findViewById(R.id.poi_detail_header_group);
			if (vg == null)
				return;

			vg.setBackground(getResources().getDrawable(R.drawable.ab_background));
			vg.setPadding(20, 10, 10, 10);

			TextView tvTitle = (TextView) vg.findViewById(R.id.poi_detail_text_title);
			tvTitle.setTextColor(getResources().getColor(android.R.color.white));
			tvTitle.setMaxLines(10);

			TextView tvCate = (TextView) vg.findViewById(R.id.poi_detail_text_category);
			tvCate.setTextColor(getResources().getColor(android.R.color.white));

			mHeaderHasBackground = true;
		} else if (!flag && mHeaderHasBackground) {
			ViewGroup vg = (ViewGroup) mSlidingContainer.getScrollableView().findViewById(R.id.poi_detail_header_group);
			if (vg == null)
				return;

			vg.setBackground(null);
			vg.setPadding(20, 10, 10, 10);

			TextView tvTitle = (TextView) vg.findViewById(R.id.poi_detail_text_title);
			tvTitle.setTextColor(getResources().getColor(android.R.color.black));
			if (mScreenType == 4) {
				tvTitle.setMaxLines(2);
			}
			else {			
				tvTitle.setMaxLines(1);
			}

			TextView tvCate = (TextView) vg.findViewById(R.id.poi_detail_text_category);
			tvCate.setTextColor(getResources().getColor(android.R.color.black));

			mHeaderHasBackground = false;
		}
	}

	/**
	 * Detaches the old adapter's page listener before making a new adapter, so two adapters never
	 * both react to page changes.
	 */
	private void initPager(View rootView) {
		mPager = (CustomPager) rootView.findViewById(R.id.poi_detail_pager);
		if (mAdapter != null)
			mPager.removeOnPageChangeListener(mAdapter);
		mAdapter = new POIPagerAdapter(getFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.addOnPageChangeListener(mAdapter);
		// ViewPager raises limits below 1 to 1, so one neighbour on each side is still built and
		// kept.
		mPager.setOffscreenPageLimit(0);

		if (mCurrentPosition != -1)
			mPager.setCurrentItem(mCurrentPosition);
	}

	/**
	 * Exposes the detail pager so other screens can use it directly.
	 */
	public ViewPager getPager() {
		return mPager;
	}
	
	/**
	 * Setting the same adapter again drops and recreates the page fragments, so each page re-reads
	 * its POI's fields; GeoInfoByPointTask relies on this after it fills in an address.
	 */
	public void invalidatePager() {
		mPager.setAdapter(mAdapter);
	}

	/**
	 * Opens a RouteScreen that ends at the current POI. Any existing RouteScreen is removed first,
	 * so only one exists under its tag. The size check excludes the trailing loading page, whose
	 * index equals the list size.
	 */
	public void findStreet() {
		if (mPois != null && !mPois.isEmpty() && mCurrentPosition < mPois.size()) {
			Fragment fragment = getFragmentManager().findFragmentByTag(RouteScreen.TAG);
			if(fragment != null)
				getFragmentManager().beginTransaction().remove(fragment).commit();
			RouteScreen screen = new RouteScreen();
			if(mCurrentPosition < 0)
				screen.setEndPoint(mPois.get(0));
			else
				screen.setEndPoint(mPois.get(mCurrentPosition));
	
			LocationHandler handler = MainScreen.getInstance().getMapLayers().getLocationHandler();
			LocationHandler.Mode mode = handler.getMode();
			// The user's location is used as the start only when the location handler is in SHOW
			// mode; otherwise the start is left null for RouteScreen to handle.
			if(mode == LocationHandler.Mode.SHOW) {
				POI myLocation = handler.getMyLocation();
				screen.setStartPoint(myLocation);
			} else
				screen.setStartPoint(null);
	
			getFragmentManager().beginTransaction().add(R.id.main_container, screen, RouteScreen.TAG).addToBackStack(null).commit();
			
		}
	}

	/**
	 * Serves both as the page source and as the pager's page-change listener, so page selection
	 * and page creation share the outer screen's state.
	 */
	class POIPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

		public POIPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * The position goes into the fragment arguments, because initScrollView uses it to decide
		 * whether this page should restore the saved scroll offset.
		 */
		@Override
		public Fragment getItem(int position) {
			POIDetailFragment fragment = new POIDetailFragment();
			Bundle args = new Bundle();
			args.putInt("POSITION", position);
			fragment.setArguments(args);
			// The trailing loading page gets no POI, so its fragment inflates the loading layout,
			// and its setUserVisibleHint starts the next-page search.
			if (position < mPois.size())
				fragment.setData(mPois.get(position));
			return fragment;
		}

		/**
		 * Screen type 4 always has exactly one page, however many POIs are set.
		 */
		@Override
		public int getCount() {
			if (mScreenType == 4)
				return 1;

			int size = 0;
			if (mPois != null) {
				size = mPois.size();
				// one extra page triggers loading of the next search page
				size = (mScreenType == 1 && mNoMorePage == false) ? (size + 1) : size;
			}

			return size;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Stored before anything else, so getCurrentPOI and the delete and edit paths see the
			// new page even if the map update below fails.
			mCurrentPosition = position;

			if (mPanelImagePager != null)
				mPanelImagePager.setCurrentItem(position, false);

			final Map map = ((MainActivity) getActivity()).map();
			// The trailing loading page has no POI, so the map, the marker and the title keep
			// showing the previous POI.
			if (position < mPois.size()) {
				final POI poiSelected = mPois.get(position);
				if (mSlidingContainer.isAnchored()) {
					Point pt = new Point();
					map.viewport().toScreenPoint(poiSelected.geoPoint, pt);
					// While anchored, the map animates to the point found by adding half the map
					// width and half the height plus 30% of the height to the POI's screen point.
					// Example: on a 1000x800 map the y offset is 400 + 240.
					map.animator().animateTo(map.viewport().fromScreenPoint((float) pt.x + map.getWidth() / 2, (float) (pt.y + map.getHeight() / 2 + map.getHeight() * 0.3)));
				} else {
					Handler handler = new Handler();
					// When the panel is not anchored, a Handler on the calling UI thread centres
					// the map on the POI 100 ms later.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							map.animator().animateTo(poiSelected.geoPoint);
						}
						
					}, 100);
				}
				// Marks the POI on the selection overlay only if that overlay has been added to
				// the map.
				ObjectSelectedOverlay	objSelectedOverlay = (ObjectSelectedOverlay) MainScreen
					.getInstance().getOverlay(ObjectSelectedOverlay.TAG);
				if (objSelectedOverlay != null)
					objSelectedOverlay.selectedMarkerItem(poiSelected);

				App.activity.setActionBarTitle(poiSelected.title);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}

	/**
	 * A non-static inner fragment, so it reads and changes the outer screen's fields directly. Its
	 * mPoi is the same object held in mPois, so changes its tasks make to mPoi show up in the
	 * shared list.
	 */
	class POIDetailFragment extends Fragment {

		private POI mPoi;

		/**
		 * Set when the page becomes visible before its view exists; onCreateView then clears it
		 * and starts the loading work that setUserVisibleHint could not.
		 */
		private boolean bflag = false;
		final boolean TEST = true;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = null;

			// The loading layout is used when there is no POI, and also in screen type 4 while
			// street, district and province are all empty, that is, until GeoInfoByPointTask fills
			// them and the page is rebuilt.
			if (mPoi != null && !(mScreenType == 4 && (mPoi.street == null || mPoi.street.isEmpty()) 
					&& (mPoi.district == null || mPoi.district.isEmpty()) && (mPoi.province == null || mPoi.province.isEmpty()))) {
				rootView = inflater.inflate(R.layout.fragment_poi_detail, null);

				initTitle(rootView);
				initTopBar(rootView);
				initBasicInfo(rootView);
				initImageGroup(rootView);
				initScrollView(rootView);

				// This is the deferred half of setUserVisibleHint. It makes this page's scroll
				// view the panel's scrollable view and starts the loads. Here the bookmark check
				// runs only while details are still incomplete.
				if (bflag) {
					bflag = false;
					VBDScrollView sv = (VBDScrollView) rootView.findViewById(R.id.poi_detail_scroll_view);
					if (sv != null) {
						mSlidingContainer.setScrollableView(sv);
						if (mScreenType != 4) {
							if (!mPoi.isFullDetail) {
								new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
								if (mScreenType != 3) {									
									new CheckBookmarkedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
								}								
							}

							new GetCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi.nodeId);
						}
					}
				}
			} else {
				rootView = inflater.inflate(R.layout.fragment_poi_detail_loading, null);

				// When expanded, the loading page is padded by the theme's action bar height, so
				// its content starts below the action bar.
				if (mSlidingContainer.isExpanded()) {
					TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
							new int[] { android.R.attr.actionBarSize });
					int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
					styledAttributes.recycle();

					rootView.setPadding(0, actionBarHeight, 0, 0);
				} else
					rootView.setPadding(0, 0, 0, 0);
			}

			return rootView;
		}

		/**
		 * Connects the scroll view to the sliding panel and applies the current header style. When
		 * the panel is expanded, it turns on re-scrolling and restores the saved offset only on
		 * the current page, then clears that offset so other pages do not reuse it.
		 */
		private void initScrollView(View rootView) {
			VBDScrollView sv = (VBDScrollView) rootView.findViewById(R.id.poi_detail_scroll_view);
			int pos = getArguments().getInt("POSITION");
			sv.setSlidingContainer(mSlidingContainer);
			sv.setReScroll(false);

			if (mSlidingContainer.isExpanded()) {
				changeHeaderBackground(true);
				sv.setReScroll(true);
				if (pos == mCurrentPosition && mSavedScrollPosition != 0) {
					sv.setSavedPostion(mSavedScrollPosition);
					mSavedScrollPosition = 0;
				}
			}

			if (mHeaderHasBackground) {
				ViewGroup vg = (ViewGroup) sv.findViewById(R.id.poi_detail_header_group);
				vg.setBackground(getResources().getDrawable(R.drawable.ab_background));
				vg.setPadding(20, 10, 10, 10);

				TextView tv = (TextView) vg.findViewById(R.id.poi_detail_text_title);
				tv.setTextColor(getResources().getColor(android.R.color.white));

				tv = (TextView) vg.findViewById(R.id.poi_detail_text_category);
				tv.setTextColor(getResources().getColor(android.R.color.white));
			} else {
				ViewGroup vg = (ViewGroup) sv.findViewById(R.id.poi_detail_header_group);
				vg.setBackground(null);
				vg.setPadding(20, 10, 10, 10);

				TextView tv = (TextView) vg.findViewById(R.id.poi_detail_text_title);
				tv.setTextColor(getResources().getColor(android.R.color.black));

				tv = (TextView) vg.findViewById(R.id.poi_detail_text_category);
				tv.setTextColor(getResources().getColor(android.R.color.black));
			}

			// Tags the scroll view with the POI title.
			sv.setTag(mPoi.title);
		}

		/**
		 * An empty or null title falls back to the POI's address. A collapsed panel shows 1 title
		 * line, or 2 for screen type 4; expanded or anchored panels allow 10 lines.
		 */
		private void initTitle(View rootView) {
			TextView tvTitle = (TextView) rootView.findViewById(R.id.poi_detail_text_title);
			TextView tvCate = (TextView) rootView.findViewById(R.id.poi_detail_text_category);
			if (mPoi != null) {
				if (mPoi.title != null && !mPoi.title.isEmpty())
					tvTitle.setText(mPoi.title);
				else
					tvTitle.setText(mPoi.getAddress());
			}
			if (!mSlidingContainer.isExpanded() && !mSlidingContainer.isAnchored()) {
				if (mScreenType == 4)
					tvTitle.setMaxLines(2);
				else
					tvTitle.setMaxLines(1);
			} else
				tvTitle.setMaxLines(10);

			if (mScreenType != 4) {
				CategoryDatabase dbs = CategoryDatabase.getInstance(getActivity());
				// When no category matches the code, the category text keeps whatever the layout
				// had, but the view is still made visible.
				Category cateData = dbs.getCategoryByCode(mPoi.categoryCode);
				if (cateData != null) {
					tvCate.setText(cateData.nameV);
				}
				tvCate.setVisibility(View.VISIBLE);
			} else
				tvCate.setVisibility(View.GONE);
		}

		/**
		 * Hidden in screen type 4. Otherwise either the save button or the saved button is
		 * visible, chosen by isBookmarked, and all three buttons share one listener that branches
		 * on the view id.
		 */
		private void initTopBar(View rootView) {
			View vg = rootView.findViewById(R.id.poi_detail_button_group);
			if (mScreenType == 4) {
				vg.setVisibility(View.GONE);
			} else {
				vg.setVisibility(View.VISIBLE);

				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without a login token, any button opens the login flow instead of
						// acting.
						if (Settings.token.isEmpty()) {
							App.activity.onLogin();
						} else {
							int id = v.getId();
							if (id == R.id.view_poi_detail_reviews) {
								onClickRatingComment();
							} else if (id == R.id.view_poi_detail_save) {
								// isBookmarked is checked again at click time, so a tap on a
								// button that no longer matches the current state starts no
								// request.
								if (!mPoi.isBookmarked)
									new AddFavoriteTask().executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
							} else if (id == R.id.view_poi_detail_saved) {
								if (mPoi.isBookmarked)
									new RemoveFavoriteTask().executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
							}
						}
					}
				};

				View v = rootView.findViewById(R.id.view_poi_detail_reviews);
				v.setOnClickListener(listener);

				v = rootView.findViewById(R.id.view_poi_detail_save);
				if (mPoi.isBookmarked)
					v.setVisibility(View.GONE);
				else
					v.setVisibility(View.VISIBLE);
				v.setOnClickListener(listener);

				v = rootView.findViewById(R.id.view_poi_detail_saved);
				if (mPoi.isBookmarked)
					v.setVisibility(View.VISIBLE);
				else
					v.setVisibility(View.GONE);
				v.setOnClickListener(listener);
			}
		}

		/**
		 * Asks for confirmation first; only the positive button starts DeletePOITask, and both
		 * buttons close the dialog.
		 */
		private void onDelete() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(mPoi.title)
				.setMessage(R.string.text_dlg_delete_poi_message)
				.setPositiveButton(R.string.text_dlg_delete_poi_positive_button_title,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							new DeletePOITask().executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
							dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.text_dlg_delete_poi_negative_button_title,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
					}
				}).show();
		}
		
		/**
		 * Opens the edit screen on this page's POI object; updateEditedPOI later puts the edited
		 * POI back at the current position.
		 */
		private void onEdit() {
			EditPOIScreen screen = new EditPOIScreen();
			screen.setPOI(mPoi);			
			App.activity.addScreen(screen);			
		}

		/**
		 * One listener serves every basic-info row and picks the action by view id, so any row
		 * added to initBasicInfo needs a branch here.
		 */
		private View.OnClickListener mBasicInfoOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.poi_detail_show_on_map) {
					// Scrolls the details back to the top before collapsing the panel, or
					// anchoring it in screen type 5, so the map is visible.
					mSlidingContainer.getScrollableView().scrollTo(0, 0);
					if (mScreenType != 5) {
						mSlidingContainer.collapsePane();
					} else {
						mSlidingContainer.anchorPane();
					}
				} else if (id == R.id.poi_detail_properties_detail) {
					// Any existing properties screen is removed before a new one is added on the
					// back stack, keeping a single instance under its tag.
					Fragment fragment = getFragmentManager().findFragmentByTag(POIDetailPropertiesScreen.TAG);
					if(fragment != null)
						getFragmentManager().beginTransaction().remove(fragment).commit();
					POIDetailPropertiesScreen screen = new POIDetailPropertiesScreen();
					screen.setPOI(mPoi);
					getFragmentManager().beginTransaction().add(R.id.main_container, screen, POIDetailPropertiesScreen.TAG).addToBackStack(null).commit();
				} else if (id == R.id.poi_detail_delete) {
					onDelete();
				} else if (id == R.id.poi_detail_edit) {
					onEdit();
				} else if (id == R.id.poi_detail_phone) {
					// ACTION_CALL dials at once without showing the dialer, and the app needs the
					// CALL_PHONE permission for it.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + mPoi.phone));
					startActivity(callIntent);
				}
			}
		};

		/**
		 * Fills each basic-info row and shows it only when its data exists. Opening hours need
		 * full detail and non-empty text; the phone row needs a phone number; the properties row
		 * needs full detail and parsed properties.
		 */
		private void initBasicInfo(View rootView) {
			View gv = rootView.findViewById(R.id.poi_detail_show_on_map);
			ImageView view = (ImageView) gv.findViewById(R.id.item_basic_poi_detail_icon_image_view);
			TextView info = (TextView) gv.findViewById(R.id.item_basic_poi_detail_info_text_view);
			info.setText(mPoi.getAddress());
			gv.setOnClickListener(mBasicInfoOnClickListener);

			gv = rootView.findViewById(R.id.poi_detail_open_close);
			view = (ImageView) gv.findViewById(R.id.item_basic_poi_detail_icon_image_view);
			info = (TextView) gv.findViewById(R.id.item_basic_poi_detail_info_text_view);
			if (!mPoi.isFullDetail)
				gv.setVisibility(View.GONE);
			else {
				String strOpenClose = mPoi.getOpenClose();
				if (strOpenClose.isEmpty())
					gv.setVisibility(View.GONE);
				else {
					gv.setVisibility(View.VISIBLE);
					info.setText(strOpenClose);
				}
			}

			gv = rootView.findViewById(R.id.poi_detail_phone);
			view = (ImageView) gv.findViewById(R.id.item_basic_poi_detail_icon_image_view);
			info = (TextView) gv.findViewById(R.id.item_basic_poi_detail_info_text_view);
			view.setImageResource(R.drawable.ic_action_call);
			gv.setOnClickListener(mBasicInfoOnClickListener);

			if (mPoi.phone == null || mPoi.phone.isEmpty()) {
				gv.setVisibility(View.GONE);
			} else {
				gv.setVisibility(View.VISIBLE);
				info.setText(mPoi.phone);
			}

			gv = rootView.findViewById(R.id.poi_detail_properties_detail);
			view = (ImageView) gv.findViewById(R.id.item_basic_poi_detail_icon_image_view);
			info = (TextView) gv.findViewById(R.id.item_basic_poi_detail_info_text_view);
			info.setText("Xem thêm");
			view.setImageResource(R.drawable.ic_more);
			gv.setOnClickListener(mBasicInfoOnClickListener);
			if (!mPoi.isFullDetail || mPoi.properties == null)				
				gv.setVisibility(View.GONE);
			else
				gv.setVisibility(View.VISIBLE);
			
			gv = rootView.findViewById(R.id.poi_detail_delete);
			view = (ImageView) gv.findViewById(R.id.item_basic_poi_detail_icon_image_view);
			info = (TextView) gv.findViewById(R.id.item_basic_poi_detail_info_text_view);
			info.setText("Xóa");
			gv.setOnClickListener(mBasicInfoOnClickListener);
			UserInfo userInfo = App.activity.getUserInfo();
			// Delete, and edit below, are shown only when a user is logged in whose userName
			// equals the POI's userName, and never in screen type 5.
			if (userInfo != null && mPoi.userName.equals(userInfo.userName)
					&& mScreenType != 5)
				gv.setVisibility(View.VISIBLE);
			else
				gv.setVisibility(View.GONE);
			
			gv = rootView.findViewById(R.id.poi_detail_edit);
			view = (ImageView) gv.findViewById(R.id.item_basic_poi_detail_icon_image_view);
			info = (TextView) gv.findViewById(R.id.item_basic_poi_detail_info_text_view);
			info.setText("Edit");
			gv.setOnClickListener(mBasicInfoOnClickListener);
			userInfo = App.activity.getUserInfo();
			if ((userInfo != null && mPoi.userName.equals(userInfo.userName)
					&& mScreenType != 5))
				gv.setVisibility(View.VISIBLE);
			else
				gv.setVisibility(View.GONE);
		}

		/**
		 * Hidden in screen type 4. Without photos, the label reads "no photo" once details are
		 * complete and "loading..." before that. Otherwise the first photo is shown and the count
		 * is written as, for example, "3 photo(s)".
		 */
		private void initImageGroup(View rootView) {
			View imgGroup = rootView.findViewById(R.id.poi_detail_photo_group);
			if (mScreenType == 4) {
				imgGroup.setVisibility(View.GONE);
			} else {
				imgGroup.setVisibility(View.VISIBLE);

				TextView tv = (TextView) rootView.findViewById(R.id.poi_detail_photo_text);
				if (mPoi.photos == null || mPoi.photos.length == 0) {
					if (mPoi.isFullDetail)
						tv.setText("no photo");
					else
						tv.setText("loading...");
				} else {
					ImageView img = (ImageView) rootView.findViewById(R.id.poi_detail_photo);

					App.imageLoader.setReqSize(0, 0);
					String urlPhoto = "";
					if (mPoi.photos[0] != null) {
						urlPhoto = mPoi.photos[0].trim();
						if (!urlPhoto.contains("http://") && !urlPhoto.contains("https://")) {
							urlPhoto = "http://" + urlPhoto;
						}

						Log.i(TAG, "url: " + urlPhoto);
						if (urlPhoto.contains("?"))
							urlPhoto += "&w=300";
						else
							urlPhoto += "?w=300";
					}

					if (!urlPhoto.isEmpty()) {
						App.imageLoader.displayImage(urlPhoto, img, false);

						img.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Opens the full-screen viewer with every photo, not only the
								// first. Any earlier viewer is removed first so only one exists
								// under its tag.
								if (mPoi.photos != null && mPoi.photos.length > 0) {
									Fragment fragment = getFragmentManager().findFragmentByTag(TouchImageScreen.TAG);
									if(fragment != null)
										getFragmentManager().beginTransaction().remove(fragment).commit();
									TouchImageScreen screen = new TouchImageScreen();
									
									List<String> imageItems = new ArrayList<String>(Arrays.asList(mPoi.photos));
									screen.setImageItems(imageItems);
									getFragmentManager().beginTransaction().add(R.id.main_container, screen, TouchImageScreen.TAG).addToBackStack(null).commit();
								}
							}
						});
					}

					tv.setText(new StringBuilder().append(mPoi.photos.length).append(" photo(s)").toString());
				}
			}
		}

		/**
		 * Called by the adapter before the fragment is attached; onCreateView and
		 * setUserVisibleHint read this POI.
		 */
		public void setData(POI poi) {
			mPoi = poi;
		}

		/**
		 * FragmentStatePagerAdapter calls this with true for the page it makes primary. Loading
		 * starts here, so pages kept off screen as neighbours do not fetch data until shown.
		 */
		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			if (isVisibleToUser) {
				// The POI-less page of screen type 1 is the loading page. It asks for the page
				// number that holds the next results. Example: 25 loaded gives 25 / 10 = 2, plus 1
				// for the remainder, so page 3; 20 loaded gives page 2.
				if (mPoi == null && mScreenType == 1) {
					POISearcher poiSearcher = POISearcher.getInstance();
					int page = mPois.size() / 10;
					if (mPois.size() % 10 != 0)
						page++;
					poiSearcher.setPage(page);
					poiSearcher.setUpdateUIListener(POIDetailScreen.this);
					poiSearcher.search();
				}
				
				// A type 4 page with no street, district or province looks up its address from its
				// coordinates.
				if(mScreenType == 4
					&& ((mPoi.street == null || mPoi.street.isEmpty())
					&& (mPoi.district == null || mPoi.district.isEmpty())
					&& (mPoi.province == null || mPoi.province.isEmpty()))) {
					new GeoInfoByPointTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

				// If the view already exists, the loads start now. If not, bflag makes
				// onCreateView start them once the view is built.
				if (getView() != null) {
					bflag = false;
					ScrollView scrView = (ScrollView)getView().findViewById(R.id.poi_detail_scroll_view);
					if (scrView != null) {
						mSlidingContainer.setScrollableView(scrView);
						if (mScreenType != 4) {
							if (!mPoi.isFullDetail)
								new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);

							if (mScreenType != 3)
								new CheckBookmarkedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);

							new GetCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi.nodeId);
						}
					}
				} else
					bflag = true;
			}

			// The superclass is called last, after the loads have been started.
			super.setUserVisibleHint(isVisibleToUser);
		}

		/*****************Rating*************/

		private void onClickRatingComment() {
			if (Settings.token.isEmpty()) {
				App.activity.showToastOnUiThread(R.string.toast_not_login);
			}

			View v = LayoutInflater.from(App.activity).inflate(R.layout.dialog_rating_comment, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			final RatingBar rbView = (RatingBar) v.findViewById(R.id.dlg_ratingbar);
			final EditText commentView = (EditText) v.findViewById(R.id.dlg_comment);
			final Button btnSendView = (Button) v.findViewById(R.id.dlg_button_comment_send);
			final Button btnCancelView = (Button) v.findViewById(R.id.dlg_button_comment_cancel);

			builder.setTitle(R.string.button_rating_comment);
			builder.setView(v);

			final AlertDialog alertDialog = builder.create();

			alertDialog.show();

			btnSendView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					float rating = rbView.getRating();
					String comment = commentView.getText().toString();

					alertDialog.dismiss();

					VoteTask task = new VoteTask();
					// Arguments go in the order VoteTask reads them: category code, node id,
					// rating and comment, boxed as Integer, String, Float and String.
					task.execute(
							POIDetailFragment.this.mPoi.categoryCode,
							POIDetailFragment.this.mPoi.nodeId, rating,
							comment);
				}
			});

			btnCancelView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
		}

		/**
		 * Empties and hides the comment container first, so old entries never remain; a null or
		 * empty list leaves it hidden. Does nothing if the fragment's view is gone.
		 */
		private void updateUICommentDetail(List<UserComment> userCmts) {
			final View rootView = POIDetailFragment.this.getView();
			if (rootView != null) {
				ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.poi_detail_rating_comment);
				vg.removeAllViews();
				vg.setVisibility(View.GONE);
				if (userCmts == null || userCmts.isEmpty())
					return;

				int size = userCmts.size();

				TextView tv = (TextView) rootView.findViewById(R.id.poi_detail_total_comment);
				if (tv != null) {
					String totalCmts = getResources().getString(R.string.text_rating_comment_total, size);

					tv.setText(totalCmts);
				}

				for (int i = 0; i < size; ++i) {
					View vTemp = LayoutInflater.from(App.activity)
							.inflate(R.layout.item_poi_rating_comment, null);

					UserComment cmt = userCmts.get(i);

					ImageView imgAvatar = (ImageView) vTemp.findViewById(R.id.imageview_poi_rating_comment_avatar);
					TextView tvUser = (TextView) vTemp.findViewById(R.id.textview_poi_rating_comment_username);
					TextView tvDate = (TextView) vTemp.findViewById(R.id.textview_poi_rating_comment_date);
					RatingBar ratingBar = (RatingBar) vTemp.findViewById(R.id.ratingbar_poi_rating_comment_rating);
					TextView tvCmt = (TextView) vTemp.findViewById(R.id.textview_poi_rating_comment_comment);

					if (cmt != null) {
						// datePost is in epoch milliseconds; SimpleDateFormat formats it in the
						// device's default time zone.
						Date date = new Date(cmt.datePost);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

						// A missing name, or the literal text "null" in any case, is shown as
						// "Unknown".
						if (cmt.userName == null || cmt.userName.equalsIgnoreCase("null"))
							tvUser.setText("Unknown");
						else
							tvUser.setText(cmt.userName);
						tvDate.setText(sdf.format(date));
						tvCmt.setText(cmt.comment);
						ratingBar.setRating(cmt.score);
					}

					// The avatar is always the default image, whatever the comment holds.
					imgAvatar.setImageResource(R.drawable.default_avatar);

					vg.addView(vTemp);
					vg.setVisibility(View.VISIBLE);
				}

				rootView.findViewById(R.id.poi_detail_group_comment).setVisibility(View.VISIBLE);
			}
		}

		// ================================ ASYNCTASK ==========================
		class DetailTask extends AsyncTask<Object, Void, POI> {
			@Override
			protected POI doInBackground(Object... params) {
				POI poi = (POI) params[0];
				POIProvider provider = VBDPOIProvider.getInstance();

				return provider.getPOIDetail(poi);
			}

			@Override
			protected void onPostExecute(POI result) {
				View v = getView();
				if (v == null || result == null)
					return;

				if (result.photos != null && result.photos.length > 0) {
					// Photos from the result replace the POI's photos, and the image group is
					// redrawn with them.
					mPoi.photos = result.photos;
					initImageGroup(getView());
				} else {
					// no photos from the service: fill with random sample image names
					if (mPoi.photos == null || mPoi.photos.length == 0) {
						Random rand = new Random();
						
						String[] urlPhotos = new String[rand.nextInt(4) + 1];
						String path = "";

						for (int i = 0; i < urlPhotos.length; ++i) {
							String imageName = new StringBuilder()
								.append(rand.nextInt(28) + 1)
								.append(".jpg").toString();
							urlPhotos[i] = new StringBuilder()
								.append(path)
								.append(imageName).toString();
						}
						
						mPoi.photos = urlPhotos;
					}

					initImageGroup(getView());
				}

				mPoi.logo = result.logo;

				mPoi.content = result.content;
				// Content is copied before parseContent, and properties and opening hours are read
				// only after it runs, so they reflect the new content.
				mPoi.parseContent();

				if (mPoi.properties != null) {
					getView().findViewById(R.id.poi_detail_properties_detail).setVisibility(View.VISIBLE);

					String strOpenClose = mPoi.getOpenClose();
					if (!strOpenClose.isEmpty()) {
						View gv = getView().findViewById(R.id.poi_detail_open_close);
						gv.setVisibility(View.VISIBLE);
						((TextView) gv.findViewById(R.id.item_basic_poi_detail_info_text_view)).setText(strOpenClose);
					}
				}

				// Marks the POI complete, so later visits to this page skip DetailTask, and the
				// basic-info rows for properties and opening hours can show.
				mPoi.isFullDetail = true;

				MainScreen.getInstance().reloadPanelImage();

				super.onPostExecute(result);
			}
		}

		class RatingStatisticTask extends AsyncTask<Object, Void, Integer[]> {
			@Override
			protected Integer[] doInBackground(Object... params) {
				String nodeId = (String) params[0];

				return getRatingStatistic(nodeId);
			}

			@Override
			protected void onPostExecute(Integer[] result) {
			}

			Integer[] getRatingStatistic(String nodeId) {
				try {
					String url = "http://maps.example/POI.API/Services/PoiRestService.svc/GetRatingStatistic";

					JSONObject jsParam = new JSONObject();
					jsParam.put("PoiNodeId", nodeId);

					HttpResponse response = ServiceControl.doPost(url, jsParam);
					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() == 200) {
						JSONArray jsRoot = ServiceControl.convertResponseToJSON(response);
						// index 0 holds the total, the rest the count per score
						Integer[] integers = new Integer[6];
						int temp = 0;
						if (jsRoot != null) {
							JSONArray jsArray = jsRoot.getJSONObject(0).getJSONArray("List");
							int size = jsArray.length();
							for (int i = 0; i < size; ++i) {
								JSONObject jsObj = jsArray.getJSONObject(i);
								integers[i + 1] = jsObj.getInt("Count");
								temp += integers[i + 1];
							}
						}
						integers[0] = temp;

						return integers;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
		}

		/**
		 * Asks the service whether the POI is bookmarked. The flag is written into mPoi on the
		 * background thread only when IsSuccess is true. On any failure, the value returned is the
		 * flag the POI already had.
		 */
		class CheckBookmarkedTask extends AsyncTask<Object, Void, Boolean> {
			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					POI poi = (POI) params[0];
					String url = "http://maps.example/POI.API/Services/PoiRestService.svc/IsPoiBookmarked";

					JSONObject jsParams = new JSONObject();
					jsParams.put("PoiId", poi.nodeId);
					jsParams.put("CategoryCode", poi.categoryCode);

					HttpResponse response = ServiceControl.doPost(url, jsParams);
					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() == 200) {
						JSONArray jsRoot = ServiceControl.convertResponseToJSON(response);
						if (jsRoot != null) {
							JSONObject jsObject = jsRoot.getJSONObject(0);
							if (jsObject.getBoolean("IsSuccess")) {
								mPoi.isBookmarked = jsObject.getBoolean("Value");
							}
						}

					}

				} catch (Exception e) {
					Log.e("CheckBookmarkedTask - exception", String.valueOf(e.getMessage()));
				}

				return mPoi.isBookmarked;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				View rootView = POIDetailFragment.this.getView();
				if (rootView != null) {
					// Shows exactly one of the save and saved buttons, matching the result. Does
					// nothing if the page's view is gone.
					if (result == true) {
						TextView tv = (TextView) rootView.findViewById(R.id.view_poi_detail_save);
						tv.setVisibility(View.GONE);
						tv = (TextView) POIDetailFragment.this.getView().findViewById(R.id.view_poi_detail_saved);
						tv.setVisibility(View.VISIBLE);
					} else {
						TextView tv = (TextView) rootView.findViewById(R.id.view_poi_detail_saved);
						tv.setVisibility(View.GONE);
						tv = (TextView) rootView.findViewById(R.id.view_poi_detail_save);
						tv.setVisibility(View.VISIBLE);
					}
				}

				super.onPostExecute(result);
			}
		}

		/**
		 * Adds the POI as a bookmark using the login token as the Authorization header. The save
		 * button is disabled while the request runs, so repeated taps do not send duplicate
		 * requests.
		 */
		class AddFavoriteTask extends AsyncTask<Object, Void, Boolean> {

			@Override
			protected void onPreExecute() {
				View v = getView().findViewById(R.id.view_poi_detail_save);
				v.setEnabled(false);

				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					POI poi = (POI) params[0];
					int categoryCode = poi.categoryCode;
					String nodeId = poi.nodeId;
					String url = "http://maps.example/POI.API/Services/PoiRestService.svc/AddBookmark";

					JSONObject json = new JSONObject();
					json.put("CategoryCode", categoryCode);
					json.put("PoiNodeId", nodeId);

					Header authorization = new BasicHeader("Authorization", Settings.token);
					ArrayList<Header> headers = new ArrayList<Header>();
					headers.add(authorization);
					ServiceControl.setHeaders(headers);

					HttpResponse response = ServiceControl.doPost(url, json);

					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() == 200) {
						HttpEntity entity = response.getEntity();
						JSONObject result = new JSONObject(EntityUtils.toString(entity));
						Log.d("AddFavoriteTask", result.toString());
						// optBoolean yields false when IsSuccess is missing or not a boolean, so
						// such a reply counts as failure.
						return result.optBoolean("IsSuccess");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// If the page has been destroyed, a successful request still updates the shared
				// POI and MainScreen, but no views are touched.
				if (getView() == null) {
					if (result) {
						mPoi.isBookmarked = true;
						MainScreen.getInstance().updatePOIFavorites(false);
					}
					return;
				}
				TextView v = (TextView) getView().findViewById(R.id.view_poi_detail_save);
				v.setEnabled(true);

				if (result) {
					mPoi.isBookmarked = true;
					v.setVisibility(View.GONE);

					v = (TextView) getView().findViewById(R.id.view_poi_detail_saved);
					v.setVisibility(View.VISIBLE);

					MainScreen.getInstance().updatePOIFavorites(false);
				} else
					App.activity.showToastOnUiThread("Failed to bookmark");
			}
		}

		/**
		 * Removes the bookmark, sending only the node id under "Id", and mirrors AddFavoriteTask
		 * with the saved button disabled during the request.
		 */
		class RemoveFavoriteTask extends AsyncTask<Object, Void, Boolean> {
			@Override
			protected void onPreExecute() {
				View v = getView().findViewById(R.id.view_poi_detail_saved);
				v.setEnabled(false);

				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					POI poi = (POI) params[0];
					String nodeId = poi.nodeId;
					String url = "http://maps.example/POI.API/Services/PoiRestService.svc/RemoveBookmarkPoi";

					JSONObject json = new JSONObject();
					json.put("Id", nodeId);

					Header authorization = new BasicHeader("Authorization", Settings.token);
					ArrayList<Header> headers = new ArrayList<Header>();
					headers.add(authorization);
					ServiceControl.setHeaders(headers);

					HttpResponse response = ServiceControl.doPost(url, json);

					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() == 200) {
						HttpEntity entity = response.getEntity();
						JSONObject result = new JSONObject(EntityUtils.toString(entity));
						Log.d("RemoveFavoriteTask", result.toString());
						return result.optBoolean("IsSuccess");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (getView() == null) {
					if (result) {
						mPoi.isBookmarked = false;
						MainScreen.getInstance().updatePOIFavorites(true);
					}
					return;
				}
				TextView v = (TextView) getView().findViewById(R.id.view_poi_detail_saved);
				v.setEnabled(true);

				if (result) {
					mPoi.isBookmarked = false;
					v.setVisibility(View.GONE);

					v = (TextView) getView().findViewById(R.id.view_poi_detail_save);
					v.setVisibility(View.VISIBLE);

					MainScreen.getInstance().updatePOIFavorites(true);
				} else
					App.activity.showToastOnUiThread("Failed to remove bookmark");
			}
		}

		/**
		 * Deletes the POI on the service using a client made for this request, with a JSON body
		 * and the token header. It returns the POI only when the reply's IsSuccess is true, and
		 * null on any other status, reply or exception.
		 */
		class DeletePOITask extends AsyncTask<Object, Void, Object> {
			@Override
			protected void onPreExecute() {
				// The progress bar belongs to the outer screen's view, so it stays visible even if
				// this page is replaced while the request runs.
				POIDetailScreen.this.getView().findViewById(R.id.poi_detail_progressbar).setVisibility(View.VISIBLE);

				super.onPreExecute();
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				HttpClient httpClient = new DefaultHttpClient();
				try {
					POI poi = (POI) params[0];
					String url = "http://maps.example/POI.API/Services/PoiRestService.svc/DeletePoi";

					JSONObject jsonString = new JSONObject();
					jsonString.put("PoiId", poi.nodeId);
					jsonString.put("CategoryCode", poi.categoryCode);

					StringEntity e = new StringEntity(jsonString.toString());

					HttpPost request = new HttpPost(ServerUrl.map(url));
					request.setEntity(e);
					request.setHeader(new BasicHeader("Content-Type", "application/json"));
					request.setHeader(new BasicHeader("Authorization", Settings.token));

					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							JSONObject jsResult = new JSONObject(EntityUtils.toString(entity));
							Log.d("DeletePOITask", jsResult.toString());
							boolean bResult = jsResult.optBoolean("IsSuccess");
							if (bResult)
								return poi;
						}
					}
				} catch (Exception e) {
					Log.d("DeletePOITask", String.valueOf(e.getMessage()));
				} finally {
					// Runs on every path, including exceptions and failed statuses, so the
					// client's connections are always released.
					httpClient.getConnectionManager().shutdown();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				POIDetailScreen.this.getView().findViewById(R.id.poi_detail_progressbar).setVisibility(View.GONE);

				if (result == null) {
					App.activity.showToastOnUiThread("Failed to delete");
					return;
				}

				// In screen type 3, the first entry with the same node id is removed from the
				// searcher's list, and MainScreen is notified only if something was removed; the
				// pager is not rebuilt.
				if(POIDetailScreen.this.mScreenType == 3) {
					MainScreen.getInstance().updatePOIFavorites(true);
					List<POI> tmpList = POISearcher.getInstance().getPOIs();
					int size = tmpList.size();
					boolean bRemoved = false;
					for(int i = 0; i < size; i++) {
						if(tmpList.get(i).nodeId.equals(mPoi.nodeId)) {
							tmpList.remove(i);
							bRemoved = true;
							break;
						}
					}
					if(bRemoved)
						MainScreen.getInstance().sendNotifyDataChanged();
					return;
				}

				boolean bEmpty = false;
				// The page count is read before removal. If the adapter showed a single page, the
				// result screen is hidden. Otherwise resetPager rebuilds the pages and clamps the
				// position into the shorter list.
				if(mAdapter.getCount() == 1)
					bEmpty = true;
				mPois.remove(mPoi);

				MainScreen.getInstance().sendNotifyDataChanged();
				MainScreen.getInstance().updatePOIFavorites(false);
				
				if(bEmpty == false)
					resetPager();
				else
					MainScreen.getInstance().hideResultScreen();
			}
		}

		/**
		 * Loads up to 100 ratings for the node, starting at the first (Skip 0, Take 100).
		 */
		class GetCommentsTask extends AsyncTask<Object, Void, List<UserComment>> {
			@Override
			protected List<UserComment> doInBackground(Object... params) {
				String nodeId = (String) params[0];

				return getComments(nodeId);
			}

			@Override
			protected void onPostExecute(List<UserComment> result) {

				// A non-empty result replaces the comment list shown on the page.
				if (result != null && !result.isEmpty()) {
					updateUICommentDetail(result);
				}
				// no comments loaded: show sample entries
				else {
					List<UserComment> result1 = new ArrayList<UserComment>();
					for (int i = 0; i < 5; ++i) {
						UserComment comment = new UserComment();
						comment.email = "user" + i + "@mail.example";
						comment.name = "user" + i;
						comment.comment = "comment " + i;
						comment.datePost = System.currentTimeMillis();
						comment.score = 5;
						comment.userId = "userId" + i;
						comment.userName = "username" + i;
						result1.add(comment);
					}

					updateUICommentDetail(result1);

				}
			}

			List<UserComment> getComments(String nodeId) {
				try {
					String url = "http://maps.example/POI.API/Services/PoiRestService.svc/GetRatings";

					JSONObject jsParam = new JSONObject();
					jsParam.put("Skip", 0);
					jsParam.put("Take", 100);
					jsParam.put("PoiId", nodeId);

					HttpResponse response = ServiceControl.doPost(url, jsParam);
					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() == 200) {
						JSONArray jsRoot = ServiceControl.convertResponseToJSON(response);
						if (jsRoot != null) {
							return parseData(jsRoot);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			/**
			 * Any missing field or unparseable value discards the whole list and returns null, so
			 * a partial result is never shown.
			 */
			List<UserComment> parseData(JSONArray jsRoot) {
				List<UserComment> arr = new ArrayList<UserComment>();

				try {
					JSONArray jsArray = jsRoot.getJSONObject(0).getJSONArray("List");
					int size = jsArray.length();
					for (int i = 0; i < size; i++) {
						JSONObject jsUserCmt = jsArray.getJSONObject(i);

						UserComment userCmt = new UserComment();
						userCmt.email = jsUserCmt.getString("AnonymousEmail");
						userCmt.name = jsUserCmt.getString("AnonymousName");
						userCmt.comment = jsUserCmt.getString("Comment");
						// Keeps only the milliseconds between the wrapper. Example:
						// "/Date(1500+0700)/" becomes "1500", which parses to 1500; any other
						// offset text makes parseLong fail.
						userCmt.datePost = Long.parseLong(jsUserCmt.getString("Posted").replace("/Date(", "").replace("+0700)/", ""));
						userCmt.score = jsUserCmt.getInt("Score");
						userCmt.userId = jsUserCmt.getString("UserId");
						userCmt.userName = jsUserCmt.getString("UserName");

						arr.add(userCmt);
					}

					return arr;
				} catch (Exception e) {
					e.printStackTrace();
					arr.clear();
				}

				return null;
			}
		}

		/**
		 * Looks up the address for the POI's coordinates, sending longitude as X and latitude as
		 * Y, and writes the result into the shared mPoi on the background thread.
		 */
		class GeoInfoByPointTask extends AsyncTask<Object, Void, POI> {
			@Override
			protected POI doInBackground(Object... args) {
				POI poi = null;
				try {
					String url = "http://maps.example/POI.VDMS/Service/LocationSearchService.svc/rest/GetGeoObjectByPoint";

					JSONObject jsParams = new JSONObject();
					jsParams.put("X", mPoi.geoPoint.getLongitude());
					jsParams.put("Y", mPoi.geoPoint.getLatitude());

					HttpResponse response = ServiceControl.doPost(url, jsParams);
					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() == 200) {
						JSONArray jsRoot = ServiceControl.convertResponseToJSON(response);
						if (jsRoot != null) {
							poi = parseData(jsRoot);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return poi;
			}

			@Override
			protected void onPostExecute(POI result) {
				// A non-null result rebuilds the pages, so the type 4 page passes the address
				// check in onCreateView and shows details instead of the loading layout.
				if (result != null) {
					POIDetailScreen.this.invalidatePager();					
				}
			}

			/**
			 * optString returns an empty string for a missing key, so absent address parts become
			 * empty rather than null, and number is always cleared. mPoi is returned even after a
			 * parse exception.
			 */
			private POI parseData(JSONArray jsRoot) {
				try {
					JSONObject jsObj = jsRoot.getJSONObject(0);
					if (jsObj != null) {
						mPoi.province = jsObj.optString("szProvince");
						mPoi.district = jsObj.optString("szDistrict");
						mPoi.ward = jsObj.optString("szWard");
						mPoi.street = jsObj.optString("szStreet");
						mPoi.number = "";
					} else
						mPoi.title = "Error";
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}

				return mPoi;
			}
		}

		/**
		 * Posts a rating and comment with the login token. Unlike the other tasks, it runs on
		 * AsyncTask's default serial executor because it is started with execute.
		 */
		class VoteTask extends AsyncTask<Object, Void, Boolean> {
			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					int categoryCode = (Integer) params[0];
					String nodeId = (String) params[1];
					float rating = (Float) params[2];
					String comment = (String) params[3];

					String url = "http://maps.example/POI.API/Services/PoiRestService.svc/AddRating";

					JSONObject json = new JSONObject();
					json.put("CategoryCode", categoryCode);
					json.put("Comment", comment);
					json.put("PoiId", nodeId);
					json.put("Rate", rating);

					ArrayList<Header> headers = new ArrayList<Header>();
					headers.add(new BasicHeader("Authorization", Settings.token));
					ServiceControl.setHeaders(headers);

					HttpResponse response = ServiceControl.doPost(url, json);

					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() == 200) {
						HttpEntity entity = response.getEntity();
						JSONObject result = new JSONObject(EntityUtils.toString(entity));
						return result.optBoolean("IsSuccess");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// After a successful vote, details and comments are fetched again so the page
				// shows the new rating; any failure only shows the toast_voted message.
				if (result == true) {
					new DetailTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
					new GetCommentsTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, mPoi.nodeId);
				} else
					App.activity.showToastOnUiThread(R.string.toast_voted);
			}
		}

		/**
		 * Plain holder for one rating row, filled by parseData; datePost is in epoch milliseconds
		 * and score is the integer rating.
		 */
		class UserComment {
			public String email;
			public String comment;
			public String name;
			public long datePost;
			public int score;
			public String userId;
			public String userName;

			@Override
			public String toString() {
				// Gives "name,userId", for example "user,42".
				return new StringBuilder().append(name).append(",")
						.append(userId).toString();
			}
		}
	}
}
