package org.welvirel.tnd.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.layers.overlays.MyMapOverlay;
import org.welvirel.tnd.layers.overlays.POIFavoriteOverlay;
import org.welvirel.tnd.screen.MainScreen;
import org.welvirel.tnd.service.ServiceControl;

/** J2 session restore from the settings file; J7 sign out and exit. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
        backend.stop();
        System.clearProperty("tnd.server");
        Settings.token = "";
        ServiceControl.setHeaders(null);
    }

    /** Starts the program with a settings file that holds the token of a fresh sign-in. */
    private MainActivity startSignedIn() throws Exception {
        backend = Program.startBackend();
        JSONObject login = new JSONObject().put("Username", "lan").put("Password", "matkhau123");
        String token = ServiceControl.convertResponseToJSON(ServiceControl.doPost(
                "http://maps.service.example/POI.VDMS/Service/AuthenticationService.svc/rest/Login", login))
                .getJSONObject(0).getString("Token");
        Files.write(new File(Program.dataFolder(), ".vbd").toPath(),
                ("false\nfalse\n128\ntrue\n" + token + "\n").getBytes(StandardCharsets.UTF_8));
        main = Program.launchToMain();
        MainActivity activity = main.get();
        Program.waitUntil("the user's maps", () -> activity.getUserInfo() != null
                && activity.getUserInfo().myMapManager != null
                && activity.findViewById(R.id.view_menu_layer_manager).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void savedTokenBringsBackTheUser() throws Exception {
        MainActivity activity = startSignedIn();
        assertEquals("Nguyễn Thị Lan", ((TextView) activity.findViewById(R.id.textview_menu_username)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_menu_email).getVisibility());
        assertFalse(activity.getUserInfo().myMapManager.getMyMap().isEmpty());
        assertFalse(activity.getUserInfo().myMapManager.getRouteMyMap().isEmpty());
        MainScreen screen = MainScreen.getInstance();
        Program.waitUntil("favourites on the map", () -> !((POIFavoriteOverlay) screen.getMapLayers().getOverlay(POIFavoriteOverlay.TAG)).isEmpty());
        assertFalse(((MyMapOverlay) screen.getMapLayers().getOverlay(MyMapOverlay.TAG)).isEmpty());
    }

    @Test
    public void signOutClearsTheUserAndExitSavesTheSettings() throws Exception {
        MainActivity activity = startSignedIn();
        activity.findViewById(R.id.view_menu_log_out).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", Settings.token);
        assertEquals(View.GONE, activity.findViewById(R.id.view_menu_log_out).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textview_menu_email).getVisibility());
        MainScreen screen = MainScreen.getInstance();
        assertTrue(((POIFavoriteOverlay) screen.getMapLayers().getOverlay(POIFavoriteOverlay.TAG)).isEmpty());
        assertTrue(((MyMapOverlay) screen.getMapLayers().getOverlay(MyMapOverlay.TAG)).isEmpty());

        Settings.mapRotate = true;
        activity.findViewById(R.id.view_menu_exit).performClick();
        assertTrue(activity.isFinishing());
        main.pause().stop().destroy();
        List<String> saved = Files.readAllLines(new File(Program.dataFolder(), ".vbd").toPath());
        assertEquals(List.of("true", "false", "128", "true", ""), saved);
    }
}
