/*
 * Runs keyword and category searches through the main screen and checks where results land: the
 * POIOverlay markers, the result RecyclerView, the detail fragment and the keyword history.
 * Helpers position the map, click views found by their visible text, and feed MotionEvents to the
 * map view for taps and drags. Drags sleep past the delay a pan search waits for. POISearcher and
 * HistoryDatabase are singletons, so start clears the history, and tearDown cancels the searcher,
 * clears the history again and restores the static pan flag that one test turns off.
 */
package org.welvirel.tnd.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.welvirel.lib.model.Category;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.layers.marker.ItemizedLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.database.HistoryDatabase;
import org.welvirel.tnd.layers.overlays.POIGroupOverlay;
import org.welvirel.tnd.layers.overlays.POIOverlay;
import org.welvirel.tnd.searcher.POISearcher;
import org.welvirel.tnd.service.ServiceControl;

/** Keyword search, category search, suggestions while typing, result list and overlapping markers. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;
    /**
     * Kept so tearDown can reach the history database; it stays null if a test never reached
     * start.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        // the searcher and the history are singletons: leave them empty for the next test
        POISearcher.getInstance().cancel();
        // The database needs a context, so the clear is skipped when no activity was started.
        if (activity != null) HistoryDatabase.getInstance(activity).deleteAll();
        Program.finish(main, backend);
        // One pan test sets this static flag to false; it is set back so later tests see panning
        // search again.
        Settings.researchCategoryWhenPan = true;
    }

    /** Starts the program with the map over Hanoi at the given zoom. */
    private void start(double lat, double lon, int zoom) throws Exception {
        // A test may start and seed the backend itself before calling start, so a new backend
        // starts only when none is set.
        if (backend == null) backend = Program.startBackend();
        main = Program.launchToMain();
        activity = main.get();
        // The last argument is the scale 2^zoom, so zoom 15 gives 32768.
        activity.map().setMapPosition(lat, lon, 1 << zoom);
        // History is cleared after launch, so the keyword-order checks see only this test's
        // searches.
        HistoryDatabase.getInstance(activity).deleteAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /** Clicks the nearest clickable view around the visible text. */
    private static boolean clickText(View view, String text) {
        // Hidden views and their subtrees are skipped, so only on-screen text can match.
        if (!view.isShown()) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.isClickable()) view = (View) view.getParent();
            return view.performClick();
        }
        // Searches children depth first and stops at the first match that clicks, so a text shown
        // twice is clicked only once.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private List<String> titles(List<POI> pois) {
        List<String> out = new ArrayList<>();
        for (POI poi : pois) out.add(poi.title);
        return out;
    }

    private List<POI> markers() {
        // Reads the markers straight from the POI overlay, in the order the overlay holds them.
        return ((POIOverlay) MainScreen.getInstance().getOverlay(POIOverlay.TAG)).getPOIs();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.poi_list_recyclerview);
    }

    private NewPOIDetailScreen2 detail() {
        return (NewPOIDetailScreen2) activity.getFragmentManager().findFragmentByTag(NewPOIDetailScreen2.TAG);
    }

    private void touch(int action, float x, float y, long down) {
        // Every event of one gesture is built with the same down time, which is how the map view
        // ties them to one gesture.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.findViewById(R.id.mapview).dispatchTouchEvent(e);
        // recycle hands the event back to the pool once it has been dispatched.
        e.recycle();
    }

    /** A finger tap on the map where the point is shown. */
    private void tap(GeoPoint p) {
        Point at = new Point();
        // Converts the geo point to pixels in the current viewport, so the tap lands where the
        // marker is drawn.
        activity.map().viewport().toScreenPoint(p, false, at);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, (float) at.x, (float) at.y, down);
        // 50 ms between down and up keeps this a short press; the 400 ms afterwards lets the
        // delayed tap handling run before the test reads the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(MotionEvent.ACTION_UP, (float) at.x, (float) at.y, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void keywordShowsMarkersAndListAndIsKeptInHistory() throws Exception {
        start(21.026, 105.85, 15);
        Program.searchFor(activity, "bảo tàng");
        List<String> museums = Arrays.asList("Bảo tàng Phụ nữ Việt Nam", "Bảo tàng Lịch sử Quốc gia");
        // The list comparison checks order as well as content.
        assertEquals(museums, titles(markers()));
        assertEquals("bảo tàng", ((TextView) activity.findViewById(R.id.textview_show_keyword)).getText().toString());
        // describe dumps the list as text, which serves as the failure message if a title is
        // missing.
        String shown = Program.describe(list());
        assertTrue(shown, shown.contains(museums.get(0)) && shown.contains(museums.get(1)));
        assertTrue(Arrays.asList(HistoryDatabase.getInstance(activity).queryAllKeyword()).contains("bảo tàng"));
    }

    @Test
    public void oneHitOpensItsDetailAndNoHitSaysSo() throws Exception {
        start(21.026, 105.85, 15);
        Program.searchFor(activity, "hilton");
        // A single hit skips the result list and opens the detail fragment directly.
        assertTrue(detail().isVisible());
        assertEquals("Khách sạn Hilton Opera", detail().getCurrentPOI().title);
        Program.searchFor(activity, "zzz");
        // A search with no hits shows this toast and leaves no markers from the earlier search.
        assertEquals("Khong Tim Thay", ShadowToast.getTextOfLatestToast());
        assertTrue(markers().isEmpty());
    }

    /** Adds bus stops to the stand-in backend, signed in as lan. */
    private static void addBusStops(double lat, double... lons) throws Exception {
        // AddPoi needs an Authorization header from a sign-in; the headers are set back to null
        // once the stops are added.
        ServiceControl.setHeaders(List.of(new BasicHeader("Authorization", Program.signIn())));
        // Each longitude becomes one stop at the same latitude, titled after it, e.g. 105.859
        // gives Trạm 105.859.
        for (double lon : lons)
            Program.post("http://maps.example/POI.API/Services/PoiRestService.svc/AddPoi", new JSONObject().put("Poi", new JSONObject()
                    .put("Title", "Trạm " + lon).put("CategoryCode", 7314).put("Loc", "POINT (" + lon + " " + lat + ")")));
        ServiceControl.setHeaders(null);
    }

    /** A finger drag across the map, then the map settles past the half second the search waits for. */
    private void drag(float fromX, float toX, float y) throws Exception {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, fromX, y, down);
        // Five evenly spaced moves, e.g. 290 to 40 passes through 240, 190, 140, 90 and 40, so the
        // map sees a drag rather than a jump.
        for (int k = 1; k <= 5; k++) touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * k / 5, y, down);
        touch(MotionEvent.ACTION_UP, toX, y, down);
        // A real sleep, because the pan search waits on wall-clock time; 600 ms clears the half
        // second.
        Thread.sleep(600);
        // Finishing a frame and forcing an update apply the moved position before the main looper
        // is idled.
        activity.map().doneFrame(false);
        activity.map().updateMap(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aKeptKeywordSearchedAgainStaysOnceAndComesFirst() throws Exception {
        start(21.026, 105.85, 15);
        Program.searchFor(activity, "bảo tàng");
        Program.searchFor(activity, "cà phê");
        Program.searchFor(activity, "bảo tàng");
        // Searching a kept keyword again moves it to the front without adding a second entry.
        assertEquals(Arrays.asList("bảo tàng", "cà phê"), Arrays.asList(HistoryDatabase.getInstance(activity).queryAllKeyword()));
    }

    /** Lets any search the last gesture started come back. */
    private void settle() throws Exception {
        // Twenty rounds of 50 ms real sleep plus 50 ms of looper time, about a second of each, so
        // background replies and the callbacks they post both get through.
        for (int k = 0; k < 20; k++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void panSearchesAgainOnlyForACategoryWithTheSettingOn() throws Exception {
        start(21.026, 105.85, 15);
        Program.searchFor(activity, "cà phê");
        List<String> found = titles(markers());
        // A keyword search is not repeated on pan, so the markers stay the same.
        drag(290, 40, 235);
        settle();
        assertEquals(found, titles(markers()));

        // With the flag off, even a category search must stay put after a pan.
        Settings.researchCategoryWhenPan = false;
        drag(40, 290, 235);
        // An empty query brings up the category grid, where the category is clicked by its shown
        // name.
        Program.type(activity, "");
        assertTrue(clickText(root(), "Cà phê"));
        Program.waitUntil("the category's markers", () -> markers().size() == 3);
        drag(290, 40, 235);
        settle();
        // Still three markers after the pan shows that no new search ran.
        assertEquals(3, markers().size());
    }

    @Test
    public void categoryFromTheGridLoadsFurtherPagesAndSearchesAgainOnPan() throws Exception {
        backend = Program.startBackend();
        // Ten stops: eight between 105.8476 and 105.849 near the start view, and two further east
        // at 105.859 and 105.861.
        addBusStops(21.026, 105.8476, 105.8478, 105.848, 105.8482, 105.8484, 105.8486, 105.8488, 105.849, 105.859, 105.861);
        start(21.026, 105.85, 15);
        Program.type(activity, "");
        assertTrue(clickText(root(), "Điểm dừng xe buýt"));
        // The first page holds ten markers; the eleventh arrives from a further page without any
        // scrolling.
        Program.waitUntil("the first page", () -> markers().size() == 10);
        assertEquals("Điểm dừng xe buýt", ((TextView) activity.findViewById(R.id.textview_show_keyword)).getText().toString());
        Program.waitUntil("the next page", () -> markers().size() == 11);

        drag(290, 40, 235);
        // Dragging 250 px to the left moves the view east, and the category search runs again
        // there, finding only the two far stops.
        Program.waitUntil("the search in the new view", () -> markers().size() == 2);
        assertEquals(Arrays.asList("Trạm 105.859", "Trạm 105.861"), titles(markers()));

        // a keyword search after that pan frames its own results
        activity.map().setMapPosition(20.0, 105.0, 1 << 10);
        Program.searchFor(activity, "bảo tàng");
        // animate runs the camera move the search started, so the bounding box read next is the
        // framed one.
        MapToolsTest.animate(activity.map());
        // getBoundingBox(0) is the visible area, and every result must lie inside it.
        for (POI poi : markers()) assertTrue(poi.title, activity.map().getBoundingBox(0).contains(poi.geoPoint));
    }

    @Test
    public void pickedCategoriesMoveUpAndTheReopenedGridShowsTheStoredOrder() throws Exception {
        start(21.026, 105.85, 15);
        // Nhà hàng is picked twice and Chợ once, so Nhà hàng should lead the stored order.
        for (String name : new String[]{"Nhà hàng", "Nhà hàng", "Chợ"}) {
            Program.type(activity, "");
            assertTrue(clickText(root(), name));
            // Waiting for the loading view to hide lets each pick finish before the grid opens
            // again.
            Program.waitUntil("the category search", () -> !activity.findViewById(R.id.view_loading).isShown());
        }
        Program.type(activity, "");
        Category[] stored = CategoryDatabase.getInstance(activity).getAllCategory(0, false);
        // 1001 is the code SettingsTest reads back as Restaurant, the category picked most here.
        assertEquals(1001, stored[0].code);
        List<String> shown = new ArrayList<>();
        ViewGroup grid = activity.findViewById(R.id.viewpager_category);
        // Each pager page holds two rows of four cells read left to right, so page i, row r, col c
        // is stored item 8i + 4r + c; e.g. page 1, row 0, col 2 is item 10.
        for (int i = 0; i < grid.getChildCount(); i++)
            for (int row = 0; row < 2; row++) {
                ViewGroup cells = (ViewGroup) ((ViewGroup) grid.getChildAt(i)).getChildAt(row);
                for (int col = 0; col < 4; col++)
                    shown.add(((TextView) cells.getChildAt(col).findViewById(R.id.item_category_text)).getText().toString());
            }
        for (int i = 0; i < shown.size(); i++) assertEquals(stored[i].nameV, shown.get(i));
    }

    @Test
    public void typingSuggestsHistoryAndCategories() throws Exception {
        start(21.026, 105.85, 15);
        Program.searchFor(activity, "bảo tàng");
        // The unaccented bao still matches, giving the kept keyword first and the category second.
        Program.type(activity, "bao");
        RecyclerView suggestions = activity.findViewById(R.id.all_suggesstion_recyclerview);
        Program.waitUntil("history and category", () -> suggestions.isShown() && suggestions.getChildCount() == 2);
        assertEquals("bảo tàng", ((TextView) suggestions.getChildAt(0).findViewById(R.id.suggestion_text)).getText().toString());
        assertEquals("Bảo tàng", ((TextView) suggestions.getChildAt(1).findViewById(R.id.suggestion_text)).getText().toString());
        // Picking the category suggestion runs a category search, and the keyword bar then shows
        // the category's name.
        assertTrue(clickText(suggestions, "Bảo tàng"));
        Program.waitUntil("the category's markers", () -> markers().size() == 2);
        assertEquals("Bảo tàng", ((TextView) activity.findViewById(R.id.textview_show_keyword)).getText().toString());
    }

    @Test
    public void resultListPagesAndOverlappingMarkersOfferAChoice() throws Exception {
        // Centres the map on the point where the tap below finds two overlapping markers.
        start(21.01988, 105.848899, 16);
        Program.searchFor(activity, "hà nội");
        assertEquals(10, markers().size());
        // The adapter has one row more than the markers, a loading row at the end while more pages
        // remain.
        assertEquals(11, list().getAdapter().getItemCount());
        // Scrolling to that last row loads the next page.
        list().scrollToPosition(10);
        Program.waitUntil("the second page", () -> markers().size() == 20);
        assertEquals(21, list().getAdapter().getItemCount());
        // The third page brings 30 markers and the fourth 32, so the last page holds only two.
        for (int loaded = 30; loaded <= 32; loaded += 2) {
            list().scrollToPosition(list().getAdapter().getItemCount() - 1);
            // Copied into an effectively final local so the lambda can use it.
            int n = loaded;
            Program.waitUntil("page after page", () -> markers().size() == n);
        }
        assertEquals("no loading row once all are in", 32, list().getAdapter().getItemCount());

        tap(new GeoPoint(21.01988, 105.848899));
        // Tapping overlapping markers fills the group overlay with them instead of opening one
        // detail.
        POIGroupOverlay group = (POIGroupOverlay) MainScreen.getInstance().getOverlay(POIGroupOverlay.TAG);
        assertEquals(Arrays.asList("Cộng Cà phê Tràng Tiền", "Tràng Tiền Plaza"), titles(group.getPOIs()));
        // Tapping the group's second item opens its detail and empties the group.
        tap(((ItemizedLayer) group.getPOIsLayer()).getItemList().get(1).getPoint());
        assertTrue(detail().isVisible());
        assertEquals("Tràng Tiền Plaza", detail().getCurrentPOI().title);
        assertTrue(group.isEmpty());

        // A point near the top-left corner, away from the markers.
        tap(activity.map().viewport().fromScreenPoint(20, 20));
        assertTrue("a tap beside the markers brings the list back", list().isShown());
        list().scrollToPosition(0);
        // After scrolling back, the list must lay out at least three rows before row 2 is read.
        Program.waitUntil("the top of the list", () -> list().getChildCount() > 2);
        String row = ((TextView) list().getChildAt(2).findViewById(R.id.nearby_poi_title)).getText().toString();
        list().getChildAt(2).performClick();
        Program.waitUntil("the row's detail", () -> detail().isVisible());
        assertEquals(row, detail().getCurrentPOI().title);

    }
}
