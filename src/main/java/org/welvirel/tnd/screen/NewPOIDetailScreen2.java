/*
 * Shows a swipeable pager of point-of-interest detail pages inside a sliding-up panel, and keeps
 * the map, a linked panel image pager and the action-bar title in step with the selected page. The
 * outer screen owns the shared state: the POI list, the current position, remembered route
 * endpoints and the header style flag. Its adapter builds one detail fragment per position and, as
 * the page-change listener, records the position and moves the map to the chosen POI. Each detail
 * fragment fills its views from its own POI. When it becomes the visible page it starts background
 * requests for details, bookmark state, comments and rating counts, then updates its own views in
 * onPostExecute. setSlidingContainer and setData must run before pages are built, since almost
 * every page step reads the panel and the list; the numeric screen type decides the page count,
 * which controls appear and whether an address lookup runs.
 */
package org.welvirel.tnd.screen;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvirel.lib.model.Category;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import org.welvirel.tnd.data.mymap.MyMap;
import org.welvirel.tnd.data.mymap.RouteBookmarkManager;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.data.poi.POIProvider;
import org.welvirel.tnd.data.poi.ServiceBackgroundTask;
import org.welvirel.tnd.data.poi.VBDPOIProvider;
import org.welvirel.tnd.data.user.UserInfo;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.layers.overlays.ObjectSelectedOverlay;
import org.welvirel.tnd.layers.overlays.location.LocationHandler;
import org.welvirel.tnd.screen.group.addpoi.EditPOIScreen;
import org.welvirel.tnd.screen.group.addpoi.MapStaticShower;
import org.welvirel.tnd.searcher.POISearcher;
import org.welvirel.tnd.searcher.Searcher;
import org.welvirel.tnd.service.ServiceControl;
import org.welvirel.tnd.service.ServerUrl;
import org.welvirel.tnd.view.CustomPager;
import org.welvirel.tnd.view.SlidingUpPanelLayout;
import org.welvirel.tnd.view.VBDScrollView;
import org.welvirel.tnd.view.mapstatic.MapStaticView;

/**
 * Acts as the searcher's UI listener so that when a further page of results arrives,
 * updateUIWithData re-binds the pager to the longer list.
 */
public class NewPOIDetailScreen2 extends Screen implements Searcher.UpdateUIListener {
    final public static String TAG = NewPOIDetailScreen2.class.getName();
    /**
     * The list every page indexes into: a page's POSITION argument is an index here, and the
     * adapter, the pages and the delete task all read or change it.
     */
    private List<POI> mPois;
    private CustomPager mPager;
    /**
     * Image pager owned by the main screen's panel; when present it is linked both ways with
     * mPager and kept on the same index in onPageSelected, and it is null when the panel shows no
     * images.
     */
    private CustomPager mPanelImagePager;
    private POIPagerAdapter mAdapter;
    private SlidingUpPanelLayout mSlidingContainer;
    /**
     * -1 means no page has been selected yet; getCurrentPOI, findStreet and updateEditedPOI all
     * treat any negative value as index 0.
     */
    private int mCurrentPosition = -1;
    /**
     * Becomes true once the list holds at least as many POIs as the searcher's total; while it is
     * false in screen type 1 the adapter appends one extra empty page whose visibility loads the
     * next batch.
     */
    private boolean mNoMorePage = false;
    /**
     * Route endpoints picked with findStreet(boolean) are kept here between calls, so "from"
     * chosen on one page and "to" chosen on another end up in the same route screen.
     */
    private POI mSavedStartPoint = null;
    private POI mSavedEndPoint = null;
    /**
     * Checked values: 1 adds the load-more page; 3 skips the bookmark check and treats a delete as
     * a favourites change; 4 shows exactly one page, hides the top bar and comments and may look
     * up an address; 5 hides edit and delete and anchors rather than collapses the panel.
     */
    private int mScreenType = 1;
    /**
     * Must be set before the pager asks for its count, because getCount and every page's layout
     * choices read this value.
     */
    public void setScreenType(int screenType) {
        mScreenType = screenType;
    }
    /**
     * Scroll offset captured by resetPager before the pages are rebuilt; the rebuilt page at the
     * current position restores it once when the panel is expanded, and it is then cleared to 0.
     */
    private int mSavedScrollPosition = 0;
    /**
     * True while page headers use the dark background with white text; pages created later read
     * this flag in initScrollView so they match the headers already on screen.
     */
    private boolean mHeaderHasBackground = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager inside this layout is looked up later, in initAllViews, once getView() is
        // available.
        View rootView = inflater.inflate(R.layout.pager_poi_detail, null);
        return rootView;
    }

    @Override
    public void initAllViews() {
        // The guard keeps initPager to a single run, so repeated calls do not build a second
        // adapter and drop the pages already shown.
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
        // Returning false leaves the back press for the caller to handle.
        return false;
    }

    @Override
    public void updateUIWithData(Searcher searcher, Object data) {
        // A null result leaves the current pages in place.
        if (data != null) {
            POISearcher poiSearcher = (POISearcher) searcher;
            // Takes the searcher's list, which now also holds the newly loaded batch.
            mPois = poiSearcher.getPOIs();
            mAdapter.notifyDataSetChanged();
            MainScreen.getInstance().reloadPanelImage();
            // Setting the adapter again makes the pager rebuild its pages, so the empty load-more
            // page is replaced by real POIs; the saved position is then put back.
            mPager.setAdapter(mAdapter);
            mPager.setCurrentItem(mCurrentPosition);
            MainScreen.getInstance().updatePOIList();
        }
    }
    /**
     * Stores the position even when the pager does not exist yet, so initPager can apply it later.
     * ViewPager does not report a selection when the item does not change, so for position 0
     * onPageSelected is called directly to focus the map. Positions at or past the page count are
     * stored but not applied.
     */
    public void setCurrentPosition(int pos) {
        mCurrentPosition = pos;
        if (mPager != null && mAdapter != null && pos < mAdapter.getCount()) {
            mPager.setCurrentItem(pos);
            if (mCurrentPosition == 0)
                mAdapter.onPageSelected(0);
        }
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Returns null for a null or empty list or a position past the end; a negative position falls
     * back to the first POI.
     */
    public POI getCurrentPOI() {
        POI poi = null;
        if (mPois != null && !mPois.isEmpty()) {
            if (mCurrentPosition < 0) {
                poi = mPois.get(0);
            } else if (mCurrentPosition < mPois.size()) {
                poi = mPois.get(mCurrentPosition);
            }
        }
        return poi;
    }

    /**
     * Replaces the list and decides whether another batch can be loaded. Example: 20 POIs loaded
     * with a searcher total of 35 gives mNoMorePage false, so a type 1 pager shows 21 pages; with
     * 35 loaded it becomes true and no extra page is added.
     */
    public void setData(List<POI> pois, int screen) {
        mPois = pois;
        mNoMorePage = mPois.size() >= POISearcher.getInstance().totalPOIs;
        // In screen type 4 the panel gets images only when the first POI has an empty nodeId;
        // otherwise the panel image is cleared and no image pager is linked.
        if (screen == 4) {
	    if(mPois == null || mPois.size() <= 0 || !mPois.get(0).nodeId.isEmpty()) {
		MainScreen.getInstance().setPanelImage(null, false);
		mPanelImagePager = null;
	    } else {
		mPanelImagePager = MainScreen.getInstance().setPanelImage(mPois, 
								screen == 1 && !mNoMorePage);
	    }
        } else {
            mPanelImagePager = MainScreen.getInstance().setPanelImage(mPois, 
								      screen == 1 && !mNoMorePage);
        }
        // Each pager is handed the other so that a swipe on either one moves both.
        if (mPanelImagePager != null) {
            mPanelImagePager.setViewPager(mPager);
            mPager.setViewPager(mPanelImagePager);
        }
        
        // The adapter is still null if this runs before initAllViews; the pages pick up the list
        // once the pager is created.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Puts the edited copy at the current index (0 when nothing is selected). Because
     * getItemPosition compares POIs by reference, the page for the old object is rebuilt when
     * resetPager re-sets the adapter.
     */
    public void updateEditedPOI(POI poi) {
        mPois.set(mCurrentPosition < 0 ? 0 : mCurrentPosition, poi);
        resetPager();
    }

    /**
     * Makes the pager ask getItemPosition about every page, so any page whose POI object changed
     * is rebuilt.
     */
    public void notifyAdapter() {
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Nearly every page method reads this panel, so it has to be set before the first page view is
     * created.
     */
    public void setSlidingContainer(SlidingUpPanelLayout slidingContainer) {
        mSlidingContainer = slidingContainer;
    }
    /**
     * Only acts when the panel is expanded and its scrollable view is a ScrollView scrolled above
     * the bottom of the header. Example: a 300 px header, a 112 px action bar and scrollY 50
     * scroll to 188, so the header's bottom edge lines up with the action bar.
     */
    public void adjustScrollView() {
        ViewGroup vg = mSlidingContainer.getScrollableView();
        if (vg instanceof ListView) return;
        ScrollView scrollView = (ScrollView) mSlidingContainer.getScrollableView();
        View v = scrollView.findViewById(R.id.poi_detail_header_group);
        int top = v.getMeasuredHeight();
        
        // adjust scroll y
        int actionBarHeight = 0;
        ActionBar actionBar = getActivity().getActionBar();
        if ( actionBar != null)
            actionBarHeight = actionBar.getHeight();
        
        if (scrollView.getScrollY() < top && mSlidingContainer.isExpanded())
            scrollView.smoothScrollTo(0, top - actionBarHeight);
    }

    public void resetPager() {
        // The scroll offset is saved first because setting the adapter again rebuilds every page,
        // including the scroll view being read here.
        mSavedScrollPosition = mSlidingContainer.getScrollableView().getScrollY();
        mPager.setAdapter(mAdapter);
        // Example: after a delete leaves 4 POIs (lastPosition 3) with the position still at 4, the
        // pager moves to 3 and the field is clamped to match.
        int lastPosition = mPois.size() - 1;
        if(mCurrentPosition < 0) {
            // The stored position stays negative here; onPageSelected then sets it to 0.
            mPager.setCurrentItem(0);
            mAdapter.onPageSelected(0);
        } else if(mCurrentPosition > lastPosition) {
            mPager.setCurrentItem(lastPosition);
            mCurrentPosition = lastPosition;
            // As in setCurrentPosition, page 0 gets no selection event from the pager, so it is
            // announced directly.
            if (mCurrentPosition == 0)
                mAdapter.onPageSelected(0);
        } else {
            mPager.setCurrentItem(mCurrentPosition);
            if (mCurrentPosition == 0)
                mAdapter.onPageSelected(0);
        }
    }
    
    /**
     * The progress bar belongs to the screen layout, not to a page; DeletePOITask shows it while a
     * delete request runs.
     */
    public void hideProgressBar() {
        View v = getView().findViewById(R.id.poi_detail_progressbar);
        v.setVisibility(View.GONE);
    }
    
    /**
     * Only a change of state does any work, so repeated calls while the panel moves cost nothing.
     * The flag is updated before the header lookup, so pages built later still follow the new
     * state even when the current scrollable view has no header. The title may use up to 10 lines
     * when expanded and 2 (type 4) or 1 line when collapsed.
     */
    public void changeHeaderBackground(boolean isExpanding) {
        if (isExpanding && !mHeaderHasBackground) {
            mHeaderHasBackground = true;
            ViewGroup vg = (ViewGroup) mSlidingContainer.getScrollableView().findViewById(R.id.poi_detail_header_group);
            if (vg == null) return;
            vg.setBackground(getResources().getDrawable(R.drawable.ab_background));
            // The same padding is applied in both branches, so only colours and line limits change
            // between the two styles.
            vg.setPadding(20, 10, 10, 10);
            TextView tvTitle = (TextView) vg.findViewById(R.id.poi_detail_text_title);
            tvTitle.setTextColor(getResources().getColor(android.R.color.white));
            tvTitle.setMaxLines(10);
            TextView tvCate = (TextView) vg.findViewById(R.id.poi_detail_text_category);
            tvCate.setTextColor(getResources().getColor(android.R.color.white));
            
        } else if (!isExpanding && mHeaderHasBackground) {
            mHeaderHasBackground = false;
            ViewGroup vg = (ViewGroup) mSlidingContainer.getScrollableView().findViewById(R.id.poi_detail_header_group);
            if (vg == null) return;
            vg.setBackground(null);
            vg.setPadding(20, 10, 10, 10);
            TextView tvTitle = (TextView) vg.findViewById(R.id.poi_detail_text_title);
            tvTitle.setTextColor(getResources().getColor(android.R.color.black));
            if (mScreenType == 4) {
                tvTitle.setMaxLines(2);
            } else {
                tvTitle.setMaxLines(1);
            }
            TextView tvCate = (TextView) vg.findViewById(R.id.poi_detail_text_category);
            tvCate.setTextColor(getResources().getColor(android.R.color.black));
        }
    }
    
    /**
     * Any earlier adapter is unhooked as a page listener before it is replaced, so selection
     * events reach only the new adapter.
     */
    private void initPager(View rootView) {
        mPager = (CustomPager) rootView.findViewById(R.id.poi_detail_pager);
        if(mAdapter != null) mPager.removeOnPageChangeListener(mAdapter);
        mAdapter = new POIPagerAdapter(getFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(mAdapter);
        // Requests no extra offscreen pages, so page views are built close to when they are shown
        // and load their data only then.
        mPager.setOffscreenPageLimit(0);
        // Applies a position set through setCurrentPosition before the pager existed.
        if (mCurrentPosition != -1) {
            mPager.setCurrentItem(mCurrentPosition);
        }
    }
    
    public ViewPager getPager() {
        return mPager;
    }
    /**
     * Setting the same adapter again rebuilds the visible pages; GeoInfoByPointTask uses this so
     * the loading page is redrawn with the address it found.
     */
    public void invalidatePager() {
        mPager.setAdapter(mAdapter);
    }

    /**
     * Opens a route screen that ends at the current POI. The start is the user's location when the
     * location handler is in SHOW or SNAP mode, and null otherwise. Does nothing when there is no
     * list or the position is past its end.
     */
    public void findStreet() {
        if (mPois == null || mPois.isEmpty())
            return;
        if (mCurrentPosition >= mPois.size())
            return;
        // Any route screen already added under the same tag is removed first, so only one is
        // present.
        Fragment fragment = getFragmentManager().findFragmentByTag(NewRouteScreen.TAG);
        if (fragment != null)
            getFragmentManager().beginTransaction().remove(fragment).commit();
        NewRouteScreen routeScreen = new NewRouteScreen();
        if (mCurrentPosition < 0)
            routeScreen.setEndPoint(mPois.get(0));
        else
            routeScreen.setEndPoint(mPois.get(mCurrentPosition));
        LocationHandler locationHandler = MainScreen.getInstance().getMapLayers().getLocationHandler();
        LocationHandler.Mode mode = locationHandler.getMode();
        if (mode == LocationHandler.Mode.SHOW || mode == LocationHandler.Mode.SNAP) {
            POI myLocation = locationHandler.getMyLocation();
            routeScreen.setStartPoint(myLocation);
        } else {
            routeScreen.setStartPoint(null);
        }
        // The route screen goes on the back stack, so Back returns to this detail view.
        getFragmentManager().beginTransaction().
        add(R.id.main_container, routeScreen, NewRouteScreen.TAG).
        addToBackStack(null).    
        commit();
    }

    /**
     * Sets the current POI as the start (true) or the end (false) and remembers it. The other end
     * is the POI remembered earlier unless that is null or the same object, in which case it is
     * dropped and the user's location is used, but only in SHOW mode. Example: "from" on page 2
     * gives POI 2 to my location; then "to" on page 5 gives a route from POI 2 to POI 5.
     */
    public void findStreet(boolean isStartPoint) {
        if (mPois == null || mPois.isEmpty())
            return;
        if (mCurrentPosition >= mPois.size())
            return;
        Fragment fragment = getFragmentManager().findFragmentByTag(NewRouteScreen.TAG);
        if (fragment != null)
            getFragmentManager().beginTransaction().remove(fragment).commit();
        NewRouteScreen routeScreen = new NewRouteScreen();
        if (!isStartPoint) {
            if (mCurrentPosition < 0)
                mSavedEndPoint = mPois.get(0);
            else
                mSavedEndPoint = mPois.get(mCurrentPosition);
            routeScreen.setEndPoint(mSavedEndPoint);

            // The comparison is by reference, so choosing the same POI for both ends discards the
            // earlier choice rather than building a route from a point to itself.
            if (mSavedStartPoint == null || mSavedStartPoint == mSavedEndPoint) {
                mSavedStartPoint = null;
                LocationHandler locationHandler = MainScreen.getInstance().getMapLayers().getLocationHandler();
                LocationHandler.Mode mode = locationHandler.getMode();
                if (mode == LocationHandler.Mode.SHOW) {
                    POI myLocation = locationHandler.getMyLocation();
                    routeScreen.setStartPoint(myLocation);
                } else {
                    routeScreen.setStartPoint(null);
                }
            } else {
                routeScreen.setStartPoint(mSavedStartPoint);
            }
        } else {
            if (mCurrentPosition < 0)
                mSavedStartPoint = mPois.get(0);
            else
                mSavedStartPoint = mPois.get(mCurrentPosition);
            routeScreen.setStartPoint(mSavedStartPoint);
            
            if (mSavedEndPoint == null || mSavedEndPoint == mSavedStartPoint) {
                mSavedEndPoint = null;
                LocationHandler locationHandler = MainScreen.getInstance().getMapLayers().getLocationHandler();
                LocationHandler.Mode mode = locationHandler.getMode();
                if (mode == LocationHandler.Mode.SHOW) {
                    POI myLocation = locationHandler.getMyLocation();
                    routeScreen.setEndPoint(myLocation);
                } else {
                    routeScreen.setEndPoint(null);
                }
            } else {
                routeScreen.setEndPoint(mSavedEndPoint);
            }
        }
        getFragmentManager().beginTransaction().
        add(R.id.main_container, routeScreen, NewRouteScreen.TAG).
        addToBackStack(null).    
        commit();
    }
    /**
     * Builds page fragments on demand; FragmentStatePagerAdapter keeps only saved state for pages
     * that scroll away. It is also the pager's page-change listener, so selecting a page updates
     * the map and the shared position.
     */
    class POIPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        public POIPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The position goes into the fragment's arguments so getItemPosition and
            // initScrollView can later tell which index the page stands for. A position past the
            // list, which is the load-more page, gets no POI, so the page shows the loading layout
            // and starts the next search when it becomes visible.
            POIDetailFragment fragment = new PageFragment(NewPOIDetailScreen2.this);
            Bundle bundle = new Bundle();
            bundle.putInt("POSITION", position);
            fragment.setArguments(bundle);
            if(position < mPois.size())
                fragment.setData(mPois.get(position));
            return fragment;
        }

        @Override
        public int getCount() {
            // Example: type 1 with 20 POIs and more available gives 21; type 2 with 20 gives 20;
            // type 4 always gives 1; a null list outside type 4 gives 0.
            int count = 0;
            if(mScreenType != 4) {
                if (mPois != null) {
                    count = mPois.size();
                    if (mScreenType == 1 && !mNoMorePage) {
                        count++;
                    }
                }
            } else {
                count = 1;
            }
            return count;
        }

        @Override
        public int getItemPosition(Object object) {
            // A page stays while it shows the POI now held at its position; notifyDataSetChanged()
            // makes any other page again.
            POIDetailFragment fragment = (POIDetailFragment) object;
            int position = fragment.getArguments().getInt("POSITION");
            // A load-more page has no POI and a position past the old end, so once a batch arrives
            // and the pager is notified it returns POSITION_NONE and is replaced by a real page.
            if (mPois != null && position < mPois.size() && mPois.get(position) == fragment.mPoi)
                return POSITION_UNCHANGED;
            return POSITION_NONE;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Records the position, moves the panel image pager without animation and focuses the map.
         * On the load-more page, past the list end, only the position and image pager change.
         */
        @Override
        public void onPageSelected(int position) {
            mCurrentPosition = position;
            if(mPanelImagePager != null)
                mPanelImagePager.setCurrentItem(position, false);
            
            // focus the selected POI on the map
            Map map = ((MainActivity)getActivity()).map();
            if (position < mPois.size()) {
                POI poiSelected = mPois.get(position);
                // While the panel is anchored, the map target is not the POI itself but the point
                // under the POI's screen position shifted by half the map size plus a further 30%
                // of its height, so the POI ends up off the map centre; otherwise the map centres
                // on the POI.
                if (mSlidingContainer.isAnchored()) {
                    Point pt = new Point();
                    map.viewport().toScreenPoint(poiSelected.geoPoint, pt);
                    map.animator().animateTo(map.viewport().fromScreenPoint((float)pt.x + map.getWidth() / 2, (float)(pt.y + map.getHeight() / 2 + map.getHeight() * 0.3)));
                } else {
                    map.animator().animateTo(poiSelected.geoPoint);
                }
                // Highlights the POI's marker in the selection overlay when that overlay is
                // present.
                ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) MainScreen.getInstance().getOverlay(ObjectSelectedOverlay.TAG);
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
    /** The pager's fragments: the framework adds only public static fragment classes. */
    public static class PageFragment extends POIDetailFragment {
        /**
         * The qualified super call binds each page to this screen instance, giving it direct
         * access to the screen's list, screen type and panel.
         */
        public PageFragment(NewPOIDetailScreen2 screen) {
            screen.super();
        }
    }
    /**
     * Inner class, so every page reads the screen's shared fields (list, position, screen type,
     * panel) directly instead of keeping copies.
     */
    class POIDetailFragment extends Fragment{
        /**
         * Set through setData before the view is built; stays null for the load-more page.
         */
        private POI mPoi;
        /**
         * The save-point dialog currently open; the spinner adapter, the button handler and the
         * save/remove tasks all look up views through it.
         */
        private AlertDialog mDlgSavePoint;
        /**
         * Set when the page became visible before its view existed; onCreateView then clears it
         * and does the work setUserVisibleHint had to skip.
         */
        private boolean bflag = false;
        /**
         * The content group that showPOIContent makes visible.
         */
        private View containerView;
        final boolean TEST = true;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView;
            // The loading layout is used for the load-more page, and in type 4 for a POI with no
            // full detail and an empty street, district and province, which means it is still
            // waiting for GeoInfoByPointTask.
            if(mPoi == null || (mScreenType == 4 && !mPoi.isFullDetail &&
                (mPoi.street == null || mPoi.street.isEmpty()) && 
                (mPoi.district == null || mPoi.district.isEmpty()) && 
                (mPoi.province == null || mPoi.province.isEmpty()))) {
                rootView = inflater.inflate(R.layout.fragment_poi_detail_loading, null);
                // When the panel is expanded the loading layout is pushed down by the theme's
                // action-bar height, so it starts below the action bar.
                if (mSlidingContainer.isExpanded()) {
                    TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                            new int[] { android.R.attr.actionBarSize });
                    int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
                    styledAttributes.recycle();
                    rootView.setPadding(0, actionBarHeight, 0, 0);
                } else {
                    rootView.setPadding(0, 0, 0, 0);
                }
            } else {
                // The init calls expect a non-null mPoi; this branch is only reached when one is
                // set.
                rootView = inflater.inflate(R.layout.new_fragment_poi_detail, null);
                initTitle(rootView);
                initTopBar(rootView);
                initBasicInfo(rootView);
                initUserCommentView(rootView);
                initScrollView(rootView);
                containerView = rootView.findViewById(R.id.view_poi_detail_container);
                // Repeats the fetches setUserVisibleHint would have started. Here the bookmark
                // check only runs when full detail is still missing, while setUserVisibleHint runs
                // it in every screen type except 3.
                if (bflag) {
                    bflag = false;
                    showPOIContent();
                    VBDScrollView sv = (VBDScrollView) rootView.findViewById(R.id.poi_detail_scroll_view);
                    if (sv != null) {
                        mSlidingContainer.setScrollableView(sv);
                        if (mScreenType != 4 && !mPoi.nodeId.isEmpty()) {
                            if (!mPoi.isFullDetail) {
                                new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
                                if (mScreenType != 3)
                                    new CheckBookmarkedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
                            }
                            new GetCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi.nodeId);
                            new RatingStatisticTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi.nodeId);
                        }
                    }
                }
            }
            return rootView;
        }

        /**
         * Content appears at once when the panel is expanded or anchored; otherwise it is revealed
         * 500 ms later.
         */
        private void showPOIContent() {
            if (containerView != null) {
                boolean showImmediatly = mSlidingContainer.isExpanded() || mSlidingContainer.isAnchored();
                if (showImmediatly) {
                    containerView.setVisibility(View.VISIBLE);
                } else {
                    containerView.postDelayed(new Runnable() {
    
                        @Override
                        public void run() {
                            containerView.setVisibility(View.VISIBLE);
                        }
                    }, 500);
                }
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        /**
         * Fills the static map, address, phone and action rows and points all their clicks at the
         * shared listener. The "more" row appears only when full detail with properties is
         * present; DetailTask can show it later.
         */
        private void initBasicInfo(View rootView) {
            MapStaticView mapstatic = (MapStaticView) rootView.findViewById(R.id.poi_detail_map_static);
            MapStaticShower.getInstance().loadMapfor(mapstatic, mPoi);
            
            TextView tv = (TextView) rootView.findViewById(R.id.poi_detail_info_address);
            tv.setText(mPoi.getAddress());
            
            View gv = rootView.findViewById(R.id.poi_detail_info_more_group);
            if (mPoi.isFullDetail && mPoi.properties != null) {
                gv.setVisibility(View.VISIBLE);
            } else {
                gv.setVisibility(View.GONE);
            }
            gv.setOnClickListener(mBasicInfoOnClickListener);
            gv = rootView.findViewById(R.id.poi_detail_info_from);
            gv.setOnClickListener(mBasicInfoOnClickListener);
            gv= rootView.findViewById(R.id.poi_detail_info_to);
            gv.setOnClickListener(mBasicInfoOnClickListener);
            gv= rootView.findViewById(R.id.poi_detail_info_call);
            gv.setOnClickListener(mBasicInfoOnClickListener);
            gv = rootView.findViewById(R.id.poi_detail_info_phone_group);
            gv.setOnClickListener(mBasicInfoOnClickListener);
            TextView tv1 = (TextView) rootView.findViewById(R.id.poi_detail_info_phone);
            // Without a phone number both the phone row and the call button are hidden.
            if (mPoi.phone != null && !mPoi.phone.isEmpty()) {
                tv1.setText(mPoi.phone);
            } else {
                gv.setVisibility(View.GONE);
                View v = rootView.findViewById(R.id.poi_detail_info_call);
                v.setVisibility(View.GONE);
            }
            
            // The save-point row is offered only in type 4 or for a POI with an empty nodeId; a
            // bookmarkedId of -1 means the point is not saved yet.
            if(mScreenType == 4 || mPoi.nodeId.isEmpty()) {
                gv = rootView.findViewById(R.id.poi_detail_info_save_point);
                gv.setVisibility(View.VISIBLE);

                if (mPoi.bookmarkedId != -1) {
                    gv.findViewById(R.id.poi_detail_info_save_point_image_not_save).setVisibility(View.GONE);
                    gv.findViewById(R.id.poi_detail_info_save_point_image_saved).setVisibility(View.VISIBLE);
                } else {
                    gv.findViewById(R.id.poi_detail_info_save_point_image_not_save).setVisibility(View.VISIBLE);
                    gv.findViewById(R.id.poi_detail_info_save_point_image_saved).setVisibility(View.GONE);
                }
                    
                gv.setOnClickListener(mBasicInfoOnClickListener);
            }
        }
        
        /**
         * One listener for every detail action, dispatched by view id.
         */
        private View.OnClickListener mBasicInfoOnClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.poi_detail_show_on_map) {
                    // The page scrolls back to the top before the panel shrinks; type 5 anchors
                    // the panel instead of collapsing it.
                    mSlidingContainer.getScrollableView().scrollTo(0, 0);
                    if (mScreenType != 5)
                        mSlidingContainer.collapsePane();
                    else
                        mSlidingContainer.anchorPane();
                } else if (id == R.id.poi_detail_info_more_group) {
                    // Any properties screen already open is removed first, then a new one is added
                    // on top of the main container and put on the back stack.
                    Fragment fragment = getFragmentManager().findFragmentByTag(POIDetailPropertiesScreen.TAG);
                    if (fragment != null)
                        getFragmentManager().beginTransaction().remove(fragment).commit();
                    POIDetailPropertiesScreen screen = new POIDetailPropertiesScreen();
                    screen.setPOI(mPoi);
                    getFragmentManager().beginTransaction().add(R.id.main_container, screen, POIDetailPropertiesScreen.TAG).addToBackStack(null).commit();
                } else if (id == R.id.poi_detail_delete) {
                    onDelete();
                } else if (id == R.id.poi_detail_edit) {
                    onEdit();
                } else if (id == R.id.poi_detail_phone) {
                    // ACTION_CALL dials at once and needs the CALL_PHONE permission, unlike
                    // ACTION_DIAL.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + mPoi.phone));
                    startActivity(callIntent);
                } else if (id == R.id.poi_detail_info_phone_group || id == R.id.poi_detail_info_call) {
                    if (mPoi.phone != null && !mPoi.phone.isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + mPoi.phone));
                        startActivity(callIntent);
                    } else {
                        App.activity.showToastOnUiThread(R.string.text_poi_detail_info_not_available);
                    }
                } else if (id == R.id.poi_detail_info_from) {
                    findStreet(true);
                } else if (id == R.id.poi_detail_info_to) {
                    findStreet(false);
                }else if (id == R.id.poi_detail_info_save_point) {
                    // Saving a point needs a login token; without one the login flow starts
                    // instead.
                    if (Settings.token.isEmpty())
                        App.activity.onLogin();
                    else
                        showSavePointDialog();
                }
            }
        };

        /**
         * Rating and comments only apply to type other than 4 with a non-empty nodeId; otherwise
         * the whole group is hidden.
         */
        private void initUserCommentView(View rootView) {
            if (mScreenType != 4 && !mPoi.nodeId.isEmpty()) {
                ImageView imv = (ImageView) rootView.findViewById(R.id.poi_detail_comment_user_image);
                imv.setImageResource(R.drawable.default_avatar);
                TextView tv = (TextView) rootView.findViewById(R.id.poi_detail_comment_user_name);
                if(App.activity.getUserInfo()!=null){
                    tv.setText(App.activity.getUserInfo().userName);
                }
                    
                final RatingBar rb = (RatingBar) rootView.findViewById(R.id.poi_detail_comment_user_rating);
                rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        // Only a change made by the user opens the dialog, so setting the rating
                        // in code does not.
                        if (fromUser)
                            showkRatingCommentDialog();
                    }
                });
            } else {
                View v = rootView.findViewById(R.id.poi_detail_rating_comment_group);
                v.setVisibility(View.GONE);
            }
        }
        /**
         * Hooks this page's scroll view to the panel and styles its header to match the shared
         * flag. When the panel is expanded the restored scroll offset is used only by the page at
         * the current position, and only once.
         */
        private void initScrollView(View rootView) {
            VBDScrollView sv = (VBDScrollView) rootView.findViewById(R.id.poi_detail_scroll_view);
            int pos = getArguments().getInt("POSITION");
            sv.setSlidingContainer(mSlidingContainer);
            sv.setReScroll(false);
            if (mSlidingContainer.isExpanded()) {
                // If the flag is already set this call does nothing, and the branch below still
                // styles this page's own header; the call itself looks up the header in whatever
                // view the panel currently scrolls, which may be another page.
                changeHeaderBackground(true);
                
                // handling re-scroll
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
                TextView tvTitle = (TextView) vg.findViewById(R.id.poi_detail_text_title);
                tvTitle.setTextColor(getResources().getColor(android.R.color.white));
                TextView tvCate = (TextView) vg.findViewById(R.id.poi_detail_text_category);
                tvCate.setTextColor(getResources().getColor(android.R.color.white));
                
            } else {
                ViewGroup vg = (ViewGroup) sv.findViewById(R.id.poi_detail_header_group);
                vg.setBackground(null);
                vg.setPadding(20, 10, 10, 10);
                TextView tvTitle = (TextView) vg.findViewById(R.id.poi_detail_text_title);
                tvTitle.setTextColor(getResources().getColor(android.R.color.black));
                TextView tvCate = (TextView) vg.findViewById(R.id.poi_detail_text_category);
                tvCate.setTextColor(getResources().getColor(android.R.color.black));
            }
            // The POI title is stored as the scroll view's tag.
            sv.setTag(mPoi.title);
        }

        /**
         * Shows the title, or the address when the title is missing or empty. The title may use up
         * to 10 lines when the panel is expanded or anchored, otherwise 2 in type 4 and 1
         * elsewhere. The category name comes from the local category database by code, and the
         * category line is hidden when no match is found or in type 4 with an empty nodeId.
         */
        private void initTitle(View rootView) {
            TextView tvTitle = (TextView) rootView.findViewById(R.id.poi_detail_text_title);
            TextView tvCate = (TextView) rootView.findViewById(R.id.poi_detail_text_category);
            if (mPoi != null) {
                if (mPoi.title != null && !mPoi.title.isEmpty()) {
                    tvTitle.setText(mPoi.title);
                } else {
                    tvTitle.setText(mPoi.getAddress());
                }
            }
            if (mSlidingContainer.isExpanded() || mSlidingContainer.isAnchored()) {   
                tvTitle.setMaxLines(10);
            } else {
                if (mScreenType == 4) {
                    tvTitle.setMaxLines(2);
                } else {
                    tvTitle.setMaxLines(1);
                }
            }
            if(mScreenType == 4 && mPoi.nodeId.isEmpty()) {
                tvCate.setVisibility(View.GONE);
            } else {
                CategoryDatabase dbs = CategoryDatabase.getInstance(getActivity());
                Category cateData = dbs.getCategoryByCode(mPoi.categoryCode);
                if(cateData != null) {
                    tvCate.setText(cateData.nameV);
                    tvCate.setVisibility(View.VISIBLE);
                } else {
                    tvCate.setVisibility(View.GONE);
                }
            }

        }

        /**
         * The button bar exists only outside type 4 and for POIs with a nodeId. Every button first
         * requires a login token. The listener also checks the bookmark state, so a tap on a
         * button whose state is out of date sends nothing. Delete and edit appear only when the
         * POI's userName matches the logged-in user and the screen type is not 5.
         */
        private void initTopBar(View rootView) {
            View vg = rootView.findViewById(R.id.poi_detail_button_group);
            if (mScreenType != 4 && !mPoi.nodeId.isEmpty()) {
                vg.setVisibility(View.VISIBLE);
                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (Settings.token.isEmpty()) {
                            App.activity.onLogin();
                        } else {
                            int id = v.getId();
                            if (id == R.id.view_poi_detail_reviews) {
                                onClickRatingComment();
                            } else if (id == R.id.view_poi_detail_save) {
                                if(!mPoi.isBookmarked){
                                    new AddFavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
                                }
                            } else if(id == R.id.view_poi_detail_saved){
                                if(mPoi.isBookmarked){
                                    new RemoveFavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mPoi);
                                }
                            } else if (id == R.id.view_poi_detail_delete) {
                                onDelete();
                            } else if (id == R.id.view_poi_detail_edit) {
                                onEdit();
                            }
                        }
                    }
                    
                };
                View v = rootView.findViewById(R.id.view_poi_detail_reviews);
                v.setOnClickListener(listener);
                v = rootView.findViewById(R.id.view_poi_detail_save);
                // Save and saved are two views shown one at a time according to isBookmarked; the
                // favourite tasks and CheckBookmarkedTask switch them later.
                if(mPoi.isBookmarked){
                   v.setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.VISIBLE);
                }
                v.setOnClickListener(listener);
                
                v = rootView.findViewById(R.id.view_poi_detail_saved);
                if(mPoi.isBookmarked){
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
                v.setOnClickListener(listener);
                
                v = rootView.findViewById(R.id.view_poi_detail_delete);
                v.setOnClickListener(listener);
                UserInfo userInfo = App.activity.getUserInfo();
                if (userInfo != null && mPoi.userName.equals(userInfo.userName) && mScreenType != 5)
                    v.setVisibility(View.VISIBLE);
                else
                    v.setVisibility(View.GONE);
                
                v = rootView.findViewById(R.id.view_poi_detail_edit);
                v.setOnClickListener(listener);
                if (userInfo != null && mPoi.userName.equals(userInfo.userName) && mScreenType != 5)
                    v.setVisibility(View.VISIBLE);
                else
                    v.setVisibility(View.GONE);
                
            } else {
                vg.setVisibility(View.GONE);
            }
        }
        
        /**
         * The delete request is sent only after confirmation; DeletePOITask then updates the lists
         * and the pager.
         */
        private void onDelete() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(mPoi.title).setMessage(R.string.text_dlg_delete_poi_message)
            .setPositiveButton(R.string.text_dlg_delete_poi_positive_button_title, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new DeletePOITask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.text_dlg_delete_poi_negative_button_title, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
        
        /**
         * The edit screen gets the same POI object; the edited result comes back through
         * updateEditedPOI.
         */
        private void onEdit() {
            EditPOIScreen screen = new EditPOIScreen();
            screen.setPOI(mPoi);
            App.activity.addScreen(screen);
        }

        /**
         * Initiate the save point dialog.
         * @return An instance of AlertDialog.
         */
        private AlertDialog initSavePointDialog() {
            // Returns null, and nothing is shown, when there is no user or no map list. The
            // spinner holds the user's maps (an empty title shows as "No Name"), then "create
            // new", then a "choose one" placeholder that starts selected.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogContentView = LayoutInflater.from(getActivity()).
                    inflate(R.layout.dlg_add_new_point, null);
            List<MyMap> listMyMap = null;
            UserInfo userInfo = App.activity.getUserInfo();
            if (userInfo != null) {
                RouteBookmarkManager myMapManagement = userInfo.myMapManager;
                if (myMapManagement != null) {
                    listMyMap = myMapManagement.getMyMap();
                }
            }
            if (listMyMap != null) {
                List<String> spinnerItems = new ArrayList<>();
                for (MyMap myMap: listMyMap)
                    spinnerItems.add(myMap.title.isEmpty() ? 
                            "No Name" : myMap.title);
                
                spinnerItems.add(getResources().getString(
                        R.string.dlg_save_point_spinner_item_create_new));
                spinnerItems.add(getResources().getString(
                        R.string.dlg_save_point_spinner_item_choose_one));
                // Example with 3 maps: items 0 to 2 are maps, 3 is "create new" and 4 is the
                // placeholder; the adapter reports 4 items, so the placeholder is selected but not
                // offered in the drop-down.
                MySpinnerAdapter spinnerAdapter = new MySpinnerAdapter(getActivity(),
                        android.R.layout.simple_spinner_item, spinnerItems);
                spinnerAdapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item);
                Spinner sp = (Spinner) dialogContentView.findViewById(R.id.dlg_add_new_point_spinner);
                sp.setAdapter(spinnerAdapter);
                sp.setSelection(spinnerItems.size() - 1);
                sp.setOnItemSelectedListener(spinnerAdapter);
                

                // An unsaved point (bookmarkedId -1) gets the save form; a saved one gets a remove
                // prompt with no custom content view. setCancelable(false) means the dialog closes
                // only through its buttons or a task result.
                if (mPoi.bookmarkedId == -1L) {
                    builder.setTitle(R.string.dlg_save_point_title).
                        setView(dialogContentView)
                        .setPositiveButton(R.string.dlg_save_point_positive_button, 
                                 new DialogInterface.OnClickListener() {
                                     
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 // replaced once the dialog is shown
                             }
                        }).setNegativeButton(R.string.dlg_save_point_negative_button, 
                                new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // the dialog closes by default
                            }
                       }).setCancelable(false);
                } else {
                    builder.setTitle(R.string.dlg_remove_save_point_title)
                           .setPositiveButton(R.string.dlg_remove_save_point_positive_button, 
                                new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // replaced once the dialog is shown
                        }
                   }).setNegativeButton(R.string.dlg_save_point_negative_button, 
                            new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // the dialog closes by default
                        }
                    }).setCancelable(false);
                }
                return builder.create();
            }   
            return null;
        }
        
        /**
         * The positive listener is swapped after show() because the builder's button handler
         * always dismisses the dialog; the replacement can refuse bad input and keep the dialog
         * open. It exists only once the dialog is shown, hence the isShowing check.
         */
        private void showSavePointDialog() {
            mDlgSavePoint = initSavePointDialog();
            if (mDlgSavePoint != null) {
                mDlgSavePoint.show();
                if (mDlgSavePoint.isShowing()) {
                    mDlgSavePoint.getButton(AlertDialog.BUTTON_POSITIVE).
                        setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            if (mPoi.bookmarkedId == -1L) {
                                String myMapName = null;
                                long myMapId = -1;
                                Spinner sp = (Spinner)mDlgSavePoint.findViewById(
                                                R.id.dlg_add_new_point_spinner);
                                List<MyMap> myMaps = App.activity.
                                        getUserInfo().myMapManager.getMyMap();
                                int pos = sp.getSelectedItemPosition();
                                // Example with 3 maps: position 4 is the placeholder and gets a
                                // toast, position 3 needs a new map name, and positions 0 to 2 use
                                // that map's id. A new map leaves myMapId at -1; an existing map
                                // leaves myMapName null.
                                if (pos == myMaps.size() + 1) {
                                    App.activity.showToastOnUiThread(
                                            R.string.toast_choose_mymap);
                                    return;
                                } else if (pos == myMaps.size()) {
                                    EditText mmTitle = (EditText)mDlgSavePoint.findViewById(
                                        R.id.dlg_add_new_point_my_map_name);
                                    myMapName = mmTitle.getText().toString().trim();
                                    if (myMapName.isEmpty()) {
                                        App.activity.showToastOnUiThread(
                                            R.string.toast_enter_mymap_name);
                                        return;
                                    }
                                } else {
                                    myMapId = myMaps.get(pos).myMapId;
                                }

                                // The form is swapped for a progress view and both buttons are
                                // hidden, so the request cannot be sent twice; the task result
                                // dismisses the dialog.
                                mDlgSavePoint.findViewById(R.id.dlg_add_new_point_progress).
                                    setVisibility(View.VISIBLE);
                                mDlgSavePoint.findViewById(R.id.dlg_add_new_point_content).
                                    setVisibility(View.GONE);
                                String pointName = ((EditText)mDlgSavePoint.
                                        findViewById(R.id.dlg_add_new_point_point_name)).
                                        getText().toString().trim();
                                App.activity.hideSoftKeyBoard();
                                onSavePoint(pointName, myMapName, myMapId);
                            } else {
                                mDlgSavePoint.setMessage(
                                    App.activity.getResources().
                                    getString(R.string.dlg_removing_message));
                                onRemoveSavedPoint();
                            }
                            mDlgSavePoint.getButton(
                                    AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                            mDlgSavePoint.getButton(
                                    AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
        
        
        /**
         * The task arguments follow the order SavePoint expects: point name, new map name, map id,
         * POI. A result of -1 means failure; any other value becomes the POI's bookmarkedId.
         */
        private void onSavePoint(String title, String myMap, long myMapId) {
            AsyncTask<Object, Void, Long> executeTask = new AsyncTask<Object, Void, Long>() {
                @Override
                protected Long doInBackground(Object... params) {
                    return ServiceBackgroundTask.getInstance().
                             SavePoint((String)params[0], (String)params[1], (Long)params[2], (POI)params[3]);
                }

                @Override
                protected void onPostExecute(Long result) {
                    mDlgSavePoint.dismiss();
                    if (result != -1) {
                        View rootView = getView();
                        rootView.findViewById(R.id.poi_detail_info_save_point_image_not_save).setVisibility(View.GONE);
                        rootView.findViewById(R.id.poi_detail_info_save_point_image_saved).setVisibility(View.VISIBLE);
                        mPoi.bookmarkedId = result;
                        // The user's map overlay is refreshed so the newly saved point appears on
                        // the map.
                        App.activity.getUserInfo().myMapManager.updateOverlay();
                    } else {
                        mPoi.bookmarkedId = -1;
                        App.activity.showToastOnUiThread("Failed");
                    }
                    super.onPostExecute(result);
                }
                
            };

            executeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, title, myMap, myMapId, mPoi);
        }
        
        /**
         * Removes the saved point by its bookmarkedId; on success the id goes back to -1, so the
         * next dialog opens as a save form.
         */
        private void onRemoveSavedPoint() {
            AsyncTask<Object, Void, Boolean> removeSavedPointTask = new AsyncTask<Object, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Object... params) {
                    return ServiceBackgroundTask.getInstance().
                          RemoveSavedPoint((Long)params[0]);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    mDlgSavePoint.dismiss();
                    if (result) {
                        mPoi.bookmarkedId = -1;
                        View rootView = getView();
                        rootView.findViewById(R.id.poi_detail_info_save_point_image_not_save).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.poi_detail_info_save_point_image_saved).setVisibility(View.GONE);
                        App.activity.getUserInfo().myMapManager.updateOverlay();

                    } else {
                        App.activity.showToastOnUiThread("Failed");
                    }
                    super.onPostExecute(result);
                }
                
            };

            removeSavedPointTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi.bookmarkedId);
        }

        /**
         * Must be called before the view is created; null leaves the page as a loading page.
         */
        public void setData(POI poi) {
            mPoi = poi;
        }

        /**
         * FragmentStatePagerAdapter calls this with true for the page becoming primary, so each
         * page loads its remote data only when shown rather than when built.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            if (isVisibleToUser) {                
                if (mPoi == null && mScreenType == 1) {
                    POISearcher poiSearcher = POISearcher.getInstance();
                    // Treats results as batches of 10 and asks for the batch after the last full
                    // one. Example: 20 POIs gives page 2; 25 gives 3.
                    int page = mPois.size()/ 10;
                    if (mPois.size() % 10 != 0) page++;
                    poiSearcher.setPage(page);
                    // Registering the screen makes updateUIWithData rebuild the pager when the
                    // search completes.
                    poiSearcher.setUpdateUIListener(NewPOIDetailScreen2.this);
                    poiSearcher.search();
                }
                // A type 4 point with no address parts is looked up by coordinates;
                // GeoInfoByPointTask sets isFullDetail, so the lookup runs once per POI.
                if (mScreenType == 4 && !mPoi.isFullDetail && (mPoi.street == null || mPoi.street.isEmpty()) && 
                        (mPoi.district == null || mPoi.district.isEmpty()) && 
                        (mPoi.province == null || mPoi.province.isEmpty())) {
                    GeoInfoByPointTask executeTask = new GeoInfoByPointTask();
                    executeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // With no view yet, bflag passes the work to onCreateView.
                if (getView() != null) {
                    bflag = false;
                    showPOIContent();
                    ScrollView scrView = (ScrollView) getView().findViewById(R.id.poi_detail_scroll_view);
                    if (scrView != null) {
                        mSlidingContainer.setScrollableView(scrView);
                        if (mScreenType != 4 && !mPoi.nodeId.isEmpty()) {
                            if (!mPoi.isFullDetail) {
                                new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
                            }
                            if (mScreenType != 3)
                                new CheckBookmarkedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
                            new GetCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi.nodeId);
                            new RatingStatisticTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi.nodeId);
                        }
                    }
                } else {
                    bflag = true;
                }
            }
            super.setUserVisibleHint(isVisibleToUser);
        }
        
        
        /**
         *  Phương thức xử lý sự kiện khi click vào nút Rating/Comment trên Sliding Panel.
         */
        private void onClickRatingComment() {
         // Scrolls this page's scroll view so the rating and comment group comes into view.
         View rootView = getView();
            if (rootView != null) {
                View v = rootView.findViewById(R.id.poi_detail_rating_comment_group);
                VBDScrollView sv = (VBDScrollView) rootView.findViewById(R.id.poi_detail_scroll_view);
                sv.smoothScrollTo(0, v.getTop());
            }
        }
        
        /**
         * Hiển thị một dialog rating/comment khi click một rating bar.
         */
        private void showkRatingCommentDialog() {
            // Rating needs a login token; without one only a toast is shown.
            if (Settings.token.isEmpty()) {
                App.activity.showToastOnUiThread(R.string.toast_not_login);
                return;
            }
            LayoutInflater factory = LayoutInflater.from(App.activity);
            View v = factory.inflate(R.layout.dialog_rating_comment, null);
            RatingBar rb = (RatingBar) getView().findViewById(R.id.poi_detail_comment_user_rating);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final RatingBar rbView = (RatingBar) v.findViewById(R.id.dlg_ratingbar);
            // The dialog starts from the stars the user already set on the page's rating bar.
            if (rb!=null)
                rbView.setRating(rb.getRating());
            final EditText commentView = (EditText) v.findViewById(R.id.dlg_comment);
            final Button btnSendView = (Button) v.findViewById(R.id.dlg_button_comment_send);
            final Button btnCancelView = (Button) v.findViewById(R.id.dlg_button_comment_cancel);
            
            builder.setTitle(R.string.button_rating_comment);
            builder.setView(v);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            

            
            // Listender cho 2 button của dialog.
            //--------------- After click send rating button
            btnSendView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    float rating = rbView.getRating();
                    String comment = commentView.getText().toString();
                    alertDialog.dismiss();
                    
                    VoteTask task = new VoteTask();
                    // execute runs on AsyncTask's serial executor, unlike the other tasks here.
                    // The argument order, category code, nodeId, rating and comment, must match
                    // the casts in VoteTask.
                    task.execute(mPoi.categoryCode, mPoi.nodeId, rating, comment);
                }
            });
            
            //------------- After click cancel button
            btnCancelView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();                
                }
            });
        }
        
        
        /**
         * update UI for reviews statistic view.
         */
        private void updateUIRatingStatistic(Integer[] result){

            // Indexes 1 to 5 hold the counts for one to five stars; index 0 holds the total, set
            // by RatingStatisticTask.
            if (result == null)
                return;
            if (result[1]==null)
                return;
            View rootView = getView();
            
            
            if (rootView!= null) {
                
                // Each bar is scaled against the largest count. Example: counts 2, 0, 5, 3, 10
                // give max 10, so the one-star bar shows 2 of 10 and the five-star bar is full.
                int max=result[1];
                
                for (int i=2; i<6; i++)
                {
                    if (max<result[i]) max=result[i];
                }
                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.poi_detail_comment_rating_1star_progress);
                TextView tv=(TextView)rootView.findViewById(R.id.poi_detail_comment_rating_1star_text);
                int count=result[1];
                tv.setText(String.valueOf(count));
                // A zero count is drawn as 1 of 1000, a thin sliver rather than an empty bar.
                if (count==0) {
                    progressBar.setMax(1000);
                    progressBar.setProgress(1);
                } else {
                    progressBar.setMax(max);
                    progressBar.setProgress(count);
                }
                
                progressBar = (ProgressBar) rootView.findViewById(R.id.poi_detail_comment_rating_2star_progress);
                tv=(TextView)rootView.findViewById(R.id.poi_detail_comment_rating_2star_text);
                count=result[2];
                tv.setText(String.valueOf(count));
                if (count==0) {
                    progressBar.setMax(1000);
                    progressBar.setProgress(1);
                } else {
                    progressBar.setMax(max);
                    progressBar.setProgress(count);
                }
                
                progressBar = (ProgressBar) rootView.findViewById(R.id.poi_detail_comment_rating_3star_progress);
                tv=(TextView)rootView.findViewById(R.id.poi_detail_comment_rating_3star_text);
                count=result[3];
                tv.setText(String.valueOf(count));
                if (count==0) {
                    progressBar.setMax(1000);
                    progressBar.setProgress(1);
                } else {
                    progressBar.setMax(max);
                    progressBar.setProgress(count);
                }
                
                
                progressBar = (ProgressBar) rootView.findViewById(R.id.poi_detail_comment_rating_4star_progress);
                tv=(TextView)rootView.findViewById(R.id.poi_detail_comment_rating_4star_text);
                count=result[4];
                tv.setText(String.valueOf(count));
                if (count==0) {
                    progressBar.setMax(1000);
                    progressBar.setProgress(1);
                } else {
                    progressBar.setMax(max);
                    progressBar.setProgress(count);
                }
                
                
                progressBar = (ProgressBar) rootView.findViewById(R.id.poi_detail_comment_rating_5star_progress);
                tv=(TextView)rootView.findViewById(R.id.poi_detail_comment_rating_5star_text);
                count=result[5];
                tv.setText(String.valueOf(count));
                if (count==0) {
                    progressBar.setMax(1000);
                    progressBar.setProgress(1);
                } else {
                    progressBar.setMax(max);
                    progressBar.setProgress(count);
                }
            }
        }
        
        /**
         * Update UI for comment detail view.
         */
        private void updateUICommentDetail(List<UserComment> userCmts){
            // Rebuilds the comment list from scratch each time, so repeated fetches after a vote
            // do not duplicate rows. A null or empty result leaves the list hidden and the total
            // text unchanged.
            View rootView = getView();
            if (rootView != null) {
                ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.poi_detail_rating_comment);
                vg.removeAllViews();
                vg.setVisibility(View.GONE);
                if (userCmts != null && !userCmts.isEmpty()) {
                    int size = userCmts.size();
                    TextView tv = (TextView) rootView.findViewById(R.id.poi_detail_total_comment);
                    if (tv != null)
                    {
                        String totalCmts = getResources().getString(R.string.text_rating_comment_total, size);
                        tv.setText(totalCmts);
                    }
                    for (int i=0; i<size; i++) {
                        LayoutInflater factory = LayoutInflater.from(App.activity);
                        View vTemp = factory.inflate(R.layout.item_poi_rating_comment, null);
                        
                        UserComment cmt = userCmts.get(i);
                        ImageView imgAvatar  = (ImageView) vTemp.findViewById(R.id.imageview_poi_rating_comment_avatar);
                        TextView tvUser      = (TextView) vTemp.findViewById(R.id.textview_poi_rating_comment_username);
                        TextView tvDate      = (TextView) vTemp.findViewById(R.id.textview_poi_rating_comment_date);
                        RatingBar ratingBar    = (RatingBar) vTemp.findViewById(R.id.ratingbar_poi_rating_comment_rating);
                        TextView tvCmt       = (TextView) vTemp.findViewById(R.id.textview_poi_rating_comment_comment);
                        
                        if (cmt != null)
                        {
                            // datePost holds milliseconds since the epoch; the formatter uses the
                            // device's default time zone.
                            Date date = new Date(cmt.datePost);
                            // Format date
                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                            // A user name that is missing or is the text "null" is shown as
                            // "Unknown".
                            if (cmt.userName!=null && !cmt.userName.equalsIgnoreCase("null"))
                                tvUser.setText(cmt.userName);
                            else
                                tvUser.setText("Unknown");
                            
                            tvDate.setText(sdf.format(date));
                            tvCmt.setText(cmt.comment);
                            ratingBar.setRating(cmt.score);
                        }
                        
                        imgAvatar.setImageResource(R.drawable.default_avatar);
                        vg.addView(vTemp);
                        vg.setVisibility(View.VISIBLE);
                    }
                    // The outer comment group is shown only once at least one comment row has been
                    // added.
                    rootView.findViewById(R.id.poi_detail_group_comment).setVisibility(View.VISIBLE);
                }
            }
        }
        
        
        //**************// Asynctask - Send comments to server (votepoi)
        
        class VoteTask extends AsyncTask<Object, Void, Boolean> {
    
            /**
             * The casts match the order used by showkRatingCommentDialog; an int category code
             * arrives boxed as Integer and the rating as Float. Returns the service's IsSuccess
             * flag; a non-200 status or any exception gives false.
             */
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    int categoryCode = (Integer)params[0];
                    String nodeId  = (String)params[1];
                    float rating = (Float)params[2];
                    String comment  = (String)params[3];
    
                    String url = "http://poi-service.example/POI.API/Services/PoiRestService.svc/AddRating";
                    JSONObject json_obj = new JSONObject();
                    json_obj.put("CategoryCode",categoryCode);
                    json_obj.put("Comment",comment);
                    json_obj.put("PoiId",nodeId);
                    json_obj.put("Rate",rating);
                    
                    ArrayList<Header> headers = new ArrayList<Header>();
                    // The Authorization header carries the login token.
                    headers.add(new BasicHeader("Authorization", Settings.token)); // auth token
                    ServiceControl.setHeaders(headers);
                    
                    HttpResponse response = ServiceControl.doPost(url, json_obj); 
                    StatusLine status = response.getStatusLine();
    
                    if (status.getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        String content = EntityUtils.toString(entity);
                        JSONObject jsObj = new JSONObject(content);
                        return jsObj.optBoolean("IsSuccess");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
    
                return false;
            }
    
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // After a successful vote the details, comments and rating counts are fetched
                // again, so the page shows the new rating.
                if(result) {
                    DetailTask detailTask = new DetailTask();
                    detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi);
                    new GetCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi.nodeId);
                    new RatingStatisticTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPoi.nodeId);
                } else {
                    App.activity.showToastOnUiThread(R.string.toast_voted);
                }
            }
    
        }
        
        //*********** Asyntask for GetComments
        
        class GetCommentsTask extends AsyncTask<Object, Void, List<UserComment>> {

            /**
             * Returns null when the request fails or the reply cannot be read, which
             * updateUICommentDetail handles by keeping the section hidden.
             */
            @Override
            protected List<UserComment> doInBackground(Object... params) {
                String nodeId = (String)params[0];
                return getComments(nodeId);
            }

            @Override
            protected void onPostExecute(List<UserComment> result) {
                updateUICommentDetail(result);
            } 
            
            List<UserComment> getComments(String nodeId) {
                try {
                    String url = "http://poi-service.example/POI.API/Services/PoiRestService.svc/GetRatings";
                    JSONObject jsParam = new JSONObject();
                    jsParam.put("Skip", 0);
                    // Asks for at most the first 100 comments.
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
             * Reads the "List" array of the first element. Any missing field or bad date throws
             * and makes the whole result null rather than partial.
             */
            List<UserComment> parseData(JSONArray jsRoot) {
                List<UserComment> arr = new ArrayList<>();
                try {
                    JSONObject jsObj = jsRoot.getJSONObject(0);
                    JSONArray jsArray = jsObj.getJSONArray("List");
                    int size = jsArray.length();
        
                    for (int i = 0; i < size; i++) {
                        JSONObject jsUserCmt = jsArray.getJSONObject(i);
                        UserComment userCmt = new UserComment();
                        userCmt.email = jsUserCmt.getString("AnonymousEmail");
                        userCmt.name = jsUserCmt.getString("AnonymousName");
                        userCmt.comment = jsUserCmt.getString("Comment");
                        // The Posted value is reduced to its number by stripping the surrounding
                        // text. Example: "/Date(12345+0700)/" becomes 12345.
                        userCmt.datePost = Long.parseLong(jsUserCmt.getString("Posted").
                                        replace("/Date(", "").replace("+0700)/", ""));
                        userCmt.score = jsUserCmt.getInt("Score");
                        userCmt.userId = jsUserCmt.getString("UserId");
                        userCmt.userName = jsUserCmt.getString("UserName");
                        arr.add(userCmt);
                    }
        
                } catch (Exception e) {
                    e.printStackTrace();
                    arr.clear();
                    arr = null;
                }
        
                return arr;
            }
        }

        // *********** AsyncTask for RatingStatistic
        class RatingStatisticTask extends AsyncTask<Object, Void, Integer[]> {

            /**
             * Returns null on a non-200 status or an exception; with IsSuccess false it returns
             * six nulls, which onPostExecute ignores.
             */
            @Override
            protected Integer[] doInBackground(Object... params) {
                String nodeId = (String)params[0];
                return getRatingStatistic(nodeId);
            }

            @Override
            protected void onPostExecute(Integer[] result) {
                if(result!=null && result[1]!=null)
                {
                    // Missing star counts become 0, and the total at index 0 is recomputed from
                    // the five counts instead of using the service's TotalRate.
                    for (int i = 2; i < 6; i++)
                        if (result[i] == null) result[i] = 0;
                    result[0]=result[1].intValue() + result[2].intValue() + result[3].intValue() + result[4].intValue() +result[5].intValue();
                    updateUIRatingStatistic(result);
                }
            }
            
            
            Integer[] getRatingStatistic(String nodeId) {
                try {
                    String url = "http://poi-service.example/POI.API/Services/PoiRestService.svc/GetRatingStatistic";
                    JSONObject jsParam = new JSONObject();
                    jsParam.put("PoiNodeId", nodeId);
        
                    HttpResponse response = ServiceControl.doPost(url, jsParam);
                    StatusLine status = response.getStatusLine();
        
                    if (status.getStatusCode() == 200) {
                        JSONArray jsRoot = ServiceControl.convertResponseToJSON(response);
                        Integer [] integers =new Integer[6];
                        if (jsRoot != null) {
                            JSONObject jsResult = jsRoot.getJSONObject(0);
                            boolean isSusscess = jsResult.optBoolean("IsSuccess");
                            if(isSusscess){
                                JSONObject jsValue = jsResult.optJSONObject("Value");
                                integers[0] = jsValue.optInt("TotalRate");
                                
                                JSONArray jsArray = jsValue.getJSONArray("List");
                                int size = jsArray.length();
                                // Entry i goes to index i + 1. Example: three entries fill indexes
                                // 1 to 3, and indexes 4 and 5 stay null until onPostExecute sets
                                // them to 0. More than five entries run past the array and the
                                // exception makes the result null.
                                for(int i =0;i<size;i++){
                                    JSONObject jsObj = jsArray.getJSONObject(i);
                                    integers[i+1] = jsObj.getInt("Count");
                                }
                            }
                        }
                        return integers;
                    }
        
                } catch (Exception e) {
                    e.printStackTrace();
                }
        
                return null;
            }
        }
        /**
         * Fetches full detail for the POI and merges it into the page's own object. Nothing is
         * merged when the page has no view or the result is null. isFullDetail then stops later
         * visits from fetching again.
         */
        class DetailTask extends AsyncTask<Object, Void, POI> {
            @Override
            protected POI doInBackground(Object... params) {
                POI poi = (POI)params[0];
                POIProvider provider = VBDPOIProvider.getInstance();
                return provider.getPOIDetail(poi);
            }

            @Override
            protected void onPostExecute(POI result) {
                View v = getView();
                if (v != null && result != null) {
                    // Photos are replaced only when the result has some, so an empty reply does
                    // not clear photos already shown.
                    if (result.photos != null && result.photos.length > 0) {
                        mPoi.photos = result.photos;
                        MainScreen.getInstance().reloadPanelImage();
                    }
                    mPoi.logo = result.logo;
                    mPoi.content = result.content;
                    // parseContent works on the content just copied; the "more" row is shown if it
                    // yields properties.
                    mPoi.parseContent();
                    if(mPoi.properties!=null){
                        getView().findViewById(R.id.poi_detail_info_more_group).
                        setVisibility(View.VISIBLE);
                    }
                    mPoi.isFullDetail = true;
                }
                super.onPostExecute(result);
            }
            
        }

        /**
         * The save button is disabled in onPreExecute so repeated taps cannot send several
         * requests; onPostExecute enables it again when the view still exists.
         */
        class AddFavoriteTask extends AsyncTask<Object, Void, Boolean> {
            @Override
            protected void onPreExecute() {
                View rootView = getView();
                View v = rootView.findViewById(R.id.view_poi_detail_save);
                v.setEnabled(false);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    POI poi = (POI) params[0];
                    int categoryCode = poi.categoryCode;
                    String nodeId = poi.nodeId;
                    String url = "http://poi-service.example/POI.API/Services/PoiRestService.svc/AddBookmark";
                    JSONObject json_obj = new JSONObject();
                    json_obj.put("CategoryCode", categoryCode);
                    json_obj.put("PoiNodeId", nodeId);

                    ArrayList<Header> headers = new ArrayList<Header>(); // header for Authen
                    headers.add(new BasicHeader("Authorization", Settings.token));
                    ServiceControl.setHeaders(headers);

                    HttpResponse response = ServiceControl.doPost(url, json_obj);
                    StatusLine status = response.getStatusLine();

                    if (status.getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        JSONObject jsObj = new JSONObject(EntityUtils.toString(entity));
                        Log.d("AddFavoriteTask", jsObj.toString());
                        // Returns the service's IsSuccess flag; a non-200 status or any exception
                        // gives false.
                        return jsObj.optBoolean("IsSuccess");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                View rootView = getView();
                View v = rootView == null ? null : rootView.findViewById(R.id.view_poi_detail_save);
                if (v != null)
                    v.setEnabled(true);
                if (result) {
                    // On success the local flag is set before the buttons are swapped, so the top
                    // bar's own check sees the new state.
                    mPoi.isBookmarked = true;
                    if (v != null) {
                        v.setVisibility(View.GONE);
                        rootView.findViewById(R.id.view_poi_detail_saved).setVisibility(View.VISIBLE);
                    }
                    MainScreen.getInstance().updatePOIFavorites(false);
                } else {
                    App.activity.showToastOnUiThread("Failed to bookmark");
                }
            }
        }
        
        /**
         * Mirrors AddFavoriteTask for the saved button; the POI's nodeId is sent as "Id".
         */
        class RemoveFavoriteTask extends AsyncTask<Object, Void, Boolean> {
            @Override
            protected void onPreExecute() {
                View rootView = getView();
                View v = rootView.findViewById(R.id.view_poi_detail_saved);
                v.setEnabled(false);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    POI poi = (POI) params[0];
                    String nodeId = poi.nodeId;
                    String url = "http://poi-service.example/POI.API/Services/PoiRestService.svc/RemoveBookmarkPoi";
                    JSONObject json_obj = new JSONObject();
                    json_obj.put("Id", nodeId);

                    ArrayList<Header> headers = new ArrayList<Header>(); // header for Authen
                    headers.add(new BasicHeader("Authorization", Settings.token));
                    ServiceControl.setHeaders(headers);

                    HttpResponse response = ServiceControl.doPost(url, json_obj);
                    StatusLine status = response.getStatusLine();

                    if (status.getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        JSONObject jsObj = new JSONObject(EntityUtils.toString(entity));
                        Log.d("RemoveFavoriteTask", jsObj.toString());
                        return jsObj.optBoolean("IsSuccess");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                View rootView = getView();
                View v = rootView == null ? null : rootView.findViewById(R.id.view_poi_detail_saved);
                if (v != null)
                    v.setEnabled(true);
                if (result) {
                    mPoi.isBookmarked = false;
                    if (v != null) {
                        v.setVisibility(View.GONE);
                        rootView.findViewById(R.id.view_poi_detail_save).setVisibility(View.VISIBLE);
                    }
                    MainScreen.getInstance().updatePOIFavorites(true);
                } else {
                    App.activity.showToastOnUiThread("Failed to remove bookmark");
                }
            }
        }
        
        /**
         * Asks the service whether the POI is bookmarked and writes the answer straight into mPoi
         * from the background thread. On any failure the earlier value is kept and returned.
         */
        class CheckBookmarkedTask extends AsyncTask<Object, Void, Boolean> {

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    POI poi = (POI) params[0];
                    String url = "http://poi-service.example/POI.API/Services/PoiRestService.svc/IsPoiBookmarked";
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
                    Log.e("CheckBookmarkedTask - exception", e.toString());
                }
                return mPoi.isBookmarked;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                View rootView = getView();
                if (rootView != null) {
                    // Shows only one of the save and saved buttons, matching the result.
                    if (result) {
                        View tv = rootView.findViewById(R.id.view_poi_detail_save);
                        tv.setVisibility(View.GONE);
                        rootView.findViewById(R.id.view_poi_detail_saved).setVisibility(View.VISIBLE);
                    } else {
                        View tv = rootView.findViewById(R.id.view_poi_detail_saved); 
                        tv.setVisibility(View.GONE);
                        rootView.findViewById(R.id.view_poi_detail_save).setVisibility(View.VISIBLE);
                    }
                }
                super.onPostExecute(result);
            }
        }

        /**
         * Sends the delete with its own HTTP client; the URL goes through ServerUrl.map and the
         * connection manager is shut down in finally. The POI is returned on success and null
         * otherwise.
         */
        class DeletePOITask extends AsyncTask<Object, Void, Object> {
            @Override
            protected void onPreExecute() {
                NewPOIDetailScreen2.this.getView().findViewById(R.id.poi_detail_progressbar).setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object... params) {
                HttpClient httpClient = null;
                try {
                    POI poi = (POI) params[0];
                    String url = "http://poi-service.example/POI.API/Services/PoiRestService.svc/DeletePoi";

                    JSONObject jsonString = new JSONObject();
                    jsonString.put("PoiId", poi.nodeId);
                    jsonString.put("CategoryCode", poi.categoryCode);

                    StringEntity e = new StringEntity(jsonString.toString());
                    httpClient = new DefaultHttpClient();
                    HttpPost request = new HttpPost(ServerUrl.map(url));
                    request.setEntity(e);
                    request.setHeader(new BasicHeader("Content-Type", "application/json"));
                    request.setHeader(new BasicHeader("Authorization", Settings.token)); // auth token

                    HttpResponse response = httpClient.execute(request);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            JSONObject jObject = new JSONObject(EntityUtils.toString(entity));
                            Log.d("DeletePOITask", jObject.toString());
                            boolean bResult = jObject.optBoolean("IsSuccess");
                            if (bResult)
                                return poi;
                        }
                    }
                } catch (Exception e) {
                    Log.d("DeletePOITask", e.toString());
                } finally {
                    if (httpClient != null)
                        httpClient.getConnectionManager().shutdown();
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Object result) {
                // On failure only the progress bar is hidden and the pages stay as they were.
                if (result == null) {
                    NewPOIDetailScreen2.this.getView().findViewById(R.id.poi_detail_progressbar).setVisibility(View.GONE);
                    return;
                }
                // In type 3 the first searcher entry with the same nodeId is removed and the main
                // screen is notified; the pager here is not rebuilt in this path.
                if (mScreenType == 3) {
                    MainScreen.getInstance().updatePOIFavorites(true);
                    List<POI> tmpList = POISearcher.getInstance().getPOIs();
                    int size = tmpList.size();
                    boolean bRemoved = false;
                    for (int i= 0; i< size; i++) {
                        if (tmpList.get(i).nodeId.equals(mPoi.nodeId)) {
                            tmpList.remove(i);
                            bRemoved = true;
                            break;
                        }
                    }
                    if (bRemoved)
                        MainScreen.getInstance().sendNotifyDataChanged();
                    return;
                }
                NewPOIDetailScreen2.this.getView().findViewById(R.id.poi_detail_progressbar).setVisibility(View.GONE);

                // Read before removal: a count of 1 means this was the only page, so the result
                // screen is closed instead of rebuilding an empty pager.
                boolean bEmpty = (NewPOIDetailScreen2.this.mAdapter.getCount() == 1) ? true : false;

                // remove(Object) drops the first element equal to this POI from both lists.
                NewPOIDetailScreen2.this.mPois.remove(mPoi);
                POISearcher.getInstance().getPOIs().remove(mPoi);
                MainScreen.getInstance().sendNotifyDataChanged();
                MainScreen.getInstance().updatePOIList();
                MainScreen.getInstance().updatePOIFavorites(false);
                // resetPager clamps the position when the deleted POI was the last page.
                if (!bEmpty)
                    resetPager();
               else
                   MainScreen.getInstance().hideResultScreen();
            }
            
        }

        /**
         * One comment as parsed from the ratings reply; datePost is in milliseconds for new
         * Date(long), and score feeds the row's rating bar.
         */
        class UserComment
        {
            public String email;
            public String name;
            public String comment;
            public long datePost;
            public int score;
            public String userId;
            public String userName;
            
            @Override
            public String toString() {
                return name+ ","+ userId;
            }
        }
        
        /**
         * Looks up address parts by coordinates, sending longitude as X and latitude as Y. Any 200
         * reply that converts to an array leads to a non-null result, even if parsing failed, so
         * the pager is redrawn and the loading page is replaced.
         */
        class GeoInfoByPointTask extends AsyncTask<Object, Void, POI> {
            @Override
            protected POI doInBackground(Object... args) {
                try {
                    String url = "http://poi-service.example/POI.VDMS/Service/LocationSearchService.svc/rest/GetGeoObjectByPoint";
                    JSONObject jsParams = new JSONObject();
                    jsParams.put("X", mPoi.geoPoint.getLongitude());
                    jsParams.put("Y", mPoi.geoPoint.getLatitude());

                    HttpResponse response = ServiceControl.doPost(url, jsParams);
                    StatusLine status = response.getStatusLine();

                    if (status.getStatusCode() == 200) {
                        JSONArray jsRoot = ServiceControl.convertResponseToJSON(response);
                        if (jsRoot != null)
                            return parseData(jsRoot);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(POI result) {
                if (result != null) {
                    invalidatePager();
                }
            }
            private POI parseData(JSONArray jsRoot) {
                try {
                    JSONObject jsObj = jsRoot.getJSONObject(0);
                    // Asked once: a point the backend cannot place (IsSuccess false) shows without an address.
                    mPoi.isFullDetail = true;
                    if(jsObj!=null && jsObj.optBoolean("IsSuccess")){
                        mPoi.province = jsObj.optString("szProvince");
                        mPoi.district = jsObj.optString("szDistrict");
                        mPoi.ward= jsObj.optString("szWard");
                        mPoi.street = jsObj.optString("szStreet");
                        // Api no return number
                        mPoi.number = "";

                    } else if(jsObj==null){
                        // The title is set to "Error" only when the first element is null.
                        mPoi.title = "Error";
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                } 
                return mPoi;
            }
        }

        /**
         * Backs the map spinner in the save-point dialog and also listens for selections in it.
         */
        class MySpinnerAdapter extends ArrayAdapter<String> implements AdapterView.OnItemSelectedListener {

            public MySpinnerAdapter(Context context, int resource, List<String> objects) {
                super(context, resource, objects);
            }

            @Override
            public int getCount() {
                // Hides the trailing placeholder from the drop-down while keeping it as the
                // initial selection.
                return super.getCount() - 1;
            }

            @Override
            public String getItem(int position) {
                return super.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return super.getItemId(position);
            }

            @Override
            public void onItemSelected(AdapterView<?> adapter,
                    View view, int position, long id) {
                View v = mDlgSavePoint.findViewById(R.id.dlg_add_new_point_my_map_name);
                // With the placeholder hidden, the last counted position is "create new". Example:
                // 3 maps give a count of 4, so position 3 shows the map-name field and focuses it;
                // any other position, including the placeholder, hides it.
                if (position == getCount() - 1) {
                    v.setVisibility(View.VISIBLE);
                    v.requestFocus();
                } else {
                    v.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
            
            
        }
    }
}
