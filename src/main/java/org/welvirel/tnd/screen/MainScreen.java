/*
 * Runs the app's main map screen as one shared instance: it builds the map and its overlay layers,
 * the search bar, the floating add-POI and route buttons, and a sliding panel that hosts three
 * child fragments (POI list, POI detail, route result). Keyword and category searches go through
 * POISearcher, whose results come back to updateUIWithData; that fills the POI overlay and the
 * list and detail fragments, then calls showResultScreen to pick the visible fragment and panel
 * layout. Taps and long presses on the map reach mReceiver and the overlay gesture listeners,
 * which select markers and open the panel the same way. State shared across these paths includes
 * mCurrentScreenID, the selected category, mMoveMap, mAddingPoi, mSearchFlag and the static
 * keyword view holders. initAllViews must run before most other methods, since they reach the map
 * through mMapLayers, and the back key unwinds these states one step at a time through
 * onBackPressed.
 */
package org.welvirel.tnd.screen;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.welvirel.lib.api.model.result.ResultFindShortestPath;
import com.elnotra.core.mapengine.GERect2D;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.Event;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.map.Map;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.mymap.MyMap;
import org.welvirel.tnd.data.mymap.MyMapCoord;
import org.welvirel.tnd.data.mymap.RouteBookmark;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.data.user.UserInfo;
import org.welvirel.tnd.database.HistoryDatabase;
import org.welvirel.tnd.layers.MapEventsReceiver;
import org.welvirel.tnd.layers.MapLayers;
import org.welvirel.tnd.layers.UserInputLayer;
import org.welvirel.tnd.layers.overlays.MyMapOverlay;
import org.welvirel.tnd.layers.overlays.ObjectSelectedOverlay;
import org.welvirel.tnd.layers.overlays.POIFavoriteOverlay;
import org.welvirel.tnd.layers.overlays.POIGroupOverlay;
import org.welvirel.tnd.layers.overlays.POIOverlay;
import org.welvirel.tnd.layers.overlays.RouteBookMarkerOverlay;
import org.welvirel.tnd.layers.overlays.RouteOverlay;
import org.welvirel.tnd.layers.overlays.UserInfoOverlay;
import org.welvirel.tnd.layers.overlays.VBDOverlay;
import org.welvirel.tnd.layers.overlays.location.Compass;
import org.welvirel.tnd.layers.overlays.location.LocationDialog;
import org.welvirel.tnd.layers.overlays.location.LocationHandler;
import org.welvirel.tnd.screen.group.addpoi.AddPOIScreen;
import org.welvirel.tnd.searcher.POIFavoriteSearcher;
import org.welvirel.tnd.searcher.POISearcher;
import org.welvirel.tnd.searcher.RouteSearcher;
import org.welvirel.tnd.searcher.Searcher;
import org.welvirel.tnd.utils.AnimUtils;
import org.welvirel.tnd.view.CustomPager;
import org.welvirel.tnd.view.MapScaleView;
import org.welvirel.tnd.view.SlidingUpPanelLayout;

/**
 * Also acts as the POISearcher's UI listener for keyword and category searches (searchByKeyword
 * and searchByCategory register it), and as the click listener for most of the screen's buttons.
 */
public class MainScreen extends Screen implements View.OnClickListener, Searcher.UpdateUIListener {
    public static final String TAG = MainScreen.class.getName();
    public static final boolean DEBUG = false;

    private View mMyLocationView;
    private MapLayers mMapLayers;
    private Compass mCompass;
    /**
     * Pager of POI photos that setPanelImage hands to the sliding panel; it is looked up once in
     * initPanelImageView and stays null until then.
     */
    private CustomPager mPanelImageView;
    private ImagePagerAdapter mPanelImageAdapter;

    private MapScaleView mMapScaleView;

    /**
     * Ids that showResultScreen switches on: LIST shows the list fragment, ROUTE the route
     * fragment, and every other id shows the detail fragment with its own panel height and anchor.
     * The same id is also passed to the detail fragment's setData and setScreenType.
     */
    public static final int RESULT_SCREEN_LIST = 0;
    public static final int RESULT_SCREEN_DETAIL = 1;
    public static final int RESULT_SCREEN_ROUTE = 2;
    public static final int RESULT_SCREEN_FAVORITE = 3;
    public static final int RESULT_SCREEN_GEO_INFO = 4;
    public static final int RESULT_SCREEN_DETAIL_ADD_POI_NEARBY = 5;
    public static final int RESULT_SCREEN_MYMAP = 6;

    /**
     * Id of the result screen last passed to showResultScreen; -1 means none. A call with the same
     * id only re-shows the panel, so updateUIWithData resets this to -1 to force the fragments and
     * panel settings to be applied again.
     */
    private int mCurrentScreenID = -1;

    private Map mMap;

    View mGroupSuggestView;
    LayoutInflater mInflater;
    private NewAllSuggestScreen mNewAllSuggestScreen;
    private NewPOIDetailScreen2 mPOIDetailScreen;
    private POIListScreen mPOIListScreen;
    private NewRouteResultScreen mRouteResultScreen;
    /**
     * Degree padding per meter used by animateToSearchBox: 50 of these, about 4.2e-4 degrees, are
     * added on every side of the results' bounding box.
     */
    public static final double ONE_METER_BY_DEGREE = 8.33e-06;
    private View mFindRouteView;
    private View mFindRouteIconView;

    /**
     * Panel anchor fraction used in showResultScreen; onPanelSlide also uses it as the offset at
     * or below which the action bar shows the current POI's title.
     */
    public static final float ANCHOR_POINT = 0.4f;
    /**
     * Marker view that follows the finger while a long-pressed point is dragged; mReceiver shows
     * it on the first move past the touch threshold and hides it on release.
     */
    private View mDragMarker;

    /**
     * Bearing last applied to the compass arrow, so the map update listener only animates the
     * arrow when the bearing has changed.
     */
    private float mCurRotation = 0;

    /**
     * Toggles the pressed look of a floating button by hand. Returning false leaves the event
     * unconsumed, so the view's own click handling still runs.
     */
    View.OnTouchListener mFloatingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int eventaction = event.getAction();
            boolean isSelected = v.isSelected();

            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    // Each of DOWN, UP and CANCEL inverts the selected state, so a full press
                    // (DOWN then UP or CANCEL) leaves the button as it was; it appears selected
                    // only while the finger is down.
                    v.setSelected(isSelected ? false : true);
                    break;
                case MotionEvent.ACTION_UP:
                    v.setSelected(isSelected ? false : true);
                    // The add-POI button opens and closes its two sub-buttons here on release;
                    // onClick deliberately does nothing for this id.
                    if (v.getId() == R.id.main_view_add_poi) {
                        animateFloatingButton();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setSelected(isSelected ? false : true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
            }
            return false;
        }
    };

    /**
     * Static holders for the search bar's two modes: GroupShowKeyword shows the current keyword
     * with a loading view and clear button, GroupTypeKeyword holds the SearchView. Being static,
     * they are shared by every MainScreen and are reassigned each time initGroupSearch runs.
     */
    private static class GroupShowKeyword {
        static View view;
        static View loading;
        static TextView showKeyword;
        static View clear;
    }

    private static class GroupTypeKeyword {
        static View view;
        static SearchView typeKeyword;
    }

    /**
     * True while the suggestion/typing mode opened by onSearch is showing; onBackPressed uses it
     * to close that mode before clearing results.
     */
    boolean mSearchFlag = false;
    /**
     * Set by the rotation animator's listener for the duration of the add-POI animation;
     * animateFloatingButton returns early while it is true, so overlapping taps start nothing.
     */
    boolean mAnimating = false;
    private View mResultView;
    private SlidingUpPanelLayout mSlidingContainer;
    /**
     * Single instance handed out by getInstance; release clears it so the next getInstance builds
     * a fresh screen.
     */
    private static MainScreen instance = null;

    /**
     * Lazily creates the shared instance; synchronized so two threads asking at once cannot each
     * construct one.
     */
    public static final synchronized MainScreen getInstance() {
        if (instance == null) {
            instance = new MainScreen();
        }
        return instance;
    }

    /**
     * Drops the shared reference only; the fragment itself and its views are not touched here.
     */
    public static final synchronized void release() {
        instance = null;
    }

    private View mSearchGroup;
    private ImageView mArrowView;

    /**
     * Private so that instances come only from getInstance.
     */
    private MainScreen() {
    }

    public MapLayers getMapLayers() {
        return mMapLayers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for later inflation; built from the activity rather than from the inflater
        // argument.
        mInflater = LayoutInflater.from(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    /**
     * Builds all views once per instance, guarded by mInitialized. initMapView must come first: it
     * creates mMapLayers, which initGroupResult, initRouteGestureListener and the later mCompass
     * lookup all read.
     */
    @Override
    public void initAllViews() {
        View rootView = getView();
        if (!mInitialized) {
            initMapView(rootView);
            initGroupSearch(rootView);
            initGroupResult(rootView);
            initFloatingView(rootView);
            initMyLoctionView(rootView);
            initRouteGestureListener();
            initPanelImageView(rootView);
            mInitialized = true;
            // Looked up after the init calls; mReceiver reads it only once a drag begins.
            mDragMarker = getView().findViewById(R.id.main_view_drag_view);
            mCompass = mMapLayers.getCompass();
            initButtons(rootView);
        }
    }

    /**
     * Sets up the zoom-to-fit icon, drawn as a glyph from the app's icon font, and the compass
     * arrow, both routed to onClick.
     */
    private void initButtons(View rootView) {
        TextView iconZoomFit = (TextView) rootView.findViewById(R.id.main_view_zoom_fit_text);
        iconZoomFit.setTypeface(App.iconFont);
        iconZoomFit.setText(R.string.zoom_fit);
        View zoomFitView = rootView.findViewById(R.id.main_view_zoom_fit);
        zoomFitView.setOnClickListener(this);
        mArrowView = (ImageView)rootView.findViewById(R.id.compass);
        mArrowView.setOnClickListener(this);
    }
    /**
     * Rotates the compass arrow from the previous to the new bearing over 100 ms. Angles are
     * negated so the arrow turns opposite to the map; for example prev 0 and cur 30 rotate the
     * image from 0 to -30 degrees around its centre.
     */
    public void adjustArrow(float prev, float cur) {
        Animation an = new RotateAnimation(-prev, -cur,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        an.setDuration(100);
        an.setRepeatCount(0);
        // Keeps the arrow at the end angle after the animation, so the next call starts from where
        // this one left the image.
        an.setFillAfter(true);

        if (mArrowView != null) {
            mArrowView.startAnimation(an);
        }
    }
    /**
     * Animates the map back to bearing 0 over 500 ms, keeping its centre, zoom and tilt; the
     * update listener in initMapView then turns the arrow back.
     */
    private void onArrowCompass() {
        MapPosition mapPos = mMap.getMapPosition();
        mapPos.bearing = 0;
        mMap.animator().animateTo(500, mapPos);
    }


    /**
     * Public hook for other screens to fold the panel down to its collapsed height.
     */
    public void collapseSliding(){
        mSlidingContainer.collapsePane();
    }

    private void initPanelImageView(View rootView) {
        mPanelImageView = (CustomPager) rootView
                .findViewById(R.id.main_view_panel_image);
    }

    /**
     * Installs a photo pager for the given POIs in the sliding panel and returns it. A null list
     * removes the panel's image view and returns null; null is also returned when
     * initPanelImageView has not run. hasReadMore adds one extra page after the photos.
     */
    public CustomPager setPanelImage(List<POI> pois, boolean hasReadMore) {
        if (mPanelImageView != null) {
            if(pois==null)
            {
                mSlidingContainer.setImageView(null);
            }
            else {
                mPanelImageAdapter = new ImagePagerAdapter(pois, hasReadMore);
                mPanelImageView.setAdapter(mPanelImageAdapter);
                mSlidingContainer.setImageView(mPanelImageView);
                // The current item is set 100 ms later, after the new adapter has been attached,
                // so the pager opens on the photo of the POI the detail screen is showing; with no
                // handler it stays on page 0.
                if (mHandler != null) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mPanelImageView.setCurrentItem(
                                    mPOIDetailScreen.getCurrentPosition(),
                                    false);
                        }
                    }, 100);
                }
                return mPanelImageView;
            }
        }
        return null;
    }

    /**
     * Rebuilds every photo page, since the adapter reports POSITION_NONE for each of them.
     */
    public void reloadPanelImage() {
        if (mPanelImageAdapter != null) {
            mPanelImageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Registers the MapView with the activity, takes the activity's map, builds all overlay layers
     * and wires their gesture listeners. The UserInputLayer added here is what routes raw map
     * touches into mReceiver.
     */
    private void initMapView(View rootView) {
        if (rootView != null) {
            MainActivity act = (MainActivity) getActivity();
            MapView mapView = (MapView) rootView.findViewById(R.id.mapview);
            act.registerMapView(mapView);
            mMap = act.map();
            mMapLayers = new MapLayers(act, mMap);
            mMap.layers().add(new UserInputLayer(mMap, mReceiver));
            mMapLayers.setReadConfig(new MapLayers.ReadConfigFromDownloadFolder());
            mMapLayers.initAllLayers();
            mMapScaleView = (MapScaleView) rootView.findViewById(R.id.mapScaleView);
            mMapScaleView.setMapView(mapView);
            // The user-info overlay may be absent, so its listener is installed only when it
            // exists.
            UserInfoOverlay overlay = (UserInfoOverlay) mMapLayers.getOverlay(UserInfoOverlay.TAG);
            if (overlay != null) {
                initUserInfoGestureListener(overlay);
            }
            POIGroupOverlay poiGroupOverlay = (POIGroupOverlay) mMapLayers.getOverlay(POIGroupOverlay.TAG);
            initPOIGroupGestureListener(poiGroupOverlay);
            // Runs on each map update: refreshes the scale bar and, unless the compass is in C3D
            // mode, turns the arrow to the new bearing. For example a change from 0 to 45 degrees
            // animates the arrow and stores 45 in mCurRotation.
            mMap.events.bind(new Map.UpdateListener() {
                @Override
                public void onMapEvent(Event e, MapPosition pos) {
                    if (mMapScaleView != null) mMapScaleView.updateView();
                    MapPosition mapPosition = mMap.getMapPosition();
                    if (mCompass.getMode() != Compass.Mode.C3D && mCurRotation != mapPosition.bearing) {
                        adjustArrow(mCurRotation, mapPosition.bearing);
                        mCurRotation = mapPosition.bearing;
                    }
                }
            });
        }
    }

    /**
     * Wires the my-location button: it moves the map to the user's position and then starts a POI
     * search around that position.
     */
    private void initMyLoctionView(View rootView) {
        mMyLocationView = rootView.findViewById(R.id.main_view_my_location);
        mMyLocationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainScreen.this.onMyLocation();
                v.invalidate();

                // Passing true switches the POI searcher to searching around the user's location
                // for later searches too.
                POISearcher.getInstance().searchByMyLocation(true);
            }
        });
    }

    /**
     * Shows the glyph for the current transport type on the route button: 0 walk, 1 motor, 2 car,
     * 3 truck, 6 bus. Any other value leaves the previous glyph in place.
     */
    public void changeFloatingImage() {
        if (mFindRouteView != null) {
            if (Settings.transportType == 2) {
                ((TextView) mFindRouteIconView)
                        .setText(R.string.transport_car);
            } else if (Settings.transportType == 1) {
                ((TextView) mFindRouteIconView)
                        .setText(R.string.transport_motor);
            } else if (Settings.transportType == 0) {
                ((TextView) mFindRouteIconView)
                        .setText(R.string.transport_walk);
            } else if (Settings.transportType == 3) {
                ((TextView) mFindRouteIconView)
                        .setText(R.string.transport_truck);
            }else if (Settings.transportType == 6) {
                ((TextView) mFindRouteIconView)
                        .setText(R.string.transport_bus);
            }

        }
    }

    /**
     * Sets up the route button and the add-POI button with its camera and default sub-buttons; the
     * route button starts hidden and the result screens show it.
     */
    private void initFloatingView(View rootView) {
        mFindRouteView = rootView.findViewById(R.id.main_view_floating_route_search);
        mFindRouteView.setOnClickListener(this);
        mFindRouteIconView = rootView
                .findViewById(R.id.main_view_floating_route_search_icon);
        changeFloatingImage();

        mAddPOIView = rootView.findViewById(R.id.main_view_add_poi);
        // The touch listener drives both the pressed look and the open/close animation; the click
        // listener is attached as well so the shared onClick sees the id.
        mAddPOIView.setOnTouchListener(mFloatingTouchListener);
        mAddPOIView.setOnClickListener(this);

        rootView.findViewById(R.id.main_view_add_poi_camera).setOnClickListener(this);
        rootView.findViewById(R.id.main_view_add_poi_default).setOnClickListener(this);
        mFindRouteView.setVisibility(View.GONE);
    }

    private void changeFloatingViewState(boolean visible) {
    }

    /**
     * Configures the sliding panel and adds the list, detail and route fragments into the same
     * container. All three start hidden; showResultScreen later shows one and hides the other two.
     */
    private void initGroupResult(View rootView) {
        mResultView = rootView.findViewById(R.id.view_results);
        mSlidingContainer = (SlidingUpPanelLayout) rootView
                .findViewById(R.id.sliding_panel_layout);
        int heightPanel = (int) App.res.getDimension(R.dimen.sliding_layout_height);
        Drawable drawableShadow = App.res.getDrawable(R.drawable.above_shadow);
        mSlidingContainer.setPanelSlideListener(mPanelSlideListener);
        mSlidingContainer.setMotionEventSplittingEnabled(true);
        mSlidingContainer.setEnableDragViewTouchEvents(true);
        mSlidingContainer.setShadowDrawable(drawableShadow);
        mSlidingContainer.setCoveredFadeColor(0);
        mSlidingContainer.setPanelHeight(heightPanel);
        mSlidingContainer.overlayBackground(true);
        mPOIListScreen = new POIListScreen();
        mPOIDetailScreen = new NewPOIDetailScreen2();
        mRouteResultScreen = new NewRouteResultScreen();
        // The three fragments are added and hidden in one transaction, so none of them shows
        // before showResultScreen chooses one.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.view_results, mPOIListScreen, POIListScreen.TAG)
                .add(R.id.view_results, mPOIDetailScreen, NewPOIDetailScreen2.TAG)
                .add(R.id.view_results, mRouteResultScreen,
                        NewRouteResultScreen.TAG)
                .hide(mPOIDetailScreen).hide(mPOIListScreen)
                .hide(mRouteResultScreen).commit();

        // Each fragment receives the panel so it can control and scroll it.
        mPOIListScreen.setSlidingContainer(mSlidingContainer);
        mPOIDetailScreen.setSlidingContainer(mSlidingContainer);
        mRouteResultScreen.setSlidingContainer(mSlidingContainer);
        final ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                .getOverlay(ObjectSelectedOverlay.TAG);
        // Route list clicks collapse the panel and highlight part of the route on the selection
        // overlay. The start row passes -2, the end row -1 and an item row index - 1, so row 1
        // becomes 0; nothing happens when the selection overlay is missing.
        mRouteResultScreen
                .setOnItemClickListener(new NewRouteResultScreen.OnItemClickListener() {

                    @Override
                    public void onItemStartClick(ResultFindShortestPath route) {
                        if (objSelectedOverlay != null) {
                            mSlidingContainer.collapsePane();
                            objSelectedOverlay.setSegment(route, -2);
                            mRouteResultScreen.showHeaderView();
                        }
                    }

                    @Override
                    public void onItemEndClick(ResultFindShortestPath route) {
                        if (objSelectedOverlay != null) {
                            mSlidingContainer.collapsePane();
                            objSelectedOverlay.setSegment(route, -1);
                            mRouteResultScreen.showHeaderView();
                        }
                    }

                    @Override
                    public void onItemClick(ResultFindShortestPath route, int index) {
                        if (objSelectedOverlay != null) {
                            // Unlike the start and end rows, an item click also re-enables sliding
                            // before collapsing.
                            mSlidingContainer.setSlidingEnabled(true);
                            mSlidingContainer.collapsePane();
                            objSelectedOverlay.setSegment(route, index - 1);
                            mRouteResultScreen.showHeaderView();
                        }
                    }
                });
    }

    private View mAddPOIView;

    /**
     * Looks up the search bar views into the static holders and wires the keyword SearchView:
     * submitting closes typing mode and searches, and each change filters the suggestion fragment
     * if it exists.
     */
    private void initGroupSearch(View rootView) {
        mSearchGroup = rootView.findViewById(R.id.group_search_main);
        GroupShowKeyword.view = rootView
                .findViewById(R.id.groupview_show_keyword);
        GroupTypeKeyword.view = rootView.findViewById(R.id.groupview_type_keyword);
        GroupShowKeyword.showKeyword = (TextView) rootView
                .findViewById(R.id.textview_show_keyword);
        GroupShowKeyword.loading = rootView.findViewById(R.id.view_loading);
        GroupShowKeyword.clear = rootView.findViewById(R.id.button_clear);
        GroupShowKeyword.clear.setOnClickListener(this);
        rootView.findViewById(R.id.button_menu).setOnClickListener(this);
        rootView.findViewById(R.id.view_show_keyword).setOnClickListener(this);
        GroupTypeKeyword.typeKeyword = (SearchView) rootView
                .findViewById(R.id.textview_type_keyword);
        rootView.findViewById(R.id.button_back).setOnClickListener(this);
        mGroupSuggestView = rootView.findViewById(R.id.groupview_suggest);
        GroupTypeKeyword.typeKeyword
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String keyword) {
                        // The typing mode is closed before the search starts, so the show-keyword
                        // group with its loading view is in place when searchByKeyword turns the
                        // loading view on.
                        hideSearchScreen();
                        searchByKeyword(keyword);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String keyword) {
                        if (mNewAllSuggestScreen != null) {
                            mNewAllSuggestScreen.filter(keyword);
                        }
                        // Returning false leaves the SearchView's default handling of text changes
                        // in place.
                        return false;
                    }
                });

    }

    /**
     * Single click handler for the menu, compass, search box, back, clear, route, add-POI
     * sub-buttons and zoom-to-fit.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_menu) {
            App.activity.openMenu();
        } else if (id == R.id.compass) {
            onArrowCompass();
        } else if (id == R.id.view_show_keyword) {
            onSearch();
        } else if (id == R.id.button_back) {
            onBackPressed();
        } else if (id == R.id.button_clear) {
            // Clear drops the category, runs the back step, empties the search text, results
            // panel, POI and group overlays and selection, and stops the category paging runnable
            // so no further pages are requested.
            mCategorySelected = -1;
            mCategoryNameSelected = "";
            onBackPressed();
            reloadPanelImage();
            GroupShowKeyword.showKeyword.setText("");
            GroupShowKeyword.clear.setVisibility(View.GONE);
            mResultView.setVisibility(View.GONE);
            POISearcher.getInstance().clear();
            POIOverlay poiOverlay = (POIOverlay) mMapLayers
                    .getOverlay(POIOverlay.TAG);
            if (poiOverlay != null) {
                poiOverlay.updatePOIsLayer(null);
            }
            POIGroupOverlay groupOverlay = (POIGroupOverlay) getOverlay(POIGroupOverlay.TAG);
            if (groupOverlay != null) {
                groupOverlay.updatePOIsLayer(null);
            }
            if (mGetMorePOIsRunnable != null) {
                mHandler.removeCallbacks(mGetMorePOIsRunnable);
            }
            ObjectSelectedOverlay objectSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                    .getOverlay(ObjectSelectedOverlay.TAG);
            if (objectSelectedOverlay != null) {
                objectSelectedOverlay.selectedMarkerItem((POI) null);
            }
        } else if (id == R.id.main_view_floating_route_search) {
            // The route button asks the detail screen to find a route for the POI it shows.
            if (mPOIDetailScreen != null) {
                mPOIDetailScreen.findStreet();
            }
        } else if (id == R.id.main_view_add_poi) {
            // handled by mFloatingTouchListener
        } else if (id == R.id.main_view_add_poi_camera) {
            // Either sub-button first closes the add-POI fan-out; taking a photo needs a login
            // token, otherwise the login flow opens instead.
            animateFloatingButton();
            if (!Settings.token.isEmpty()) {
                dispatchTakePictureIntent();
            } else {
                App.activity.onLogin();
            }
        }  else if (id == R.id.main_view_add_poi_default) {
            animateFloatingButton();
            onAddPOI(null);
        } else if (id == R.id.main_view_zoom_fit) {
            zoomFit();
        }
    }

    /**
     * Moves the map to a box around everything currently drawn: the search POIs, the route and the
     * bookmarked route, each contributing its start, end and first path. When none of them has
     * data the map is left as it is.
     */
    private void zoomFit() {
        boolean didExpand = false;
        GERect2D rc = new GERect2D();
        rc.left = Double.MAX_VALUE;
        rc.top = Double.MAX_VALUE;
        rc.right = Double.MIN_VALUE;
        rc.bottom = Double.MIN_VALUE;
        POIOverlay poiOverlay = (POIOverlay) mMapLayers.getOverlay(POIOverlay.TAG);
        List<POI> pois = poiOverlay.getPOIs();
        if (pois != null && pois.size() > 0){
            for(POI p : pois) {
                rc.expandTo(p.geoPoint.getLongitude(), p.geoPoint.getLatitude());
            }
            didExpand = true;
        }

        RouteOverlay routeOverlay = (RouteOverlay) mMapLayers.getOverlay(RouteOverlay.TAG);
        ResultFindShortestPath route = routeOverlay.getRoute();
        if(route != null && route.hasValue()) {
            if(route.startPoint != null) {
                rc.expandTo(route.startPoint.geoPoint.getLongitude(), route.startPoint.geoPoint.getLatitude());
                didExpand = true;
            }
            if(route.endPoint != null) {
                rc.expandTo(route.endPoint.geoPoint.getLongitude(), route.endPoint.geoPoint.getLatitude());
                didExpand = true;
            }
            if(route.fullPath != null && route.fullPath.length > 0) {
                double path[] = route.fullPath[0];
                // fullPath[0] is read as a flat array of coordinate pairs, passed in the same
                // order as longitude and latitude above; an array of 4 values gives 2 points.
                for(int i=0, size=path.length; i<size; i += 2) {
                    rc.expandTo(path[i], path[i+1]);
                }
                didExpand = true;
            }
        }

        RouteBookMarkerOverlay routeBMOverlay = (RouteBookMarkerOverlay) mMapLayers.getOverlay(RouteBookMarkerOverlay.TAG);
        ResultFindShortestPath routeBM = routeBMOverlay.getRoute();
        if(routeBM != null && routeBM.hasValue()) {
            if(routeBM.startPoint != null) {
                rc.expandTo(routeBM.startPoint.geoPoint.getLongitude(), routeBM.startPoint.geoPoint.getLatitude());
                didExpand = true;
            }
            if(routeBM.endPoint != null) {
                rc.expandTo(routeBM.endPoint.geoPoint.getLongitude(), routeBM.endPoint.geoPoint.getLatitude());
                didExpand = true;
            }
            if(routeBM.fullPath != null && routeBM.fullPath.length > 0) {
                double path[] = routeBM.fullPath[0];
                for(int i=0, size=path.length; i<size; i += 2) {
                    rc.expandTo(path[i], path[i+1]);
                }
                didExpand = true;
            }
        }

        if(didExpand) {
            float offset_y, offset_x;
            // The box is widened by a fifth of its vertical span above and below and a tenth of
            // its horizontal span on each side. For a box 0.05 high and 0.02 wide that is 0.01 and
            // 0.002.
            offset_y = (float) ((rc.bottom - rc.top) / 5.0);
            offset_x = (float) ((rc.right - rc.left) / 10.0);
            // top is passed as the lower latitude bound and bottom as the upper one, matching
            // expandTo's use of latitude as the second axis.
            BoundingBox bb = new BoundingBox(rc.top - offset_y, rc.left - offset_x, rc.bottom + offset_y, rc.right + offset_x);
            mMap.animator().animateTo(bb);
        }
    }
    /**
     * Request code that onActivityResult matches to know the camera returned for the add-POI flow.
     */
    static final int REQUEST_TAKE_PHOTO_ADD_POI = 2;

    /**
     * Starts the camera app with an output file so the full photo is written there. Nothing starts
     * when no activity handles the capture intent or the file cannot be created; in the latter
     * case a toast says so.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                App.activity.showToastOnUiThread("Could not create photo file");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                // The result arrives in onActivityResult with REQUEST_TAKE_PHOTO_ADD_POI; the path
                // to read is the one createImageFile stored in mCurrentPhotoPath.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO_ADD_POI);
            }
        }
    }

    /**
     * Path of the last file made by createImageFile; galleryAddPic and the add-POI screen both
     * read it after the camera returns.
     */
    String mCurrentPhotoPath;

    /**
     * Creates an empty JPEG in the public Pictures folder. createTempFile appends random
     * characters after the "VBD_<date>_<time>_" prefix, so two photos in the same second still get
     * distinct names.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "VBD_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Stored before returning so onActivityResult can find the photo, since the camera result
        // itself does not carry the path here.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Asks the media scanner to index the captured photo so it appears in gallery apps.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful camera return for the add-POI request is handled; a cancelled capture
        // opens nothing. Every request still reaches the superclass afterwards.
        if (requestCode == REQUEST_TAKE_PHOTO_ADD_POI) {
            if (resultCode == Activity.RESULT_OK) {
                galleryAddPic();
                onAddPOI(mCurrentPhotoPath);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens or closes the add-POI fan-out. When the button is at rotation 0 it turns to 45 degrees
     * while the camera and default buttons slide up by one and two spacing units; otherwise all
     * three animations run in reverse.
     */
    private void animateFloatingButton() {
        if (mAnimating)
            return;
        // The listener on the rotation animator is what sets and clears mAnimating, which guards
        // the whole method.
        ValueAnimator valueRotateAnimator = ObjectAnimator.ofFloat(mAddPOIView, "rotation", 0f, 45f);
        valueRotateAnimator.setDuration(300);
        valueRotateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });



        final View cameraView = getView().findViewById(R.id.main_view_add_poi_camera);
        // Both sub-buttons start from the add button's current y; with a spacing of 80 px and the
        // add button at y 1000, the camera button ends at 920 and the default button at 840.
        ValueAnimator cameraAnimator = ObjectAnimator.ofFloat(cameraView, "y", mAddPOIView.getY(), mAddPOIView.getY() - getResources().getDimension(R.dimen.distance_floating_button));
        cameraAnimator.setDuration(300);
        cameraAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end of the closing run the add button is back at rotation 0, which hides
                // the sub-button; after an opening run the rotation is 45 and it stays visible.
                if (mAddPOIView.getRotation() == 0) {
                    cameraView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (mAddPOIView.getRotation() == 0) {
                    cameraView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        final View defaultAddView = getView().findViewById(R.id.main_view_add_poi_default);
        ValueAnimator defaultAddAnimator = ObjectAnimator.ofFloat(defaultAddView, "y", mAddPOIView.getY(), mAddPOIView.getY() - 2 * getResources().getDimension(R.dimen.distance_floating_button));
        defaultAddAnimator.setDuration(300);
        defaultAddAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                defaultAddView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAddPOIView.getRotation() == 0) {
                    defaultAddView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (mAddPOIView.getRotation() == 0) {
                    defaultAddView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // The current rotation, not a stored flag, decides the direction, so the fan-out follows
        // the button's real state.
        if (mAddPOIView.getRotation() == 0) {
            valueRotateAnimator.start();
            cameraAnimator.start();
            defaultAddAnimator.start();
        } else {
            valueRotateAnimator.reverse();
            cameraAnimator.reverse();
            defaultAddAnimator.reverse();
        }
    }

    /**
     * With location tracking off, it jumps to the last known position and turns tracking on, or
     * opens the location dialog when no position is known. With tracking on, it animates over 500
     * ms to the current position, falling back to the last stored location; both branches use the
     * same fixed value 262144 for the zoom argument.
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
                mMap.animator().animateTo(500, gp, 262144, false);
            } else {
                POI oldLocation = handler.getMyLocation();
                if (oldLocation != null) {
                    mMap.animator().animateTo(500, oldLocation.geoPoint,
                            262144, false);
                }
            }
        }
    }

    /**
     * Switches the search bar into typing mode: the keyword label fades out, the SearchView fades
     * in with focus, the suggestions slide up, results and the route button are hidden and the
     * side menu is locked. Any running POI search is cancelled.
     */
    void onSearch() {
        AnimUtils.fadeOutAndFadeIn(GroupShowKeyword.view,
                GroupTypeKeyword.view);
        // The listener makes the suggestion group visible as its slide starts, since
        // hideSearchScreen leaves it GONE.
        AnimUtils.slideInToTop(mGroupSuggestView, true);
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
        App.activity.hideSoftKeyBoard();
        mFindRouteView.setVisibility(View.GONE);
        // Expanding the SearchView and requesting focus from touch places the cursor in the field
        // straight away.
        GroupTypeKeyword.typeKeyword.setFocusable(true);
        GroupTypeKeyword.typeKeyword.setIconified(false);
        GroupTypeKeyword.typeKeyword.requestFocusFromTouch();
        mSearchFlag = true;
        mResultView.setVisibility(View.GONE);
        App.activity.lockMenu();

        // setup the fragment
        if (getFragmentManager().findFragmentById(R.id.groupview_suggest) == null) {
            mNewAllSuggestScreen = new NewAllSuggestScreen();
            getFragmentManager().beginTransaction()
                    .replace(R.id.groupview_suggest, mNewAllSuggestScreen).commit();
        } else {
            mNewAllSuggestScreen.updateAllViews();
        }
        POISearcher.getInstance().cancel();
    }

    /**
     * Leaves typing mode: the SearchView fades out, the keyword label fades in, and the suggestion
     * group slides down and becomes GONE when the animation ends.
     */
    public void hideSearchScreen() {
        AnimUtils.fadeOutAndFadeIn(GroupTypeKeyword.view,
                GroupShowKeyword.view);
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
        App.activity.hideSoftKeyBoard();
    }

    /**
     * Opens the add-POI screen for a point, after login. The point is the detail screen's current
     * POI when a geo-info result is showing in a visible panel, otherwise the user's location;
     * with neither, a toast is shown.
     */
    void onAddPOI(String cameraImage) {
        if (Settings.token.isEmpty()) {
            App.activity.onLogin();
        } else {
            // find my location
            POI poi = null;
            if (mCurrentScreenID == RESULT_SCREEN_GEO_INFO && mPOIDetailScreen != null && mSlidingContainer.isPaneVisible()) {
                poi = mPOIDetailScreen.getCurrentPOI();
            }
            if (poi == null) {
                poi = getMapLayers().getLocationHandler().getMyLocation();
            }
            if (poi != null) {
                AddPOIScreen addPOIScreen = new AddPOIScreen();
                // A photo path also attaches the image; if its EXIF data holds a latitude and
                // longitude, they replace the geoPoint of that same POI object. Any exception
                // while reading EXIF leaves the location unchanged.
                if (cameraImage != null && !cameraImage.isEmpty()){
                    addPOIScreen.addImage(cameraImage);
                    try {
                        ExifInterface exif = new ExifInterface(cameraImage);
                        float[] output = new float[2];
                        if (exif.getLatLong(output)) {
                            poi.geoPoint = new GeoPoint(output[0], output[1]);
                        }
                    }catch (Exception ex) {

                    }
                }
                addPOIScreen.setNewPOI(poi);
                // The menu is locked while the add-POI screen is on top.
                App.activity.lockMenu();
                App.activity.addScreen(addPOIScreen);
            } else {
                App.activity.showToastOnUiThread("My location or Point doesn't exist");
            }
        }
    }

    private AlertDialog mDlgSaveRoute;

    /**
     * Saving a route needs a login token; without one the login flow opens instead of the dialog.
     */
    public void onSaveRoute() {
        if (!Settings.token.isEmpty()) {
            //User login success
            showSaveRouteDialog();
        } else {
            App.activity.onLogin();
        }
    }

    /**
     * Asks for a route title in a dialog, prefilled with the default title of a bookmark built
     * from the current route.
     */
    private void showSaveRouteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText view = new EditText(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        RouteBookmark rb = new RouteBookmark();
        rb.route = RouteSearcher.getInstance().getRoute();
        view.setText(rb.createTitleDefault());
        view.setLayoutParams(params);


        builder.setTitle("Save Route")
                .setMessage("Enter title")
                .setView(view)
                .setPositiveButton("Save", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setCancelable(false);

        // The dialog must be shown before its buttons exist, so the positive button's listener is
        // replaced only after show; this keeps the dialog open on click, unlike the builder's
        // empty listener, which would let it close.
        mDlgSaveRoute = builder.create();
        mDlgSaveRoute.show();
        if (mDlgSaveRoute.isShowing()) {
            Button button = mDlgSaveRoute.getButton(Dialog.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    String title = view.getText().toString().trim();
                    // A blank title leaves the dialog as it is; onSaveRoute only shows the toast.
                    if (title.isEmpty()) {
                        onSaveRoute(title);
                        return;
                    }
                    // While saving, both buttons and the text field are hidden and the message
                    // reads "Saving..."; SaveRouteTask dismisses the dialog when it finishes.
                    mDlgSaveRoute.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                    mDlgSaveRoute.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                    mDlgSaveRoute.setMessage("Saving...");
                    view.setVisibility(View.GONE);
                    App.activity.hideSoftKeyBoard();
                    onSaveRoute(title);
                }
            });
        }
    }

    /**
     * Builds a bookmark for the current route with the user's id, the title and a description of
     * "route_mobile|" followed by the title, derives its coordinates, then uploads it in the
     * background on the shared thread pool.
     */
    private void onSaveRoute(String title) {
        if (title.isEmpty()) {
            App.activity.showToastOnUiThread("Title is empty");
        } else {
            RouteBookmark rb = new RouteBookmark();
            rb.userId = App.activity.getUserInfo().userId;
            rb.title = title;
            rb.route = RouteSearcher.getInstance().getRoute();
            rb.description = "route_mobile|" + title;
            rb.generateCoords();
            new SaveRouteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rb);
        }
    }

    @Override
    public void updateAllViews() {

    }

    /**
     * Receives keyword and category search results. It first unlocks the menu and hides the
     * loading and clear views; null data or an empty list shows a toast, and only list data goes
     * on to be displayed.
     */
    @Override
    public void updateUIWithData(Searcher searcher, Object data) {

        App.activity.unlockMenu();
        GroupShowKeyword.loading.setVisibility(View.GONE);
        GroupShowKeyword.clear.setVisibility(View.GONE);
        if (data == null) {
            App.activity.showToastOnUiThread("Khong Tim Thay");
        } else {
            if (data instanceof List<?>) {
                // The searcher is cast to POISearcher, and the POIs are taken from it rather than
                // from data.
                POISearcher poiSearcher = (POISearcher) searcher;
                List<POI> pois = poiSearcher.getPOIs();
                if (pois.isEmpty()) {
                    App.activity.showToastOnUiThread("Khong Tim Thay");
                } else {
                    //Clear selected on map
                    ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                            .getOverlay(ObjectSelectedOverlay.TAG);
                    if (objSelectedOverlay != null) {
                        // An old selection marker would point at a POI from the previous result
                        // set, so it is cleared first.
                        objSelectedOverlay.selectedMarkerItem((MarkerItem) null);
                    }

                    POIOverlay poiOverlay = (POIOverlay) mMapLayers
                            .getOverlay(POIOverlay.TAG);
                    poiOverlay.updatePOIsLayer(pois);
                    // Listeners are installed again with isFavorite false, so taps on these
                    // markers open the search results rather than favorites.
                    initPOIGestureListener(poiOverlay, false);
                    mPOIDetailScreen.setData(pois, RESULT_SCREEN_DETAIL);
                    mPOIListScreen.setData(pois);
                    mPOIListScreen.resetListPosition();
                    isSearchedFirst = true;
                    // Reset so the showResultScreen call below runs in full even when the same
                    // screen id is already current.
                    mCurrentScreenID = -1;
                    // A single result goes straight to the detail screen; two or more show the
                    // list.
                    if (pois.size() == 1) {
                        showResultScreen(RESULT_SCREEN_DETAIL);
                    } else {
                        showResultScreen(RESULT_SCREEN_LIST);
                    }
                    // mMoveMap is true when the search was re-run because the map was panned, so
                    // the map is not moved away from where the user panned to.
                    if (!mMoveMap) {
                        animateToSearchBox(pois);
                    }
                    GroupShowKeyword.clear.setVisibility(View.VISIBLE);
                } // END pois.isEmpty()
            }

        }

    }

    /**
     * Fits the map to the POIs' latitude and longitude extremes plus 50 * ONE_METER_BY_DEGREE on
     * every side; one POI yields a small box around it. A null or empty list leaves the map
     * untouched.
     */
    private void animateToSearchBox(List<POI> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        int n = list.size();
        POI poi = list.get(0);
        double lat = poi.geoPoint.getLatitude();
        double lon = poi.geoPoint.getLongitude();
        double minLat = lat;
        double maxLat = lat;
        double minLon = lon;
        double maxLon = lon;
        for (int i = 1; i < n; i++) {
            poi = list.get(i);
            lat = poi.geoPoint.getLatitude();
            lon = poi.geoPoint.getLongitude();
            if (minLat > lat) {
                minLat = lat;
            }
            if (maxLat < lat) {
                maxLat = lat;
            }
            if (minLon > lon) {
                minLon = lon;
            }
            if (maxLon < lon) {
                maxLon = lon;
            }
        }
        BoundingBox bBox = new BoundingBox(minLat - 50 * ONE_METER_BY_DEGREE,
                minLon - 50 * ONE_METER_BY_DEGREE, maxLat + 50
                * ONE_METER_BY_DEGREE, maxLon + 50 * ONE_METER_BY_DEGREE);
        mMap.animator().animateTo(bBox);
    }

    /**
     * Pauses the map layers when the screen stops and resumes them in onResume, before the
     * superclass call in both cases.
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
     * Undoes one level of state per press: the add-POI detail, then an expanded or anchored panel
     * (collapse), then a collapsed panel (hide), then typing mode, then the selection and route,
     * then the POI results. Returns false only when none of these applies, so the caller can
     * handle back itself.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        // Set by showDetailForAddPoi; back re-shows the AddPOIScreen fragment found by its tag and
        // restores the search bar and action bar.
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
            if (mSlidingContainer.isExpanded() || mSlidingContainer.isAnchored()) {
                ViewGroup vg = mSlidingContainer.getScrollableView();
                // The detail fragment's scroll view is moved back to the top before collapsing.
                if (mPOIDetailScreen.isVisible()) {
                    vg.scrollTo(0, 0);
                }
                mSlidingContainer.collapsePane();

            } else {
                // A collapsed panel is hidden completely on the next press, with the route button.
                mSlidingContainer.hidePane();
                mFindRouteView.setVisibility(View.GONE);
            }
        } else if (mSearchFlag) {
            hideSearchScreen();
            mSearchFlag = false;
            App.activity.unlockMenu();
        } else {
            ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                    .getOverlay(ObjectSelectedOverlay.TAG);
            if (objSelectedOverlay != null) {
                objSelectedOverlay.selectedMarkerItem((MarkerItem) null);
                // The selection is cleared and -3 is passed as the segment together with a null
                // route.
                objSelectedOverlay.setSegment(null, -3);
            }
            RouteOverlay routeOverlay = (RouteOverlay) mMapLayers
                    .getOverlay(RouteOverlay.TAG);
            // Only a non-empty route overlay is cleared at this step; POI results remain for the
            // next press.
            if (routeOverlay != null && !routeOverlay.isEmpty()) {
                routeOverlay.updateRouteOverlay(null);
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                // The map redraw is posted to the handler so it runs after the route overlay has
                // been cleared; a handler is created first if there is none.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mMap.updateMap(true);

                    }
                });

            } else {
                POIOverlay poiOverlay = (POIOverlay) mMapLayers
                        .getOverlay(POIOverlay.TAG);
                if (poiOverlay != null && !poiOverlay.isEmpty()) {
                    poiOverlay.updatePOIsLayer(null);
                    POISearcher.getInstance().clear();
                    GroupShowKeyword.showKeyword.setText("");
                    GroupShowKeyword.clear.setVisibility(View.GONE);
                    mCategorySelected = -1;
                    mCategoryNameSelected = "";
                    if (mGetMorePOIsRunnable != null) {
                        mHandler.removeCallbacks(mGetMorePOIsRunnable);
                    }
                    POIGroupOverlay groupOverlay = (POIGroupOverlay) getOverlay(POIGroupOverlay.TAG);
                    groupOverlay.updatePOIsLayer(null);
                } else {
                    handled = false;
                }
            }
        }

        return handled;
    }

    /**
     * Tapping a user-info marker selects it and shows that single POI in the detail panel in
     * favorite mode. A long press returns false, so it is left to other handlers.
     */
    private void initUserInfoGestureListener(VBDOverlay overlay) {
        overlay.setOnItemGestureListener(new VBDOverlay.OnItemGestureListener() {
            @Override
            public boolean onItemSingleTapUp(VBDOverlay overlay, int index,
                                             MarkerItem item) {

                // The marker's uid is the POI it was created from.
                POI poi = (POI) item.getUid();
                ObjectSelectedOverlay poiSelectedOverlay = (ObjectSelectedOverlay) getOverlay(ObjectSelectedOverlay.TAG);
                if (poiSelectedOverlay != null) {
                    poiSelectedOverlay.selectedMarkerItem(item);
                }
                List<POI> tmpList = new ArrayList<POI>();
                tmpList.add(poi);
                mPOIDetailScreen.setData(tmpList, RESULT_SCREEN_FAVORITE);

                showResultScreen(RESULT_SCREEN_FAVORITE);
                mPOIDetailScreen.setCurrentPosition(0);
                // Posted so it runs after layout: the route button is then centred on the panel's
                // top edge. A top of 900 and a button height of 120 give y 840.
                mResultView.post(new Runnable() {
                    @Override
                    public void run() {
                        mFindRouteView.setY(mResultView.getTop() - mFindRouteView.getHeight() / 2);
                    }
                });
                mPOIDetailScreen.resetPager();
                return true;
            }

            @Override
            public boolean onItemLongPress(VBDOverlay overlay, int index,
                                           MarkerItem item) {
                return false;
            }
        });
    }

    /**
     * Shows the favorite list in the detail panel starting at the given index.
     */
    public void showPOIFavorite(int index) {
        mPOIDetailScreen.setData(POIFavoriteSearcher.getInstance().getPOIs(), RESULT_SCREEN_FAVORITE);
        showResultScreen(RESULT_SCREEN_FAVORITE);
        mPOIDetailScreen.setCurrentPosition(index);
        mResultView.post(new Runnable() {
            @Override
            public void run() {
                mFindRouteView.setY(mResultView.getTop() - mFindRouteView.getHeight() / 2);
            }
        });
    }

    /**
     * Routes taps and long presses on the POI or favorites overlay to the selection helpers. The
     * multi-item listener is set only on a POIOverlay; the single-item listener is set on any
     * overlay. isFavorite decides which searcher's list the detail panel shows.
     */
    private void initPOIGestureListener(VBDOverlay overlay, final boolean isFavorite) {
        if (overlay instanceof POIOverlay) {
            overlay.setOnItemsGestureListener(new VBDOverlay.OnItemsGestureListener() {
                @Override
                public boolean onItemsSingleTapUp(VBDOverlay overlay, int[] aIndexs,
                                                  MarkerItem[] aItems) {
                    selectedPOIs(aItems, aIndexs, isFavorite);
                    return true;
                }

                @Override
                public boolean onItemsLongPress(VBDOverlay overlay, int[] aIndexs,
                                                MarkerItem[] aItems) {
                    selectedPOIs(aItems, aIndexs, isFavorite);
                    return true;
                }
            });
        }
        overlay.setOnItemGestureListener(new VBDOverlay.OnItemGestureListener() {
            @Override
            public boolean onItemSingleTapUp(VBDOverlay overlay, int index,
                                             MarkerItem item) {
                selectedPOI(item, index, isFavorite);
                return true;
            }

            @Override
            public boolean onItemLongPress(VBDOverlay overlay, int index,
                                           MarkerItem item) {
                selectedPOI(item, index, isFavorite);
                return true;
            }
        });
    }

    /**
     * Several markers under one tap are shown as a group on the group overlay for the user to
     * choose from; exactly one is handled like a single tap; an empty array does nothing.
     */
    private void selectedPOIs(MarkerItem[] aItems, int[] aIndexs, boolean isFavorite) {
        POIGroupOverlay groupOverlay = (POIGroupOverlay) getOverlay(POIGroupOverlay.TAG);

        if (aItems.length > 1) {
            // show the grouped POIs in the group overlay
            List<POI> pois = new ArrayList<POI>();
            for (MarkerItem item : aItems) {
                POI poi = (POI) item.getUid();
                pois.add(poi);
            }
            groupOverlay.updatePOIsLayer(pois);
            return;
        } else if (aItems.length == 1) {
            selectedPOI(aItems[0], aIndexs[0], isFavorite);
        }
    }

    /**
     * Selects the marker and shows the whole matching list in the detail panel, favorites or
     * search results, paged to the tapped index.
     */
    private void selectedPOI(MarkerItem item, int index, boolean isFavorite) {
        ObjectSelectedOverlay poiSelectedOverlay = (ObjectSelectedOverlay) getOverlay(ObjectSelectedOverlay.TAG);
        if (poiSelectedOverlay != null) {
            poiSelectedOverlay.selectedMarkerItem(item);
        }
        if (isFavorite) {
            mPOIDetailScreen.setData(POIFavoriteSearcher.getInstance()
                    .getPOIs(), RESULT_SCREEN_FAVORITE);
            showResultScreen(RESULT_SCREEN_FAVORITE);
        } else {
            mPOIDetailScreen.setData(POISearcher.getInstance()
                    .getPOIs(), RESULT_SCREEN_DETAIL);
            showResultScreen(RESULT_SCREEN_DETAIL);
        }

        // The index from the overlay is used as the position in the searcher's list, so the
        // overlay's items must be in the same order as that list.
        mPOIDetailScreen.setCurrentPosition(index);
        mResultView.post(new Runnable() {
            @Override
            public void run() {
                mFindRouteView.setY(mResultView.getTop() - mFindRouteView.getHeight() / 2);
            }
        });
    }

    /**
     * A tap or long press on a grouped marker opens its POI in the detail panel and then empties
     * the group overlay.
     */
    private void initPOIGroupGestureListener(VBDOverlay overlay) {
        overlay.setOnItemGestureListener(new VBDOverlay.OnItemGestureListener() {
            @Override
            public boolean onItemSingleTapUp(VBDOverlay overlay, int index, MarkerItem item) {
                Log.e(TAG, "onItemSingleTapUp");
                POI poi = (POI) item.getUid();
                ObjectSelectedOverlay poiSelectedOverlay = (ObjectSelectedOverlay) getOverlay(ObjectSelectedOverlay.TAG);
                if (poiSelectedOverlay != null) {
                    poiSelectedOverlay.selectedMarkerItem(poi);
                }
                List<POI> pois = POISearcher.getInstance().getPOIs();
                // The POI is looked up in the search results by indexOf; if it is not there the
                // panel is left as it was, but the group overlay is still cleared.
                int pos = pois.indexOf(poi);
                if (pos >= 0) {
                    mPOIDetailScreen.setData(pois, RESULT_SCREEN_DETAIL);
                    showResultScreen(RESULT_SCREEN_DETAIL);
                    mPOIDetailScreen.setCurrentPosition(pos);
                    mResultView.post(new Runnable() {
                        @Override
                        public void run() {
                            mFindRouteView.setY(mResultView.getTop() - mFindRouteView.getHeight() / 2);
                        }
                    });
                }
                ((POIGroupOverlay) overlay).updatePOIsLayer(null);
                return true;
            }

            @Override
            public boolean onItemLongPress(VBDOverlay overlay, int index, MarkerItem item) {
                POI poi = (POI) item.getUid();
                ObjectSelectedOverlay poiSelectedOverlay = (ObjectSelectedOverlay) getOverlay(ObjectSelectedOverlay.TAG);
                if (poiSelectedOverlay != null) {
                    poiSelectedOverlay.selectedMarkerItem(poi);
                }
                List<POI> pois = POISearcher.getInstance().getPOIs();
                int pos = pois.indexOf(poi);
                if (pos >= 0) {
                    mPOIDetailScreen.setData(pois, RESULT_SCREEN_DETAIL);
                    showResultScreen(RESULT_SCREEN_DETAIL);
                    mPOIDetailScreen.setCurrentPosition(pos);
                    mResultView.post(new Runnable() {
                        @Override
                        public void run() {
                            mFindRouteView.setY(mResultView.getTop() - mFindRouteView.getHeight() / 2);
                        }
                    });
                }
                ((POIGroupOverlay) overlay).updatePOIsLayer(null);
                return true;
            }
        });
    }

    /**
     * Installs the same route gesture listener on the route overlay and on the bookmarked-route
     * overlay.
     */
    private void initRouteGestureListener() {
        VBDOverlay overlay = (RouteOverlay) mMapLayers
                .getOverlay(RouteOverlay.TAG);
        initRouteGestureListener(overlay);
        VBDOverlay bookMarkerOverlay = (RouteBookMarkerOverlay) mMapLayers
                .getOverlay(RouteBookMarkerOverlay.TAG);
        initRouteGestureListener(bookMarkerOverlay);
    }

    /**
     * Records whether the route tapped last came from the bookmark overlay (true) or the route
     * overlay (false).
     */
    public static boolean isRouteBookmark = false;

    /**
     * A tap on a route marker shows the route result screen and highlights that part of the route.
     * A missing overlay gets no listener.
     */
    private void initRouteGestureListener(VBDOverlay overlay) {
        if (overlay != null) {
            overlay.setOnItemGestureListener(new VBDOverlay.OnItemGestureListener() {
                @Override
                public boolean onItemSingleTapUp(VBDOverlay overlay, int index,
                                                 MarkerItem item) {
                    ResultFindShortestPath route = null;
                    mFindRouteView.setVisibility(View.VISIBLE);
                    if (overlay instanceof RouteOverlay) {
                        route = ((RouteOverlay) overlay).getRoute();
                        isRouteBookmark = false;
                    } else if (overlay instanceof RouteBookMarkerOverlay) {
                        route = ((RouteBookMarkerOverlay) overlay).getRoute();
                        isRouteBookmark = true;
                    }
                    showResultScreen(RESULT_SCREEN_ROUTE);
                    ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                            .getOverlay(ObjectSelectedOverlay.TAG);
                    // The marker's snippet must hold a decimal integer, the segment index for the
                    // selection overlay; Integer.valueOf throws NumberFormatException otherwise.
                    String temp = item.getSnippet();
                    int i = Integer.valueOf(temp).intValue();
                    objSelectedOverlay.setSegment(route, i);
                    mRouteResultScreen.setRoute(route);
                    mRouteResultScreen.selectItemInHeader(index);
                    return true;
                }

                @Override
                public boolean onItemLongPress(VBDOverlay overlay, int index,
                                               MarkerItem item) {
                    return true;
                }
            });
        }
    }

    /**
     * A tap on a my-map marker shows every coordinate of that map as POIs in the detail panel,
     * opened at the tapped one.
     */
    private void initMyMapGestureListener(VBDOverlay overlay) {
        if (overlay != null) {
            overlay.setOnItemGestureListener(new VBDOverlay.OnItemGestureListener() {

                @Override
                public boolean onItemSingleTapUp(VBDOverlay overlay, int index, MarkerItem item) {
                    ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                            .getOverlay(ObjectSelectedOverlay.TAG);
                    if (objSelectedOverlay != null) {
                        objSelectedOverlay.selectedMarkerItem(item);
                    }

                    // The marker uid is a MyMapCoord; its myMapId finds the owning map in the
                    // user's map manager.
                    MyMapCoord mmc = (MyMapCoord) item.uid;
                    MyMap mm = App.activity.getUserInfo().myMapManager.getMyMapById(mmc.myMapId);
                    List<POI> tmpList = new ArrayList<POI>();
                    for (MyMapCoord mmcoord : mm.coords) {
                        tmpList.add(mmcoord.toPOI());
                    }

                    mPOIDetailScreen.setData(tmpList,
                            RESULT_SCREEN_MYMAP);
                    showResultScreen(RESULT_SCREEN_MYMAP);
                    // tmpList is built in the order of mm.coords, so the tapped coordinate's index
                    // there is also its page in the detail panel.
                    mPOIDetailScreen.setCurrentPosition(mm.coords.indexOf(mmc));
                    mPOIDetailScreen.resetPager();
                    return true;
                }

                @Override
                public boolean onItemLongPress(VBDOverlay overlay, int index,
                                               MarkerItem item) {
                    return true;
                }
            });
        }
    }

    /**
     * Pushes the searcher's current POIs into the list fragment and the POI overlay; each is
     * skipped while it does not exist.
     */
    public void updatePOIList() {
        List<POI> pois = POISearcher.getInstance().getPOIs();
        if (mPOIListScreen != null) {
            mPOIListScreen.setData(pois);
        }
        POIOverlay poiOverlay = (POIOverlay) mMapLayers
                .getOverlay(POIOverlay.TAG);
        if (poiOverlay != null) {
            poiOverlay.updatePOIsLayer(pois);
        }
    }

    /**
     * Refreshes the photo panel and the detail fragment, then redraws the POI overlay from the
     * searcher's list and installs its gesture listeners again.
     */
    public void sendNotifyDataChanged() {
        // the photo panel first: the detail's pages move it to theirs
        if (mPanelImageAdapter != null) {
            mPanelImageAdapter.notifyDataSetChanged();
        }
        if (mPOIDetailScreen != null) {
            mPOIDetailScreen.notifyAdapter();
        }
        if (mMapLayers != null) {
            POIOverlay overlay = (POIOverlay)mMapLayers.getOverlay(POIOverlay.TAG);
            if (overlay != null) {
                overlay.updatePOIsLayer(POISearcher.getInstance().getPOIs());
                initPOIGestureListener(overlay, false);
            }
        }
    }

    /**
     * Collapses and hides the panel, unlocks the menu and clears the selection marker.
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
     * Shows the result fragment for id and sets the panel's height, anchor and touch handling for
     * it. synchronized so that two callers cannot switch fragments at once.
     */
    public synchronized void showResultScreen(int id) {
        // Same id: the fragments stay as they are; the panel is only made visible again and the
        // route button and action bar are adjusted for the panel's current state.
        if (mCurrentScreenID == id) {
            if (!mSlidingContainer.isPaneVisible()) {
                mSlidingContainer.showPane();
            }
            if (id == RESULT_SCREEN_ROUTE) {
                if (!mSlidingContainer.isExpanded()) {
                    mSlidingContainer.isAnchored();
                }
            } else if (id == RESULT_SCREEN_DETAIL || id == RESULT_SCREEN_FAVORITE || id == RESULT_SCREEN_GEO_INFO) {
                mFindRouteView.setVisibility(View.VISIBLE);
            } else if (id == RESULT_SCREEN_DETAIL_ADD_POI_NEARBY) {
                if (mSlidingContainer.isAnchored()) {
                    App.activity.setActionBarBackgroundAlpha(0);
                } else if (mSlidingContainer.isExpanded()) {
                    App.activity.setActionBarBackgroundAlpha(255);
                }
                mFindRouteView.setVisibility(View.GONE);
            }
            return;
        }
        // The id is recorded before the fragment manager is checked, so when there is none the
        // screen counts as current although nothing was shown.
        mCurrentScreenID = id;
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        if (id == RESULT_SCREEN_LIST) {
            fm.beginTransaction().show(mPOIListScreen).hide(mPOIDetailScreen)
                    .hide(mRouteResultScreen).commit();
            mFindRouteView.setVisibility(View.GONE);
            mSlidingContainer.setPanelHeight((int) getResources().getDimension(R.dimen.sliding_layout_small_height));
            // The list anchors at ANCHOR_POINT only for a first display after a search that was
            // not caused by panning; otherwise the anchor point is 0.
            if (isSearchedFirst && !mMoveMap) {
                mSlidingContainer.setAnchorPoint(ANCHOR_POINT);
            } else {
                mSlidingContainer.setAnchorPoint(0.0f);
            }

            mPOIListScreen.registerScrollableView();
            mSlidingContainer.invalidate();
            mSlidingContainer.setOnTouchUpListener(null);
            // Only the first list display after a search anchors the panel, 100 ms later, and
            // clears the flag that updateUIWithData set.
            if (isSearchedFirst) {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mSlidingContainer.anchorPane();
                        isSearchedFirst = false;
                    }
                }, 100);
            }
        } else if (id == RESULT_SCREEN_DETAIL || id == RESULT_SCREEN_FAVORITE || id == RESULT_SCREEN_GEO_INFO || id == RESULT_SCREEN_DETAIL_ADD_POI_NEARBY || id == RESULT_SCREEN_MYMAP) {
            fm.beginTransaction().show(mPOIDetailScreen)
                    .hide(mPOIListScreen).hide(mRouteResultScreen).commit();
            // While the panel is not fully expanded the route button shows, and a collapsed panel
            // also gets the detail header's collapsed background.
            if (!mSlidingContainer.isExpanded()) {
                mFindRouteView.setVisibility(View.VISIBLE);
                changeFloatingViewState(true);
                if (!mSlidingContainer.isAnchored()) {
                    mPOIDetailScreen.changeHeaderBackground(false);
                }
            }

            mPOIDetailScreen.setScreenType(id);

            if (id == RESULT_SCREEN_GEO_INFO) {
                mPOIDetailScreen.setCurrentPosition(0);
                mSlidingContainer.setPanelHeight((int) getResources().getDimension(R.dimen.sliding_layout_height));
                mSlidingContainer.setAnchorPoint(0.0f);

            } else if (id == RESULT_SCREEN_DETAIL_ADD_POI_NEARBY) {
                // The add-POI nearby detail may not collapse and expands 100 ms later; every other
                // id clears this flag below.
                mSlidingContainer.setNoCollapse(true);
                mSlidingContainer.setAnchorPoint(ANCHOR_POINT);
                mFindRouteView.setVisibility(View.GONE);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mSlidingContainer.expandPane();

                    }
                }, 100);
            } else {
                // The detail collapses with anchor 0 and the anchor is set back to ANCHOR_POINT
                // 100 ms later, so the collapse does not stop at the anchor but later drags can.
                mSlidingContainer.setPanelHeight((int) getResources().getDimension(R.dimen.sliding_layout_height));
                mSlidingContainer.setAnchorPoint(0.0f);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mSlidingContainer.collapsePane();
                        mSlidingContainer.setAnchorPoint(ANCHOR_POINT);
                    }
                }, 100);
            }

            // After each touch release on the panel the detail fragment adjusts its scroll view;
            // the list and route screens remove this listener.
            mSlidingContainer
                    .setOnTouchUpListener(new SlidingUpPanelLayout.onTouchUpListener() {

                        @Override
                        public void onTouchUp() {
                            mPOIDetailScreen.adjustScrollView();
                        }
                    });
            mPOIDetailScreen.invalidatePager();
        } else if (id == RESULT_SCREEN_ROUTE) {
            mFindRouteView.setVisibility(View.VISIBLE);
            fm.beginTransaction()
                    .show(mRouteResultScreen)
                    .hide(mPOIDetailScreen)
                    .hide(mPOIListScreen).commit();
            mSlidingContainer.setPanelHeight((int) getResources().getDimension(R.dimen.sliding_layout_height));
            mSlidingContainer.setAnchorPoint(0.0f);
            mRouteResultScreen.registerScrollableView();
            mSlidingContainer.setOnTouchUpListener(null);
            if (!mSlidingContainer.isExpanded()) {
                mSlidingContainer.isAnchored();
            }
            mResultView.post(new Runnable() {
                @Override
                public void run() {
                    mFindRouteView.setY(mResultView.getTop() - mFindRouteView.getHeight() / 2);
                }
            });
        }
        // setNoCollapse stays true only for the add-POI nearby detail.
        if (id != RESULT_SCREEN_DETAIL_ADD_POI_NEARBY) {
            mSlidingContainer.setNoCollapse(false);
        }

        if (!mSlidingContainer.isPaneVisible()) {
            mSlidingContainer.showPane();
        }

    }

    /**
     * Shortcut to the map layers' overlay lookup by tag; it returns whatever getOverlay returns
     * for an unknown tag.
     */
    public VBDOverlay getOverlay(String tag) {
        return mMapLayers.getOverlay(tag);
    }

    private String mCategoryNameSelected;

    /**
     * Reloads the user's favorites from the first page and redraws the favorites overlay when the
     * result arrives.
     */
    public void updatePOIFavorites(final boolean notifyDetailScreen) {
        POIFavoriteSearcher favoritePoiSearcher = POIFavoriteSearcher
                .getInstance();
        // The listener is replaced on each call. The overlay always shows the favorites list, an
        // empty one (handed on as null) too; the detail panel is refreshed only when asked to,
        // only while it shows favorites and only when there are any.
        favoritePoiSearcher.setUpdateUIListener(new Searcher.UpdateUIListener() {

            @Override
            public void updateUIWithData(Searcher searcher, Object data) {
                List<POI> pois = ((POIFavoriteSearcher) searcher).getPOIs();
                POIFavoriteOverlay poiFavoriteOverlay = (POIFavoriteOverlay) mMapLayers
                        .getOverlay(POIFavoriteOverlay.TAG);
                poiFavoriteOverlay.updatePOIsLayer(pois);
                initPOIGestureListener(poiFavoriteOverlay, true);
                if (data instanceof List<?>) {
                    if (!pois.isEmpty()) {
                        if (notifyDetailScreen && mCurrentScreenID == RESULT_SCREEN_FAVORITE) {
                            mPOIDetailScreen.setData(pois, RESULT_SCREEN_FAVORITE);
                            mPOIDetailScreen.notifyAdapter();
                            mPOIDetailScreen.resetPager();
                            mPOIDetailScreen.hideProgressBar();
						}
					}
				}
			}
		});
		// The search restarts at page 0 with search type 1; the result reaches the listener set
		// above.
		favoritePoiSearcher.setPage(0);
		favoritePoiSearcher.setSearchType(1);
		favoritePoiSearcher.search();
	}

	/**
	 * Redraws the my-map overlay from the given maps and installs its tap listener again.
	 */
	public void updateMyMapOverLay(List<MyMap> myMaps) {
		MyMapOverlay myMapOverlay = (MyMapOverlay) mMapLayers
				.getOverlay(MyMapOverlay.TAG);
		myMapOverlay.updatePOIsLayer(myMaps);
		initMyMapGestureListener(myMapOverlay);
	}

    public void updatePOIOfUserInfo(UserInfo userInfo) {
    }

    /**
     * Starts a keyword search: shows the loading view and the keyword, drops any selected category
     * and records the keyword in the history database. Results come back to updateUIWithData.
     */
    public void searchByKeyword(String keyword) {
        App.activity.unlockMenu();
        // Begin new search
        GroupShowKeyword.loading.setVisibility(View.VISIBLE);
        // set text to show keyword
        GroupShowKeyword.showKeyword.setText(keyword);
        int zoomLevel = mMap.getMapPosition().zoomLevel;
        // Zoom 13 or more searches around the user's location; zoom 12 or less passes false.
        boolean searchByMyLocation = (13 <= zoomLevel) ? true : false;

        POISearcher poiSearcher = POISearcher.getInstance();
        poiSearcher.setUpdateUIListener(this);
        poiSearcher.setPage(0);
        poiSearcher.setParameter(keyword, -1);
        poiSearcher.searchByMyLocation(searchByMyLocation);
        // Cleared because this search was started by the user, so updateUIWithData will fit the
        // map to the results.
        mMoveMap = false;
        poiSearcher.search();
        mCategorySelected = -1;
        mCategoryNameSelected = "";
        long time = System.currentTimeMillis();
        HistoryDatabase dbs = HistoryDatabase.getInstance(getActivity());
        // A keyword already in history only gets its time updated; a new one is inserted with the
        // current time.
        if (dbs.checkKeyword(keyword)) {
            dbs.update(keyword, time);
        } else {
            dbs.insert(keyword, time);
        }

    }

    /**
     * Pending task that loads the next page of a category search; kept so clear, back and a new
     * category search can remove it from the handler.
     */
    Runnable mGetMorePOIsRunnable;

    /**
     * Starts a category search like searchByKeyword and remembers the category so a map pan can
     * repeat it. It then schedules paging that loads further result pages every 5 seconds until
     * all are in.
     */
    public void searchByCategory(int categoryCode, String categoryName) {

        App.activity.unlockMenu();

        // Begin new search
        GroupShowKeyword.loading.setVisibility(View.VISIBLE);
        GroupShowKeyword.showKeyword.setText(categoryName);

        int zoomLevel = mMap.getMapPosition().zoomLevel;
        boolean searchByMyLocation = (13 <= zoomLevel) ? true : false;

        POISearcher poiSearcher = POISearcher.getInstance();
        poiSearcher.setUpdateUIListener(this);
        poiSearcher.setPage(0);
        poiSearcher.setParameter("", categoryCode);
        poiSearcher.searchByMyLocation(searchByMyLocation);
        poiSearcher.search();
        mCategorySelected = categoryCode;
        mCategoryNameSelected = categoryName;
        // Any paging task from an earlier category is removed before the new one is created.
        if (mHandler != null && mGetMorePOIsRunnable != null) {
            mHandler.removeCallbacks(mGetMorePOIsRunnable);
        }
        // keeps loading the next pages of the category every 5 seconds
        mGetMorePOIsRunnable = new Runnable() {

            @Override
            public void run() {
                POISearcher searcher = POISearcher.getInstance();
                // Paging stops once the loaded count reaches totalPOIs; nothing reschedules the
                // task after that.
                if (searcher.getPOIs().size() < searcher.totalPOIs) {
                    // This listener is set on the searcher in place of this screen, and each time
                    // a page arrives it schedules the task again 5 s later.
                    searcher.setUpdateUIListener(new Searcher.UpdateUIListener() {

                        @Override
                        public void updateUIWithData(Searcher searcher, Object data) {
                            if (mHandler != null) {
                                mHandler.postDelayed(mGetMorePOIsRunnable,
                                        5000);
                            }
                        }
                    });
                    // Next page from the loaded count at 10 per page, rounded up: 25 POIs give
                    // page 3, 30 POIs also give page 3.
                    int page = searcher.getPOIs().size() / 10;
                    if ((searcher.getPOIs().size() % 10) != 0) {
                        page++;
                    }
                    searcher.setPage(page);
                    searcher.search();
                }
            }
        };
        if (mHandler != null && mGetMorePOIsRunnable != null) {
            mHandler.postDelayed(mGetMorePOIsRunnable, 5000);
        }
    }

    /**
     * Category code of the current search, or -1 for none; moveMapHelper repeats the search only
     * when it is set.
     */
    private int mCategorySelected = -1;
    private boolean mAddingPoi = false;
    /**
     * True while the current search was triggered by panning the map; it stops updateUIWithData
     * from moving the map and showResultScreen from anchoring the list.
     */
    boolean mMoveMap = false;
    /**
     * Receives the map's gestures through the UserInputLayer. A long press drops a "Point on map"
     * POI and locks panning; dragging past the touch threshold moves the drag marker; release
     * places the point, shows it in the geo-info detail and unlocks panning.
     */
    MapEventsReceiver mReceiver = new MapEventsReceiver() {

        float initialX, initialY;
        private POI poi;
        boolean blongpressed = false;
        // The drag marker is drawn this many pixels above the finger, and the dropped point is
        // read from the same spot, so the marker's position, not the finger's, becomes the
        // location.
        final int MOVE_UP_THRESHOLD = 100;
        final int TOUCH_THRESHOLD = 50;
        // On zoom the group overlay is emptied; returning false leaves the event to other
        // handlers.
        @Override
        public boolean zoomHepler() {
            POIGroupOverlay groupOverlay = (POIGroupOverlay) getOverlay(POIGroupOverlay.TAG);
            groupOverlay.updatePOIsLayer(null);
            return false;
        }

        // A plain tap clears the selection and group overlay; with search results on the map it
        // brings back the list, otherwise it hides the route button and the panel unless the list
        // is showing.
        @Override
        public boolean singleTapUpHelper(GeoPoint p) {
            // First clear SelectedItem layer
            ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                    .getOverlay(ObjectSelectedOverlay.TAG);
            objSelectedOverlay.selectedMarkerItem((MarkerItem) null);

            // Second clear POIGroupLayer
            POIGroupOverlay groupOverlay = (POIGroupOverlay) getOverlay(POIGroupOverlay.TAG);
            groupOverlay.updatePOIsLayer(null);
            // Third show POILayer or close sliding screen.
            POIOverlay poiOvelray = (POIOverlay) mMapLayers
                    .getOverlay(POIOverlay.TAG);
            if (poiOvelray != null && !poiOvelray.isEmpty()
                    && !mPOIListScreen.isVisible()) {
                showResultScreen(RESULT_SCREEN_LIST);
            } else {
                mFindRouteView.setVisibility(View.GONE);
                if (!mPOIListScreen.isVisible()) {
                    mSlidingContainer.collapsePane();
                    mSlidingContainer.hidePane();
                }
            }
            mMap.updateMap(true);
            return false;
        }

        @Override
        public boolean onMapEvent(Event e, MapPosition mapPosition) {
            return false;
        }

        // After a pan the category search is run again for the new view when a category is
        // selected and the setting allows it; mMoveMap marks that run as pan-driven.
        @Override
        public boolean moveMapHelper() {
            mMoveMap = false;
            if (mCategorySelected != -1 && Settings.researchCategoryWhenPan) {
                mMoveMap = true;
                Log.d(TAG, "Move Search");
                searchByCategory(mCategorySelected, mCategoryNameSelected);
            }
            return false;
        }

        // Tracks the finger for the long-press drag; the down position is kept to measure how far
        // it has moved.
        @Override
        public void onInputEvent(Event e, org.oscim.event.MotionEvent motionEvent) {
            int action = UserInputLayer.getAction(motionEvent);
            if (action == MotionEvent.ACTION_DOWN) {
                initialX = motionEvent.getX();
                initialY = motionEvent.getY();
            }
            // Only events after a long press are handled; other gestures go through the map's
            // normal handling.
            if (blongpressed) {
                if (action == MotionEvent.ACTION_UP) {
                    blongpressed = false;
                    mMap.getEventLayer().enableMove(true);
                    if (poi != null) {
                        if (mDragMarker.getVisibility() == View.VISIBLE) {
                            ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                                    .getOverlay(ObjectSelectedOverlay.TAG);
                            // Converts the point 100 px above the finger to map coordinates; a
                            // release without any drag keeps the long-pressed location.
                            poi.geoPoint = mMap.viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY() - MOVE_UP_THRESHOLD);
                            objSelectedOverlay.selectedMarkerItem(poi);
                        }

                        // The map is centred on the final point before its details are shown.
                        mMap.animator().animateTo(poi.geoPoint);

                        mDragMarker.setVisibility(View.GONE);
                        List<POI> tmpList = new ArrayList<POI>();
                        tmpList.add(poi);
                        mPOIDetailScreen.setData(tmpList,
                                RESULT_SCREEN_GEO_INFO);
                        mPOIDetailScreen.invalidatePager();
                        MainScreen.this
                                .showResultScreen(RESULT_SCREEN_GEO_INFO);

                        mResultView.post(new Runnable() {
                            @Override
                            public void run() {
                                mFindRouteView.setY(mResultView.getTop()
                                        - mFindRouteView.getHeight() / 2);
                            }
                        });
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    // While the marker is hidden, moves within 50 px of the down point on both
                    // axes are ignored; moving 60 px to the right starts the drag.
                    if ((mDragMarker.getVisibility() != View.VISIBLE) && (Math.abs(x - initialX) <= TOUCH_THRESHOLD && Math.abs(y - initialY) <= TOUCH_THRESHOLD) ) {
                        return;
                    }
                    // At the start of a drag the selection marker is removed, so only the drag
                    // marker shows the point.
                    if (mDragMarker.getVisibility() == View.GONE) {
                        ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                                .getOverlay(ObjectSelectedOverlay.TAG);
                        objSelectedOverlay.selectedMarkerItem((MarkerItem) null);
                        mMap.updateMap(false);
                    }
                    // Centres the marker horizontally on the finger with its bottom 100 px above
                    // it: finger at (300, 800) with a 60x80 marker gives x 270 and y 620.
                    mDragMarker.setX(x - mDragMarker.getWidth() / 2);
                    mDragMarker.setY(y - MOVE_UP_THRESHOLD - mDragMarker.getHeight());
                    mDragMarker.setVisibility(View.VISIBLE);
                }
            }
        }

        // Creates a new POI at the pressed point and selects it; panning is turned off so later
        // moves drag the marker instead of the map.
        @Override
        public boolean longPressHelper(GeoPoint p) {
            ObjectSelectedOverlay objSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                    .getOverlay(ObjectSelectedOverlay.TAG);
            poi = new POI();
            poi.title = "Point on map";
            poi.geoPoint = p;
            objSelectedOverlay.selectedMarkerItem(poi);
            mMap.updateMap(false);
            mMap.getEventLayer().enableMove(false);
            blongpressed = true;
            return false;
        }

        @Override
        public boolean doubleTapUpHelper(GeoPoint p) {
            return false;
        }
    };

    /**
     * Shows the search results in the add-POI nearby detail opened at position, hiding the search
     * bar; onBackPressed sees mAddingPoi and returns to the add-POI screen.
     */
    public void showDetailForAddPoi(int position) {
        mAddingPoi = true;
        mSearchGroup.setVisibility(View.INVISIBLE);
        mPOIDetailScreen.setData(POISearcher.getInstance().getPOIs(),
                RESULT_SCREEN_DETAIL_ADD_POI_NEARBY);
        mPOIDetailScreen.setCurrentPosition(position);
        showResultScreen(RESULT_SCREEN_DETAIL_ADD_POI_NEARBY);
    }

    public void back() {
        mSlidingContainer.collapsePane();
        mSlidingContainer.hidePane();
    }

    /**
     * Leaves the add-POI flow: hides the route button, unlocks the menu and empties the POI and
     * group overlays, while the panel is collapsed and hidden in a posted task.
     */
    public void backFromAddPoi() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The posted task only touches the panel when it still exists and has children.
                if (mSlidingContainer != null && mSlidingContainer.getChildCount() > 0) {
                    mSlidingContainer.collapsePane();
                    mSlidingContainer.hidePane();
                }
            }
        });
        mFindRouteView.setVisibility(View.GONE);
        App.activity.unlockMenu();
        POIOverlay o = (POIOverlay) mMapLayers.getOverlay(POIOverlay.TAG);
        o.updatePOIsLayer(null);
        POIGroupOverlay groupOverlay = (POIGroupOverlay) getOverlay(POIGroupOverlay.TAG);
        groupOverlay.updatePOIsLayer(null);
    }

    /**
     * Shows a just-added POI as a single favorite detail and makes it the only search result, on
     * the list and on the map; a null POI only leaves the add flow.
     */
    public void showAddedPoi(POI poi) {
        if (poi == null) {
            backFromAddPoi();
        } else {
            poi.isFullDetail = true;
            ArrayList<POI> tmpList = new ArrayList<POI>();
            tmpList.add(poi);;
            mPOIDetailScreen.setData(tmpList, RESULT_SCREEN_FAVORITE);
            showResultScreen(RESULT_SCREEN_FAVORITE);
            POISearcher searcher = POISearcher.getInstance();
            searcher.clear();
            // The searcher is cleared and the POI added to its list directly, so later list-based
            // lookups find it there.
            searcher.getPOIs().add(poi);
            mPOIListScreen.setData(tmpList);
            POIOverlay poiOverlay = (POIOverlay) mMapLayers
                    .getOverlay(POIOverlay.TAG);
            poiOverlay.updatePOIsLayer(tmpList);
            ObjectSelectedOverlay objectSelectedOverlay = (ObjectSelectedOverlay) mMapLayers
                    .getOverlay(ObjectSelectedOverlay.TAG);
            objectSelectedOverlay.selectedMarkerItem(poi);
        }
    }

    /**
     * Last settled panel state, used by the slide listener so the detail pager is reset only when
     * that state changes.
     */
    enum PanelState {
        NONE, EXPAND, COLAPSE, ANCHOR
    }

    /**
     * Keeps the route button, search bar, action bar and menu lock in step with the panel while it
     * moves and when it settles.
     */
    SlidingUpPanelLayout.PanelSlideListener mPanelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {

        // Starts as NONE, so the first collapse, expand or anchor always resets the pager.
        PanelState state = PanelState.NONE;

        // The collapsed case matches offset 1.0 and the expanded case 0.0, judged by the calls
        // made in onPanelCollapsed and showResultScreen.
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            if (mFindRouteView != null && mResultView != null
                    && mPOIDetailScreen.isVisible()) {
                // During add-POI the route button, search bar and title are left alone; only the
                // action bar's transparency follows the panel.
                if (!mAddingPoi) {
                    mFindRouteView.setVisibility(View.VISIBLE);
                    if (mFindRouteView.getVisibility() == View.VISIBLE) {
                        int y = mResultView.getTop();
                        mFindRouteView.setY(y - mFindRouteView.getHeight() / 2);
                    }
                    if (mSearchGroup.getVisibility() == View.VISIBLE) {
                        mSearchGroup.setVisibility(View.INVISIBLE);
                    }

                    // At offsets from 0 to ANCHOR_POINT (0.4) the action bar shows the current
                    // POI's title; above that it is hidden.
                    if (slideOffset <= ANCHOR_POINT) {
                        App.activity.showActionBar();
                        POI poi = mPOIDetailScreen.getCurrentPOI();
                        if (poi != null) {
                            App.activity.setActionBarTitle(mPOIDetailScreen
                                    .getCurrentPOI().title);
                        }
                    } else {
                        App.activity.hideActionBar();
                    }
                    mPOIDetailScreen.changeHeaderBackground(slideOffset != 1.0f);
                    changeFloatingViewState(slideOffset == 1.0f);
                }
                // The action bar is opaque only at offset exactly 0; any other offset makes it
                // transparent.
                if (slideOffset == 0.0f) {
                    App.activity.setActionBarBackgroundAlpha(255);
                } else {
                    App.activity.setActionBarBackgroundAlpha(0);
                }
            }
            // With the route screen showing, the route button is hidden at every offset except
            // 1.0.
            if (mRouteResultScreen.isVisible()) {
                if (slideOffset != 1.0f) {
                    mFindRouteView.setVisibility(View.GONE);
                }
            }
        }

        // On collapse the route header and button come back, the search bar returns unless adding
        // a POI, the map recentres on the current POI, and the menu unlocks.
        @Override
        public void onPanelCollapsed(View panel) {
            if (mRouteResultScreen != null && mRouteResultScreen.isVisible()) {
                mRouteResultScreen.showHeaderView();
                mFindRouteView.setVisibility(View.VISIBLE);
                mFindRouteView.setY(mResultView.getTop() - mFindRouteView.getHeight() / 2);
            }
            // The recentre happens only when the search bar was hidden, which onPanelSlide does
            // for the detail panel.
            if (mSearchGroup.getVisibility() != View.VISIBLE) {
                if (!mAddingPoi) {
                    mSearchGroup.setVisibility(View.VISIBLE);
                }
                POI poi = mPOIDetailScreen.getCurrentPOI();
                if (poi != null) {
                	mMap.animator().animateTo(
                            mPOIDetailScreen.getCurrentPOI().geoPoint);
                }

            }
            if (mPOIDetailScreen != null && mPOIDetailScreen.isVisible()) {
                mPOIDetailScreen.changeHeaderBackground(false);
                changeFloatingViewState(true);
                if (state != PanelState.COLAPSE) {
                    mPOIDetailScreen.resetPager();
                }
            }
            App.activity.hideActionBar();
            App.activity.unlockMenu();

            state = PanelState.COLAPSE;
            mPOIListScreen.rotateArrowToUp();
        }

        // On expand the route header and button are hidden, the detail title is shown and its
        // scroll view adjusted, and the menu is locked.
        @Override
        public void onPanelExpanded(View panel) {
            if (mRouteResultScreen != null && mRouteResultScreen.isVisible()) {
                mRouteResultScreen.hideHeaderView();
                mFindRouteView.setVisibility(View.GONE);
            }
            if (mPOIDetailScreen != null && mPOIDetailScreen.isVisible()) {
                App.activity.showActionBar();
                if (mPOIDetailScreen.getCurrentPOI() != null) {
                    App.activity.setActionBarTitle(mPOIDetailScreen
                            .getCurrentPOI().title);
                }
                mPOIDetailScreen.adjustScrollView();
                if (state != PanelState.EXPAND) {
                    mPOIDetailScreen.resetPager();
                }
            }
            App.activity.lockMenu();
            state = PanelState.EXPAND;
            mPOIListScreen.rotateArrowToDown();

        }

        // On anchor the map is moved so the current POI stays visible above the anchored panel,
        // and its title is shown.
        @Override
        public void onPanelAnchored(View panel) {
            if (mPOIDetailScreen != null & mPOIDetailScreen.isVisible()) {
                POI poi = mPOIDetailScreen.getCurrentPOI();
                if (poi != null) {
                    Point pt = new Point();
                    mMap.viewport().toScreenPoint(poi.geoPoint, pt);

                    // The target is the map point under the POI's screen position plus half the
                    // map width and 0.8 of its height: a 1000x2000 map with the POI at (100, 200)
                    // targets the point under (600, 1800).
                    mMap.animator().animateTo(mMap.viewport().
                            fromScreenPoint((float) pt.x + mMap.getWidth() / 2, (float) (pt.y + mMap.getHeight() / 2 + mMap.getHeight() * 0.6f / 2.0f)));
                    App.activity.showActionBar();
                    App.activity.setActionBarTitle(mPOIDetailScreen.getCurrentPOI().title);
                }
                if (state != PanelState.ANCHOR) {
                    mPOIDetailScreen.resetPager();
                }
            }
            App.activity.lockMenu();
            state = PanelState.ANCHOR;
        }

    };


    /**
     * Photo pages for the panel: one ImageView per POI showing its first photo, plus an empty
     * extra page when requested; tapping a page opens all of that POI's photos full screen.
     */
    class ImagePagerAdapter extends PagerAdapter {
        List<POI> data;
        boolean extraPage = false;

        public ImagePagerAdapter(List<POI> pois, boolean addExtra) {
            this.data = pois;
            this.extraPage = addExtra;
        }


        /**
         * Every page is reported as changed, so notifyDataSetChanged rebuilds all of them.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Positions past the data, such as the extra page, get an ImageView with no image.
            if (position < data.size()) {
                POI poi = data.get(position);
                String urlPhoto = null;
                if (poi.photos != null && poi.photos.length > 0) {
                    urlPhoto = poi.photos[0];
                    if (urlPhoto != null) {
                        urlPhoto = urlPhoto.trim();
                        if (!urlPhoto.contains("http://") && !urlPhoto.contains("https://")) {
                            urlPhoto = "http://" + urlPhoto;
                        }
                        Log.i(TAG, "url: " + urlPhoto);
                        if (urlPhoto.contains("?")) {
                            urlPhoto = urlPhoto + "&w=300";
                        } else {
                            urlPhoto = urlPhoto + "?w=300";
                        }
                    } else {
                        urlPhoto = "";
                    }
                    if (!urlPhoto.isEmpty()) {
                        App.imageLoader.displayImage(urlPhoto, imageView, false);
                    }
                }
            }

            ((CustomPager) container).addView(imageView);
            // Each page opens a full-screen photo viewer with all of the POI's photos; a viewer
            // already added under the same tag is removed first. The viewer is on the back stack,
            // so back closes it.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the extra page has no POI behind it
                    if (position >= data.size()) {
                        return;
                    }
                    POI poi = data.get(position);

                    if (poi.photos != null && poi.photos.length > 0) {
                        Fragment fragment = getFragmentManager().findFragmentByTag(TouchImageScreen.TAG);
                        if (fragment != null) {
                            getFragmentManager().beginTransaction().remove(fragment).commit();
                        }
                        TouchImageScreen screen = new TouchImageScreen();
                        List<String> imageItems = new ArrayList<>(Arrays.asList(poi.photos));
                        screen.setImageItems(imageItems);
                        getFragmentManager().beginTransaction().add(R.id.main_container, screen, TouchImageScreen.TAG).addToBackStack(null).commit();
                    }
                }
            });
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView itself.
            return view == ((ImageView) object);
        }

        @Override
        public int getCount() {
            // For example 3 POIs with an extra page give 4 pages.
            if (extraPage) {
                return data.size() + 1;
            }
            return data.size();
        }

        /**
         * Removes the page's ImageView from the pager; the View overload below does the same.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((CustomPager) container).removeView((ImageView) object);
            super.destroyItem(container, position, object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((CustomPager) container).removeView((ImageView) object);
        }
    }

    /**
     * Set by updateUIWithData after each successful search and cleared when the list's delayed
     * anchor runs.
     */
    private boolean isSearchedFirst = false;

    /**
     * Shows the POI stored in the clicked view's tag as a single favorite detail, puts its title
     * in the search bar and moves the map to it; a view without a POI tag is ignored.
     */
    View.OnClickListener mPOIUserInfoOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            POI poi = (POI) v.getTag();
            if (poi != null) {
                GroupShowKeyword.view.setVisibility(View.VISIBLE);
                GroupTypeKeyword.view.setVisibility(View.GONE);

                GroupShowKeyword.showKeyword.setText(poi.title);
                mMap.animator().animateTo(poi.geoPoint);
                ObjectSelectedOverlay poiSelectedOverlay = (ObjectSelectedOverlay) getOverlay(ObjectSelectedOverlay.TAG);
                if (poiSelectedOverlay != null) {
                    // A fresh marker is built with the POI as its uid, the form the selection
                    // overlay reads back.
                    poiSelectedOverlay.selectedMarkerItem(new MarkerItem(poi, poi.title, poi.description, poi.geoPoint));
                }
                List<POI> tmpList = new ArrayList<POI>();
                tmpList.add(poi);
                mPOIDetailScreen.setData(tmpList, RESULT_SCREEN_FAVORITE);
                showResultScreen(RESULT_SCREEN_FAVORITE);
                mPOIDetailScreen.setCurrentPosition(0);
                mResultView.post(new Runnable() {
                    @Override
                    public void run() {
                        mFindRouteView.setY(mResultView.getTop() - mFindRouteView.getHeight() / 2);
                    }
                });
                mPOIDetailScreen.resetPager();
            }
        }
    };

    public NewPOIDetailScreen2 getPOIDetailScreen() {
        return mPOIDetailScreen;
    }


    /**
     * Uploads a route bookmark off the UI thread, then closes the save dialog and reports the
     * result in a toast.
     */
    class SaveRouteTask extends AsyncTask<RouteBookmark, Void, Boolean> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Creates the map on the service first, then adds each coordinate with the new map's id,
         * stopping at the first failure. On full success the user's maps are reloaded.
         */
        @Override
        protected Boolean doInBackground(RouteBookmark... params) {
            boolean ret = true;
            RouteBookmark rb = params[0];
            if (rb.createMyMapToService()) {
                for (MyMapCoord mmc : rb.coords) {
                    mmc.myMapId = rb.myMapId;
                    if (!rb.addCoordToService(mmc)) {
                        ret = false;
                        break;
                    }
                }
            } else {
                ret = false;
            }
            if (ret) {
                UserInfo userInfo = App.activity.getUserInfo();
                userInfo.loadMyMap();
            }
            return ret;
        }

        /**
         * Runs on the UI thread: it dismisses the save dialog and shows "Saved" or "Failed".
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mDlgSaveRoute.dismiss();
            if (result) {
                App.activity.showToastOnUiThread("Saved");
            } else {
                App.activity.showToastOnUiThread("Failed");
            }

        }

    }
}
