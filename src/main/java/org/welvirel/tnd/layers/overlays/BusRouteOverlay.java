/*
 * Draws a bus route result on the map. Markers for the start, the end and each step of the first
 * leg go into one ItemizedLayer. The full path is drawn by two polylines given the same points: a
 * wider, darker border and a narrower, lighter line. initOverlay creates all three layers and must
 * run before updateRouteOverlay; onDestroy removes them from the map's layer list. Marker taps and
 * long presses are passed to the inherited gesture listener with this overlay as the source.
 */
package org.welvirel.tnd.layers.overlays;

import android.content.Context;

import com.welvirel.lib.api.model.result.ResultFindShortestPathBus;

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

public class BusRouteOverlay extends VBDOverlay
{

    /**
     * Index of the leg whose steps receive markers.
     */
    public static final int SECTION_DEFAULT = 0;
    
    public final static String TAG = BusRouteOverlay.class.getName();
    private ItemizedLayer mRouteMarkersLayer;
    private PathLayer mPathBorderLayer;
    private PathLayer mPathLayer;
    private MarkerItem mMarkerStart;

    private MarkerItem mMarkerEnd;

    private ResultFindShortestPathBus mRoute;
    
    public BusRouteOverlay(Context context, Map map)
    {
        super(context, map);
    }

    @Override
    public void initOverlay()
    {
        List<MarkerInterface> routeMarkers = new ArrayList<MarkerInterface>();
        MarkerSymbol markerDefault = AndroidGraphics.makeMarker(App.res, R.drawable.marker_default,
                MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        mRouteMarkersLayer = new ItemizedLayer(mMap, routeMarkers, markerDefault, new SegmentSelected());
        mPathBorderLayer = new PathLayer(mMap, 0xFF0099CC, 8.0f);
        mPathLayer = new PathLayer(mMap, 0xFF33B5E5, 5.0f);
    }
    public Layer getPathLayer()
    {
        return mPathLayer;
    }

    public Layer getPathBorderLayer()
    {
        return mPathBorderLayer;
    }

    public Layer getRouteMarkersLayer()
    {
        return mRouteMarkersLayer;
    }

    @Override
    public void onDestroy()
    {
        mMap.layers().remove(mPathLayer);
        mMap.layers().remove(mPathBorderLayer);
        mMap.layers().remove(mRouteMarkersLayer);
    }

    @Override
    public void lock()
    {
        
    }

    @Override
    public void unlock()
    {
        
    }

    @Override
    public void setVisible(boolean visible)
    {
        
    }

    public boolean isEmpty() {
        // A route counts as empty when none is set or when hasValue reports no result.
        return mRoute == null || !mRoute.hasValue();
    }
    
    public ResultFindShortestPathBus getRoute() {
        return mRoute;
    }
    
    public void updateRouteOverlay(ResultFindShortestPathBus route)
    {
        this.mRoute = route;
        // Markers are cleared first so a null or empty route leaves none behind; the path layers
        // are emptied on that early return so no previous points remain.
        mRouteMarkersLayer.removeAllItems();
        // A missing or empty fullPath clears both polylines and skips all markers, including start
        // and end.
        if (route == null || route.fullPath == null || route.fullPath.length == 0) {
            mPathLayer.setPoints(new ArrayList<GeoPoint>());
            mPathBorderLayer.setPoints(new ArrayList<GeoPoint>());
            // Update UI
            mMap.updateMap(true);
            return;
        }
        // Update markers and polyline
        if (mRoute.startPoint != null)
        {
            int startiGopId = R.drawable.marker_route_start_point;
            // Index -2 (and -1 for the end) makes putMarkerItem treat the object as a POI and
            // anchor the icon at bottom center.
            mMarkerStart = putMarkerItem(mMarkerStart, mRoute.startPoint, -2, startiGopId);
        }
        if (mRoute != null)
        {
            // Only legs[0] is used, so resultScript and a non-empty legs array are assumed
            // whenever fullPath is present.
            ResultFindShortestPathBus.Leg section = mRoute.resultScript.legs[SECTION_DEFAULT];
            if(section != null){
                int steps = section.steps.length;
                for (int i = 0; i < steps; i++)
                {
                    ResultFindShortestPathBus.Step segment = section.steps[i];
                   // A non-negative index makes putMarkerItem read the object as a Step; the
                   // returned marker is not kept.
                   putMarkerItem(null, segment, i, R.drawable.route_segment);
                }
            }
        }
       
        if (mRoute.endPoint != null)
        {
            int endiGopId = R.drawable.marker_route_end_point;
            mMarkerEnd = putMarkerItem(mMarkerEnd, mRoute.endPoint, -1, endiGopId);
        }
        // Update polyline
        List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
        // Each fullPath entry is a flat longitude,latitude array. For example, {106.7, 10.8,
        // 106.71, 10.81} yields GeoPoint(10.8, 106.7) and GeoPoint(10.81, 106.71); an odd length
        // would overrun at k+1.
        for (int i = 0, n = route.fullPath.length; i < n; i++)
        {
            double[] path = route.fullPath[i];
            for (int k = 0, m = path.length; k < m; k += 2)
                geoPoints.add(new GeoPoint(path[k + 1], path[k]));
        }
        mPathLayer.setPoints(geoPoints);
        mPathBorderLayer.setPoints(geoPoints);
        
        mMap.updateMap(true);
        // After the redraw, the camera animates over 300 ms to the start point at map scale
        // 131072.
        if(mRoute.startPoint != null)mMap.animator().animateTo(300, mRoute.startPoint.geoPoint, 131072.0, false);
    }


    /**
     * Replaces markerItem, if given, with a new marker whose description is the index as text. A
     * negative idx expects a POI and a bottom-center icon; otherwise it expects a Step with x as
     * longitude and y as latitude and a centered icon. Each call also triggers a map redraw.
     */
    public MarkerItem putMarkerItem( MarkerItem markerItem, Object segment, int idx, int iiconId ){
        if(markerItem != null)mRouteMarkersLayer.removeItem(markerItem);
        MarkerSymbol.HotspotPlace place = idx < 0? MarkerSymbol.HotspotPlace.BOTTOM_CENTER: MarkerSymbol.HotspotPlace.CENTER;
        MarkerSymbol iconSymbol = AndroidGraphics.makeMarker(App.res, iiconId, place);
        MarkerItem markerItem1 = null;
        if(idx < 0)markerItem1 = new MarkerItem(segment, "", "" + idx, ((POI)segment).geoPoint);
        else markerItem1 = new MarkerItem(segment, "", "" + idx, new GeoPoint(((ResultFindShortestPathBus.Step)segment).y, 
                ((ResultFindShortestPathBus.Step)segment).x));
        markerItem1.setMarker(iconSymbol);
        mRouteMarkersLayer.addItem(markerItem1);
        mMap.updateMap(true);
        return markerItem1;
    }

    /**
     * Forwards marker gestures with the marker's list index and always reports them as handled, so
     * the map does not process them further.
     */
    private class SegmentSelected implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {
        @Override
        public boolean onItemSingleTapUp(int index, MarkerInterface item) {
            if (mGestureListener != null) {
                mGestureListener.onItemSingleTapUp(BusRouteOverlay.this, index, (MarkerItem) item);
            }
            return true;
        }

        @Override
        public boolean onItemLongPress(int index, MarkerInterface item) {
            if (mGestureListener != null) {
                mGestureListener.onItemLongPress(BusRouteOverlay.this, index, (MarkerItem) item);
            }
            return true;
        }
    }
    
   
}
