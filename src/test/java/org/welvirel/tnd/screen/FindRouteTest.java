package org.welvirel.tnd.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.layers.overlays.RouteOverlay;
import org.welvirel.tnd.searcher.RouteSearcher;

/** J19 find a route: the end from a point on the map, the start through the mini search, transport types, steps. */
@RunWith(RobolectricTestRunner.class)
public class FindRouteTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
        backend.stop();
        System.clearProperty("tnd.server");
        Settings.transportType = 1;
    }

    /** The text of a visible view, or "" while it is not shown. */
    private static String shown(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view != null && view.isShown() ? view.getText().toString() : "";
    }

    @Test
    public void routeFromTheMiniSearchToAPointOnTheMap() throws Exception {
        backend = Program.startBackend();
        main = Program.launchToMain();
        MainActivity activity = main.get();
        activity.map().setMapPosition(21.026, 105.85, 1 << 16);
        View mapView = activity.findViewById(R.id.mapview);
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Program.waitUntil("the address of the point", () -> shown(activity, R.id.poi_detail_info_address).contains("Phố"));

        // "to here" from the detail, then the start through the mini search
        activity.findViewById(R.id.poi_detail_info_to).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.textview_route_poi_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) activity.findViewById(R.id.searchview_main_keyword_typed)).setQuery("Phở Thìn", true);
        ListView results = activity.findViewById(R.id.listview_result);
        Program.waitUntil("the mini search results", () -> results.isShown() && results.getCount() > 0);
        results.performItemClick(results.getChildAt(0), 0, 0);
        Program.waitUntil("the route by motorbike", () -> shown(activity, R.id.textview_route_result_info_1).length() > 0);
        assertEquals("Phở Thìn Bờ Hồ", shown(activity, R.id.textview_route_poi_start));
        assertEquals(1, RouteSearcher.getInstance().getRoute().transportType);

        activity.findViewById(R.id.imageview_route_transport_walk).performClick();
        Program.waitUntil("the route on foot", () -> RouteSearcher.getInstance().getRoute().transportType == 0
                && shown(activity, R.id.textview_route_result_info_1).length() > 0);

        activity.findViewById(R.id.view_route_result).performClick();
        ListView steps = activity.findViewById(R.id.find_street_detail_list);
        Program.waitUntil("the steps", () -> steps != null && steps.getCount() > 1);
        RouteOverlay overlay = (RouteOverlay) MainScreen.getInstance().getMapLayers().getOverlay(RouteOverlay.TAG);
        assertTrue(overlay.getRoute() == RouteSearcher.getInstance().getRoute());
    }
}
