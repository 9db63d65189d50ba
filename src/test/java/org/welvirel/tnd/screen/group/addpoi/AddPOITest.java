/*
 * Drives the add-POI wizard of a Robolectric-run MainActivity against a local backend and checks
 * both the screens and what the backend stores. Most tests start through startSignedIn, which
 * launches the activity signed in and feeds the LocationManager a GPS fix. They then open the add
 * screen with openAdd and step through its pager with next, which clicks the next button and
 * advances the main looper. Gallery is registered under the media store authority in the photo
 * tests, so the app's gallery query and scan call get one photo whose path the test sets in a
 * static field before picking. Finished POIs are read back through call, posting to the backend's
 * POI service.
 */
package org.welvirel.tnd.screen.group.addpoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.screen.MainScreen;

/** Add a POI from the map's add button. */
@RunWith(RobolectricTestRunner.class)
public class AddPOITest {
    /**
     * Set by startSignedIn or the test itself and handed to Program.finish in tearDown.
     */
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() throws Exception {
        Program.finish(main, backend);
    }

    private JSONObject call(String service, JSONObject body) throws Exception {
        // Posts the JSON body to the named POI service method and returns the parsed reply, e.g.
        // GetPoiById with a PoiId.
        return Program.post("http://maps.example/POI.API/Services/PoiRestService.svc/" + service, body);
    }

    /** Starts signed in as lan, with a location fix by the restaurants on Trần Hưng Đạo. */
    private MainActivity startSignedIn() throws Exception {
        backend = Program.startBackend();
        main = Program.launchSignedIn();
        MainActivity activity = main.get();
        // The fix needs a time and an accuracy as well as coordinates. Without any fix, the add
        // entry refuses to open, as withoutALocationFixAddingSaysSo shows.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.0199);
        fix.setLongitude(105.8470);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager delivers the fix to the listeners the activity registered;
        // idling runs those callbacks before the test continues.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up at (1,1), 50 ms apart, land inside the view's top-left corner and count as a
        // short tap rather than a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Half a second of idle lets the click handler and any fragment change or animation it
        // posts finish before the caller looks again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** The visible category cell with the given name. */
    static View cell(View root, String name) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Collects every view under root whose text contains the name; the first match's parent is
        // the clickable cell, and an empty result makes get(0) throw.
        root.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        return (View) found.get(0).getParent();
    }

    /** The phone's media store: a gallery of one photo, and the scan that hands a new photo file a content address. */
    public static class Gallery extends android.content.ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; the test sets the path after
         * writing the photo file and before the picker queries.
         */
        static String photo;

        @Override public boolean onCreate() { return true; }
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            // The scan call always answers with the same content address, whatever method or file
            // it is given.
            out.putParcelable(android.content.Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/images/media/2"));
            return out;
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its arguments, gets one row: id 1 and the path in photo, so
            // the picker grid has exactly one cell.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{1, photo});
            return cursor;
        }
    }

    static void next(View root) {
        root.findViewById(R.id.button_add_poi_next).performClick();
        // Clicking alone only queues the page change; the idle lets the pager settle so the next
        // lookups see the new page.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** Opens the add screen from the add button's default entry. */
    private static View openAdd(MainActivity activity) {
        // The add button must be tapped first to show its entries; the default entry then opens
        // the add screen.
        tap(activity.findViewById(R.id.main_view_add_poi));
        activity.findViewById(R.id.main_view_add_poi_default).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // The add screen is the fragment in the main container once the transaction has run.
        View root = activity.getFragmentManager().findFragmentById(R.id.main_container).getView();
        // The next button stays disabled until the categories load, so waiting on it makes the
        // first page ready to use.
        Program.waitUntil("the categories", () -> root.findViewById(R.id.button_add_poi_next).isEnabled());
        return root;
    }

    @Test
    public void addsAPOIWithAPhoto() throws Exception {
        // Registering before the activity starts means every media store query from the app
        // reaches Gallery.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        MainActivity activity = startSignedIn();
        View root = openAdd(activity);
        tap(cell(root, "Cà phê"));
        root.findViewById(R.id.button_add_poi_next).performClick();
        // The no-nearby view going away means the nearby list has entries; the describe check then
        // confirms one of the expected seeded names.
        Program.waitUntil("the nearby POIs", () -> root.findViewById(R.id.ap_list_pois_no_nearby).getVisibility() == View.GONE);
        assertTrue(Program.describe(root).contains("nearby_poi_title: Cộng Cà phê Tràng Tiền"));
        next(root);

        ((TextView) root.findViewById(R.id.editview_ap_poi_info_title)).setText("Cà phê Lan");
        ((TextView) root.findViewById(R.id.editview_ap_poi_info_number)).setText("50");
        ((TextView) root.findViewById(R.id.editview_ap_poi_info_phone)).setText("024 3999 0000");
        next(root);

        File photo = new File(activity.getCacheDir(), "lan.jpg");
        // An 8×8 RGB image written as JPEG gives a real, readable file for the picker and the
        // later upload.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Gallery.photo = photo.getAbsolutePath();
        root.findViewById(R.id.view_ap_add_image_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_image_from_gallery).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        PhotoPickerScreen picker = (PhotoPickerScreen) activity.getFragmentManager().findFragmentById(R.id.main_container);
        GridView grid = picker.getView().findViewById(R.id.photo_picker_grid_view);
        // The one grid cell is the photo Gallery returned; clicking it marks it chosen before the
        // picker's button hands it back.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        picker.getView().findViewById(R.id.photo_picker_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        next(root);

        Program.waitUntil("the template fields", () -> root.findViewById(R.id.view_ap_poi_info_detail_content).getVisibility() == View.VISIBLE);
        android.view.ViewGroup fields = root.findViewById(R.id.view_ap_poi_info_detail_content);
        ((android.view.ViewGroup) fields.getChildAt(0)).getChildAt(0).performClick();   // the opening time
        shadowOf(Looper.getMainLooper()).idle();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting 7:30 here is what the stored value checked below must show as 07:30 AM.
        time.updateTime(7, 30);
        time.getButton(android.app.TimePickerDialog.BUTTON_POSITIVE).performClick();
        ((TextView) fields.getChildAt(fields.getChildCount() - 1)).setText("30");
        next(root);
        ListView utilities = root.findViewById(R.id.listview_ap_poi_info_utility_data);
        // The first utility row is Wifi, which the stored properties later show as true.
        utilities.performItemClick(utilities.getChildAt(0), 0, 0);
        next(root);

        assertEquals("Cà phê Lan", ((TextView) root.findViewById(R.id.review_group_basic_title)).getText().toString());
        // The address begins with the house number typed earlier, then the street taken from the
        // location fix.
        assertTrue(((TextView) root.findViewById(R.id.review_group_basic_address)).getText().toString().startsWith("50, Phố Trần Hưng Đạo"));
        root.findViewById(R.id.button_add_poi_prev).performClick();
        // Going back a page and forward again must not add the chosen photo twice, so the holder
        // still has one child.
        next(root);
        assertEquals(1, ((android.view.ViewGroup) root.findViewById(R.id.review_group_images_holder)).getChildCount());
        // On the review page the next button submits the POI.
        root.findViewById(R.id.button_add_poi_next).performClick();
        // The detail screen's current POI can be null until the new POI loads, so the null check
        // keeps the wait from throwing.
        Program.waitUntil("the new POI to be shown", () -> "Cà phê Lan".equals(MainScreen.getInstance().getPOIDetailScreen().getCurrentPOI() == null ? null
                : MainScreen.getInstance().getPOIDetailScreen().getCurrentPOI().title));
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        assertEquals("024 3999 0000", MainScreen.getInstance().getPOIDetailScreen().getCurrentPOI().phone);
        // After a successful submit the add screen's fragment is removed, not only hidden.
        assertEquals(null, activity.getFragmentManager().findFragmentByTag(AddPOIScreen.TAG));
        // The new POI is expected under the id P0033 in the backend.
        JSONObject added = call("GetPoiById", new JSONObject().put("PoiId", "P0033")).getJSONObject("Value");
        assertEquals("lan", added.getString("UserName"));
        assertEquals(1002, added.getInt("CategoryCode"));
        assertEquals("Phố Trần Hưng Đạo", added.getString("Street"));
        org.json.JSONArray props = added.getJSONArray("AdditionalProperties");
        // The third property is the opening time; its date and seconds are not fixed, so only the
        // hour, minute and AM part are matched, e.g. 01/01/2000 07:30:00 AM.
        String open = props.getJSONObject(2).getString("Value");   // kept as the seeded times are, e.g. 01/01/2000 06:00:00 AM
        assertTrue(open, open.matches("\\d\\d/\\d\\d/\\d{4} 07:30:\\d\\d AM"));
        // With the time removed, the remaining properties, Wifi and Seats, can be compared as an
        // exact JSON string.
        props.remove(2);
        assertEquals("[{\"Name\":\"Wifi\",\"DisplayName\":\"Wifi miễn phí\",\"Type\":1,\"Value\":\"true\"},"
                + "{\"Name\":\"Seats\",\"DisplayName\":\"Số chỗ ngồi\",\"Type\":2,\"Value\":\"30\"}]", props.toString());
        // The photo upload and the bookmark finish after the POI is shown, so the backend is
        // polled until both appear.
        Program.waitUntil("the photo upload and the bookmark", () -> {
            try {
                JSONObject now = call("GetPoiById", new JSONObject().put("PoiId", "P0033")).getJSONObject("Value");
                return now.getJSONArray("Photos").length() == 1 && now.getBoolean("IsBookmarked");
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so a failed call ends the wait as an
                // assertion failure.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void finishOnTheDetailPageKeepsWhatWasTyped() throws Exception {
        View root = openAdd(startSignedIn());
        tap(cell(root, "Cà phê"));
        next(root);
        Program.waitUntil("the nearby POIs", () -> root.findViewById(R.id.ap_list_pois_no_nearby).getVisibility() == View.GONE);
        next(root);
        ((TextView) root.findViewById(R.id.editview_ap_poi_info_title)).setText("Cà phê Lan");
        // Two steps pass the basic info and the photo page without adding a photo.
        next(root);
        next(root);
        Program.waitUntil("the template fields", () -> root.findViewById(R.id.view_ap_poi_info_detail_content).getVisibility() == View.VISIBLE);
        android.view.ViewGroup fields = root.findViewById(R.id.view_ap_poi_info_detail_content);
        ((TextView) fields.getChildAt(fields.getChildCount() - 1)).setText("30");   // the seats
        // Finish from the detail page jumps ahead without visiting the utilities page; the next
        // click below then submits.
        root.findViewById(R.id.button_add_poi_finish).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        root.findViewById(R.id.button_add_poi_next).performClick();
        Program.waitUntil("the new POI to be shown", () -> MainScreen.getInstance().getPOIDetailScreen().getCurrentPOI() != null
                && "Cà phê Lan".equals(MainScreen.getInstance().getPOIDetailScreen().getCurrentPOI().title));
        org.json.JSONArray props = call("GetPoiById", new JSONObject().put("PoiId", "P0033")).getJSONObject("Value").getJSONArray("AdditionalProperties");
        // The seat count typed just before Finish reaches the backend, so leaving the page that
        // way keeps the field's text.
        assertTrue(props.toString(), props.toString().contains("{\"Name\":\"Seats\",\"DisplayName\":\"Số chỗ ngồi\",\"Type\":2,\"Value\":\"30\"}"));
    }

    @Test
    public void theCameraButtonAsksForAPhoto() throws Exception {
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        MainActivity activity = startSignedIn();
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Without a resolvable activity for the capture intent, the camera entry would have no app
        // to start; this entry gives it one.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tap(activity.findViewById(R.id.main_view_add_poi));
        activity.findViewById(R.id.main_view_add_poi_camera).performClick();
        // The capture request is recorded by the shadow rather than run, so its intent can be
        // inspected directly.
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        assertTrue(started.hasExtra(MediaStore.EXTRA_OUTPUT));
        String[] taken = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).list();
        // The app creates the output file before starting the camera; its name starts with VBD_
        // and ends with .jpg in the public pictures folder.
        assertTrue(java.util.Arrays.stream(taken).anyMatch(name -> name.startsWith("VBD_") && name.endsWith(".jpg")));
    }

    @Test
    public void withoutALocationFixAddingSaysSo() throws Exception {
        backend = Program.startBackend();
        main = Program.launchSignedIn();
        MainActivity activity = main.get();
        tap(activity.findViewById(R.id.main_view_add_poi));
        activity.findViewById(R.id.main_view_add_poi_default).performClick();
        // No location was simulated, so the default entry answers with a toast and no add screen
        // appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("My location or Point doesn't exist", ShadowToast.getTextOfLatestToast());
        assertEquals(null, activity.getFragmentManager().findFragmentByTag(AddPOIScreen.TAG));
    }

    @Test
    public void aNameIsRequired() throws Exception {
        View root = openAdd(startSignedIn());
        // Clicking next without tapping a cell keeps the category selected by default.
        next(root);   // the default category
        Program.waitUntil("the nearby POIs", () -> root.findViewById(R.id.ap_list_pois_no_nearby).getVisibility() == View.GONE);
        next(root);
        next(root);
        assertTrue(EditPOITest.shows(root, "Enter the name"));
        // Index 2 is the basic info page (category is 0, nearby is 1); the missing name keeps the
        // pager there.
        assertEquals(2, ((android.support.v4.view.ViewPager) root.findViewById(R.id.viewpager_add_poi_screen)).getCurrentItem());
    }

    @Test
    public void aNearbyPOIShowsItsDetailAndBackReturnsToTheList() throws Exception {
        MainActivity activity = startSignedIn();
        View root = openAdd(activity);
        next(root);
        Program.waitUntil("the nearby POIs", () -> root.findViewById(R.id.ap_list_pois_no_nearby).getVisibility() == View.GONE);
        View row = cell(root, "Phở Thìn Bờ Hồ");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        tap(row);
        assertEquals("Phở Thìn Bờ Hồ", MainScreen.getInstance().getPOIDetailScreen().getCurrentPOI().title);
        // Opening a nearby POI hides the add screen rather than removing it, so its state survives
        // the detail view.
        assertTrue(activity.getFragmentManager().findFragmentByTag(AddPOIScreen.TAG).isHidden());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(activity.getFragmentManager().findFragmentByTag(AddPOIScreen.TAG).isVisible());
        // Back returns to the nearby list, whose next button reads Create New POI.
        assertEquals("Create New POI", ((TextView) root.findViewById(R.id.button_add_poi_next)).getText().toString());
    }
}
