/*
 * Lets the user pick a start and end point, a transport mode and an alley-avoidance option, and
 * shows the shortest path found between them. Each change (new point, swap, transport type,
 * checkbox, tap on the error message) calls onFindStreet, which hands the points to the shared
 * RouteSearcher singleton and starts a search. The searcher answers through updateUIWithData
 * because this screen registers itself as its UI listener. A swap only flips mSwap, so the stored
 * points keep their roles while the searcher and the labels receive them in reverse. Tapping the
 * result passes the route to the route overlay and to the result screen.
 */
package org.welvirel.tnd.screen;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirel.lib.api.model.result.ResultFindShortestPath;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.layers.overlays.ObjectSelectedOverlay;
import org.welvirel.tnd.layers.overlays.RouteOverlay;
import org.welvirel.tnd.searcher.RouteSearcher;
import org.welvirel.tnd.searcher.Searcher;
import org.welvirel.tnd.utils.AnimUtils;

public class NewRouteScreen extends Screen implements View.OnClickListener, Searcher.UpdateUIListener {

    public static final String TAG = org.welvirel.tnd.screen.NewRouteScreen.class.getName();

    /**
     * Duration in milliseconds of the swap slide animation; the swap icon rotation uses twice this
     * value.
     */
    private static final int TIMER_ANIMATION_SWAP = 100;

    private POI mPOIStart = null;
    private POI mPOIEnd = null;

    /**
     * When true, the displayed and searched order of mPOIStart and mPOIEnd is reversed; the two
     * fields themselves are never exchanged.
     */
    private boolean mSwap = false;

    /**
     * Action bar and drawer state captured in initAllViews so that leaving the screen can restore
     * what it found on entry.
     */
    private boolean mActionBarWasShown = false;
    private boolean mDrawerWasLock = false;

    /**
     * Hien thi thong tin point
     */
    class PointViewInfo {

        public ImageView icon;

        public TextView title;

        /**
         * Writes the point's title into the label, or its address when the title is null or empty.
         * If both are missing the label keeps its previous text, while a null point clears it.
         */
        public void setData(POI point) {

            if (point == null) {

                this.title.setText("");
                return;
            }
            if (point.title == null || point.title.isEmpty()) {
                String address = point.getAddress();
                if (address != null && !address.isEmpty())
                {
                    this.title.setText(address);
                }
            } else {
                if (this.title != null) {
                    this.title.setText(point.title);
                }
            }

        }
    }

    private PointViewInfo mStartViewInfo;

    private PointViewInfo mEndViewInfo;

    /**
     * Holds the two summary labels of the result panel: the distance (plus time for bus routes)
     * and the name of the route's longest step.
     */
    class ResultViewInfo {
        public TextView info1;

        public TextView info2;

        public ResultViewInfo(View view) {
            info1 = (TextView) view.findViewById(R.id.textview_route_result_info_1);
            info2 = (TextView) view.findViewById(R.id.textview_route_result_info_2);
        }

        public void setData(ResultFindShortestPath routeResult) {

            // Only the first leg of the route is summarised.
            ResultFindShortestPath.Leg section = routeResult.resultScript.legs[0];
            if (section == null) {
                return;
            }
            ResultFindShortestPath.Step segment = null;
            // get longest segment name
            double length = 0;
            // Picks the step with the greatest len. On ties the earlier step wins because the
            // comparison is strict, and if no len is above zero, segment stays null and no name is
            // shown.
            for (ResultFindShortestPath.Step s : section.steps) {
                if (length < s.len) {
                    length = s.len;
                    segment = s;
                }
            }

            String unit;
            // Example: a 2500 m leg selects "km" and the integer division below gives 2, shown as
            // 2 km; a leg of exactly 1000 stays 1000 m.
            if (section.len > 1000) {
                unit = "km";
            } else {
                unit = "m";
            }

            int len = section.len;
            if (len > 1000) {
                len = len / 1000;
            }

            String dis;
            // Type 6 is the value the bus button sets. For it the text also carries the leg time
            // split into whole minutes and remaining seconds, so 125 s becomes "2p 5s".
            if (routeResult.transportType == 6) {
                dis = App.res.getString(R.string.text_result_route_search_info_bus, len, unit, (int) (section.time / 60.0)
                        + "p " + ((int) (section.time % 60.0)) + "s");
            } else {
                dis = App.res.getString(R.string.text_result_route_search_info_1, len, unit);
            }
            info1.setText(dis);

            if (segment != null) {
                String name = "(" + segment.name + ")";
                info2.setText(name);
            }
        }
    }

    private ResultViewInfo mResultViewInfo;

    private TextView mMessageView;

    private View mLoadingView;

    private View mResultView;

    /**
     * Only stores the point; labels and the search refresh when initAllViews, updateAllViews or
     * another trigger reaches onFindStreet.
     */
    public void setStartPoint(POI point) {
        this.mPOIStart = point;
    }

    public void setEndPoint(POI point) {
        this.mPOIEnd = point;
    }

    public POI getStartPoint() {
        return this.mPOIStart;
    }

    public POI getEndPoint() {
        return this.mPOIEnd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_fragment_route, container, false);
    }

    @Override
    public void initAllViews() {

        // Registered first so that the search started by onFindStreet below reports back to this
        // screen.
        RouteSearcher.getInstance().setUpdateUIListener(this);

        initTopBar();

        initGroupPOIs();

        // Must run before onFindStreet, which toggles the loading, message and result views looked
        // up here.
        initResultViews();

        initOptionsView();

        onFindStreet();

        // Hide ActionBar
        ActionBar actionBar = App.activity.getActionBar();

        if (actionBar != null) {
            // Remembers whether the bar was visible so that onBackPressed shows it again only in
            // that case.
            mActionBarWasShown = actionBar.isShowing();
            actionBar.hide();
        }
        else {
            mActionBarWasShown = false;
        }

        // Lock drawer menu
        mDrawerWasLock = App.activity.isDrawerLock();
        // The previous lock state is read first so that leaving the screen unlocks the drawer only
        // if it was unlocked on entry.
        App.activity.lockMenu();
    }

    @Override
    public void updateAllViews() {
        // Re-registers the listener because onBackPressed and the result tap clear it. It then
        // refreshes the point labels and starts a new search if both points are set.
        RouteSearcher.getInstance().setUpdateUIListener(this);

        initGroupPOIs();

        onFindStreet();
    }

    @Override
    public boolean onBackPressed() {

        // Clears the listener before leaving so this screen is no longer the searcher's UI target.
        RouteSearcher.getInstance().setUpdateUIListener(null);

        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }

        if (mActionBarWasShown) {
            App.activity.showActionBar();
        }

        if (!mDrawerWasLock) {
            App.activity.unlockMenu();
        }

        return true;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void updateUIWithData(Searcher search, Object data) {

        // The loading indicator is hidden in both outcomes. A null result counts as a failed
        // search and shows the error message, which retries the search when tapped.
        mLoadingView.setVisibility(View.GONE);

        if (data == null) {

            mMessageView.setText(R.string.toast_search_error);
            AnimUtils.fadeOutAndFadeIn(mLoadingView, mMessageView);
        }
        else {
            // Any non-null data is cast to ResultFindShortestPath, so the searcher must deliver
            // that type.
            ResultFindShortestPath route = (ResultFindShortestPath) data;
            updateUIResult(route);
            AnimUtils.fadeOutAndFadeIn(mLoadingView, mResultView);
        }
    }

    private void updateUIResult(ResultFindShortestPath route) {

        // Stays null until initResultViews has run with a view attached.
        if (mResultViewInfo == null) {
            return;
        }
        mResultViewInfo.setData(route);
    }

    private void onFindStreet() {

        // Nothing happens until both points are set. While the search runs, the loading view
        // replaces any earlier message or result.
        if (mPOIStart != null && mPOIEnd != null) {

            // show loading
            mLoadingView.setVisibility(View.VISIBLE);
            mMessageView.setVisibility(View.GONE);
            mResultView.setVisibility(View.GONE);

            // call route search
            RouteSearcher searcher = RouteSearcher.getInstance();

            // With mSwap set, the stored end point is searched as the start and the other way
            // round, matching the labels drawn by initGroupPOIs.
            if (mSwap == false) {
                searcher.setPOIStart(mPOIStart);
                searcher.setPOIEnd(mPOIEnd);
            }
            else {
                searcher.setPOIStart(mPOIEnd);
                searcher.setPOIEnd(mPOIStart);
            }

            // set type route
            searcher.setTransportType(Settings.transportType);

            // search
            searcher.search();
        }
    }

    private void onSearchPOI(boolean isStartPoint) {

        // Opens a search screen over main_container that fills the start or end point, depending
        // on isStartPoint. It is added to the back stack so that back returns here.
        MiniSearchScreen screen = new MiniSearchScreen();
        screen.startPOI(isStartPoint);
        screen.setParentScreen(this);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.fragment_slide_top_enter, R.animator.fragment_slide_top_exit,
                        R.animator.fragment_slide_bottom_enter, R.animator.fragment_slide_bottom_exit)
                .add(R.id.main_container, screen, screen.getName()).addToBackStack(screen.getName()).commit();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.imageview_route_poi_swap) {
            onSwap();
        }
        else if (id == R.id.textview_route_poi_start) {
            App.activity.showToastOnUiThread("Start");
            onSearchPOI(true);
        }
        else if (id == R.id.textview_route_poi_end) {
            App.activity.showToastOnUiThread("End");
            onSearchPOI(false);
        }
        else if (id == R.id.view_route_result) {

            // Before leaving for the result view, the listener is cleared and this screen is
            // hidden rather than removed, so it stays attached behind the result screen.
            final MainScreen mainScreen = MainScreen.getInstance();
            MainScreen.isRouteBookmark = false;
            final ResultFindShortestPath route = RouteSearcher.getInstance().getRoute();
            RouteSearcher.getInstance().setUpdateUIListener(null);

            getFragmentManager().beginTransaction().hide(this).commit();

            // The result screen is updated only if one is already registered under its tag.
            NewRouteResultScreen resultScreen = (NewRouteResultScreen) getFragmentManager().findFragmentByTag(NewRouteResultScreen.TAG);
            if (resultScreen != null) {
                resultScreen.setRoute(route);
                resultScreen.setCurrent(0);
                resultScreen.initAllViews();
                resultScreen.showHeaderView();
            }

            //route overlay show
            RouteOverlay routeOverlay = (RouteOverlay) mainScreen.getMapLayers().getOverlay(RouteOverlay.TAG);
            if (routeOverlay != null) {
                routeOverlay.updateRouteOverlay(route);
            }

            // Selecting the route segment runs 100 ms later on mHandler, after the overlay update
            // above.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    ObjectSelectedOverlay objectSelectedOverlay = (ObjectSelectedOverlay) mainScreen.getMapLayers().getOverlay(ObjectSelectedOverlay.TAG);
                    if (objectSelectedOverlay != null) {
                        objectSelectedOverlay.setSegment(route, -2);
                    }

                }
            }, 100);

            // Restores the drawer lock state captured on entry.
            if (!mDrawerWasLock) {
                App.activity.unlockMenu();
            }

            mainScreen.showResultScreen(MainScreen.RESULT_SCREEN_ROUTE);
            mainScreen.collapseSliding();
        }
        else if (id == R.id.textview_route_message_error) {
            // Tapping the error message runs the same search again.
            onFindStreet();
        }
    }

    private void onSwap() {
        // There is nothing to animate until initGroupPOIs has created both label holders.
        if (mStartViewInfo == null || mEndViewInfo == null) {
            return;
        }

        // The end label's Y position is used as the slide distance: the start views move by it and
        // the end views by its negative.
        float distance = mEndViewInfo.title.getY();

        mStartViewInfo.title.animate().translationY(distance).setDuration(TIMER_ANIMATION_SWAP);
        mEndViewInfo.title.animate().translationY(-distance).setDuration(TIMER_ANIMATION_SWAP);

        mStartViewInfo.icon.animate().translationY(distance).setDuration(TIMER_ANIMATION_SWAP);
        mEndViewInfo.icon.animate().translationY(-distance).setDuration(TIMER_ANIMATION_SWAP);

        // The swap icon turns to 180 degrees when entering the swapped state and back to 0 when
        // leaving it.
        mSwapView.animate().rotation(mSwap ? 0 : 180).setDuration(TIMER_ANIMATION_SWAP * 2);

        mSwap = !mSwap;

        // The labels keep their places in the view tree, so the hints are exchanged to match the
        // reversed order.
        if (!mSwap) {
            mStartViewInfo.title.setHint(R.string.hint_start_point);
            mEndViewInfo.title.setHint(R.string.hint_end_point);
        }
        else {
            mStartViewInfo.title.setHint(R.string.hint_end_point);
            mEndViewInfo.title.setHint(R.string.hint_start_point);
        }

        onFindStreet();
    }

    private View mSwapView;

    /**
     * Re-binds the holders to the current view on each call from initAllViews and updateAllViews,
     * keeping the holder objects and filling the labels in the order mSwap sets.
     */
    private void initGroupPOIs() {

        View rootView = getView();
        if (rootView == null) {
            return;
        }

        if (mStartViewInfo == null) {
            mStartViewInfo = new PointViewInfo();
        }
        mStartViewInfo.icon = (ImageView) rootView.findViewById(R.id.imageview_route_poi_start_icon);
        mStartViewInfo.title = (TextView) rootView.findViewById(R.id.textview_route_poi_start);

        mStartViewInfo.title.setOnClickListener(this);

        if (mEndViewInfo == null) {
            mEndViewInfo = new PointViewInfo();
        }
        mEndViewInfo.icon = (ImageView) rootView.findViewById(R.id.imageview_route_poi_end_icon);
        mEndViewInfo.title = (TextView) rootView.findViewById(R.id.textview_route_poi_end);

        mEndViewInfo.title.setOnClickListener(this);

        mSwapView = rootView.findViewById(R.id.imageview_route_poi_swap);
        mSwapView.setOnClickListener(this);
        
		if(!mSwap){
			mStartViewInfo.setData(mPOIStart);
			mEndViewInfo.setData(mPOIEnd);
		}
		else{
			mStartViewInfo.setData(mPOIEnd);
			mEndViewInfo.setData(mPOIStart);
		}
    }

    private void initOptionsView() {

        View rootView = getView();
        if (rootView == null) {
            return;
        }

        // Alley Option
        CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.cb_find_street_option_alley);
        // The checkbox starts from the searcher's stored alley setting; each toggle writes it back
        // and searches again.
        final RouteSearcher searcher = RouteSearcher.getInstance();

        //Check
        boolean avoidAlley = searcher.getAlleyAvoidance();
        checkBox.setChecked(avoidAlley);

        //Callback
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                searcher.setAlleyAvoidance(isChecked);
                onFindStreet();
            }
        });
    }

    private void initResultViews() {

        View rootView = getView();
        if (rootView == null) {
            return;
        }
        mLoadingView = rootView.findViewById(R.id.progress_route_loading);
        mMessageView = (TextView) rootView.findViewById(R.id.textview_route_message_error);
        mResultView = rootView.findViewById(R.id.view_route_result);


        // All three panels start hidden; onFindStreet and updateUIWithData decide which one
        // appears.
        mLoadingView.setVisibility(View.GONE);
        mMessageView.setVisibility(View.GONE);
        mResultView.setVisibility(View.GONE);

        // The panel opens the route result when tapped, and the message retries the search.
        mResultView.setOnClickListener(this);
        mMessageView.setOnClickListener(this);

        mResultViewInfo = new ResultViewInfo(mResultView);
    }

    private void initTopBar() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        View iv = rootView.findViewById(R.id.imageview_route_transport_car);
        iv.setOnClickListener(new TransportOnClick());
        // Highlights in red the button matching the saved transport type (0 walk, 1 motor, 2 car,
        // 3 truck, 6 bus) and remembers it so the next tap can reset it to black; every button is
        // cast to TextView.
        if (Settings.transportType == 2) {
            ((TextView) iv).setTextColor(Color.RED);
            mTransportSelected = iv;
        }

        iv = rootView.findViewById(R.id.imageview_route_transport_walk);
        iv.setOnClickListener(new TransportOnClick());
        if (Settings.transportType == 0) {
            ((TextView) iv).setTextColor(Color.RED);
            mTransportSelected = iv;
        }

        iv = rootView.findViewById(R.id.imageview_route_transport_motor);
        iv.setOnClickListener(new TransportOnClick());
        if (Settings.transportType == 1) {
            ((TextView) iv).setTextColor(Color.RED);
            mTransportSelected = iv;
        }

        iv = rootView.findViewById(R.id.imageview_route_transport_truck);
        iv.setOnClickListener(new TransportOnClick());
        if (Settings.transportType == 3) {
            ((TextView) iv).setTextColor(Color.RED);
            mTransportSelected = iv;
        }

        iv = rootView.findViewById(R.id.imageview_route_transport_bus);
        iv.setOnClickListener(new TransportOnClick());
        if (Settings.transportType == 6) {
            ((TextView) iv).setTextColor(Color.RED);
            mTransportSelected = iv;
        }
    }

    private View mTransportSelected;

    /**
     * Shared click handler for the transport buttons: it resets the previous selection, stores the
     * tapped button's type in the global Settings, refreshes the main screen's floating image and
     * searches again.
     */
    class TransportOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int type = v.getId();
            if (mTransportSelected != null) {
                ((TextView) mTransportSelected).setTextColor(Color.BLACK);
            }
            mTransportSelected = v;

            // These codes must match the ones checked in initTopBar and the bus check in
            // ResultViewInfo.
            if (type == R.id.imageview_route_transport_motor) {
                Settings.transportType = 1;
            }
            else if (type == R.id.imageview_route_transport_car) {
                Settings.transportType = 2;
            }
            else if (type == R.id.imageview_route_transport_walk) {
                Settings.transportType = 0;
            }
            else if (type == R.id.imageview_route_transport_truck) {
                Settings.transportType = 3;
            }
            else if (type == R.id.imageview_route_transport_bus){
                Settings.transportType = 6;
            }

            MainScreen.getInstance().changeFloatingImage();

            ((TextView) v).setTextColor(Color.RED);

            onFindStreet();
        }

    }

}
