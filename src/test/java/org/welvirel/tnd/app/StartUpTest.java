/*
 * Checks LaunchActivity's start-up in three cases (a running backend, a server url that no backend
 * answers, and no network), and checks that a recreated MainActivity still works. With the
 * backend, start-up leaves layermanager.json in App.folder, a layer_manager_version preference and
 * category counts in CategoryDatabase, then opens the map. Tests read these afterwards through
 * statics such as MainScreen.getInstance, App.activity and the category database. tearDown uses
 * Program.finish to destroy the activity, stop the backend and clear the server and the sign-in.
 */
package org.welvirel.tnd.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.preference.PreferenceManager;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.layers.MapLayers;
import org.welvirel.tnd.screen.MainScreen;

/** Start-up: version check, layer configuration, categories, then the main map. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        Program.finish(main, backend);
    }

    @Test
    public void startUpStoresConfigurationAndCategoriesThenOpensTheMap() throws Exception {
        backend = Program.startBackend();
        main = Program.launchToMain();

        assertTrue(new File(App.folder, "layermanager.json").length() > 0);
        CategoryDatabase categories = CategoryDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The counts come from the backend's categories: 1001 holds Integer.MAX_VALUE and 7314
        // holds 30. The second launch below reuses 7314 to detect a refresh.
        assertEquals(Integer.MAX_VALUE, categories.getCategoryByCode(1001).count);
        assertEquals(30, categories.getCategoryByCode(7314).count);
        String version = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("layer_manager_version", "");
        assertTrue(version.length() > 0);
        MapLayers layers = MainScreen.getInstance().getMapLayers();
        // The backend's configuration yields four set layers, and the first starts visible.
        assertEquals(4, layers.getSetLayerSize());
        assertTrue(layers.getSetLayer(0).isVisible());
        // the first start opens at the configuration's centre
        MapPosition at = main.get().map().getMapPosition();
        // With no saved position, the first launch opens at the configuration's centre and zoom
        // 16.
        assertEquals(21.026, at.getLatitude(), 1e-6);
        assertEquals(105.85, at.getLongitude(), 1e-6);
        assertEquals(16, at.getZoomLevel());

        // the same version again goes straight on, without refreshing the categories, and the map
        // opens where it was left
        main.get().map().setMapPosition(21.03, 105.86, 1 << 14);
        // Destroying the activity must keep the position set just above; a scale of 1 << 14 is
        // zoom 14, which the second launch reports.
        main.pause().stop().destroy();
        // Changes a count locally. Because the layer version is unchanged, the second start must
        // not refresh the categories, so 5 survives instead of returning to 30.
        categories.update(7314, 5);
        main = Program.launchToMain();
        assertEquals(5, categories.getCategoryByCode(7314).count);
        at = main.get().map().getMapPosition();
        assertEquals(21.03, at.getLatitude(), 1e-6);
        assertEquals(105.86, at.getLongitude(), 1e-6);
        assertEquals(14, at.getZoomLevel());
    }

    @Test
    public void withoutConnectionTheDialogOffersSettingsThenGoesOn() {
        // Points the app at a loopback url that no started backend serves, and removes the active
        // network.
        System.setProperty("tnd.server", "http://127.0.0.1:9");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Cancelling the first dialog brings up a different second one. Cancelling that as well
        // lets LaunchActivity go on to start the next activity.
        Dialog first = ShadowDialog.getLatestDialog();
        first.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        second.cancel();
        Program.waitUntil("the main screen", () -> shadowOf(launch).getNextStartedActivity() != null);
        // LaunchActivity finishes itself once it has started the main screen.
        assertTrue(launch.isFinishing());
    }

    @Test
    public void unreachableBackendStillReachesTheMap() throws Exception {
        // The network stays on here. The requests fail, yet start-up still reaches the map and
        // stores no layer version.
        System.setProperty("tnd.server", "http://127.0.0.1:9");
        main = Program.launchToMain();
        assertNotNull(MainScreen.getInstance().getMapLayers());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("layer_manager_version", ""));
    }

    @Test
    public void recreatedMainActivityShowsTheMapAndTakesTouches() throws Exception {
        backend = Program.startBackend();
        main = Program.launchToMain();
        MainActivity before = main.get();
        // recreate builds a new MainActivity instance, and App.activity must then point to that
        // new one.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = main.get();
        assertNotSame(before, activity);
        assertSame(activity, App.activity);
        long now = SystemClock.uptimeMillis();
        // A touch and openMenu on the new instance must run without error. The MainScreen
        // singleton must be the fragment found under its tag, and it must be visible.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.openMenu();
        MainScreen screen = MainScreen.getInstance();
        assertSame(screen, activity.getFragmentManager().findFragmentByTag(MainScreen.TAG));
        assertTrue(screen.isVisible());
    }
}
