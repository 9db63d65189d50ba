/*
 * Drives the layer manager screen, reached from MainActivity's menu through settings, against the
 * backend's layer configuration. Rows are found by title. The satellite and roads sets are set
 * layers 1 and 2 of MainScreen's MapLayers. The steps depend on each other and must run in order:
 * hide a shown layer, enter edit mode with button_settings, download the roads file, filter the
 * list, delete the file, leave edit mode, then check what VBDFileIO saved in its preferences.
 */
package org.welvirel.tnd.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.map.Map;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.app.VBDFileIO;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.layers.MapLayers;
import org.welvirel.tnd.layers.TileSetLayer;

/** Layer manager: list layers, show or hide, download or delete a vector layer, filter by name. */
@RunWith(RobolectricTestRunner.class)
public class LayerManagerTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        Program.finish(main, backend);
    }

    /** The row of the layer list whose title is the name. */
    private static View row(ViewGroup list, String name) {
        // Titles are compared ignoring case. A missing row fails the test with its name instead of
        // returning null.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.text_layer_title)).getText().toString().equalsIgnoreCase(name))
                return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    @Test
    public void showsHidesDownloadsDeletesAndFilters() throws Exception {
        backend = Program.startBackend();
        main = Program.launchToMain();
        MainActivity activity = main.get();
        MapLayers layers = MainScreen.getInstance().getMapLayers();
        Map map = layers.getMap();
        TileSetLayer satellite = (TileSetLayer) layers.getSetLayer(1);
        TileSetLayer roads = (TileSetLayer) layers.getSetLayer(2);

        activity.findViewById(R.id.view_menu_settings).performClick();
        // Each screen's views exist only after its click has been processed, so the test waits for
        // the view before clicking it.
        Program.waitUntil("the settings screen", () -> activity.findViewById(R.id.button_setting_layermanager) != null);
        activity.findViewById(R.id.button_setting_layermanager).performClick();
        Program.waitUntil("the layer manager", () -> activity.findViewById(R.id.list_layer_manager_) != null);
        ViewGroup list = activity.findViewById(R.id.list_layer_manager_);
        assertEquals(3, list.getChildCount());
        assertEquals(View.VISIBLE, row(list, "Ảnh vệ tinh").getVisibility());
        // Outside edit mode, the row of the roads set is hidden while the satellite row is shown;
        // the roads file is not downloaded yet.
        assertEquals(View.GONE, row(list, "Giao thông").getVisibility());

        // The row's checkbox hides the set and disables its tile layer.
        row(list, "Ảnh vệ tinh").findViewById(R.id.checkbox_layer_visible).performClick();
        assertFalse(satellite.isVisible());
        assertFalse(satellite.getLayer(0).isEnabled());

        // button_settings enters edit mode, which shows the hidden roads row. The same button ends
        // edit mode further down.
        activity.findViewById(R.id.button_settings).performClick();
        View roadsRow = row(list, "Giao thông");
        assertEquals(View.VISIBLE, roadsRow.getVisibility());
        roadsRow.findViewById(R.id.button_download_delete).performClick();
        File file = new File(roads.getPath(), roads.getFormat());
        // The download writes the file under the set's path and format and adds the layer to the
        // map. The spinner is awaited separately after that.
        Program.waitUntil("the download", () -> file.exists() && map.layers().contains(roads.getLayer(0)));
        assertTrue(file.length() > 0);
        Program.waitUntil("the download to finish", () -> roadsRow.findViewById(R.id.progress_loading).getVisibility() == View.GONE);

        ((SearchView) activity.findViewById(R.id.searchview_layermanager)).setQuery("GIAO", false);
        assertEquals(View.VISIBLE, roadsRow.getVisibility());
        assertEquals(View.GONE, row(list, "Ảnh vệ tinh").getVisibility());

        // Once the file is downloaded, the same button deletes it: the layer leaves the map and
        // the file is removed.
        roadsRow.findViewById(R.id.button_download_delete).performClick();
        Program.waitUntil("the delete", () -> !map.layers().contains(roads.getLayer(0)));
        assertFalse(file.exists());

        activity.findViewById(R.id.button_settings).performClick();
        assertEquals("done brings back the shown layers the filter hid", View.VISIBLE, row(list, "Ảnh vệ tinh").getVisibility());
        SharedPreferences saved = ((VBDFileIO) App.fileIO).getPreferences();
        // All three layer urls are kept. The satellite entry, keyed by path + "/" + format, holds
        // Settings.STATE_LAYER_ENABLE after these steps.
        assertEquals(3, saved.getStringSet("all_urls", null).size());
        assertEquals(Settings.STATE_LAYER_ENABLE, saved.getInt(satellite.getPath() + "/" + satellite.getFormat(), -1));
    }
}
