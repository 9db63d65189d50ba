/*
 * Draws a computed route: a wide dark border line with a narrower blue line on the same points, a
 * pin at the start and at the end, and a centred marker at each step of the first leg.
 * updateRouteOverlay rebuilds all of these from a new result, redraws, and animates the map to the
 * start point. Each marker's description holds its index as text, and taps pass the item on to the
 * listener held by the base overlay. initOverlay must run first. The caller adds the three exposed
 * layers and should keep the border beneath the line.
 */
package org.welvirel.tnd.layers.overlays;

import android.content.Context;

import com.welvirel.lib.api.model.result.ResultFindShortestPath;

import java.util.ArrayList;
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

public class RouteBookMarkerOverlay extends VBDOverlay {
    public final static String TAG = RouteBookMarkerOverlay.class.getName();

    private static final int SECTION_DEFAULT = 0x00;

    /**
     * Last result given to updateRouteOverlay, kept even when it has no path, so isEmpty and
     * getRoute describe it.
     */
    private ResultFindShortestPath mRoute;
    private ItemizedLayer mRouteMarkersLayer;
    /**
     * Kept so putMarkerItem can take the previous start and end items out of the layer before
     * adding new ones.
     */
    private MarkerItem mMarkerStart;
    private MarkerItem mMarkerEnd;
    private PathLayer mPathBorderLayer;
    private PathLayer mPathLayer;

    public RouteBookMarkerOverlay(Context context, Map map) {
        super(context, map);
    }

    @Override
    public void initOverlay() {
        List<MarkerInterface> list = new ArrayList<>();
        MarkerSymbol markerDefault = AndroidGraphics.makeMarker(App.res, R.drawable.marker_default, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        mRouteMarkersLayer = new ItemizedLayer(mMap, list, markerDefault, new SegmentSelected());
        mPathBorderLayer = new PathLayer(mMap, 0xFF1A237E, 8.0F);
        mPathLayer = new PathLayer(mMap, 0xFF3F51B5, 5.0F);
    }


    public Layer getPathLayer() {
        return mPathLayer;
    }

    public Layer getPathBorderLayer() {
        return mPathBorderLayer;
    }

    public Layer getRouteMarkersLayer() {
        return mRouteMarkersLayer;
    }

    @Override
    public void onDestroy() {
        mMap.layers().remove(mPathLayer);
        mMap.layers().remove(mPathBorderLayer);
        mMap.layers().remove(mRouteMarkersLayer);
    }

    @Override
    public void lock() {

    }

    @Override
    public void unlock() {
    }

    @Override
    public void setVisible(boolean aIsShow) {

    }

    /**
     * True when no route is stored or when its hasValue reports nothing.
     */
    public boolean isEmpty() {
        if (mRoute == null || !mRoute.hasValue())
            return true;
        return false;
    }

    public ResultFindShortestPath getRoute() {
        return mRoute;
    }

    public void updateRouteOverlay(ResultFindShortestPath aRoute) {
        mRoute = aRoute;
        mRouteMarkersLayer.removeAllItems();
        mPathLayer.clearPath();
        mPathBorderLayer.clearPath();

        // A missing or empty path leaves the layers cleared and stops here, so markers are drawn
        // only when a path exists.
        if (aRoute == null || aRoute.fullPath == null || aRoute.fullPath.length == 0) {
            mMap.updateMap(true);
            return;
        }

        if (mRoute.startPoint != null) {
            // Index -2 marks the start and -1 the end, keeping both apart from step indices, which
            // start at 0.
            mMarkerStart = putMarkerItem(mMarkerStart, mRoute.startPoint, -2, R.drawable.marker_route_start_point);
        }

        if (mRoute != null) {
            // Only the first leg's steps get markers, and each step's position in that leg becomes
            // its marker index.
            ResultFindShortestPath.Leg sections = mRoute.resultScript.legs[0];
            if (sections != null) {
                int size = sections.steps.length;
                for (int i = 0; i < size; ++i) {
                    ResultFindShortestPath.Step pos = sections.steps[i];
                    putMarkerItem(null, pos, i, R.drawable.route_segment);
                }
            }
        }

        if (mRoute.endPoint != null) {
            mMarkerEnd = putMarkerItem(mMarkerEnd, mRoute.endPoint, -1, R.drawable.marker_route_end_point);
        }

        List<GeoPoint> points = new ArrayList<>();

        // path holds interleaved lon/lat pairs
        double[] pos = aRoute.fullPath[0];
        // Only the first path array is drawn; each pair is swapped into GeoPoint's latitude,
        // longitude order, so {10.0, 50.0} becomes GeoPoint(50.0, 10.0).
        for (int i = 0, size = pos.length; i < size; i += 2) {
            points.add(new GeoPoint(pos[i + 1], pos[i]));
        }

        mPathLayer.setPoints(points);
        mPathBorderLayer.setPoints(points);

        mMap.updateMap(true);

        if (mRoute.startPoint != null) {
            // Moves to the start over 300 ms at scale 2^17 = 131072, as an absolute position
            // rather than a relative one.
            mMap.animator().animateTo(300, mRoute.startPoint.geoPoint, 1 << 17, false);
        }
    }

    /**
     * A negative index expects aOverlayItem to be a POI and gives a bottom-anchored pin. Zero and
     * above expect a Step and give a centred marker at latitude y, longitude x. Each call triggers
     * its own redraw.
     */
    public MarkerItem putMarkerItem(MarkerItem aMarker, Object aOverlayItem, int aIndex, final int aResourceMarker) {
        if (aMarker != null) {
            // Passing the previous item replaces it instead of adding a second copy.
            mRouteMarkersLayer.removeItem(aMarker);
        }

        MarkerItem anchorMarker;
        MarkerSymbol mk;

        // negative index: start/end POI, otherwise a route step
        if (aIndex < 0) {
            mk = AndroidGraphics.makeMarker(App.res, aResourceMarker, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        } else {
            mk = AndroidGraphics.makeMarker(App.res, aResourceMarker, MarkerSymbol.HotspotPlace.CENTER);
        }

        if (aIndex < 0) {
            POI poi = (POI) aOverlayItem;
            // The index goes into the description as text, "-2" for the start or "3" for the
            // fourth step, so tap handlers can tell markers apart.
            anchorMarker = new MarkerItem(aOverlayItem, "", ""+aIndex, poi.geoPoint);
        } else {
            ResultFindShortestPath.Step pos = (ResultFindShortestPath.Step) aOverlayItem;
            anchorMarker = new MarkerItem(aOverlayItem, "", ""+aIndex, new GeoPoint(pos.y, pos.x));
        }
        anchorMarker.setMarker(mk);

        mRouteMarkersLayer.addItem(anchorMarker);
        mMap.updateMap(true);

        return anchorMarker;
    }

    /**
     * Forwards taps with this overlay as the source and returns true whether or not a listener is
     * set.
     */
    private class SegmentSelected implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {

        @Override
        public boolean onItemSingleTapUp(int i, MarkerInterface markerItem) {
            if (mGestureListener != null) {
                mGestureListener.onItemSingleTapUp(RouteBookMarkerOverlay.this, i, (MarkerItem) markerItem);
            }
            return true;
        }

        @Override
        public boolean onItemLongPress(int i, MarkerInterface markerItem) {
            if (mGestureListener != null) {
                mGestureListener.onItemLongPress(RouteBookMarkerOverlay.this, i, (MarkerItem) markerItem);
            }
            return true;
        }
    }
}
