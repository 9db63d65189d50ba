/*
 * Drives the main screen's map tools end to end under Robolectric, signed in against a started
 * backend. The single test checks the home and work markers and the route drawn between them. It
 * then checks the my-location button twice: with no fix it opens a dialog leading to location
 * settings, and with a fix it centres the map. Last come the compass and zoom to fit. No GL thread
 * runs, so animate() steps the map's private frame preparation by reflection to let animated moves
 * finish before positions are read. tearDown passes both fields to Program.finish, so the test
 * must set them first.
 */
package org.welvirel.tnd.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.layers.overlays.POIOverlay;
import org.welvirel.tnd.layers.overlays.UserInfoOverlay;
import org.welvirel.tnd.layers.overlays.location.LocationDialog;
import org.welvirel.tnd.layers.overlays.location.LocationHandler;

/** Map tools: my location (a dialog when there is no fix), compass reset, zoom to fit, home / work markers. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        Program.finish(main, backend);
    }

    /** Runs the map's animations to their end, as the renderer's frames would (no GL thread here). */
    static void animate(Map map) throws Exception {
        // prepareFrame is private in Map, so it is looked up by name and made accessible;
        // getDeclaredMethod throws NoSuchMethodException if the map class has no such method.
        Method prepareFrame = Map.class.getDeclaredMethod("prepareFrame");
        prepareFrame.setAccessible(true);
        // Forty frames 50 ms apart cover 2000 ms of simulated time; an animation longer than that
        // would still be running when the assertions read the position.
        for (int i = 0; i < 40; i++) {
            // frametime stands in for the renderer's clock: step 0 sees now, step 3 sees now + 150
            // ms, so animations see time pass even though the loop itself runs at once.
            MapRenderer.frametime = System.currentTimeMillis() + 50 * i;
            prepareFrame.invoke(map);
            // Idling the main looper for the same 50 ms lets tasks posted or delayed by the frame
            // run before the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void myLocationCompassZoomFitAndHomeWork() throws Exception {
        backend = Program.startBackend();
        main = Program.launchSignedIn();
        MainActivity activity = main.get();
        MainScreen screen = MainScreen.getInstance();
        Map map = activity.map();
        ItemizedLayer places = (ItemizedLayer) ((UserInfoOverlay) screen.getMapLayers().getOverlay(UserInfoOverlay.TAG)).getMarkersLayer();
        // Exactly two markers, the signed-in user's home and work places, are expected once the
        // user info has loaded.
        assertEquals(2, places.getItemList().size());

        // lan's frequent route, from home to work, is drawn on both path layers
        UserInfoOverlay user = (UserInfoOverlay) screen.getMapLayers().getOverlay(UserInfoOverlay.TAG);
        List<GeoPoint> route = ((PathLayer) user.getPathLayer()).getPoints();
        // More than two points means a real route rather than a straight line between the two
        // ends, and both the line and its border layer must be switched on.
        assertTrue(route.size() > 2 && user.getPathLayer().isEnabled() && user.getPathBorderLayer().isEnabled());
        // The border layer must hold the same points, so the outline follows the line exactly.
        assertEquals(route, ((PathLayer) user.getPathBorderLayer()).getPoints());
        // The ends are compared by distance within 1e-4 rather than by equals, so a route point
        // close to the stored home need not match it exactly.
        assertTrue(route.get(0).distance(activity.getUserInfo().homeLocation.geoPoint) < 1e-4);
        assertTrue(route.get(route.size() - 1).distance(activity.getUserInfo().workLocation.geoPoint) < 1e-4);

        // no fix: the dialog offers the location settings
        activity.findViewById(R.id.main_view_my_location).performClick();
        // The click's work is posted to the main looper, which is idled before the latest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LocationDialog);
        // The positive button should start the system location settings screen, read back from the
        // shadow's queue of started activities.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // a fix: location is shown and the map goes there
        LocationManager locations = activity.getSystemService(LocationManager.class);
        // These coordinates, 21.0 and 105.8, are checked below against the map centre within 1e-6
        // degrees.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.0);
        fix.setLongitude(105.8);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The provider is enabled and the fix planted as its last known location, so the button
        // finds it without waiting for an update.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        activity.findViewById(R.id.main_view_my_location).performClick();
        // Switching the handler to SHOW happens asynchronously, so the test polls rather than
        // idling once.
        Program.waitUntil("my location shown", () -> screen.getMapLayers().getLocationHandler().getMode() == LocationHandler.Mode.SHOW);
        assertEquals(21.0, map.getMapPosition().getLatitude(), 1e-6);
        assertEquals(105.8, map.getMapPosition().getLongitude(), 1e-6);

        // with location on, the button brings the map back to the fix
        map.setMapPosition(20.0, 105.0, 1 << 10);
        // The map was just moved away to 20.0, 105.0 at scale 1 << 10 = 1024, so this second click
        // has to animate it back, and animate() finishes that move before the centre is read.
        activity.findViewById(R.id.main_view_my_location).performClick();
        animate(map);
        assertEquals(21.0, map.getMapPosition().getLatitude(), 1e-6);
        assertEquals(105.8, map.getMapPosition().getLongitude(), 1e-6);

        // the compass turns the map back north
        map.setMapPosition(map.getMapPosition().setBearing(40));
        // The bearing was set to 40 just above; the compass click animates it back to 0, checked
        // within 0.01.
        activity.findViewById(R.id.compass).performClick();
        animate(map);
        assertEquals(0, map.getMapPosition().bearing, 0.01);

        // zoom to fit frames the search results
        Program.searchFor(activity, "bảo tàng");
        // The search results are put on the POI overlay, looked up by its tag.
        POIOverlay results = (POIOverlay) screen.getMapLayers().getOverlay(POIOverlay.TAG);
        // Results arrive asynchronously, and the wait requires exactly two of them before the map
        // is moved.
        Program.waitUntil("the results", () -> results.getPOIs() != null && results.getPOIs().size() == 2);
        // Moving far out first means zoom to fit has to both recentre and zoom in.
        map.setMapPosition(20.0, 105.0, 1 << 10);
        activity.findViewById(R.id.main_view_zoom_fit).performClick();
        animate(map);
        // getBoundingBox(0) gives the visible area, and each result point must lie inside it.
        BoundingBox shown = map.getBoundingBox(0);
        for (POI poi : results.getPOIs()) assertTrue(shown.contains(poi.geoPoint));
        // A zoom level above 14 shows the fit zoomed in on the results, not just widened enough to
        // include them from the far-out start.
        assertTrue(map.getMapPosition().zoomLevel > 14);
    }
}
