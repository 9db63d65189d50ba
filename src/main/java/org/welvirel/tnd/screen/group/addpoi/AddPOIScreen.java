/*
 * Hosts a fixed sequence of seven child screens in a view pager and holds the POI being created
 * (mNewPOI, mAddedImages and the category code); every child is constructed with this screen as
 * its parent. Pages are moved through nextPage, prevPage and lastPage, all of which index into
 * allScreens by pager position. On first initialization, a POI titled "My Location" starts
 * GeoInfoByPointTask, which posts the point's coordinates to a lookup service in the background
 * and copies the returned address fields into mNewPOI on the UI thread. After each page selection,
 * and 300 ms after initialization, the current page, if it is a PageScreen, sets up its button bar
 * and action bar title.
 */
package org.welvirel.tnd.screen.group.addpoi;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.layers.overlays.ObjectSelectedOverlay;
import org.welvirel.tnd.screen.MainScreen;
import org.welvirel.tnd.screen.Screen;
import org.welvirel.tnd.screen.group.PageScreen;
import org.welvirel.tnd.service.ServiceControl;
import org.welvirel.tnd.view.CustomViewPager;

public class AddPOIScreen extends Screen {
	public static final String TAG = AddPOIScreen.class.getName();
	private CustomViewPager mScreenPager;
	private ScreenAdapter mScreenAdapter;
	
	//Data to create POI
	protected POI mNewPOI = new POI();
	/**
	 * Paths added through addImage, kept in insertion order; addImage does not check for
	 * duplicates.
	 */
	List<String> mAddedImages = new ArrayList<String>();
	
	/**
	 * Stays -1 until setCategoryCode is called, which also writes the same value into
	 * mNewPOI.categoryCode.
	 */
	private int mCategoryCode = -1;

	/**
	 * The array index is the pager position used by every navigation method and by ScreenAdapter,
	 * so reordering entries reorders the pages.
	 */
	Screen[] allScreens = {
		new APCategoryScreen(this),
		new APListPOIsNearbyScreen(this),
		new APPOIInfoScreen(this),
		new APAddImageScreen(this),
		new APPOIInfoDetailScreen(this),
		new APPOIInfoUtilityScreen(this),
		new APPOIReviewScreen(this)
	};

	/**
	 * Copies only the point and address fields into the existing mNewPOI rather than replacing it,
	 * so fields set elsewhere, such as categoryCode, are kept; a null argument, which
	 * GeoInfoByPointTask delivers on any failure, only shows a toast.
	 */
	public void setNewPOI(POI newPOI) {
		if(newPOI == null) {
			App.activity.showToastOnUiThread("Service error");
		}else {
			mNewPOI.geoPoint = newPOI.geoPoint;
			
			mNewPOI.title    = newPOI.title;
			mNewPOI.number   = newPOI.number;
			mNewPOI.street   = newPOI.street;
			mNewPOI.ward     = newPOI.ward;
			mNewPOI.district = newPOI.district;
			mNewPOI.province = newPOI.province;
		}
	}
	
	public POI getNewPOI() {
		return mNewPOI;
	}
	
	public void addImage(String path) {
		mAddedImages.add(path);
	}
	
	public int getCategoryCode() {
		return mCategoryCode;
	}
	
	public void setCategoryCode(int category_code) {
		mCategoryCode = category_code;
		mNewPOI.categoryCode = category_code;
	}
	
	/**
	 * Requires the fragment's view to exist; getView() returns null before onCreateView and after
	 * the view is destroyed.
	 */
	public void showProgressBar() {
		View progress = getView().findViewById(R.id.add_poi_progressbar);
		progress.setVisibility(View.VISIBLE);
	}
	
	public void hideProgressBar() {
		View progress = getView().findViewById(R.id.add_poi_progressbar);
		progress.setVisibility(View.GONE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_add_poi, container, false);
		return mainView;
	}

	@Override
	public void initAllViews() {
		// Pager setup and the address lookup run only while mInitialized is false; the isVisible
		// branch below runs on every call.
		if(!mInitialized) {
			mScreenPager = (CustomViewPager) getView().findViewById(R.id.viewpager_add_poi_screen);
			// Detaches an earlier adapter's page listener before a new adapter replaces it, so the
			// old adapter stops reacting to page changes.
			if(mScreenAdapter != null) {
				mScreenPager.removeOnPageChangeListener(mScreenAdapter);
			}
			mScreenPager.setPagingEnable(false);
			mScreenAdapter = new ScreenAdapter(getChildFragmentManager());
			mScreenPager.setAdapter(mScreenAdapter);
			mScreenPager.addOnPageChangeListener(mScreenAdapter);
			mInitialized = true;
			
			// Sets up the first page's button bar and title 300 ms later on mHandler, after the
			// adapter has been attached.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Screen curScreen = getCurScreen();
					if(curScreen instanceof PageScreen) {
						((PageScreen)curScreen).initButtonBarView();
						((PageScreen)curScreen).initActionBarTitle();
					}
				}
			}, 300);
			if(mNewPOI != null) {
				// Only this exact title starts the reverse lookup; title must be non-null here or
				// compareTo throws.
				if(mNewPOI.title.compareTo("My Location")== 0) {
					new GeoInfoByPointTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mNewPOI.geoPoint);
				}
			}
		}
		
		// Also runs on the first call when visible, so the first page's bars can be set up twice.
		if(isVisible()) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Screen curScreen = getCurScreen();
					if(curScreen instanceof PageScreen) {
						((PageScreen)curScreen).initButtonBarView();
						((PageScreen)curScreen).initActionBarTitle();
					}
				}
			}, 300);
		}
	}

	@Override
	public void updateAllViews() {
	}
	
	@Override
	public boolean onBackPressed() {
		getFragmentManager().popBackStack();
		final MainScreen mainScreen = MainScreen.getInstance();
		// The action bar reset and marker clearing run 300 ms later, whereas backFromAddPoi below
		// runs immediately, so backFromAddPoi always happens first.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				App.activity.setActionBarBackgroundAlpha(0);
				App.activity.setActionBarTitle("");
				App.activity.hideActionBar();
				
				// Clear the selected marker
				ObjectSelectedOverlay selectedOverlay = (ObjectSelectedOverlay) mainScreen.getOverlay(ObjectSelectedOverlay.TAG);
				if(selectedOverlay != null) {
					selectedOverlay.selectedMarkerItem((POI)null);
				}
			}
		},300);
		mainScreen.backFromAddPoi();
		// Returning true marks the back press as handled.
		return true;
	}
	
	public void nextPage() {
		// Stops at the last page: on page 6 of 7, pos becomes 7, fails the bound check and the
		// pager stays put.
		int pos = mScreenPager.getCurrentItem() + 1;
		if(pos < allScreens.length) {
			mScreenPager.setCurrentItem(pos);
		}
	}
	
	public void prevPage() {
		int pos = mScreenPager.getCurrentItem() - 1;
		if(pos >= 0) {
			mScreenPager.setCurrentItem(pos);
		}
	}
	
	public void lastPage() {
		mScreenPager.setCurrentItem(allScreens.length - 1);
	}
	
	public Screen getCurScreen() {
		int pos = mScreenPager.getCurrentItem();
		// Null only when the pager position is beyond the array.
		if(pos < allScreens.length)
			return allScreens[pos];
		return null;
	}
	
	public Screen getNextPage() {
		int nextPage = mScreenPager.getCurrentItem() + 1;
		if(nextPage < allScreens.length)
			return allScreens[nextPage];
		return null;
	}
	
	public Screen getPrevPage() {
		int pos = mScreenPager.getCurrentItem() - 1;
		if(pos >= 0)
			return allScreens[pos];
		return null;
	}
	
	/**
	 * Serves the allScreens instances as pages and also listens to page changes on the same pager.
	 */
	class ScreenAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener{
		public ScreenAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Screen frg = allScreens[position];
			return frg;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
			// so pages are re-created instead of kept.
			return POSITION_NONE;
		}
		
		@Override
		public int getCount() {
			return allScreens.length;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageSelected(int position) {
			Log.d(TAG, "onPageSelected");
			// Pages that are not PageScreen get no bar setup and no updateAllViews call.
			Screen curPage = allScreens[position];
			if(curPage != null) {
				if(curPage instanceof PageScreen) {
					((PageScreen)curPage).initButtonBarView();
					((PageScreen)curPage).initActionBarTitle();
					curPage.updateAllViews();
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Takes a GeoPoint as params[0] and yields a POI with address fields, or null.
	 */
	class GeoInfoByPointTask extends AsyncTask<Object, Void, POI> {
    	@Override
    	protected POI doInBackground(Object... params) {
    		try {
    			GeoPoint p = (GeoPoint) params[0];
    			String url = "http://maps.geo-service.example/POI.VDMS/Service/LocationSearchService.svc/rest/GetGeoObjectByPoint";
    			JSONObject data = new JSONObject();
    			// The service is sent longitude as X and latitude as Y.
    			data.put("X", p.getLongitude());
    			data.put("Y", p.getLatitude());
    			HttpResponse response = ServiceControl.doPost(url, data);
    			StatusLine stt = response.getStatusLine();
				// A status other than 200, a null array, a null first element or any exception all
				// lead to the null return below, which setNewPOI turns into an error toast.
				if(stt.getStatusCode() == 200) {
    				JSONArray jsRoot = ServiceControl.convertResponseToJSON(response);
    				if(jsRoot != null) {
    					if(!jsRoot.isNull(0)) {
    						POI poi = parseData(jsRoot);
    						// If parseData returns null, this assignment throws and the catch
    						// below makes the task return null.
    						poi.geoPoint = p;
    						return poi;
    					}
    				}
    			}
    		}catch( Exception e ) {
    			e.printStackTrace();
    		}
    		return null;
    	}

		@Override
		protected void onPostExecute(POI newPOI) {
			// Runs on the UI thread, so the toast and the copy into mNewPOI happen there.
			setNewPOI(newPOI);
		}
		
		/**
		 * Reads only the first array element; title and number are set to empty strings, so after
		 * setNewPOI the title is no longer "My Location" and a later first initialization will not
		 * repeat the lookup.
		 */
		private POI parseData(JSONArray jsRoot) {
			POI newPOI = null;
			try {
				newPOI = new POI();
				JSONObject jsObj = jsRoot.getJSONObject(0);
				if(jsObj != null) {
    				newPOI.province = jsObj.optString("szProvince");
    				newPOI.district = jsObj.optString("szDistrict");
    				newPOI.ward = jsObj.optString("szWard");
    				newPOI.street = jsObj.optString("szStreet");
    				newPOI.number = "";
    				newPOI.title = "";
    			}
				else
					newPOI.title = "Error";
			}catch(Exception e) {
				Log.e(TAG, e.toString());
				newPOI = null;
			}
			return newPOI;
		}
    }
}
