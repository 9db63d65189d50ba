/*
 * Drives the route screen end to end under Robolectric against a backend started per test. A long
 * press on the map picks one end, the start field opens the mini search, and a picked result
 * starts a route search whose info line pickFirstResult waits for. The first test also switches to
 * walking and checks that the route overlay holds the same route object as RouteSearcher. The
 * second starts from a favourite, saves the route as a bookmark and checks what the backend
 * stored. tearDown stops what the fields hold and resets the static transport type that the walk
 * click changes.
 */
package org.welvirel.tnd.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welvirel.tnd.screen.WhatIsHereTest.shown;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.data.mymap.MyMap;
import org.welvirel.tnd.layers.overlays.RouteOverlay;
import org.welvirel.tnd.searcher.POIFavoriteSearcher;
import org.welvirel.tnd.searcher.RouteSearcher;

/** Find a route (mini search, transport types, steps); save the route as a bookmark. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    /**
     * Each test sets both fields before it launches, so tearDown can pass them to Program.finish.
     */
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        Program.finish(main, backend);
        // Settings.transportType is static and outlives the activity; the walk test leaves it on
        // walking, so it goes back to motor for the next test.
        Settings.transportType = RouteSearcher.TRANSPORT_MOTOR;
    }

    /** Picks the first row of the mini search's result list; the route screen then searches. */
    private static void pickFirstResult(MainActivity activity) {
        ListView results = activity.findViewById(R.id.listview_result);
        // The list fills asynchronously, so the click waits until the list is shown with at least
        // one row; clicking row 0 with id 0 acts as a tap on the first result.
        Program.waitUntil("the mini search results", () -> results.isShown() && results.getCount() > 0);
        results.performItemClick(results.getChildAt(0), 0, 0);
        // Returning only once the first route info line has text lets callers read the route
        // result at once.
        Program.waitUntil("the route", () -> shown(activity, R.id.textview_route_result_info_1).length() > 0);
    }

    @Test
    public void routeFromTheMiniSearchToAPointOnTheMap() throws Exception {
        backend = Program.startBackend();
        main = Program.launchToMain();
        MainActivity activity = main.get();
        WhatIsHereTest.longPressMapMiddle(activity);
        activity.findViewById(R.id.poi_detail_info_to).performClick();
        // Idling the main looper runs the posted screen change, so the route screen's views exist
        // before the next findViewById.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.textview_route_poi_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.suggest_mylocation).performClick();   // there is no location fix
        shadowOf(Looper.getMainLooper()).idle();
        // With no fix, the my-location suggestion only raises this toast, and the test goes on to
        // the category pager of the same picker.
        assertEquals("My location or Point doesn't exist", ShadowToast.getTextOfLatestToast());
        Program.waitUntil("the categories", () -> activity.findViewById(R.id.viewpager_category) != null
                && activity.findViewById(R.id.viewpager_category).isShown());
        SearchView box = activity.findViewById(R.id.searchview_main_keyword_typed);
        // Passing false only fills the box without submitting, so the typed prefix drives the
        // suggestions; exactly one category must match.
        box.setQuery("bảo", false);
        RecyclerView suggestions = activity.findViewById(R.id.mini_search_suggestion_recyclerview);
        Program.waitUntil("the suggested categories", () -> suggestions.isShown() && suggestions.getChildCount() == 1);
        assertEquals("Bảo tàng", ((TextView) suggestions.getChildAt(0).findViewById(R.id.suggestion_text)).getText().toString());
        // Passing true submits the keyword search, and its first hit becomes the route start.
        box.setQuery("Phở Thìn", true);
        pickFirstResult(activity);
        assertEquals("Phở Thìn Bờ Hồ", shown(activity, R.id.textview_route_poi_start));
        // Motor is the type a route starts with, the same value tearDown restores.
        assertEquals(RouteSearcher.TRANSPORT_MOTOR, RouteSearcher.getInstance().getRoute().transportType);

        activity.findViewById(R.id.imageview_route_transport_walk).performClick();
        // The click starts a new search, so the wait needs both the searcher's route type to
        // change and the info line to have text again.
        Program.waitUntil("the route on foot", () -> RouteSearcher.getInstance().getRoute().transportType == RouteSearcher.TRANSPORT_WALK
                && shown(activity, R.id.textview_route_result_info_1).length() > 0);

        activity.findViewById(R.id.view_route_result).performClick();
        ListView steps = activity.findViewById(R.id.find_street_detail_list);
        Program.waitUntil("the steps", () -> steps.getCount() > 1);
        // The overlay must draw the very route the searcher holds, hence assertSame rather than
        // assertEquals.
        RouteOverlay overlay = (RouteOverlay) MainScreen.getInstance().getMapLayers().getOverlay(RouteOverlay.TAG);
        assertSame(RouteSearcher.getInstance().getRoute(), overlay.getRoute());
    }

    @Test
    public void routeFromAFavouriteIsSavedAsABookmark() throws Exception {
        backend = Program.startBackend();
        main = WhatIsHereTest.startSignedIn();
        MainActivity activity = main.get();
        Program.waitUntil("the favourites", () -> !POIFavoriteSearcher.getInstance().getPOIs().isEmpty());
        // The count before saving is the index the new bookmark takes in the route list.
        int routes = activity.getUserInfo().myMapManager.getRouteMyMap().size();
        WhatIsHereTest.longPressMapMiddle(activity);
        activity.findViewById(R.id.main_view_floating_route_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.textview_route_poi_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.suggest_favorite).performClick();
        pickFirstResult(activity);
        activity.findViewById(R.id.view_route_result).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.view_route_result_save).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // a blank title only tells so: the field and the buttons stay
        EditText field = (EditText) shadowOf(dialog).getView();
        // The dialog comes with a title already filled in; it is kept so it can be typed back
        // after the blank attempt.
        String typed = field.getText().toString();
        field.setText(" ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Title is empty", ShadowToast.getTextOfLatestToast());
        assertTrue(field.isShown() && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown() && dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        field.setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving goes through the backend, so the test waits for the dialog to close before it
        // reads the results.
        Program.waitUntil("the route to be saved", () -> !dialog.isShowing());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The expected title joins the first favourite's title and the map point's label, the two
        // ends of the route.
        String title = POIFavoriteSearcher.getInstance().getPOIs().get(0).title + " -> Point on map";
        MyMap saved = activity.getUserInfo().myMapManager.getRouteMyMap().get(routes);
        assertEquals(title, saved.title);
        JSONArray maps = WhatIsHereTest.list("VBDService.svc/rest/GetAllMymapByUId", "UserId", activity.getUserInfo().userId);
        // The new map is taken to be the last one the backend lists for the user.
        JSONObject map = maps.getJSONObject(maps.length() - 1);
        // The server keeps the title in the description, behind a fixed prefix.
        assertEquals("route_mobile|" + title, map.getString("Description"));
        // The saved map's id must list three coordinate rows on the backend.
        assertEquals(3, WhatIsHereTest.list("PoiService.svc/rest/GetAllMMCoorByMId", "MyMapID", map.getLong("MyMapID")).length());
    }
}
