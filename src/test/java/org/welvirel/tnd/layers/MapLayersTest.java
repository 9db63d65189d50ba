/*
 * Builds MapLayers on a bare Activity and an oscim MapView. The configuration JSON is supplied
 * through setReadConfig rather than read from a file. The test then checks which set layers are
 * added to the map and how hiding and showing one set changes its layer and the renderer list. The
 * static App.res and App.folder are filled from the activity before MapLayers is constructed.
 */
package org.welvirel.tnd.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.layers.overlays.POIOverlay;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapLayersTest {

    @Test
    public void buildsTheSetsAndHidesAndShowsOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        App.res = activity.getResources();
        App.folder = activity.getCacheDir().getAbsolutePath();
        Map map = new MapView(activity).map();
        MapLayers layers = new MapLayers(activity, map);
        layers.setReadConfig(() -> "{\"Layers\":["
                + "{\"Name\":\"Base\",\"System\":true,\"Type\":1,\"Url\":\"http://127.0.0.1\","
                + "\"TilePath\":\"/Tiles/base/{Z}/{X}/{Y}.png\",\"Path\":\"layers/base\",\"Format\":\"base\"},"
                + "{\"Name\":\"Roads\",\"System\":false,\"Type\":0,\"Url\":\"http://127.0.0.1\","
                + "\"TilePath\":\"/Tiles/roads/{Z}/{X}/{Y}.vtm\",\"Path\":\"layers/roads\",\"Format\":\"roads.map\","
                + "\"LinkDown\":\"http://127.0.0.1/Layers/roads.map\"},"
                + "{\"Name\":\"Satellite\",\"System\":false,\"Type\":1,\"Url\":\"http://127.0.0.1\","
                + "\"TilePath\":\"/Tiles/satellite/{Z}/{X}/{Y}.png\",\"Path\":\"layers/satellite\",\"Format\":\"satellite\"}]}");
        // Runs after setReadConfig, so the JSON given above is the configuration that gets parsed.
        layers.initAllLayers();

        // The three entries become three set layers in the order given, and the first, marked
        // System, reports isSystem.
        assertEquals(3, layers.getSetLayerSize());
        assertTrue(layers.getSetLayer(0).isSystem());
        // the vector set is not downloaded: off the map; the bitmap sets are on it
        assertFalse(map.layers().contains(layers.getSetLayer(1).getLayer(0)));
        SetLayer satellite = layers.getSetLayer(2);
        assertEquals("Satellite", satellite.getName());
        Layer tiles = satellite.getLayer(0);
        assertTrue(map.layers().contains(tiles));
        // The tile layer sits before the POI overlay's layer in the map's layer list, so the POIs
        // are drawn over the tiles.
        assertTrue(map.layers().indexOf(tiles) < map.layers().indexOf(((POIOverlay) layers.getOverlay(POIOverlay.TAG)).getPOIsLayer()));

        satellite.setVisible(false);
        assertFalse(satellite.isVisible());
        // Hiding a set disables its tile layer and removes that layer's renderer from the map's
        // renderer list. Showing it again restores both.
        assertFalse(tiles.isEnabled());
        assertFalse(Arrays.asList(map.layers().getLayerRenderer()).contains(tiles.getRenderer()));
        satellite.setVisible(true);
        assertTrue(satellite.isVisible());
        assertTrue(tiles.isEnabled());
        assertTrue(Arrays.asList(map.layers().getLayerRenderer()).contains(tiles.getRenderer()));
    }
}
