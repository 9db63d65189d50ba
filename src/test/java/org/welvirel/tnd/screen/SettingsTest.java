/*
 * Opens the settings screen and checks that its switches and buttons act on live objects: the
 * map's event layer and bearing, the static Settings flags, the tile cache of a tile set layer and
 * the category database. The first test also relaunches to see rotation and tilt stay off. The
 * second makes the category update fail, and the third turns auto update on and reopens settings.
 * tearDown resets the two static flags, mapRotate and autoUpdateData, that outlive the activity.
 */
package org.welvirel.tnd.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;
import java.io.ByteArrayOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.Tile;
import org.oscim.map.Map;
import org.oscim.android.cache.NewTileCache;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.layers.MapLayers;
import org.welvirel.tnd.layers.TileSetLayer;

/** Settings: rotate, search again on pan, clear tile cache, update categories. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        Program.finish(main, backend);
        Settings.mapRotate = true;
        Settings.autoUpdateData = false;
    }

    @Test
    public void settingsApplyToTheMapAndTheData() throws Exception {
        backend = Program.startBackend();
        Settings.mapRotate = true;
        Settings.researchCategoryWhenPan = true;
        main = Program.launchToMain();
        MainActivity activity = main.get();
        MapLayers layers = MainScreen.getInstance().getMapLayers();
        Map map = layers.getMap();
        // The layer at index 1 is a TileSetLayer whose source cache is a NewTileCache; a test tile
        // is written there so the clear can be seen.
        NewTileCache cache = (NewTileCache) ((TileSetLayer) layers.getSetLayer(1)).getTileSource().tileCache;
        ByteArrayOutputStream tile = new ByteArrayOutputStream();
        tile.write(new byte[]{1, 2, 3});
        // Tile(1, 1, 1) is saved and read back to prove it is cached before the clear.
        cache.saveTile(new Tile(1, 1, (byte) 1), tile, true);
        assertNotNull(cache.getTile(new Tile(1, 1, (byte) 1)));
        // A bearing of 40 is set so turning rotation off can be seen bringing it back to 0.
        map.setMapPosition(map.getMapPosition().setBearing(40));

        activity.findViewById(R.id.view_menu_settings).performClick();
        Program.waitUntil("the settings screen", () -> activity.findViewById(R.id.setting_switch_rotate) != null);
        Switch rotate = activity.findViewById(R.id.setting_switch_rotate);
        assertTrue(rotate.isChecked());
        // The click alone updates the static flag, disables rotation and levels the map, with no
        // looper idle in between.
        rotate.performClick();
        assertFalse(Settings.mapRotate);
        assertFalse(map.getEventLayer().rotationEnabled());
        assertEquals(0, map.getMapPosition().bearing, 0.01);
        activity.findViewById(R.id.setting_switch_research_cate_when_pan_map).performClick();
        assertFalse(Settings.researchCategoryWhenPan);

        activity.findViewById(R.id.button_setting_clear_cache).performClick();
        // Clearing the cache removes the saved tile.
        assertNull(cache.getTile(new Tile(1, 1, (byte) 1)));

        CategoryDatabase categories = CategoryDatabase.getInstance(activity);
        // With the table emptied first, the Restaurant entry can only come from the update.
        categories.deleteAll();
        activity.findViewById(R.id.button_setting_app_update).performClick();
        Program.waitUntil("the update", () -> "Update success!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Restaurant", categories.getCategoryByCode(1001).nameE);

        // after exit and a new start (a new process, so the defaults first) rotation and tilt stay off
        main.pause().stop().destroy();
        // The relaunch must therefore take rotation off from the stored settings, not from the
        // static field.
        Settings.mapRotate = true;
        main = Program.launchToMain();
        assertFalse(main.get().map().getEventLayer().rotationEnabled());
        // Tilt is off after the relaunch as well, though the test only turned rotation off.
        assertFalse(main.get().map().getEventLayer().tiltEnabled());
    }

    @Test
    public void aFailedUpdateKeepsTheCategoriesAndClosesTheDialog() throws Exception {
        backend = Program.startBackend();
        main = Program.launchToMain();
        MainActivity activity = main.get();
        activity.findViewById(R.id.view_menu_settings).performClick();
        Program.waitUntil("the settings screen", () -> activity.findViewById(R.id.button_setting_app_update) != null);
        // Set after the screen opens and before the click, so the update uses this server address
        // and fails, as the wait for the failure toast expects.
        System.setProperty("tnd.server", "http://127.0.0.1:1");
        activity.findViewById(R.id.button_setting_app_update).performClick();
        Program.waitUntil("the failure", () -> "Update failed!!".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog must be closed even when the update fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed update leaves the categories from launch in place.
        assertEquals("Restaurant", CategoryDatabase.getInstance(activity).getCategoryByCode(1001).nameE);
    }

    @Test
    public void autoUpdateTurnedOnStaysOnWhenTheSettingsOpenAgain() throws Exception {
        backend = Program.startBackend();
        main = Program.launchToMain();
        MainActivity activity = main.get();
        activity.findViewById(R.id.view_menu_settings).performClick();
        Program.waitUntil("the settings screen", () -> activity.findViewById(R.id.setting_switch_app_auto_update) != null);
        activity.findViewById(R.id.setting_switch_app_auto_update).performClick();
        // Back closes the settings screen; the wait makes sure its views are gone before it is
        // reopened.
        activity.onBackPressed();
        Program.waitUntil("the settings to close", () -> activity.findViewById(R.id.setting_switch_app_auto_update) == null);
        activity.findViewById(R.id.view_menu_settings).performClick();
        Program.waitUntil("the settings again", () -> activity.findViewById(R.id.setting_switch_app_auto_update) != null);
        assertTrue(((Switch) activity.findViewById(R.id.setting_switch_app_auto_update)).isChecked());
        // With auto update on, the manual update button is disabled.
        assertFalse(activity.findViewById(R.id.button_setting_app_update).isEnabled());
    }
}
