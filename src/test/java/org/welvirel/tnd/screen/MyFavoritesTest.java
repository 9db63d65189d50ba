/*
 * Walks the favourites list opened from the menu, as the seeded signed-in user. It opens a route
 * bookmark, a saved map and one of its points, and favourite POIs, then deletes the route bookmark
 * and a favourite. startSignedIn clears the favourite searcher before launch and waits until the
 * first saved map has points and two favourites have loaded, so the rows are known. openFavourites
 * reopens the menu before each click because opening an item leaves the list, and it populates the
 * rows so getChildAt can reach them. Rows are read by their text1 title.
 */
package org.welvirel.tnd.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.layers.overlays.RouteBookMarkerOverlay;
import org.welvirel.tnd.searcher.POIFavoriteSearcher;

/** My favourites: favourite POIs, my maps, route bookmarks; open and delete them. */
@RunWith(RobolectricTestRunner.class)
public class MyFavoritesTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        Program.finish(main, backend);
    }

    /** Starts the program signed in as lan, with the favourites and maps loaded. */
    private MainActivity startSignedIn() throws Exception {
        backend = Program.startBackend();
        // The searcher is reached through getInstance and outlives a single launch, so its list is
        // emptied first; otherwise leftover items could satisfy the size-2 wait below.
        POIFavoriteSearcher.getInstance().getPOIs().clear();
        main = Program.launchSignedIn();
        MainActivity activity = main.get();
        // Both must hold: the first map's coordinates loaded and exactly two favourite POIs
        // fetched.
        Program.waitUntil("the user's maps and favourites", () -> !activity.getUserInfo().myMapManager.getMyMap().get(0).coords.isEmpty()
                && POIFavoriteSearcher.getInstance().getPOIs().size() == 2);
        return activity;
    }

    /** Opens the favourites from the menu and lays out its rows. */
    private static ListView openFavourites(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.view_menu_layer_manager).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list_favorites);
        // Robolectric creates no list rows until they are populated, and getChildAt needs them.
        shadowOf(list).populateItems();
        return list;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void opensAndDeletesFavouritesMapsAndRoutes() throws Exception {
        MainActivity activity = startSignedIn();
        MainScreen screen = MainScreen.getInstance();
        List<POI> favourites = POIFavoriteSearcher.getInstance().getPOIs();
        ListView list = openFavourites(activity);
        // Four rows: the route bookmark at 0, the saved map at 1, then the two favourites at 2 and
        // 3 in the searcher's order.
        assertEquals(4, list.getChildCount());
        assertEquals("Nhà - Công ty", title(list.getChildAt(0)));
        assertEquals("Điểm đã lưu", title(list.getChildAt(1)));
        assertEquals(favourites.get(1).title, title(list.getChildAt(3)));

        // a favourite POI opens in the detail panel
        shadowOf(list).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 2 holds favourites.get(0), so the detail panel's POI must carry its nodeId.
        assertEquals(favourites.get(0).nodeId, screen.getPOIDetailScreen().getCurrentPOI().nodeId);

        // a route bookmark goes on the map
        shadowOf(openFavourites(activity)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking row 0, the route bookmark, fills the route bookmark overlay on the map.
        assertFalse(((RouteBookMarkerOverlay) screen.getMapLayers().getOverlay(RouteBookMarkerOverlay.TAG)).isEmpty());

        // a map lists its points; a point opens in the detail panel
        shadowOf(openFavourites(activity)).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView points = activity.findViewById(R.id.my_favorites_point_recyclerview);
        // No layout pass runs, so the point list is measured and laid out by hand to 480 x 800;
        // only then does getChildAt(0) return a row.
        points.measure(0, 0);
        points.layout(0, 0, 480, 800);
        assertEquals("Điểm hẹn", title(points.getChildAt(0)));
        points.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Điểm hẹn", screen.getPOIDetailScreen().getCurrentPOI().title);
        // The address is read from the detail panel through WhatIsHereTest's helper.
        assertEquals("Phố Lý Thường Kiệt, Trần Hưng Đạo, Hoàn Kiếm, Hà Nội", WhatIsHereTest.shown(activity, R.id.poi_detail_info_address));

        // then a favourite: the panel's page is the favourite's
        shadowOf(openFavourites(activity)).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening a favourite right after a map point checks that the panel shows the new POI's
        // title, not the point's.
        assertEquals(favourites.get(0).title, WhatIsHereTest.shown(activity, R.id.poi_detail_text_title));

        // deleting the route bookmark, then a favourite
        ListView again = openFavourites(activity);
        // Row 0 is the route bookmark; after its delete finishes the adapter count falls from 4 to
        // 3.
        again.getChildAt(0).findViewById(R.id.view_delete_route_bookmark).performClick();
        Program.waitUntil("the route bookmark deleted", () -> again.getAdapter().getCount() == 3);
        // Deleting the bookmark clears both the user's stored route map and the overlay drawn from
        // it.
        assertTrue(activity.getUserInfo().myMapManager.getRouteMyMap().isEmpty());
        assertTrue(((RouteBookMarkerOverlay) screen.getMapLayers().getOverlay(RouteBookMarkerOverlay.TAG)).isEmpty());
        // The rows are populated again after the adapter changed: now the map is at 0,
        // favourites.get(0) at 1 and favourites.get(1) at 2.
        shadowOf(again).populateItems();
        // Favourite rows use the same delete button id as the route bookmark row.
        again.getChildAt(2).findViewById(R.id.view_delete_route_bookmark).performClick();
        Program.waitUntil("the favourite deleted", () -> again.getAdapter().getCount() == 2);
        shadowOf(again).populateItems();
        // Two rows remain, the map and the first favourite, which shows the second favourite was
        // the one removed.
        assertEquals(favourites.get(0).title, title(again.getChildAt(1)));
    }
}
