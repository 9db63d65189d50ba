/*
 * Tests a session restored from the .vbd settings file, which Program.launchSignedIn writes with a
 * freshly issued token, and then sign-out and exit. Each test starts its own backend and launches
 * MainActivity through startSignedIn. tearDown passes both fields to Program.finish, which
 * destroys the activity if it still runs, stops the backend and clears the server property,
 * Settings.token and the ServiceControl headers.
 */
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
import java.nio.file.Files;
import java.util.List;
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

/** Session restore from the settings file; sign out and exit. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        Program.finish(main, backend);
    }

    /** Starts the program with a settings file that holds the token of a fresh sign-in. */
    private MainActivity startSignedIn() throws Exception {
        backend = Program.startBackend();
        main = Program.launchSignedIn();
        return main.get();
    }

    @Test
    public void savedTokenBringsBackTheUser() throws Exception {
        MainActivity activity = startSignedIn();
        assertEquals("Nguyễn Thị Lan", ((TextView) activity.findViewById(R.id.textview_menu_username)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_menu_email).getVisibility());
        assertFalse(activity.getUserInfo().myMapManager.getMyMap().isEmpty());
        assertFalse(activity.getUserInfo().myMapManager.getRouteMyMap().isEmpty());
        MainScreen screen = MainScreen.getInstance();
        // The favourite overlay may still be empty when launchSignedIn returns, so this polls for
        // it. The my-map overlay is then checked directly.
        Program.waitUntil("favourites on the map", () -> !((POIFavoriteOverlay) screen.getMapLayers().getOverlay(POIFavoriteOverlay.TAG)).isEmpty());
        assertFalse(((MyMapOverlay) screen.getMapLayers().getOverlay(MyMapOverlay.TAG)).isEmpty());
    }

    @Test
    public void signOutClearsTheUserAndExitSavesTheSettings() throws Exception {
        MainActivity activity = startSignedIn();
        activity.findViewById(R.id.view_menu_log_out).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Sign-out is confirmed through the dialog's negative button. Idling the looper lets the
        // sign-out work run before the checks.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", Settings.token);
        assertEquals(View.GONE, activity.findViewById(R.id.view_menu_log_out).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textview_menu_email).getVisibility());
        MainScreen screen = MainScreen.getInstance();
        assertTrue(((POIFavoriteOverlay) screen.getMapLayers().getOverlay(POIFavoriteOverlay.TAG)).isEmpty());
        assertTrue(((MyMapOverlay) screen.getMapLayers().getOverlay(MyMapOverlay.TAG)).isEmpty());

        // Changes one setting in memory only. The saved file can then show that exit writes the
        // current Settings and not the file's original lines.
        Settings.mapRotate = true;
        activity.findViewById(R.id.view_menu_exit).performClick();
        assertTrue(activity.isFinishing());
        // The file is read only after destroy, so whatever exit or destroy writes is already on
        // disk.
        main.pause().stop().destroy();
        List<String> saved = Files.readAllLines(new File(Program.dataFolder(), ".vbd").toPath());
        // The first line is now true, where launchSignedIn wrote false. The middle lines are as
        // written at launch, and the token line is empty after sign-out.
        assertEquals(List.of("true", "false", "128", "true", ""), saved);
    }
}
