package org.welvirel.tnd.screen.group.addpoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.widget.GridView;
import org.robolectric.shadows.ShadowDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.service.ServiceControl;

/** J17 add a POI from the map's add button. */
@RunWith(RobolectricTestRunner.class)
public class AddPOITest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;
    private String token;

    @After
    public void tearDown() {
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
        backend.stop();
        System.clearProperty("tnd.server");
    }

    private JSONObject call(String service, JSONObject body) throws Exception {
        return ServiceControl.convertResponseToJSON(ServiceControl.doPost(
                "http://maps.example/POI.API/Services/PoiRestService.svc/" + service, body)).getJSONObject(0);
    }

    /** Starts signed in as lan, with a location fix by the restaurants on Trần Hưng Đạo. */
    private MainActivity startSignedIn() throws Exception {
        backend = Program.startBackend();
        JSONObject login = new JSONObject().put("Username", "lan").put("Password", "matkhau123");
        token = ServiceControl.convertResponseToJSON(ServiceControl.doPost(
                "http://maps.service.example/POI.VDMS/Service/AuthenticationService.svc/rest/Login", login))
                .getJSONObject(0).getString("Token");
        Files.write(new File(Program.dataFolder(), ".vbd").toPath(),
                ("false\nfalse\n128\ntrue\n" + token + "\n").getBytes(StandardCharsets.UTF_8));
        main = Program.launchToMain();
        MainActivity activity = main.get();
        Program.waitUntil("the user", () -> activity.getUserInfo() != null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.0199);
        fix.setLongitude(105.8470);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** The visible category cell with the given name. */
    static View cell(View root, String name) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        return (View) found.get(0).getParent();
    }

    /** The phone's gallery: one photo. */
    public static class Gallery extends android.content.ContentProvider {
        static String photo;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{1, photo});
            return cursor;
        }
    }

    static void next(View root) {
        root.findViewById(R.id.button_add_poi_next).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    @Test
    public void addsAPOIWithAPhoto() throws Exception {
        MainActivity activity = startSignedIn();
        tap(activity.findViewById(R.id.main_view_add_poi));
        activity.findViewById(R.id.main_view_add_poi_default).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        AddPOIScreen screen = (AddPOIScreen) activity.getFragmentManager().findFragmentById(R.id.main_container);
        View root = screen.getView();
        tap(cell(root, "Cà phê"));
        root.findViewById(R.id.button_add_poi_next).performClick();
        Program.waitUntil("the nearby POIs", () -> root.findViewById(R.id.ap_list_pois_no_nearby).getVisibility() == View.GONE);
        assertTrue(Program.describe(root).contains("nearby_poi_title: Cộng Cà phê Tràng Tiền"));
        next(root);

        ((TextView) root.findViewById(R.id.editview_ap_poi_info_title)).setText("Cà phê Lan");
        ((TextView) root.findViewById(R.id.editview_ap_poi_info_number)).setText("50");
        ((TextView) root.findViewById(R.id.editview_ap_poi_info_phone)).setText("024 3999 0000");
        next(root);

        File photo = new File(activity.getCacheDir(), "lan.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Gallery.photo = photo.getAbsolutePath();
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        root.findViewById(R.id.view_ap_add_image_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_image_from_gallery).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        PhotoPickerScreen picker = (PhotoPickerScreen) activity.getFragmentManager().findFragmentById(R.id.main_container);
        GridView grid = picker.getView().findViewById(R.id.photo_picker_grid_view);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        picker.getView().findViewById(R.id.photo_picker_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        next(root);

        Program.waitUntil("the template fields", () -> root.findViewById(R.id.view_ap_poi_info_detail_content).getVisibility() == View.VISIBLE);
        System.out.println(Program.describe(root));
        next(root);
        System.out.println(Program.describe(root));
        next(root);
        System.out.println(Program.describe(root));
    }
}
