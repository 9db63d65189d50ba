/*
 * A single map fragment that hosts a vector map, a search bar that switches between a keyword
 * display and a SearchView, and a sliding-up panel holding list, detail and route result
 * fragments. Keyword and category searches go through the POISearcher singleton, which calls back
 * updateUIWithData; the results then fill the POI overlay and the list and detail screens, and
 * showResultScreen picks the fragment and the panel layout. Map gestures reach mReceiver through a
 * UserInputLayer: a long press drops a point that can be dragged, then shown as geo info.
 * initAllViews must run before most methods, because it creates mMap, mMapLayers, the sliding
 * panel and the child screens. onBackPressed unwinds the state in a fixed order.
 */
package org.welvirel.tnd.screen;

import android.animation.Animator;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.map.Map;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.database.HistoryDatabase;
import org.welvirel.tnd.layers.MapEventsReceiver;
import org.welvirel.tnd.layers.MapLayers;
import org.welvirel.tnd.layers.UserInputLayer;
import org.welvirel.tnd.layers.overlays.ObjectSelectedOverlay;
import org.welvirel.tnd.layers.overlays.POIFavoriteOverlay;
import org.welvirel.tnd.layers.overlays.POIOverlay;
import org.welvirel.tnd.layers.overlays.RouteOverlay;
import org.welvirel.tnd.layers.overlays.VBDOverlay;
import org.welvirel.tnd.layers.overlays.location.LocationDialog;
import org.welvirel.tnd.layers.overlays.location.LocationHandler;
import org.welvirel.tnd.screen.group.addpoi.AddPOIScreen;
import org.welvirel.tnd.searcher.POIFavoriteSearcher;
import org.welvirel.tnd.searcher.POISearcher;
import org.welvirel.tnd.searcher.Searcher;
import org.welvirel.tnd.utils.AnimUtils;
import org.welvirel.tnd.view.MapScaleView;
import org.welvirel.tnd.view.SlidingUpPanelLayout;

/**
 * Implements View.OnClickListener for the search bar buttons, and Searcher.UpdateUIListener so
 * POISearcher can deliver results to updateUIWithData.
 */
public class NewMainScreen extends Screen implements View.OnClickListener, Searcher.UpdateUIListener {
    public static final String TAG = NewMainScreen.class.getName();

    /**
     * Whole search bar; hidden while the detail panel slides or while a POI is being added, and
     * restored on collapse or back.
     */
    private View mSearchGroup;
    /**
     * Container R.id.view_results, which holds all three result fragments at once; only one of
     * them is shown at a time.
     */
    private View mResultView;

    LayoutInflater mInflater;
    private Map mMap;

    /**
     * Created in initMapView; many methods dereference it without a null check, so they need
     * initAllViews to have run first.
     */
    private MapLayers mMapLayers;

    View mGroupSuggestView;
    View mGroupButtonRightTop;
    View mGroupButtonLeftBottom;
    /**
     * Refreshed on every map event through mReceiver.onMapEvent.
     */
    private MapScaleView mMapScaleView;

    private POIListScreen mNewPOIListScreen;
    private NewPOIDetailScreen mNewPOIDetailScreen;
    private RouteResultScreen mRouteResultScreen;
    private SlidingUpPanelLayout mSlidingContainer;

    /**
     * View that follows the finger while a long-pressed point is dragged; it is drawn
     * MOVE_UP_THRESHOLD pixels above the touch, so the finger does not hide it.
     */
    private View mDragMarker;

    /**
     * Handles the location, zoom in and zoom out buttons, dispatching by view id;
     * initAllButtonOnMap registers this listener on every map button.
     */
    View.OnClickListener onButtonOnMapListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.button_location) {
                onMyLocation();

            } else if (id == R.id.button_zoom_in) {
                // Target scale is 2^(zoomLevel+1): at zoom 14, level is 15 and the scale is 1 <<
                // 15 = 32768. The running animation is cancelled first, so repeated taps start
                // from the current position instead of competing. The last argument false makes
                // the scale absolute over a 500 ms animation.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        GeoPoint gp = mMap.getMapPosition().getGeoPoint();
                        int level = mMap.getMapPosition().zoomLevel + 1;

                        mMap.animator().cancel();
                        mMap.animator().animateTo(500, gp, 1 << level, false);
                    }

                });

            } else if (id == R.id.button_zoom_out) {
                // Same as zoom in, one level down: zoom 15 gives level 14 and scale 1 << 14 =
                // 16384.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        GeoPoint gp = mMap.getMapPosition().getGeoPoint();
                        int level = mMap.getMapPosition().zoomLevel - 1;

                        mMap.animator().cancel();
                        mMap.animator().animateTo(500, gp, 1 << level, false);
                    }
                });

            }
        }
    };

    /**
     * True while the SearchView and the suggestion list are shown; onBackPressed checks it to
     * close the search screen before clearing overlays.
     */
    boolean mSearchFlag = false;
    /**
     * Created on the first onSearch and reused afterwards, through updateAllViews.
     */
    private NewAllSuggestScreen mNewAllSuggestScreen;

    /**
     * -1 means no category search is active; any other value makes moveMapHelper repeat that
     * category search each time the map moves.
     */
    private int mCategorySelected = -1;
    private String mCategoryNameSelected;

    /**
     * Id of the last result screen passed to showResultScreen, or -1. A repeated id only re-shows
     * the pane, so it is reset to -1 to force a full switch.
     */
    private int mCurrentScreenID = -1;
    /**
     * Set after a fresh search result; it makes the list screen use ANCHOR_POINT and anchor once,
     * and the delayed anchor runnable in showResultScreen clears it.
     */
    private boolean isSearchedFirst = false;
    /**
     * True when the current search was started by a map move; updateUIWithData then keeps the
     * viewport instead of fitting it to the results.
     */
    boolean mMoveMap = false;

    private static NewMainScreen instance = null;

    /**
     * Lazy singleton; synchronized so that concurrent first calls still create only one fragment.
     */
    public final static synchronized NewMainScreen getInstance() {
        if (instance == null) {
            instance = new NewMainScreen();
        }
        return instance;
    }

    /**
     * Drops the singleton, so the next getInstance builds a new fragment with fresh state.
     */
    public final static synchronized void release() {
        instance = null;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private NewMainScreen() {

    }

    /**
     * Get MapLayers
     * 
     * @return MapLayers
     */
    public MapLayers getMapLayers() {
        return mMapLayers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept from the activity rather than from the inflater passed in.
        mInflater = LayoutInflater.from(getActivity());

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.new_fragment_main, container, false);
    }

    /**
     * Click handler for the search bar's menu, keyword display, back and clear buttons.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_menu) {
            App.activity.openMenu();
        } else if (id == R.id.view_show_keyword) {
            onSearch();
        } else if (id == R.id.button_back) {
            onBackPressed();

        } else if (id == R.id.button_clear) {
            mCategorySelected = -1;
            mCategoryNameSelected = "";
            onBackPressed();
            GroupShowKeyword.showKeyword.setText("");
            GroupShowKeyword.clear.setVisibility(View.GONE);
            mResultView.setVisibility(View.GONE);
            POISearcher.getInstance().clear();
            POIOverlay poiOverlay = (POIOverlay) mMapLayers.getOverlay(POIOverlay.TAG);
            if (poiOverlay != null) {
                poiOverlay.updatePOIsLayer(null);
            }
        }
    }

    /**
     * Opens the search screen: it swaps the keyword display for the SearchView, slides the
     * suggestions in, focuses the input and locks the menu until a search or back.
     */
    void onSearch() {
        // show search view
        AnimUtils.fadeOutAndFadeIn(GroupShowKeyword.view, GroupTypeKeyword.view);
        AnimUtils.slideInToTop(mGroupSuggestView, true);
        // animate() returns the view's single ViewPropertyAnimator, so this listener replaces the
        // one set by hideSearchScreen; the view becomes visible as soon as the slide starts.
        mGroupSuggestView.animate().setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                mGroupSuggestView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        // hide keyboard
        App.activity.hideSoftKeyBoard();
        // set focus for view search and show all suggestion
        GroupTypeKeyword.typeKeyword.setFocusable(true);
        // setIconified(false) expands the SearchView, and requestFocusFromTouch gives it input
        // focus.
        GroupTypeKeyword.typeKeyword.setIconified(false);
        GroupTypeKeyword.typeKeyword.requestFocusFromTouch();
        mSearchFlag = true;
        // hide result search
        mResultView.setVisibility(View.GONE);
        // Unlocked again by searchByKeyword, searchByCategory, updateUIWithData or the back path.
        App.activity.lockMenu();
        // On the first search no fragment sits in the suggest container, so one is created; after
        // that the kept instance only refreshes its views.
        if (getFragmentManager().findFragmentById(R.id.groupview_suggest) == null) {
            mNewAllSuggestScreen = new NewAllSuggestScreen();
            getFragmentManager().beginTransaction().replace(R.id.groupview_suggest, mNewAllSuggestScreen)
                    .commit();
        } else {
            mNewAllSuggestScreen.updateAllViews();
        }

    }

    /**
     * Guarded by mInitialized, so re-entering the screen does not add map layers or child
     * fragments a second time. initMapView goes first because mMap and mMapLayers are needed by
     * the gesture and result code.
     */
    @Override
    public void initAllViews() {
        View rootView = getView();
        if (!mInitialized) {
            initMapView(rootView);
            initGroupSearch(rootView);
            initAllButtonOnMap(rootView);
            initGroupResult(rootView);
            mInitialized = true;
            mDragMarker = getView().findViewById(R.id.main_view_drag_view);
        }
    }

    /**
     * Configures the sliding panel and adds the three result fragments to the same container,
     * hidden, in one transaction; showResultScreen then only toggles show and hide. Each child
     * gets the panel so it can drive it.
     */
    void initGroupResult(View rootView) {
        mResultView = rootView.findViewById(R.id.view_results);
        mSlidingContainer = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_panel_layout);
        final int height = (int) App.res.getDimension(R.dimen.sliding_layout_height);
        Drawable drawable = App.res.getDrawable(R.drawable.above_shadow);
        mSlidingContainer.setAnchorPoint(ANCHOR_POINT);

        mSlidingContainer.setPanelSlideListener(mPanelSlideListener);
        mSlidingContainer.setMotionEventSplittingEnabled(true);
        mSlidingContainer.setEnableDragViewTouchEvents(true);

        mSlidingContainer.setShadowDrawable(drawable);
        // Fully transparent colour, so the map behind the expanded panel is not dimmed.
        mSlidingContainer.setCoveredFadeColor(0x00000000);
        mSlidingContainer.setPanelHeight(height);
        mSlidingContainer.overlayBackground(true);

        mNewPOIListScreen = new POIListScreen();
        mNewPOIDetailScreen = new NewPOIDetailScreen();
        mRouteResultScreen = new RouteResultScreen();

        getFragmentManager().beginTransaction()
                .add(R.id.view_results, mNewPOIListScreen, POIListScreen.TAG)
                .add(R.id.view_results, mNewPOIDetailScreen, NewPOIDetailScreen.TAG)
                .add(R.id.view_results, mRouteResultScreen, RouteResultScreen.TAG).hide(mNewPOIDetailScreen)
                .hide(mNewPOIListScreen).hide(mRouteResultScreen).commit();
        mNewPOIListScreen.setSlidingContainer(mSlidingContainer);
        mNewPOIDetailScreen.setSlidingContainer(mSlidingContainer);
        mRouteResultScreen.setSlidingContainer(mSlidingContainer);


    }

    /**
     * Six map buttons share onButtonOnMapListener, which dispatches by id.
     */
    void initAllButtonOnMap(View rootView) {
        mGroupButtonRightTop = rootView.findViewById(R.id.groupview_right_top);
        mGroupButtonLeftBottom = rootView.findViewById(R.id.groupview_left_bottom);
        View v = rootView.findViewById(R.id.button_location);
        v.setOnClickListener(onButtonOnMapListener);
        v = rootView.findViewById(R.id.button_zoom_in);
        v.setOnClickListener(onButtonOnMapListener);
        v = rootView.findViewById(R.id.button_zoom_out);
        v.setOnClickListener(onButtonOnMapListener);
        v = rootView.findViewById(R.id.button_fullscreen);
        v.setOnClickListener(onButtonOnMapListener);
        v = rootView.findViewById(R.id.button_layers);
        v.setOnClickListener(onButtonOnMapListener);
        v = rootView.findViewById(R.id.button_new_poi_camera);
        v.setOnClickListener(onButtonOnMapListener);
    }

    /**
     * With location OFF it jumps to the last known fix: when there is none, it opens
     * LocationDialog, otherwise it turns location on. With location on, the map animates to
     * handler.getMyLocation() at scale 1 << 17 = 131072 (zoom 17) over 500 ms, whether or not a
     * last fix was returned.
     */
    public void onMyLocation() {
        LocationHandler handler = mMapLayers.getLocationHandler();
        LocationHandler.Mode mode = handler.getMode();
        if (mode == LocationHandler.Mode.OFF) {
            Location location = handler.gotoLastKnownPosition();
            if (location == null) {
                LocationDialog dlg = new LocationDialog(getActivity());
                dlg.show();
            } else {
                mMapLayers.enableLocation(true);

            }
        } else {
            Location location = handler.gotoLastKnownPosition();
            if (location != null) {
                GeoPoint gp = handler.getMyLocation().geoPoint;
                mMap.animator().animateTo(500, gp, (double) (1 << 17), false);
            } else {
                POI oldLocation = handler.getMyLocation();
                mMap.animator().animateTo(500, oldLocation.geoPoint, (double) (1 << 17), false);
            }

        }
    }

    /**
     * Binds the search bar views into the static holder classes and wires the buttons to onClick.
     * Submitting a query runs searchByKeyword.
     */
    private void initGroupSearch(View rootView) {
        mSearchGroup = rootView.findViewById(R.id.group_search_main);
        // initialize GroupShowKeyword
        GroupShowKeyword.view = rootView.findViewById(R.id.groupview_show_keyword);
        GroupTypeKeyword.view = rootView.findViewById(R.id.groupview_type_keyword);
        GroupShowKeyword.showKeyword = (TextView) rootView.findViewById(R.id.textview_show_keyword);
        GroupShowKeyword.loading = rootView.findViewById(R.id.view_loading);
        GroupShowKeyword.clear = rootView.findViewById(R.id.button_clear);
        GroupShowKeyword.clear.setOnClickListener(this);

        rootView.findViewById(R.id.button_menu).setOnClickListener(this);
        rootView.findViewById(R.id.view_show_keyword).setOnClickListener(this);
        // initialize GroupTypeKeyword
        GroupTypeKeyword.typeKeyword = (SearchView) rootView.findViewById(R.id.textview_type_keyword);
        rootView.findViewById(R.id.button_back).setOnClickListener(this);

        // init SuggestGroup
        mGroupSuggestView = rootView.findViewById(R.id.groupview_suggest);

        GroupTypeKeyword.typeKeyword.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String keyword) {
                // Search

                searchByKeyword(keyword);
                // Returning true marks the submit as handled, so the SearchView does not run its
                // default search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // false leaves text changes to the SearchView's default handling.
                return false;
            }
        });

    }

    /**
     * Registers the map view with the activity, takes the Map from it, builds MapLayers and adds a
     * UserInputLayer, so gestures reach mReceiver before initAllLayers sets up the overlays. A
     * null rootView leaves mMap and mMapLayers null.
     */
    private void initMapView(View rootView) {
        if (rootView != null) {
            MainActivity act = (MainActivity) getActivity();
            MapView mapView = (MapView) rootView.findViewById(R.id.mapview);

            act.registerMapView(mapView);
            mMap = act.map();
            mMapLayers = new MapLayers(act, mMap);
            mMap.layers().add(new UserInputLayer(mMap, mReceiver));

            mMapLayers.initAllLayers();

            mMapScaleView = (MapScaleView) rootView.findViewById(R.id.mapScaleView);
            mMapScaleView.setMapView(mapView);
        }
    }

    @Override
    public void updateAllViews() {

    }

    // for alert search
    @Override
    public void updateUIWithData(Searcher searcher, Object data) {
        GroupShowKeyword.loading.setVisibility(View.GONE);

        App.activity.unlockMenu();
        GroupShowKeyword.clear.setVisibility(View.GONE);

        if (data == null) {
            // case : not found
            App.activity.showToastOnUiThread("Khong Tim Thay");
        } else {
            if (data instanceof List) {
                @SuppressWarnings("unchecked")
                List<POI> pois = ((POISearcher) searcher).getPOIs();
                if (pois.isEmpty()) {
                    // case : nothing found
                    App.activity.showToastOnUiThread("Khong Tim Thay");

                } else {
                    ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                            .getOverlay(ObjectSelectedOverlay.TAG);
                    if (objSelectedOverlay != null) {
                        objSelectedOverlay.selectedMarkerItem((MarkerItem) null);
                    }

                    // Markers are rebuilt from the new list, and initPOIGestureListener rebinds
                    // their taps to the non-favorite detail flow.
                    POIOverlay poiOverlay = ((POIOverlay) mMapLayers.getOverlay(POIOverlay.TAG));
                    poiOverlay.updatePOIsLayer(pois);
                    initPOIGestureListener(poiOverlay, false);

                    mNewPOIDetailScreen.setData(pois);
                    mNewPOIListScreen.setData(pois);
                    mNewPOIListScreen.resetListPosition();
                    isSearchedFirst = true;
                    // Forces a full switch: if the list (id 0) were still current,
                    // showResultScreen(0) would only re-show the pane and skip the anchor set-up
                    // for a fresh search.
                    mCurrentScreenID = -1;

                    showResultScreen(RESULT_SCREEN_LIST);

                    // Searches started by moving the map keep the viewport; the others fit the map
                    // around the results.
                    if (!mMoveMap) {
                        animateToSearchBox(pois);
                    }
                    GroupShowKeyword.clear.setVisibility(View.VISIBLE);


                }
            }
        }
    }

    /**
     * Reverse of onSearch; its listener replaces onSearch's listener on the shared animator and
     * sets the suggestions GONE once the fade ends.
     */
    public void hideSearchScreen() {
        // hide search screen
        AnimUtils.fadeOutAndFadeIn(GroupTypeKeyword.view, GroupShowKeyword.view);
        // hide group suggest
        AnimUtils.fadeOutToBottom(mGroupSuggestView, true);
        mGroupSuggestView.animate().setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mGroupSuggestView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        // hide keyboard
        App.activity.hideSoftKeyBoard();
    }

    /**
     * Gesture state machine. A long press sets blongpressed and disables panning, so the following
     * moves drag mDragMarker instead of the map; the next ACTION_UP places the point and clears
     * the flag.
     */
    MapEventsReceiver mReceiver = new MapEventsReceiver() {

        boolean blongpressed = false;

        float initialX;
        float initialY;

        // Pixel distances: the marker is drawn 100 px above the finger, and a drag only starts
        // after more than 50 px of movement on either axis.
        final int MOVE_UP_THRESHOLD = 100;
        final int TOUCH_THRESHOLD = 50;
        // Point created by the last long press; it is moved on release if the marker was dragged.
        private POI poi;


        // Refreshes the scale bar on every map event.
        @Override
        public boolean onMapEvent(Event e, MapPosition mapPosition) {
            if (mMapScaleView != null) {
                mMapScaleView.updateView();
            }
            return false;
        }

        // After the map moves, a category search that is still active is repeated for the new
        // area. mMoveMap is set first, so the result keeps the viewport.
        @Override
        public boolean moveMapHelper() {
            mMoveMap = false;
            if (mCategorySelected != -1) {
                mMoveMap = true;
                Log.d(TAG, "Move Search");
                searchByCategory(mCategorySelected, mCategoryNameSelected);
                return false;
            }

            return false;
        }

        @Override
        public boolean zoomHepler() {

            return false;
        }

        // Centers the map on the point and selects a new POI there. Map panning is turned off so
        // that later moves drag the marker instead; onInputEvent turns it back on at ACTION_UP.
        @Override
        public boolean longPressHelper(GeoPoint p) {

            mMap.animator().animateTo(p);

            ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                    .getOverlay(ObjectSelectedOverlay.TAG);
            poi = new POI();
            poi.geoPoint = p;
            objSelectedOverlay.selectedMarkerItem(poi);
            mMap.updateMap(false);
            mMap.getEventLayer().enableMove(false);
            blongpressed = true;
            return false;
        }

        // A tap clears the selection. If POI markers exist and the list is hidden, the list
        // reopens; if there are no markers and the list is hidden, the panel collapses and hides.
        // While the list is visible the panel is left as it is.
        @Override
        public boolean singleTapUpHelper(GeoPoint p) {
            ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                    .getOverlay(ObjectSelectedOverlay.TAG);
            objSelectedOverlay.selectedMarkerItem((MarkerItem) null);
            mMap.updateMap(true);

            POIOverlay poiOvelray = (POIOverlay) mMapLayers.getOverlay(POIOverlay.TAG);
            if (poiOvelray != null && !poiOvelray.isEmpty() && !mNewPOIListScreen.isVisible()) {
                showResultScreen(NewMainScreen.RESULT_SCREEN_LIST);
            } else {
                if (!mNewPOIListScreen.isVisible()) {
                    mSlidingContainer.collapsePane();
                    mSlidingContainer.hidePane();
                }
            }

            return false;
        }

        @Override
        public boolean doubleTapUpHelper(GeoPoint geoPoint) {
            return false;
        }

        // Records the touch-down point on every gesture. It only reacts further after a long
        // press, handling ACTION_UP as drop and ACTION_MOVE as drag.
        @Override
        public void onInputEvent(Event e, MotionEvent motionEvent) {
            int action = UserInputLayer.getAction(motionEvent);
            if (action == MotionEvent.ACTION_DOWN) {
                initialX = motionEvent.getX();
                initialY = motionEvent.getY();
            }

            if (blongpressed) {
                if (action == MotionEvent.ACTION_UP) {
                    blongpressed = false;
                    mMap.getEventLayer().enableMove(true);

                    // On release after a drag, the point is read 100 px above the finger, where
                    // the marker was drawn: a release at (300, 800) maps screen point (300, 700).
                    // Without a drag, the long-pressed point is kept. Either way it is shown alone
                    // as geo info.
                    if (poi != null) {
                        if (mDragMarker.getVisibility() == View.VISIBLE) {
                            ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                                    .getOverlay(ObjectSelectedOverlay.TAG);
                            poi.geoPoint = mMap.viewport().fromScreenPoint(motionEvent.getX(),
                                    motionEvent.getY() - MOVE_UP_THRESHOLD);
                            objSelectedOverlay.selectedMarkerItem(poi);
                        }
                        mMap.animator().animateTo(poi.geoPoint);

                        mDragMarker.setVisibility(View.GONE);
                        List<POI> tmpList = new ArrayList<POI>();
                        tmpList.add(poi);
                        mNewPOIDetailScreen.setData(tmpList);
                        mNewPOIDetailScreen.invalidatePager();
                        showResultScreen(RESULT_SCREEN_GEO_INFO);
                        mResultView.post(new Runnable() {

                            @Override
                            public void run() {

                            }
                        });

                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    // Dragging starts once the finger leaves the 50 px box around the down point,
                    // and continues for every move while the marker is visible.
                    if (mDragMarker.getVisibility() == View.VISIBLE || Math.abs(x - initialX) > TOUCH_THRESHOLD
                            || Math.abs(y - initialY) > TOUCH_THRESHOLD) {

                        // On the first drag frame the selected marker is removed, so only the drag
                        // view marks the point.
                        if (mDragMarker.getVisibility() == View.GONE) {
                            ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                                    .getOverlay(ObjectSelectedOverlay.TAG);
                            objSelectedOverlay.selectedMarkerItem((MarkerItem) null);
                            mMap.updateMap(false);
                        }
                        // Centers the view horizontally on the finger, with its bottom edge 100 px
                        // above it: a finger at (300, 800) and a 40x60 view give x = 280, y = 800
                        // - 100 - 60 = 640.
                        mDragMarker.setX(x - mDragMarker.getWidth() / 2);
                        mDragMarker.setY(y - MOVE_UP_THRESHOLD - mDragMarker.getHeight());
                        mDragMarker.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
    };


    /**
     * Unwinds one step per press in priority order: add-POI mode, the result panel, the search
     * screen, the selection and route, then the POI results. It returns false only when none of
     * these had anything to undo.
     */
    @Override
    public boolean onBackPressed() {
        // Leaves add-POI detail mode: it re-shows the AddPOIScreen found by tag, restores the
        // search bar and makes the action bar opaque.
        if (mAddingPoi) {
            FragmentManager fm = getFragmentManager();
            Screen screen = (Screen) fm.findFragmentByTag(AddPOIScreen.TAG);
            mSearchGroup.setVisibility(View.VISIBLE);
            mAddingPoi = false;
            getFragmentManager().beginTransaction().show(screen).commit();

            App.activity.setActionBarBackgroundAlpha(255);
            App.activity.setActionBarTitle("List POIs nearby");
            App.activity.showActionBar();

        } else if (mSlidingContainer.isPaneVisible()) {
            // back scroll view
            if (mSlidingContainer.isExpanded() || mSlidingContainer.isAnchored()) {
                // An expanded or anchored panel collapses, and the detail screen is scrolled to
                // the top first; an already collapsed panel is hidden.
                ViewGroup vg = mSlidingContainer.getScrollableView();
                if (mNewPOIDetailScreen.isVisible()) {
                    vg.scrollTo(0, 0);
                }
                mSlidingContainer.collapsePane();
            }
            // back sliding panel
            else {
                mSlidingContainer.hidePane();
            }
            return true;
        } else if (mSearchFlag) {
            hideSearchScreen();
            mSearchFlag = false;
            App.activity.unlockMenu();
            return true;
        } else {

            // Clears the selected marker and the segment before checking the route and POI
            // overlays.
            ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                    .getOverlay(ObjectSelectedOverlay.TAG);
            if (objSelectedOverlay != null) {
                objSelectedOverlay.selectedMarkerItem((MarkerItem) null);
                objSelectedOverlay.setSegment(null, -3);
            }


            // back route overlay
            RouteOverlay routeOverlay = (RouteOverlay) mMapLayers.getOverlay(RouteOverlay.TAG);
            // The route is cleared before the POI results, so one press removes the route and a
            // later press removes the results.
            if (routeOverlay != null && !routeOverlay.isEmpty()) {
                routeOverlay.updateRouteOverlay(null);

                mMap.updateMap(true);

                return true;
            }

            // back POI Overlay
            POIOverlay poiOverlay = (POIOverlay) mMapLayers.getOverlay(POIOverlay.TAG);
            // Empties the search results and resets the category, so map moves stop re-running the
            // category search.
            if (poiOverlay != null && !poiOverlay.isEmpty()) {
                poiOverlay.updatePOIsLayer(null);
                POISearcher.getInstance().clear();
                GroupShowKeyword.showKeyword.setText("");
                GroupShowKeyword.clear.setVisibility(View.GONE);
                // reset
                mCategorySelected = -1;
                mCategoryNameSelected = "";

                // back poi overlay;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Static holders for the search bar views, filled by initGroupSearch; being static, they refer
     * to the views of the instance initialized last.
     */
    private static class GroupShowKeyword {
        static View view;
        static TextView showKeyword;
        static View loading;
        static View clear;
    }

    private static class GroupTypeKeyword {
        static View view;
        static SearchView typeKeyword;
    }

    /**
     * Fits the map to the bounding box of all POIs, padded by 50 m on each side. One POI at (21.0,
     * 105.8) gives a padding of 50 * 0.00000833 = 0.0004165 degrees, so the box is
     * 20.9995835..21.0004165 by 105.7995835..105.8004165. The same degree padding is used for
     * longitude at any latitude.
     */
    private void animateToSearchBox(List<POI> list) {
        if (list != null && !list.isEmpty()) {
            int n = list.size();

            POI poi = list.get(0);
            double ln0 = poi.geoPoint.getLatitude();
            double lo0 = poi.geoPoint.getLongitude();

            double ln1 = ln0;
            double ln2 = ln0;
            double lo1 = lo0;
            double lo2 = lo0;
            // Starts from the first POI and widens the minimum and maximum latitude and longitude
            // one POI at a time.
            for (int i = 1; i < n; i++) {
                poi = list.get(i);
                double lnt = poi.geoPoint.getLatitude();
                double lot = poi.geoPoint.getLongitude();

                if (ln1 > lnt) {
                    ln1 = lnt;
                }
                if (lo1 > lot) {
                    lo1 = lot;
                }
                if (ln2 < lnt) {
                    ln2 = lnt;
                }
                if (lo2 < lot) {
                    lo2 = lot;
                }
            }

            BoundingBox bBox = new BoundingBox(ln1 - (50 * ONE_METER_BY_DEGREE), lo1 - (50 * ONE_METER_BY_DEGREE),
                    ln2 + (50 * ONE_METER_BY_DEGREE), lo2 + (50 * ONE_METER_BY_DEGREE));
            mMap.animator().animateTo(bBox);


        }
    }

    /**
     * Map layer lifecycle follows the fragment; onStop maps to the layers' onPause.
     */
    @Override
    public void onStop() {
        mMapLayers.onPause();
        super.onStop();
    }

    @Override
    public void onResume() {
        mMapLayers.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mMapLayers.onDestroy();
        super.onDestroy();
    }

    /**
     * Starts a keyword search on the shared POISearcher from page 0 with category -1 and clears
     * any active category. mMoveMap is false, so the result fits the map. Afterwards the keyword's
     * history timestamp is refreshed when checkKeyword finds it, and inserted otherwise.
     */
    public void searchByKeyword(final String keyword) {
        App.activity.unlockMenu();

        hideSearchScreen();
        GroupShowKeyword.loading.setVisibility(View.VISIBLE);
        // Show keyword after finish search
        GroupShowKeyword.showKeyword.setText(keyword);


        // search
        POISearcher poiSearcher = POISearcher.getInstance();
        poiSearcher.setUpdateUIListener(NewMainScreen.this);
        poiSearcher.setPage(0);
        poiSearcher.setParameter(keyword, -1);
        mMoveMap = false;
        poiSearcher.search();
        mCategorySelected = -1;
        mCategoryNameSelected = "";


        // update date history
        long time = System.currentTimeMillis();
        HistoryDatabase dbs = HistoryDatabase.getInstance(getActivity());
        if (dbs.checkKeyword(keyword)) {
            dbs.update(keyword, time);
        } else {
            dbs.insert(keyword, time);
        }


    }

    /**
     * Category search with an empty keyword. The category is remembered, so moveMapHelper can
     * repeat it after map moves. mMoveMap is left as it is; moveMapHelper sets it to true before
     * calling here.
     */
    public void searchByCategory(int categoryCode, String categoryName) {
        App.activity.unlockMenu();

        hideSearchScreen();
        GroupShowKeyword.loading.setVisibility(View.VISIBLE);
        // Show keyword after finish search
        GroupShowKeyword.showKeyword.setText(categoryName);


        // search
        POISearcher poiSearcher = POISearcher.getInstance();
        poiSearcher.setUpdateUIListener(NewMainScreen.this);
        poiSearcher.setPage(0);
        poiSearcher.setParameter("", categoryCode);
        poiSearcher.search();
        mCategorySelected = categoryCode;
        mCategoryNameSelected = categoryName;
    }


    /**
     * Pushes the searcher's current list into the list screen and the POI markers, without
     * touching the detail screen or rebinding marker taps.
     */
    public void updatePOIList() {
        List<POI> pois = POISearcher.getInstance().getPOIs();

        // after get poi;
        if (mNewPOIListScreen != null) {
            mNewPOIListScreen.setData(pois);
        }
        POIOverlay poiOverlay = (POIOverlay) mMapLayers.getOverlay(POIOverlay.TAG);
        if (poiOverlay != null) {
            poiOverlay.updatePOIsLayer(pois);
        }
    }

    /**
     * Refreshes both child adapters, redraws the markers from the searcher and rebinds their taps
     * to the non-favorite flow.
     */
    public void sendNotifyDataChanged() {
        if (mNewPOIListScreen != null) {
            mNewPOIListScreen.notifyAdapter();
        }
        if (mNewPOIDetailScreen != null) {
            mNewPOIDetailScreen.notifyAdapter();
        }

        POIOverlay poiOverlay = (POIOverlay) mMapLayers.getOverlay(POIOverlay.TAG);
        poiOverlay.updatePOIsLayer(POISearcher.getInstance().getPOIs());

        initPOIGestureListener(poiOverlay, false);
    }

    /**
     * Closes the panel, unlocks the menu and clears the selected marker, without changing the
     * search results.
     */
    public void hideResultScreen() {
        mSlidingContainer.collapsePane();
        mSlidingContainer.hidePane();
        App.activity.unlockMenu();
        ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                .getOverlay(ObjectSelectedOverlay.TAG);
        objSelectedOverlay.selectedMarkerItem((MarkerItem) null);
    }

    /**
     * When the id matches the current screen, it only makes sure the pane is visible and, for
     * add-POI nearby, sets the action bar opacity from the panel state; no fragments change.
     * Otherwise it records the id, shows the matching fragment, hides the other two and sets the
     * panel height, anchor point and touch-up handling.
     */
    public void showResultScreen(final int id) {
        if (mCurrentScreenID == id) {
            if (!mSlidingContainer.isPaneVisible()) {
                mSlidingContainer.showPane();
            }
            if (id == RESULT_SCREEN_ROUTE) {
                if (!mSlidingContainer.isExpanded()) {
                    if (mSlidingContainer.isAnchored()) {

                    }
                }
            } else if (id == RESULT_SCREEN_DETAIL || id == RESULT_SCREEN_FAVORITE || id == RESULT_SCREEN_GEO_INFO) {

            } else if (id == RESULT_SCREEN_DETAIL_ADD_POI_NEARBY) {
                if (mSlidingContainer.isAnchored()) {
                    App.activity.setActionBarBackgroundAlpha(0);
                } else if (mSlidingContainer.isExpanded()) {
                    App.activity.setActionBarBackgroundAlpha(255);
                }
            }
            return;
        } else {
            mCurrentScreenID = id;
        }

        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        // List mode uses the small panel height. After a fresh search it uses ANCHOR_POINT and
        // anchors the pane after 100 ms, once the queued show transaction has had time to run; the
        // flag is cleared there, so this happens once per search.
        if (id == RESULT_SCREEN_LIST) {
            fm.beginTransaction().show(mNewPOIListScreen).hide(mNewPOIDetailScreen).hide(mRouteResultScreen)
                    .commit();
            mSlidingContainer
                    .setPanelHeight((int) getResources().getDimension(R.dimen.sliding_layout_small_height));

            if (isSearchedFirst) {
                mSlidingContainer.setAnchorPoint(ANCHOR_POINT);
            } else {
                mSlidingContainer.setAnchorPoint(0);
            }

            mNewPOIListScreen.registerScrollableView();
            mSlidingContainer.invalidate();
            mSlidingContainer.setOnTouchUpListener(null);
            if (isSearchedFirst) {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mSlidingContainer.anchorPane();
                        isSearchedFirst = false;
                    }
                }, 100);
            }

        } else if (id == RESULT_SCREEN_DETAIL || id == RESULT_SCREEN_FAVORITE || id == RESULT_SCREEN_GEO_INFO
                || id == RESULT_SCREEN_DETAIL_ADD_POI_NEARBY) {
            // Detail-type modes use the full panel height and readjust the detail scroll on each
            // touch up. The anchor point is set to 0 and, after 100 ms, the pane collapses and
            // ANCHOR_POINT is restored.
            fm.beginTransaction().show(mNewPOIDetailScreen).hide(mNewPOIListScreen).hide(mRouteResultScreen)
                    .commit();
            mSlidingContainer.setPanelHeight((int) getResources().getDimension(R.dimen.sliding_layout_height));
            mSlidingContainer.setOnTouchUpListener(new SlidingUpPanelLayout.onTouchUpListener() {

                @Override
                public void onTouchUp() {
                    mNewPOIDetailScreen.adjustScrollView();
                }
            });
            mSlidingContainer.setAnchorPoint(0);
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mSlidingContainer.collapsePane();
                    mSlidingContainer.setAnchorPoint(ANCHOR_POINT);
                }
            }, 100);

            if (mSlidingContainer.isExpanded()) {
                mNewPOIDetailScreen.changeHeaderBackground(false);
            } else if (mSlidingContainer.isAnchored()) {
                mNewPOIDetailScreen.changeHeaderBackground(false);
            }

            // Geo info always holds a single item, so it starts at position 0; add-POI nearby
            // expands the pane and blocks collapsing.
            if (id == RESULT_SCREEN_GEO_INFO) {
                mNewPOIDetailScreen.setCurrentPosition(0);
            } else if (id == RESULT_SCREEN_DETAIL_ADD_POI_NEARBY) {
                mSlidingContainer.setNoCollapse(true);
                mSlidingContainer.expandPane();
            }

            mNewPOIDetailScreen.setScreenType(id);
            mNewPOIDetailScreen.invalidatePager();



        } else if (id == RESULT_SCREEN_ROUTE) {
            // Route mode uses the full height with no anchor point and lets the route screen
            // register its scrollable view.
            fm.beginTransaction().show(mRouteResultScreen).hide(mNewPOIDetailScreen).hide(mNewPOIListScreen)
                    .commit();
            mSlidingContainer.setPanelHeight((int) getResources().getDimension(R.dimen.sliding_layout_height));
            mSlidingContainer.setAnchorPoint(0);
            mRouteResultScreen.registerScrollableView();
            mSlidingContainer.setOnTouchUpListener(null);
            if (mSlidingContainer.isExpanded()) {
            } else if (mSlidingContainer.isAnchored()) {

            }
        }
        // noCollapse is reset for every other screen, so it only stays set while the add-POI
        // nearby detail is current.
        if (id != RESULT_SCREEN_DETAIL_ADD_POI_NEARBY) {
            mSlidingContainer.setNoCollapse(false);
        }
        if (!mSlidingContainer.isPaneVisible()) {
            mSlidingContainer.showPane();
        }
    }

    /**
     * Last panel callback seen by mPanelSlideListener; the detail pager is only reset when the
     * state actually changes.
     */
    enum PanelState {
        NONE,
        EXPAND,
        COLAPSE,
        ANCHOR
    }

    public VBDOverlay getOverlay(String tag) {
        return mMapLayers.getOverlay(tag);
    }

    /**
     * Loads favorites from page 0 on the favorite searcher singleton, installing a fresh callback
     * each time. A non-empty result replaces the favorite markers and binds their taps to the
     * favorite flow; it also refreshes the detail screen when asked to and when that screen is
     * showing favorites. An empty result leaves the old markers.
     */
    public void updatePOIFavorites(final boolean notifyDetailScreen) {
        POIFavoriteSearcher favoritePoiSearcher = POIFavoriteSearcher.getInstance();
        favoritePoiSearcher.setUpdateUIListener(new Searcher.UpdateUIListener() {

            @Override
            public void updateUIWithData(Searcher searcher, Object data) {
                if (data instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<POI> pois = ((POIFavoriteSearcher) searcher).getPOIs();
                    if (!pois.isEmpty()) {
                        POIFavoriteOverlay poiFavoriteOverlay = (POIFavoriteOverlay) mMapLayers
                                .getOverlay(POIFavoriteOverlay.TAG);
                        poiFavoriteOverlay.updatePOIsLayer(pois);

                        initPOIGestureListener(poiFavoriteOverlay, true);
                        if (notifyDetailScreen && mCurrentScreenID == RESULT_SCREEN_FAVORITE) {
                            mNewPOIDetailScreen.setData(pois);
                            mNewPOIDetailScreen.notifyAdapter();
                            mNewPOIDetailScreen.resetPager();
                            mNewPOIDetailScreen.hideProgressBar();
                        }
                    }
                }
            }
        });
        favoritePoiSearcher.setPage(0);
        favoritePoiSearcher.setSearchType(1);
        favoritePoiSearcher.search();
    }

    /**
     * Binds marker taps on an overlay. The detail screen gets the whole list from the matching
     * searcher, and the index of the tapped marker becomes the current page. Markers must carry
     * their POI as uid, because a tap on index 0 casts it to POI to recenter the map.
     */
    private void initPOIGestureListener(VBDOverlay overlay, final boolean isFavorite) {
        overlay.setOnItemGestureListener(new VBDOverlay.OnItemGestureListener() {

            @Override
            public boolean onItemSingleTapUp(VBDOverlay overlay, int index, MarkerItem item) {
                ObjectSelectedOverlay poiSelectedOverlay = (ObjectSelectedOverlay) getOverlay(ObjectSelectedOverlay.TAG);
                if (poiSelectedOverlay != null) {
                    poiSelectedOverlay.selectedMarkerItem(item);
                }
                if (isFavorite) {
                    mNewPOIDetailScreen.setData(POIFavoriteSearcher.getInstance().getPOIs());
                    showResultScreen(NewMainScreen.RESULT_SCREEN_FAVORITE);

                } else {
                    mNewPOIDetailScreen.setData(POISearcher.getInstance().getPOIs());
                    showResultScreen(NewMainScreen.RESULT_SCREEN_DETAIL);
                }

                // Set after showResultScreen, which itself only resets the position for geo info.
                mNewPOIDetailScreen.setCurrentPosition(index);
                if (index == 0) {
                    POI poi = (POI) item.getUid();
                    mMap.animator().animateTo(poi.geoPoint);
                }
                mResultView.post(new Runnable() {

                    @Override
                    public void run() {

                    }
                });
                return true;
            }

            // Same as a single tap, but the map is never recentered.
            @Override
            public boolean onItemLongPress(VBDOverlay overlay, int index, MarkerItem item) {
                ObjectSelectedOverlay poiSelectedOverlay = (ObjectSelectedOverlay) getOverlay(ObjectSelectedOverlay.TAG);
                if (poiSelectedOverlay != null) {
                    poiSelectedOverlay.selectedMarkerItem(item);
                }

                if (isFavorite) {
                    mNewPOIDetailScreen.setData(POIFavoriteSearcher.getInstance().getPOIs());
                    showResultScreen(NewMainScreen.RESULT_SCREEN_FAVORITE);
                } else {
                    mNewPOIDetailScreen.setData(POISearcher.getInstance().getPOIs());
                    showResultScreen(NewMainScreen.RESULT_SCREEN_DETAIL);
                }

                mNewPOIDetailScreen.setCurrentPosition(index);
                mResultView.post(new Runnable() {

                    @Override
                    public void run() {

                    }
                });

                return true;
            }
        });
    }

    /**
     * Result screen ids; they are only compared for equality in showResultScreen and the tap
     * handlers.
     */
    public static final int RESULT_SCREEN_LIST = 0;
    public static final int RESULT_SCREEN_DETAIL = 1;
    public static final int RESULT_SCREEN_ROUTE = 2;
    public static final int RESULT_SCREEN_FAVORITE = 3;
    public static final int RESULT_SCREEN_GEO_INFO = 4;
    public static final int RESULT_SCREEN_DETAIL_ADD_POI_NEARBY = 5;

    /**
     * Drives the chrome around the panel. While the detail screen is visible outside add-POI mode,
     * the search bar is hidden and the action bar follows the offset. The right-top buttons hide
     * below ANCHOR_POINT: an offset of 0.3 hides them and shows the action bar, while 0.5 shows
     * them and hides the action bar.
     */
    SlidingUpPanelLayout.PanelSlideListener mPanelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
        PanelState state = PanelState.NONE;

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            if (mResultView != null && mNewPOIDetailScreen.isVisible()) {
                if (!mAddingPoi) {
                    if (mSearchGroup.getVisibility() == View.VISIBLE) {
                        mSearchGroup.setVisibility(View.INVISIBLE);
                    }

                    if (slideOffset <= ANCHOR_POINT) {
                        App.activity.showActionBar();
                        POI poi = mNewPOIDetailScreen.getCurrentPOI();
                        if (poi != null) {
                            App.activity.setActionBarTitle(mNewPOIDetailScreen.getCurrentPOI().title);
                        }
                    } else {
                        App.activity.hideActionBar();
                    }
                    mNewPOIDetailScreen.changeHeaderBackground(slideOffset != 1);
                }


                // The action bar is opaque only at offset exactly 0, and transparent at any other
                // offset.
                if (slideOffset == 0f) {
                    App.activity.setActionBarBackgroundAlpha(255);
                } else {
                    App.activity.setActionBarBackgroundAlpha(0);
                }
            }
            if (mRouteResultScreen.isVisible()) {
            }
            if (slideOffset < ANCHOR_POINT) {
                mGroupButtonRightTop.setVisibility(View.GONE);
            } else {
                mGroupButtonRightTop.setVisibility(View.VISIBLE);
            }
        }

        // On collapse it restores the search bar (except while adding a POI) and recenters the map
        // on the current POI if the bar had been hidden, then hides the action bar and unlocks the
        // menu.
        @Override
        public void onPanelCollapsed(View panel) {
            if (mRouteResultScreen != null && mRouteResultScreen.isVisible()) {
                mRouteResultScreen.showHeaderView();
            }
            if (mSearchGroup.getVisibility() != View.VISIBLE) {
                if (!mAddingPoi) {
                    mSearchGroup.setVisibility(View.VISIBLE);
                }

                POI poi = mNewPOIDetailScreen.getCurrentPOI();
                if (poi != null) {
                    mMap.animator().animateTo(mNewPOIDetailScreen.getCurrentPOI().geoPoint);
                }
            }
            if (mNewPOIDetailScreen != null && mNewPOIDetailScreen.isVisible()) {

                mNewPOIDetailScreen.changeHeaderBackground(false);
                if (state != PanelState.COLAPSE) {
                    mNewPOIDetailScreen.resetPager();
                }
            }


            App.activity.hideActionBar();
            App.activity.unlockMenu();
            state = PanelState.COLAPSE;
        }

        // Recenters around the current POI using its screen point plus half the map size, pushed
        // down by half the part of the map outside the anchor fraction. With a 1080x1920 map and
        // pt (0, 0), the target screen point is (540, 960 + 1920 * 0.6 / 2) = (540, 1536).
        @Override
        public void onPanelAnchored(View panel) {
            if (mNewPOIDetailScreen != null & mNewPOIDetailScreen.isVisible()) {

                POI poi = mNewPOIDetailScreen.getCurrentPOI();
                if (poi != null) {
                    Point pt = new Point();
                    mMap.viewport().toScreenPoint(poi.geoPoint, pt);

                    mMap.animator().animateTo(
                            mMap.viewport().fromScreenPoint((float) pt.x + mMap.getWidth() / 2,
                                    (float) (pt.y + mMap.getHeight() / 2
                                            + mMap.getHeight() * (1 - ANCHOR_POINT) / 2)));

                    App.activity.showActionBar();
                    App.activity.setActionBarTitle(mNewPOIDetailScreen.getCurrentPOI().title);


                }
                if (state != PanelState.ANCHOR) {

                    mNewPOIDetailScreen.resetPager();
                }
            }

            App.activity.lockMenu();
            state = PanelState.ANCHOR;
        }

        // On expand it hides the route header, shows the current POI title and refits the detail
        // scroll view, then locks the menu.
        @Override
        public void onPanelExpanded(View panel) {
            if (mRouteResultScreen != null && mRouteResultScreen.isVisible()) {
                mRouteResultScreen.hideHeaderView();
            }
            if (mNewPOIDetailScreen != null && mNewPOIDetailScreen.isVisible()) {
                App.activity.showActionBar();
                App.activity.setActionBarTitle(mNewPOIDetailScreen.getCurrentPOI().title);
                mNewPOIDetailScreen.adjustScrollView();
                if (state != PanelState.EXPAND) {
                    mNewPOIDetailScreen.resetPager();
                }
            }

            App.activity.lockMenu();

            state = PanelState.EXPAND;
        }



    };

    /**
     * Panel fraction used as the anchor point and as the threshold for the action bar and the
     * buttons.
     */
    public static final float ANCHOR_POINT = .4f;

    /**
     * Degrees per meter, used to pad the fitted search box by 50 m.
     */
    public static final double ONE_METER_BY_DEGREE = .00000833;

    /**
     * True from showDetailForAddPoi until back is pressed. It keeps the search bar hidden and
     * skips the action bar changes in onPanelSlide; backFromAddPoi does not clear it.
     */
    private boolean mAddingPoi = false;

    /**
     * Opens the detail screen for one of the searcher's POIs in add-POI nearby mode, which expands
     * the panel and blocks collapsing.
     */
    public void showDetailForAddPoi(int position) {
        mAddingPoi = true;

        mSearchGroup.setVisibility(View.INVISIBLE);
        mNewPOIDetailScreen.setData(POISearcher.getInstance().getPOIs());
        mNewPOIDetailScreen.setCurrentPosition(position);
        showResultScreen(RESULT_SCREEN_DETAIL_ADD_POI_NEARBY);
    }

    /**
     * Closes the panel and removes the POI markers; mAddingPoi stays set until onBackPressed
     * clears it.
     */
    public void backFromAddPoi() {
        mSlidingContainer.collapsePane();
        mSlidingContainer.hidePane();
        App.activity.unlockMenu();
        POIOverlay poiOverlay = (POIOverlay) mMapLayers.getOverlay(POIOverlay.TAG);
        poiOverlay.updatePOIsLayer(null);
    }

    /**
     * Shows a newly added POI as the only result. The searcher is emptied and then given the POI
     * through the list returned by getPOIs, so later marker taps read the same single item. The
     * list screen, markers and selection all point at it.
     */
    public void showAddedPoi(POI poi) {
        poi.isFullDetail = true;


        ArrayList<POI> tmpList = new ArrayList<POI>();
        tmpList.add(poi);
        mNewPOIDetailScreen.setData(tmpList);

        showResultScreen(RESULT_SCREEN_FAVORITE);



        POISearcher searcher = POISearcher.getInstance();
        searcher.clear();
        searcher.getPOIs().add(poi);
        mNewPOIListScreen.setData(tmpList);
        POIOverlay poiOverlay = (POIOverlay) mMapLayers.getOverlay(POIOverlay.TAG);
        poiOverlay.updatePOIsLayer(tmpList);


        ObjectSelectedOverlay objectSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                .getOverlay(ObjectSelectedOverlay.TAG);
        objectSelectedOverlay.selectedMarkerItem(poi);

    }

    public NewPOIDetailScreen getPOIDetailScreen() {
        return mNewPOIDetailScreen;
    }



}
