package org.welvirel.tnd.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.data.mymap.MyMap;

/** What is here: a long press on the map gives the address; the point is saved and removed. */
@RunWith(RobolectricTestRunner.class)
public class WhatIsHereTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        Program.finish(main, backend);
    }

    /** What the backend lists for the signed-in user under a service, e.g. one map's points. */
    static JSONArray list(String service, String key, long id) throws Exception {
        return Program.post("http://maps.service.example/POI.API/Services/" + service, new JSONObject().put(key, id)).getJSONArray("List");
    }

    /** The titles of the points the backend holds in a map. */
    private static String savedTitles(long myMapId) throws Exception {
        JSONArray list = list("PoiService.svc/rest/GetAllMMCoorByMId", "MyMapID", myMapId);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.length(); i++) titles.append(list.getJSONObject(i).getString("ObjectTitle")).append(';');
        return titles.toString();
    }

    /** Starts the program signed in as lan, through a settings file holding a fresh token. */
    static ActivityController<MainActivity> startSignedIn() throws Exception {
        ActivityController<MainActivity> main = Program.launchSignedIn();
        Program.waitUntil("the user's maps", () -> !main.get().getUserInfo().myMapManager.getMyMap().isEmpty());
        return main;
    }

    /** The text of a view while it is shown, else "". */
    static String shown(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view != null && view.isShown() ? view.getText().toString() : "";
    }

    /**
     * The user moves the map to the old quarter and holds a finger on its middle until the long
     * press fires, then lifts it; the detail of the point opens with its address.
     */
    static void longPressMapMiddle(MainActivity activity) {
        longPressAt(activity, 21.026, 105.85);
        Program.waitUntil("the address of the point", () -> shown(activity, R.id.poi_detail_info_address).contains("Phố"));
    }

    /** The user holds a finger on the middle of the map, put at the place, until the long press fires, then lifts it. */
    static void longPressAt(MainActivity activity, double latitude, double longitude) {
        activity.map().setMapPosition(latitude, longitude, 1 << 16);
        View mapView = activity.findViewById(R.id.mapview);
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Far from every street the backend refuses the address: the panel leaves its loading page for the point. */
    @Test
    public void longPressTheBackendCannotPlaceEndsTheLoadingPage() throws Exception {
        backend = Program.startBackend();
        main = Program.launchToMain();
        MainActivity activity = main.get();
        longPressAt(activity, 21.1, 105.85);
        Program.waitUntil("the point's page", () -> activity.findViewById(R.id.poi_detail_info_save_point) != null
                && activity.findViewById(R.id.poi_detail_info_save_point).isShown());
        assertEquals("Point on map", shown(activity, R.id.poi_detail_text_title));
        assertEquals("", shown(activity, R.id.poi_detail_info_address));
    }

    @Test
    public void longPressGivesTheAddressAndThePointIsSavedAndRemoved() throws Exception {
        backend = Program.startBackend();
        main = startSignedIn();
        MainActivity activity = main.get();
        long myMapId = activity.getUserInfo().myMapManager.getMyMap().get(0).myMapId;
        longPressMapMiddle(activity);

        activity.findViewById(R.id.poi_detail_info_save_point).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dlg_add_new_point_point_name)).setText("Chỗ gửi xe");
        ((Spinner) dialog.findViewById(R.id.dlg_add_new_point_spinner)).setSelection(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.waitUntil("the point to be saved", () -> !dialog.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.poi_detail_info_save_point_image_saved).getVisibility());
        assertTrue(savedTitles(myMapId), savedTitles(myMapId).contains("Chỗ gửi xe;"));

        activity.findViewById(R.id.poi_detail_info_save_point).performClick();
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.waitUntil("the point to be removed", () -> !remove.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.poi_detail_info_save_point_image_not_save).getVisibility());
        assertTrue(savedTitles(myMapId), !savedTitles(myMapId).contains("Chỗ gửi xe;"));
    }

    @Test
    public void pointSavedIntoANewMap() throws Exception {
        backend = Program.startBackend();
        main = startSignedIn();
        MainActivity activity = main.get();
        int maps = activity.getUserInfo().myMapManager.getMyMap().size();
        longPressMapMiddle(activity);

        activity.findViewById(R.id.poi_detail_info_save_point).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.dlg_add_new_point_spinner)).setSelection(maps);
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = dialog.findViewById(R.id.dlg_add_new_point_my_map_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("Quán quen");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.waitUntil("the point to be saved", () -> !dialog.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.poi_detail_info_save_point_image_saved).getVisibility());
        MyMap map = activity.getUserInfo().myMapManager.getMyMap().get(maps);
        assertEquals("Quán quen", map.title);
        assertEquals("Point on map;", savedTitles(map.myMapId));
    }
}
