/*
 * Exercises the POI detail panel against a started backend. It covers the fields, static map, call
 * intent, properties and photo gallery; saving and unsaving a favourite; and rating, including a
 * refused starless rating and a signed-out attempt. It also covers deleting the user's own POI
 * from a search, from the result list and with the server down, and showing a POI the server has
 * already removed. start launches signed in, or first writes a .vbd file into the data folder for
 * a signed-out run. openDetail searches from the main box and polls until the detail shows the
 * expected title. call sends requests straight to the POI service with the current token, to
 * prepare or check server state.
 */
package org.welvirel.tnd.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import org.apache.http.message.BasicHeader;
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
import org.welvirel.tnd.layers.overlays.POIFavoriteOverlay;
import org.welvirel.tnd.layers.overlays.POIOverlay;
import org.welvirel.tnd.service.ServiceControl;
import org.welvirel.tnd.view.SlidingUpPanelLayout;
import org.welvirel.tnd.view.mapstatic.MapStaticView;
import org.welvirel.tnd.view.mapstatic.MarkerOverlay;

/** POI detail; bookmark and favourites; rating; deleting one's own POI. */
@RunWith(RobolectricTestRunner.class)
public class POIDetailTest {
    /**
     * Base of the POI service; call() appends the operation name, such as RemoveBookmarkPoi or
     * GetPoiById.
     */
    private static final String POI_URL = "http://poi-service.example/POI.API/Services/PoiRestService.svc/";
    private BackendServer backend;
    private ActivityController<MainActivity> main;
    /**
     * Set by start and read by the helpers and tests.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        Program.finish(main, backend);
    }

    /** Starts the program, signed in as lan when asked, and waits for the map. */
    private void start(boolean signedIn) throws Exception {
        backend = Program.startBackend();
        // Only the signed-out run writes this .vbd file, with fixed contents, into the data folder
        // before launch.
        if (!signedIn) Files.write(new File(Program.dataFolder(), ".vbd").toPath(), "false\nfalse\n128\ntrue\n\n".getBytes(StandardCharsets.UTF_8));
        main = signedIn ? Program.launchSignedIn() : Program.launchToMain();
        activity = main.get();
    }

    /** Types the keyword into the main search box and waits for the single result's detail. */
    private View openDetail(String keyword, String title) {
        // The keyword view is opened first so the search box is available; setQuery with submit
        // true runs the search.
        activity.findViewById(R.id.view_show_keyword).performClick();
        ((SearchView) activity.findViewById(R.id.textview_type_keyword)).setQuery(keyword, true);
        // Matching the title keeps a detail left over from an earlier POI from ending the wait.
        Program.waitUntil("the detail of " + title, () -> {
            View v = detail();
            return v != null && title.equals(((TextView) v.findViewById(R.id.poi_detail_text_title)).getText().toString());
        });
        return detail();
    }

    private View detail() {
        View pager = MainScreen.getInstance().getPOIDetailScreen().getPager();
        // Null until the pager exists and holds the detail container, so callers can poll it.
        return pager == null ? null : pager.findViewById(R.id.view_poi_detail_container) == null ? null : pager;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean holds(POIFavoriteOverlay overlay, String nodeId) {
        // Before the overlay has loaded, getPOIs may be null, which counts as not holding the POI.
        return overlay.getPOIs() != null && overlay.getPOIs().stream().anyMatch(p -> p.nodeId.equals(nodeId));
    }

    /** Asks the backend as the signed-in user. */
    private JSONObject call(String name, JSONObject body) throws Exception {
        // Headers are set before every request from Settings.token, so a call made after sign-in
        // carries that session's token.
        ServiceControl.setHeaders(List.of(new BasicHeader("Authorization", Settings.token)));
        return Program.post(POI_URL + name, body);
    }

    @Test
    public void detailShowsFieldsPropertiesPhotosMapAndCalls() throws Exception {
        start(false);
        View detail = openDetail("Phở Thìn", "Phở Thìn Bờ Hồ");
        assertEquals("Nhà hàng", text(detail, R.id.poi_detail_text_category));
        String address = text(detail, R.id.poi_detail_info_address);
        // Only the start and end of the address are fixed, so its middle parts may vary.
        assertTrue(address, address.startsWith("6, Phố Trần Hưng Đạo, ") && address.endsWith("Hà Nội"));
        assertEquals("024 3885 1271", text(detail, R.id.poi_detail_info_phone));
        MapStaticView map = (MapStaticView) detail.findViewById(R.id.poi_detail_map_static);
        assertEquals(View.VISIBLE, map.getVisibility());
        // The static map is centred on the POI's longitude, checked to within 1e-9.
        assertEquals(105.8456, map.getCenter().x, 1e-9);
        assertNotNull(map.getOverlay(MarkerOverlay.class.getName()));
        // Drawing into an off-screen bitmap the size of the view makes it load its tile, which is
        // then expected as a file in the cache directory.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        StringBuilder tile = new StringBuilder(); // the view names a cached tile by the MD5 of scale_x_y.png, bytes unpadded
        for (byte b : MessageDigest.getInstance("MD5").digest("2_208146_115410.png".getBytes()))
            tile.append(Integer.toHexString(0xFF & b));
        File cached = new File(activity.getCacheDir(), tile.toString());
        // The tile is written asynchronously, so the test polls for the file.
        Program.waitUntil("the static map's tile under the POI", cached::exists);

        detail.findViewById(R.id.poi_detail_info_call).performClick();
        // The call button starts ACTION_CALL with a tel: URI built from the phone text as shown,
        // spaces kept.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:024 3885 1271", call.getData().toString());

        View more = detail.findViewById(R.id.poi_detail_info_more_group);
        // The more group becomes visible only once the full detail has loaded.
        Program.waitUntil("the full detail", () -> more.getVisibility() == View.VISIBLE);
        more.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The properties screen's text, gathered by describe, must hold the seat label and its
        // count of 60.
        String properties = Program.describe(activity.getFragmentManager().findFragmentByTag(POIDetailPropertiesScreen.TAG).getView());
        assertTrue(properties, properties.contains("Số chỗ ngồi") && properties.contains("60"));
        // Back closes the properties screen so the photo panel can be reached.
        activity.onBackPressed();

        ViewGroup photos = (ViewGroup) activity.findViewById(R.id.main_view_panel_image);
        // Photos load asynchronously into the panel, and its first child opens the gallery.
        Program.waitUntil("the photo panel", () -> photos.getChildCount() > 0);
        photos.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TouchImageScreen gallery = (TouchImageScreen) activity.getFragmentManager().findFragmentByTag(TouchImageScreen.TAG);
        ViewPager pager = (ViewPager) gallery.getView().findViewById(R.id.gallery_view_pager);
        // This POI has three photos in the gallery's pager.
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void saveButtonBookmarksAndUnbookmarksThePOI() throws Exception {
        start(true);
        for (String seeded : new String[]{"P0001", "P0013"})   // lan's seeded favourites go, so P0008 is the last one removed
            call("RemoveBookmarkPoi", new JSONObject().put("Id", seeded));
        View detail = openDetail("Bia Hơi", "Bia Hơi Hà Nội");
        // Delete stays hidden for this POI, unlike Phở Thìn, which ownerDeletesThePOI deletes as
        // the same user.
        assertEquals(View.GONE, detail.findViewById(R.id.view_poi_detail_delete).getVisibility());
        View save = detail.findViewById(R.id.view_poi_detail_save), saved = detail.findViewById(R.id.view_poi_detail_saved);
        // The save button appears only after the detail has checked whether the POI is already
        // saved.
        Program.waitUntil("the bookmark check", () -> save.getVisibility() == View.VISIBLE);
        save.performClick();
        // Save and saved swap places, and the wait needs both changes.
        Program.waitUntil("the saved mark", () -> saved.getVisibility() == View.VISIBLE && save.getVisibility() == View.GONE);
        POIFavoriteOverlay favourites = (POIFavoriteOverlay) MainScreen.getInstance().getOverlay(POIFavoriteOverlay.TAG);
        Program.waitUntil("the favourite on the map", () -> holds(favourites, "P0008"));
        // The server is asked directly, with the POI's id and category code, and must report the
        // POI as bookmarked.
        assertTrue(call("IsPoiBookmarked", new JSONObject().put("PoiId", "P0008").put("CategoryCode", 1003)).getBoolean("Value"));

        // Pressing the saved mark removes the bookmark, brings back the save button and takes the
        // marker off the favourites overlay.
        saved.performClick();
        Program.waitUntil("the save button back", () -> save.getVisibility() == View.VISIBLE);
        Program.waitUntil("the favourite off the map", () -> !holds(favourites, "P0008"));
        assertFalse(call("IsPoiBookmarked", new JSONObject().put("PoiId", "P0008").put("CategoryCode", 1003)).getBoolean("Value"));
    }

    @Test
    public void ratingBarSendsARatingThatTheDetailThenLists() throws Exception {
        start(true);
        View detail = openDetail("Phở Thìn", "Phở Thìn Bờ Hồ");
        // Statistics count as loaded when the five-star count reads 0.
        Program.waitUntil("the statistics", () -> text(detail, R.id.poi_detail_comment_rating_5star_text).equals("0"));
        // A fixed 500 ms pause lets the rating list finish loading; the condition turns true only
        // once that time has passed.
        long settled = System.currentTimeMillis() + 500;
        Program.waitUntil("the ratings", () -> System.currentTimeMillis() > settled);
        // No rating comment is shown before this user has rated.
        assertEquals(View.GONE, detail.findViewById(R.id.poi_detail_rating_comment).getVisibility());
        RatingBar bar = (RatingBar) detail.findViewById(R.id.poi_detail_comment_user_rating);
        // Rating with four stars opens the comment dialog, where text is typed and sent.
        rate(bar, 4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dlg_comment)).setText("Phở ngon");
        dialog.findViewById(R.id.dlg_button_comment_send).performClick();
        Program.waitUntil("the new rating in the list", () -> Program.describe(detail).contains("Phở ngon"));
        // The counts confirm the new rating landed in the four-star bucket only.
        assertEquals("1", text(detail, R.id.poi_detail_comment_rating_4star_text));
        assertEquals("0", text(detail, R.id.poi_detail_comment_rating_5star_text));

        // Rating again opens a second dialog, whose stars are then set to zero before sending.
        rate(bar, 1);
        AlertDialog zero = (AlertDialog) ShadowDialog.getLatestDialog();
        RatingBar stars = (RatingBar) zero.findViewById(R.id.dlg_ratingbar);
        stars.setRating(0);   // the backend refuses a rating without stars
        zero.findViewById(R.id.dlg_button_comment_send).performClick();
        Program.waitUntil("the refusal", () -> "Your vote was not accepted".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ratingSignedOutAsksToSignIn() throws Exception {
        start(false);
        View detail = openDetail("Phở Thìn", "Phở Thìn Bờ Hồ");
        rate((RatingBar) detail.findViewById(R.id.poi_detail_comment_user_rating), 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Signed out, rating only raises a toast; no dialog is opened.
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Moves the rating bar the way a user does, a star at a time. */
    private static void rate(RatingBar bar, int stars) {
        // Key events go through the bar's own handling, as a user's would, so each DPAD_RIGHT
        // press adds one step of rating.
        for (int i = 0; i < stars; i++) bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    private void confirmDelete(View detail) {
        // Delete asks for confirmation, and the positive button of the latest dialog confirms it.
        detail.findViewById(R.id.view_poi_detail_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void ownerDeletesThePOI() throws Exception {
        start(true);
        confirmDelete(openDetail("Phở Thìn", "Phở Thìn Bờ Hồ"));
        Program.waitUntil("the POI to be gone", () -> {
            try {
                // The POI counts as gone once GetPoiById reports IsSuccess false; a reply without
                // IsSuccess counts as still there, and a failed request below means keep polling.
                return !call("GetPoiById", new JSONObject().put("PoiId", "P0002").put("CategoryCode", 1001)).optBoolean("IsSuccess", true);
            } catch (Exception e) {
                return false;
            }
        });
        // After a successful delete the sliding result panel closes and the POI overlay is
        // emptied.
        Program.waitUntil("the result panel to close", () -> !((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_panel_layout)).isPaneVisible());
        assertTrue(((POIOverlay) MainScreen.getInstance().getOverlay(POIOverlay.TAG)).isEmpty());
    }

    @Test
    public void aPOIDeletedFromTheListsDetailLeavesMapAndList() throws Exception {
        start(true);
        Program.searchFor(activity, "Cà phê");
        View list = activity.findViewById(R.id.poi_list_recyclerview);
        java.util.ArrayList<View> rows = new java.util.ArrayList<>();
        list.findViewsWithText(rows, "Cộng Cà phê Tràng Tiền", View.FIND_VIEWS_WITH_TEXT);
        // The text search returns the text view; the loop climbs to the row that is a direct child
        // of the list, which is the view that takes the click.
        View row = rows.get(0);
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        // P0006 is the café just clicked, so the detail must be showing it before the delete.
        Program.waitUntil("the row's detail", () -> detail() != null && MainScreen.getInstance().getPOIDetailScreen().getCurrentPOI().nodeId.equals("P0006"));
        confirmDelete(detail());
        POIOverlay markers = (POIOverlay) MainScreen.getInstance().getOverlay(POIOverlay.TAG);
        Program.waitUntil("the POI off the map", () -> markers.getPOIs().stream().noneMatch(p -> p.nodeId.equals("P0006")));
        // Exactly two markers remain after the café is removed.
        assertEquals(2, markers.getPOIs().size());
        View map = activity.findViewById(R.id.mapview);   // a tap beside the markers brings the list back
        long t = SystemClock.uptimeMillis();
        // A down and an up at (1, 1), 50 ms apart, make a tap near the map's corner.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Program.waitUntil("the list", list::isShown);
        String shown = Program.describe(list);
        // The list comes back with the other café and without the deleted one.
        assertTrue(shown, shown.contains("Cà phê Giảng") && !shown.contains("Cộng Cà phê Tràng Tiền"));
    }

    @Test
    public void deleteThatDoesNotReachTheServerKeepsThePOI() throws Exception {
        start(true);
        View detail = openDetail("Phở Thìn", "Phở Thìn Bờ Hồ");
        // Stopping the backend before confirming makes the delete request fail.
        backend.stop();
        confirmDelete(detail);
        View progress = MainScreen.getInstance().getPOIDetailScreen().getView().findViewById(R.id.poi_detail_progressbar);
        // The progress bar going back to GONE marks the end of the delete attempt.
        Program.waitUntil("the delete to end", () -> progress.getVisibility() == View.GONE);
        assertTrue(((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_panel_layout)).isPaneVisible());
        // The panel stays open and the POI is still the overlay's first marker.
        assertEquals("P0002", ((POIOverlay) MainScreen.getInstance().getOverlay(POIOverlay.TAG)).getPOIs().get(0).nodeId);
    }

    @Test
    public void detailOfAPOIGoneFromTheServerStillShows() throws Exception {
        start(true);
        Program.searchFor(activity, "Cà phê");
        call("DeletePoi", new JSONObject().put("PoiId", "P0006").put("CategoryCode", 1002));   // its statistics now fail
        java.util.ArrayList<View> rows = new java.util.ArrayList<>();
        View list = activity.findViewById(R.id.poi_list_recyclerview);
        list.findViewsWithText(rows, "Cộng Cà phê Tràng Tiền", View.FIND_VIEWS_WITH_TEXT);
        // Same row search as in the list-delete test: from the matching text up to the list's
        // direct child.
        View row = rows.get(0);
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        Program.waitUntil("the row's detail", () -> detail() != null && MainScreen.getInstance().getPOIDetailScreen().getCurrentPOI().nodeId.equals("P0006"));
        // After 500 ms for the detail's requests, including the failing statistics, the detail
        // screen must still be visible.
        long settled = System.currentTimeMillis() + 500;
        Program.waitUntil("the detail's requests", () -> System.currentTimeMillis() > settled);
        assertTrue(MainScreen.getInstance().getPOIDetailScreen().isVisible());
    }
}
