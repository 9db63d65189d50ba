/*
 * Draws a computed shortest-path result on the map as a two-layer line (a wider, darker border
 * under a thinner, lighter line) plus markers for the start, the end and each step. initOverlay
 * must run first to create the marker layer and both path layers. updateRouteOverlay then clears
 * them and refills them from a route, with putMarkerItem building each marker and choosing its
 * anchor. The stored route is what isEmpty and getRoute report. Taps on markers go through
 * SegmentSelected to the listener held by the base class, and onDestroy removes all three layers
 * from the map's layer list.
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

public class RouteOverlay extends VBDOverlay {
    public static final String TAG = RouteOverlay.class.getName();

    private PathLayer mPathBorderLayer, mPathLayer;
    private ItemizedLayer mRouteMarkersLayer;
    private MarkerItem mMarkerStart, mMarkerEnd;
    /**
     * Last route given to updateRouteOverlay; it is kept even when it has no path, so isEmpty can
     * still check it.
     */
    private ResultFindShortestPath mRoute;

    final String WALK = "Walk", ROUTE = "Route";
    /**
     * Only the leg at this index of the route script is turned into markers.
     */
    public static final int SECTION_DEFAULT = 0;


    public RouteOverlay(Context context, Map map) {
        super(context, map);
    }

    @Override
    public void initOverlay() {
        List<MarkerInterface> pts = new ArrayList<>();

        MarkerSymbol markerDefault = AndroidGraphics.makeMarker(App.res, R.drawable.marker_default, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);

        // The marker list starts empty and falls back to the default symbol; each added item gets
        // its own symbol in putMarkerItem.
        mRouteMarkersLayer = new ItemizedLayer(mMap, pts, markerDefault, new SegmentSelected());

        // Both path layers get the same points, so the 8-pixel darker layer shows as an outline
        // around the 5-pixel lighter one.
        mPathBorderLayer = new PathLayer(mMap, 0xff0099cc, 8);
        mPathLayer = new PathLayer(mMap, 0xff33b5e5, 5);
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

    public void onDestroy() {
        mMap.layers().remove(mPathLayer);
        mMap.layers().remove(mPathBorderLayer);
        mMap.layers().remove(mRouteMarkersLayer);
    }

    public void lock() {

    }

    public void unlock() {

    }

    @Override
    public void setVisible(boolean visible) {
    }

    public boolean isEmpty() {
        return mRoute == null || !mRoute.hasValue();
    }

    public ResultFindShortestPath getRoute() {
        return mRoute;
    }

    /**
     * Replaces whatever was drawn before. Markers and both paths are cleared first, so a null
     * route or one with no path segments leaves the map empty after a redraw.
     */
    public void updateRouteOverlay(ResultFindShortestPath route) {
        mRoute = route;
        mRouteMarkersLayer.removeAllItems();

        mPathLayer.clearPath();
        mPathBorderLayer.clearPath();

        if (route == null || route.fullPath == null || route.fullPath.length == 0) {
            mMap.updateMap(true);
            return;
        }

        if (mRoute.startPoint != null) {
            int markerRes = R.drawable.marker_route_start_point;
            // Type -2 marks the start. Any negative type makes putMarkerItem anchor at the bottom
            // centre and read the point as a POI.
            mMarkerStart = putMarkerItem(mMarkerStart, mRoute.startPoint, -2, markerRes);
        }

        // transport type 6: bus transit, with walking segments between bus routes
        if (mRoute.transportType == 6) {
            ResultFindShortestPath.Step[] steps = mRoute.resultScript.legs[SECTION_DEFAULT].steps;

            // k is a running marker index shared by bus and walking markers. For steps Walk (2
            // toes), Route, Walk (1 toe), the toes get 0 and 1, the bus gets 2 and the last toe
            // gets 3.
            int k = 0;
            for (int i = 0, size = steps.length; i < size; i++) {
                if (steps[i].type.equals(ROUTE)) {
                    int markerRes = R.drawable.marker_bus;
                    putMarkerItem(null, steps[i], k, markerRes);
                    k++;
                } else {
                    ResultFindShortestPath.Toe[] toe = steps[i].toe;
                    if (toe != null && toe.length > 0) {
                        for (int j = 0; j < toe.length; j++) {
                            putMarkerItem(null, toe[j], k + j, R.drawable.route_segment);
                        }
                        k += toe.length;
                    }
                }
            }
        } else if (mRoute != null) {
            // For other transport types, each step of the leg gets one segment marker, numbered by
            // its position.
            ResultFindShortestPath.Leg section = mRoute.resultScript.legs[SECTION_DEFAULT];
            if (section != null) {
                for (int i = 0, size = section.steps.length; i < size; i++) {
                    ResultFindShortestPath.Step segment = section.steps[i];
                    int markerRes = R.drawable.route_segment;
                    putMarkerItem(null, segment, i, markerRes);
                }
            }
        }


        if (mRoute.endPoint != null) {
            int markerRes = R.drawable.marker_route_end_point;
            // Type -1 marks the end, so it also anchors at the bottom centre.
            mMarkerEnd = putMarkerItem(mMarkerEnd, mRoute.endPoint, -1, markerRes);
        }


        // fullPath holds flat arrays of (longitude, latitude) pairs
        List<GeoPoint> pts = new ArrayList<>();

        for (int i = 0, s = route.fullPath.length; i < s; i++) {
            double[] ptSet = route.fullPath[i];
            // Pairs are read with stride 2 and swapped into GeoPoint(latitude, longitude). {105.8,
            // 21.0, 105.9, 21.1} gives (21.0, 105.8) and (21.1, 105.9). Points from every array
            // join into one continuous line.
            for (int j = 0, size = ptSet.length; j < size; j += 2)
                pts.add(new GeoPoint(ptSet[j + 1], ptSet[j]));
        }


        mPathLayer.setPoints(pts);
        mPathBorderLayer.setPoints(pts);

        mMap.updateMap(true);
        if (mRoute.startPoint != null) {
            // Moves over 300 ms to the start point at absolute scale 131072 (2^17); the scale is
            // absolute because relative is false.
            mMap.animator().animateTo(300, mRoute.startPoint.geoPoint, 128.0f * 1024, false /* relative */);
        }
    }

    /**
     * Replaces mi, if given, with a new marker for poi and returns it, so callers can keep it for
     * the next replacement. The type becomes the marker's description string, e.g. "-2" for the
     * start. It also picks the anchor and decides how poi's position is read.
     */
    public MarkerItem putMarkerItem(MarkerItem mi, Object poi, int type, int resId) {
        if (mi != null) {
            mRouteMarkersLayer.removeItem(mi);
        }
        MarkerSymbol.HotspotPlace place;
        if (type < 0) {
            place = MarkerSymbol.HotspotPlace.BOTTOM_CENTER;
        } else {
            place = MarkerSymbol.HotspotPlace.CENTER;
        }
        // Bus markers anchor at the bottom centre even though their index is non-negative.
        if (resId == R.drawable.marker_bus) {
            place = MarkerSymbol.HotspotPlace.BOTTOM_CENTER;
        }
        MarkerSymbol markerDefault = AndroidGraphics.makeMarker(App.res, resId, place);
        MarkerItem markerItem = null;
        if (type < 0) {
            markerItem = new MarkerItem(poi, "", type + "", ((POI) poi).geoPoint);
        } else {
            if (poi instanceof ResultFindShortestPath.Step) {
                // Step and Toe hold x as longitude and y as latitude, hence the swapped order.
                markerItem = new MarkerItem(poi, "", type + "", new GeoPoint(((ResultFindShortestPath.Step) poi).y, ((ResultFindShortestPath.Step) poi).x));
            } else if (poi instanceof ResultFindShortestPath.Toe) {
                markerItem = new MarkerItem(poi, "", type + "", new GeoPoint(((ResultFindShortestPath.Toe) poi).y, ((ResultFindShortestPath.Toe) poi).x));
            }
        }
        markerItem.setMarker(markerDefault);
        mRouteMarkersLayer.addItem(markerItem);
        mMap.updateMap(true);

        return markerItem;
    }


    /**
     * Forwards marker gestures to the overlay-level listener and adds this overlay, so one
     * listener can tell overlays apart. It reports the event as handled even when no listener is
     * set.
     */
    private class SegmentSelected implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {

        @Override
        public boolean onItemSingleTapUp(int index, MarkerInterface item) {
            if (mGestureListener != null) {
                mGestureListener.onItemSingleTapUp(RouteOverlay.this, index, (MarkerItem) item);
            }
            return true;
        }

        @Override
        public boolean onItemLongPress(int index, MarkerInterface item) {
            if (mGestureListener != null) {
                mGestureListener.onItemLongPress(RouteOverlay.this, index, (MarkerItem) item);
            }
            return true;
        }
    }
}
