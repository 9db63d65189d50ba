/*
 * Builds and manages the map's layer stack. setReadConfig must come before initAllLayers, which
 * reads the configuration and turns each entry into a SetLayer with its own tile source, cache and
 * saved enabled and visible state. It puts the enabled sets on the map, then appends the overlays
 * above them. updateSetLayer keeps later toggles in configuration order, below every overlay. The
 * lifecycle methods forward to the compass, the overlays and the location handler.
 */
package org.welvirel.tnd.layers;

import android.app.Activity;
import android.util.Log;

import com.elnotra.core.basic.Ref;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.oscim.android.cache.NewTileCache;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.bitmap.BitmapTileSource;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.layers.overlays.BusRouteOverlay;
import org.welvirel.tnd.layers.overlays.MyMapOverlay;
import org.welvirel.tnd.layers.overlays.ObjectSelectedOverlay;
import org.welvirel.tnd.layers.overlays.POIFavoriteOverlay;
import org.welvirel.tnd.layers.overlays.POIGroupOverlay;
import org.welvirel.tnd.layers.overlays.POIOverlay;
import org.welvirel.tnd.layers.overlays.RouteBookMarkerOverlay;
import org.welvirel.tnd.layers.overlays.RouteOverlay;
import org.welvirel.tnd.layers.overlays.UserInfoOverlay;
import org.welvirel.tnd.layers.overlays.VBDOverlay;
import org.welvirel.tnd.layers.overlays.location.Compass;
import org.welvirel.tnd.layers.overlays.location.LocationHandler;

/**
 * Builds the map's layers: the tile sets of the layer configuration (bottom), then the overlays,
 * each registered under its TAG, and the compass and location handler.
 */
public class MapLayers {

    public static final String TAG = MapLayers.class.getName();
    /**
     * File name looked up inside App.folder.
     */
    private static final String CONFIG_FILE = "layermanager.json";

    /** Gives the layer configuration JSON. */
    public interface ReadConfig {
        /**
         * An IOException thrown here is caught and logged by initSetLayers, and no tile sets are
         * built.
         */
        String read() throws IOException;
    }

    /** Reads the configuration LaunchActivity downloaded to App.folder. */
    public static class ReadConfigFromDownloadFolder implements ReadConfig {
        @Override
        public String read() throws IOException {
            // A missing file throws, and the map then opens with no tile sets.
            return new String(Files.readAllBytes(new File(App.folder, CONFIG_FILE).toPath()),
                    StandardCharsets.UTF_8);
        }
    }

    /** The configuration: {"Layers": [ ... ], "Center": { ... }}, bottom layer first. */
    static class LayerConfig {
        /**
         * Gson fills these fields from the capitalized JSON keys. A key that is absent leaves
         * null, false or 0.
         */
        @SerializedName("Layers")
        List<LayerItem> layers;
        @SerializedName("Center")
        Center center;
    }

    /** Where the map opens when no position was saved */
    static class Center {
        /**
         * Zoom is a level that initSetLayers turns into a scale of 1 << zoom.
         */
        @SerializedName("Latitude")
        double latitude;
        @SerializedName("Longitude")
        double longitude;
        @SerializedName("Zoom")
        int zoom;
    }

    static class LayerItem {
        @SerializedName("Name")
        String name;
        /**
         * A system entry becomes a plain SetLayer with no path, format or link, and it never reads
         * a saved state.
         */
        @SerializedName("System")
        boolean system;
        /** TileSetLayer.TYPE_TILE_VECTOR (0) or TYPE_TILE_BITMAP (1) */
        @SerializedName("Type")
        int type;
        /**
         * Url and TilePath build the tile source and also name its cache database.
         */
        @SerializedName("Url")
        String url;
        @SerializedName("TilePath")
        String tilePath;
        /** folder under App.folder and file name of the layer's file (a vector layer's download) */
        @SerializedName("Path")
        String path;
        @SerializedName("Format")
        String format;
        /**
         * Passed through to TileSetLayer unchanged.
         */
        @SerializedName("LinkDown")
        String linkDown;
    }

    private final Activity mActivity;
    private final Map mMap;
    private ReadConfig mReadConfig;
    /**
     * Kept in configuration order, which updateSetLayer relies on to place each set's layers.
     */
    private final List<SetLayer> mSetLayers = new ArrayList<>();
    /**
     * Keyed by overlay.getName(). An overlay with a repeated name replaces the earlier one.
     */
    private final HashMap<String, VBDOverlay> mOverlays = new HashMap<>();
    private Compass mCompass;
    private LocationHandler mLocationHandler;

    /**
     * Nothing is built until initAllLayers runs.
     */
    public MapLayers(Activity activity, Map map) {
        mActivity = activity;
        mMap = map;
    }

    /**
     * Needed before initAllLayers. If it is left null, no tile sets are created.
     */
    public void setReadConfig(ReadConfig readConfig) {
        mReadConfig = readConfig;
    }

    /**
     * Call once. The sets go on first and the overlays are appended after them, so overlays draw
     * above every tile set.
     */
    public void initAllLayers() {
        initSetLayers();
        for (SetLayer setLayer : mSetLayers) {
            // Sets are added in order, and each counts only the earlier sets already on the map,
            // so they stack bottom first.
            updateSetLayer(setLayer);
        }

        addOverlay(new UserInfoOverlay(mActivity, mMap));
        addOverlay(new MyMapOverlay(mActivity, mMap));
        addOverlay(new POIFavoriteOverlay(mActivity, mMap));
        addOverlay(new RouteBookMarkerOverlay(mActivity, mMap));
        addOverlay(new RouteOverlay(mActivity, mMap));
        addOverlay(new BusRouteOverlay(mActivity, mMap));
        addOverlay(new POIOverlay(mActivity, mMap));
        addOverlay(new POIGroupOverlay(mActivity, mMap));
        // Gets this MapLayers and is added after the other overlays.
        addOverlay(new ObjectSelectedOverlay(mActivity, mMap, this));

        // the saved gestures; SettingScreen's switches change them later
        mMap.getEventLayer().enableRotation(Settings.mapRotate);
        mMap.getEventLayer().enableTilt(Settings.mapTilt);
        // The compass is built first because LocationHandler takes it.
        mCompass = new Compass(mActivity, mMap);
        mLocationHandler = new LocationHandler(mActivity, mMap, mCompass);
        mMap.updateMap(true);
    }

    private void initSetLayers() {
        // a configuration that cannot be read or built leaves the sets built so far
        try {
            // With no reader the config is null. Gson also gives null for empty input.
            LayerConfig config = mReadConfig == null ? null
                    : new Gson().fromJson(mReadConfig.read(), LayerConfig.class);
            // With no Layers list the Center is ignored too.
            if (config == null || config.layers == null) {
                return;
            }
            // For example, Zoom 14 gives a scale of 16384.
            if (config.center != null) {
                // MapActivity puts back a saved position on resume
                mMap.setMapPosition(config.center.latitude, config.center.longitude, 1 << config.center.zoom);
            }
            for (LayerItem item : config.layers) {
                // An exception part way through keeps the entries already added.
                mSetLayers.add(createSetLayer(item));
            }
        } catch (Exception e) {
            // Only the exception's text is logged, not its stack.
            Log.e(TAG, "layer configuration: " + e);
        }
    }

    private SetLayer createSetLayer(LayerItem item) {
        // Any Type other than the vector constant builds a bitmap source.
        boolean vector = item.type == TileSetLayer.TYPE_TILE_VECTOR;
        String folder = new File(App.folder, item.path).getAbsolutePath();
        TileSource tileSource = vector
                ? OSciMap4TileSource.builder().url(item.url).tilePath(item.tilePath).build()
                : BitmapTileSource.builder().url(item.url).tilePath(item.tilePath).build();
        // one cache database per tile source
        tileSource.setCache(new NewTileCache(mActivity, App.folder,
                "tiles-" + Integer.toHexString((item.url + item.tilePath).hashCode()) + ".db"));

        SetLayer setLayer;
        if (item.system) {
            // The layer count is 2 for vector (tiles and labels) and 1 for bitmap, matching the
            // indices set below.
            setLayer = new SetLayer(mMap, item.name, vector ? 2 : 1, true);
        } else {
            TileSetLayer tileSetLayer = new TileSetLayer(mMap, item.name, vector ? 2 : 1, item.type);
            tileSetLayer.setTileSource(tileSource);
            tileSetLayer.setPath(folder);
            tileSetLayer.setFormat(item.format);
            tileSetLayer.setLinkDown(item.linkDown);
            setLayer = tileSetLayer;
        }
        if (vector) {
            VectorTileLayer tileLayer = new VectorTileLayer(mMap, tileSource);
            setLayer.setLayer(0, tileLayer);
            // The label layer reads the same vector tile layer and sits above it at index 1.
            setLayer.setLayer(1, new LabelLayer(mMap, tileLayer));
        } else {
            setLayer.setLayer(0, new BitmapTileLayer(mMap, tileSource));
        }

        // saved state: bit 2 enabled, bit 1 visible; without one a vector layer is enabled
        // once its file is downloaded, a bitmap layer always
        Ref<Integer> ref = new Ref<>();
        // The saved state is keyed by folder/format. Only when getAtKey returns true is ref's
        // value taken.
        Integer state = !item.system && Settings.layerManagerState.getAtKey(folder + "/" + item.format, ref)
                ? ref.get() : null;
        boolean enabled = state != null ? (state & Settings.STATE_LAYER_ENABLE) != 0
                : !vector || item.system || new File(folder, item.format).exists();
        boolean visible = state == null || (state & Settings.STATE_LAYER_VISIBLE) != 0;
        setLayer.setEnabled(enabled);
        setLayer.setVisible(visible);
        return setLayer;
    }

    /**
     * Each overlay is set up with initOverlay before its layers are read. Its layers are appended
     * to the map's end, so later overlays draw above earlier ones.
     */
    private void addOverlay(VBDOverlay overlay) {
        overlay.initOverlay();
        Layer[] layers = null;
        if (overlay instanceof POIGroupOverlay) {
            layers = new Layer[]{((POIGroupOverlay) overlay).getLineLayer(), ((POIGroupOverlay) overlay).getPOIsLayer()};
        } else if (overlay instanceof POIOverlay) {
            layers = new Layer[]{((POIOverlay) overlay).getPOIsLayer()};
        } else if (overlay instanceof MyMapOverlay) {
            layers = new Layer[]{((MyMapOverlay) overlay).getPOIsLayer()};
        } else if (overlay instanceof RouteOverlay) {
            RouteOverlay o = (RouteOverlay) overlay;
            // Border, then line, then markers, so the markers end up on top.
            layers = new Layer[]{o.getPathBorderLayer(), o.getPathLayer(), o.getRouteMarkersLayer()};
        } else if (overlay instanceof BusRouteOverlay) {
            BusRouteOverlay o = (BusRouteOverlay) overlay;
            layers = new Layer[]{o.getPathBorderLayer(), o.getPathLayer(), o.getRouteMarkersLayer()};
        } else if (overlay instanceof RouteBookMarkerOverlay) {
            RouteBookMarkerOverlay o = (RouteBookMarkerOverlay) overlay;
            layers = new Layer[]{o.getPathBorderLayer(), o.getPathLayer(), o.getRouteMarkersLayer()};
        } else if (overlay instanceof UserInfoOverlay) {
            UserInfoOverlay o = (UserInfoOverlay) overlay;
            layers = new Layer[]{o.getPathBorderLayer(), o.getPathLayer(), o.getMarkersLayer()};
        }
        // ObjectSelectedOverlay adds its own layers in initOverlay
        if (layers != null) {
            for (Layer layer : layers) {
                mMap.layers().add(layer);
            }
        }
        // Types not listed above add no layers here but are still registered.
        mOverlays.put(overlay.getName(), overlay);
    }

    public VBDOverlay getOverlay(String tag) {
        // Gives null for a name that was never registered.
        return mOverlays.get(tag);
    }

    public int getSetLayerSize() {
        return mSetLayers.size();
    }

    public SetLayer getSetLayer(int index) {
        // The index is in configuration order. An index out of range throws.
        return mSetLayers.get(index);
    }

    /**
     * Puts an enabled set's layers on the map, below the overlays in configuration order, and
     * takes a disabled set's layers off.
     */
    public void updateSetLayer(SetLayer setLayer) {
        // Counts the layers of earlier sets that are on the map now. If an earlier vector set is
        // on and another is off, position is 2, so this set's first layer goes at index 3.
        int position = 0;
        for (SetLayer s : mSetLayers) {
            if (s == setLayer) {
                break;
            }
            for (int i = 0; i < s.getSize(); i++) {
                // Disabled earlier sets take no slots.
                if (mMap.layers().contains(s.getLayer(i))) {
                    position++;
                }
            }
        }
        for (int i = 0; i < setLayer.getSize(); i++) {
            Layer layer = setLayer.getLayer(i);
            boolean onMap = mMap.layers().contains(layer);
            if (setLayer.isEnabled() && !onMap) {
                // the map's event layer stays at 0
                mMap.layers().add(1 + position + i, layer);
            } else if (!setLayer.isEnabled() && onMap) {
                // Removes a disabled set's layers. Layers already on the map when enabled are left
                // where they are.
                mMap.layers().remove(layer);
            }
        }
        // Redraws after any change.
        mMap.updateMap(true);
    }

    public LocationHandler getLocationHandler() {
        return mLocationHandler;
    }

    public Compass getCompass() {
        return mCompass;
    }

    public void enableLocation(boolean enable) {
        // Needs initAllLayers first, or the handler is still null.
        mLocationHandler.setMode(enable ? LocationHandler.Mode.SHOW : LocationHandler.Mode.OFF);
    }

    public Map getMap() {
        return mMap;
    }

    public void onPause() {
        // Before initAllLayers the compass is null. A compass whose mode is OFF is left alone.
        if (mCompass != null && mCompass.getMode() != Compass.Mode.OFF) {
            mCompass.disable();
        }
    }

    public void onResume() {
        if (mCompass != null && mCompass.getMode() != Compass.Mode.OFF) {
            mCompass.enable();
        }
    }

    public void onDestroy() {
        // Destroys every registered overlay, then releases the handler's wake lock.
        for (VBDOverlay overlay : mOverlays.values()) {
            overlay.onDestroy();
        }
        if (mLocationHandler != null) {
            mLocationHandler.releaseWakeLock();
        }
    }
}
