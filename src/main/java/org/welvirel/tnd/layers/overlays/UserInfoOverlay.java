/*
 * Shows a user's saved home and work places as markers and their frequent route as a red line with
 * a border. initOverlay has to run before anything else: it creates the marker layer and the two
 * path layers and hides the paths. updateRouteOverlay clears everything and redraws from a
 * UserInfo, calling putMarkerItem for each place that is set. It enables the paths only when a
 * route is present. Marker gestures go through mLayerListener to the listener kept by the base
 * class.
 */
package org.welvirel.tnd.layers.overlays;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.data.user.UserInfo;

public class UserInfoOverlay extends VBDOverlay {
    public static final String TAG = UserInfoOverlay.class.getName();

    private PathLayer mPathBorderLayer, mPathLayer;
    private ItemizedLayer mMarkersLayer;
    /**
     * Hold the latest home and work markers, so the next update removes them before adding new
     * ones.
     */
    private MarkerItem mMarkerHome, mMarkerWork;

    public UserInfoOverlay(Context context, Map map) {
        super(context, map);
    }

    @Override
    public void initOverlay() {
        List<MarkerInterface> pts = new ArrayList<>();
        MarkerSymbol markerDefault = AndroidGraphics.makeMarker(App.res, R.drawable.marker_default, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        mMarkersLayer = new ItemizedLayer(mMap, pts, markerDefault, null);
        mPathLayer = new PathLayer(mMap, 0xffff4444, 5);
        // The 8-pixel darker red border sits under the 5-pixel lighter red line, and both share
        // the same points.
        mPathBorderLayer = new PathLayer(mMap, 0xffcc0000, 8);

        mMarkersLayer.setOnItemGestureListener(mLayerListener);
        // Paths start hidden and stay hidden until an update finds a frequent route.
        setPathVisible(false);
    }

    public void onDestroy() {

    }

    public Layer getPathLayer() {
        return mPathLayer;
    }

    public Layer getPathBorderLayer() {
        return mPathBorderLayer;
    }

    public Layer getMarkersLayer() {
        return mMarkersLayer;
    }

    @Override
    public void lock() {

    }

    @Override
    public void unlock() {

    }

    /**
     * Toggles both path layers together, so the border never shows without the line.
     */
    public void setPathVisible(boolean visible) {
        mPathLayer.setEnabled(visible);
        mPathBorderLayer.setEnabled(visible);
    }

    public void setUserMarkerVisible(boolean visible) {
        mMarkersLayer.setEnabled(visible);
    }

    @Override
    public void setVisible(boolean visible) {

    }

    /**
     * Clears markers and paths, then adds markers only for the locations that are set and draws
     * the frequent route when there is one. A null userInfo leaves the layers empty.
     */
    public void updateRouteOverlay(UserInfo userInfo) {
        mMarkersLayer.removeAllItems();
        mPathLayer.clearPath();
        mPathBorderLayer.clearPath();
        if (userInfo == null) {
            mMap.updateMap(true);
            return;
        }

        if (userInfo.homeLocation != null) {
            // HotspotPlace.NONE is passed on as the anchor for the home and work symbols.
            mMarkerHome = putMarkerItem(mMarkerHome, userInfo.homeLocation, MarkerSymbol.HotspotPlace.NONE, R.drawable.marker_home);
        }
        if (userInfo.workLocation != null) {
            mMarkerWork = putMarkerItem(mMarkerWork, userInfo.workLocation, MarkerSymbol.HotspotPlace.NONE, R.drawable.marker_work);
        }

        GeoPoint[] points = userInfo.frequentlyRoute;
        // With no route, the cleared paths keep their current visibility.
        if (points != null) {
            mPathLayer.setPoints(Arrays.asList(points));
            mPathBorderLayer.setPoints(Arrays.asList(points));
            setPathVisible(true);
        }

        mMap.updateMap(true);
    }

    /**
     * poi must be a POI, because its title, description and position fill the marker. Any earlier
     * marker mi is removed first, and the map redraws on each call.
     */
    public MarkerItem putMarkerItem(MarkerItem mi, Object poi, MarkerSymbol.HotspotPlace place, int resId) {
        if (mi != null) {
            mMarkersLayer.removeItem(mi);
        }
        MarkerSymbol markerDefault = AndroidGraphics.makeMarker(App.res, resId, place);
        MarkerItem markerItem = new MarkerItem(poi, ((POI) poi).title, ((POI) poi).description, ((POI) poi).geoPoint);
        markerItem.setMarker(markerDefault);
        mMarkersLayer.addItem(markerItem);
        mMap.updateMap(true);

        return markerItem;
    }

    /**
     * Forwards taps and long presses to the overlay listener with this overlay as the source, and
     * always reports them as handled.
     */
    ItemizedLayer.OnItemGestureListener<MarkerInterface> mLayerListener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {

        @Override
        public boolean onItemSingleTapUp(final int index, MarkerInterface item) {
            if (mGestureListener != null) {
                mGestureListener.onItemSingleTapUp(UserInfoOverlay.this, index, (MarkerItem) item);
            }
            return true;
        }

        @Override
        public boolean onItemLongPress(final int index, MarkerInterface item) {
            if (mGestureListener != null) {
                mGestureListener.onItemLongPress(UserInfoOverlay.this, index, (MarkerItem) item);
            }
            return true;
        }
    };

}
