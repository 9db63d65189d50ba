/*
 * Shows a set of points of interest fanned out in a spiral around the first one, each joined to it
 * by a straight spoke, so points that share one spot can be told apart and tapped. updatePOIsLayer
 * clears the markers, the spoke path and the stored list. It then places each point by projecting
 * the centre to screen pixels, stepping along the spiral and projecting back to map coordinates.
 * Marker images are drawn per category and kept in an LRU cache keyed by category code.
 * initOverlay must run before any update; the caller adds the two exposed layers to the map, and
 * onDestroy removes them.
 */
package org.welvirel.tnd.layers.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.welvirel.lib.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.oscim.utils.LRUCache;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.utils.DrawerPOIMarker;

public class POIGroupOverlay extends VBDOverlay {
    public final static String TAG = POIGroupOverlay.class.getName();

    /**
     * Copy of the last list passed to updatePOIsLayer; getPOIs hands out this live list.
     */
    protected final List<POI> mPOIs = new ArrayList<>();
    protected MarkerSymbol mMarker = null;
    protected ItemizedLayer mPOIsLayer = null;
    protected PathLayer mLineLayer = null;

    /**
     * Spiral constants in screen pixels: the first item sits RADIUS from the centre, neighbours
     * lie CHORD apart, and the radius grows by roughly RADIUS per full turn.
     */
    final float RADIUS = 100;
    final float CHORD  = 50;

    /**
     * Category code to drawn marker bitmap, up to 1024 entries, shared by every item of this
     * overlay.
     */
    LRUCache<Integer, Bitmap> mCache = new LRUCache<>(1024);

    public POIGroupOverlay(Context context, Map map) {
        super(context, map);
    }

    @Override
    public void initOverlay() {

        Resources res = mContext.getResources();
        mMarker = AndroidGraphics.makeMarker(res, R.drawable.marker_circle, MarkerSymbol.HotspotPlace.CENTER);
        mPOIsLayer = new ItemizedLayer(mMap, mMarker);
        mPOIsLayer.setOnItemGestureListener(mLayerListener);
        // Thin black spoke path; updatePOIsLayer writes centre, item, centre for each item, so one
        // polyline draws every spoke out and back.
        mLineLayer = new PathLayer(mMap, Color.BLACK, 1f);
    }

    public Layer getPOIsLayer() {
        return mPOIsLayer;
    }
    public Layer getLineLayer() {
        return mLineLayer;
    }

    @Override
    public void onDestroy() {
        mMap.layers().remove(mPOIsLayer);
        mMap.layers().remove(mLineLayer);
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
     * Positions are fixed in map coordinates from the viewport at call time, so the pixel spacing
     * holds only at the zoom in effect then.
     */
    public void updatePOIsLayer(List<POI> aListPOI) {
        mPOIsLayer.removeAllItems();
        mPOIs.clear();
        mLineLayer.clearPath();

        if (aListPOI == null) {
            // A null list clears everything and asks for a redraw 300 ms later; new Handler()
            // binds to the calling thread's looper, so the caller's thread needs one, such as the
            // main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMap.updateMap(true);
                }
            }, 300);
        } else {
            mPOIs.addAll(aListPOI);
            if (mPOIsLayer != null) {
                float angle = 0;
                float r = RADIUS;
                int total = aListPOI.size();
                if (total > 0) {
                    // The first entry is both the spiral centre and the first item, which is drawn
                    // RADIUS pixels from its own location at angle 0.
                    POI poiCenter = aListPOI.get(0);
                    for (int i = 0; i < total; ++i) {
                        POI poi = aListPOI.get(i);
                        if (poi != null) {
                            // spiral layout: each item is one chord further along, radius grows per turn
                            float circleLength = (float) (2 * r * Math.PI);
                            // pt is how many chords fit on the current circle, and d spreads one
                            // RADIUS of growth over that many steps. At r = 100 the circumference
                            // is about 628.3, pt is about 12.57 and d is about 7.96.
                            float pt = circleLength / CHORD;
                            float d = RADIUS / pt;
                            if (i != 0) {
                                float r2 = r - d;
                                // The law of cosines gives the angle between points at radii r and
                                // r2 that lie CHORD apart. For the second item r ≈ 107.96, d ≈
                                // 7.37, r2 ≈ 100.59 and the cosine ≈ 0.887, so the angle grows by
                                // about 0.48 rad.
                                angle += Math.acos((r * r + r2 * r2 - CHORD * CHORD) / (2 * r * r2));
                            }
                            MarkerItem markerItem = createOverlayItem(poiCenter, poi, angle, r);
                            r += d;
                            mPOIsLayer.addItem(markerItem);
                            mLineLayer.addPoint(poiCenter.geoPoint);
                            mLineLayer.addPoint(markerItem.geoPoint);
                            mLineLayer.addPoint(poiCenter.geoPoint);
                        }
                    }
                }
            }
            mMap.updateMap(true);
        }
    }

    /**
     * Works in screen pixels: the centre is projected, offset by the polar pair (aAngle, aRadius)
     * and projected back, so spacing on screen does not depend on zoom.
     */
    public  MarkerItem createOverlayItem(POI aCenterStart, POI aPoi, float aAngle, float aRadius) {

        Point point = new Point();
        mMap.viewport().toScreenPoint(aCenterStart.geoPoint, point);

        // The added half width and height move the projected point into the pixel frame that
        // fromScreenPoint reads.
        float x = (float) (point.x + mMap.getWidth() / 2);
        float y = (float) (point.y + mMap.getHeight() / 2);

        // Screen y grows downward, so increasing angles turn clockwise on screen.
        x += Math.cos(aAngle) * aRadius;
        y += Math.sin(aAngle) * aRadius;

        GeoPoint geoPoint = mMap.viewport().fromScreenPoint(x, y);

        MarkerItem markerItem = new MarkerItem(aPoi, aPoi.title, aPoi.description, geoPoint);

        CategoryDatabase dbs = CategoryDatabase.getInstance(mContext);
        // If the category is not in the database, bmp stays null and nothing is cached. The item
        // then keeps the layer's default circle symbol, and the database is queried again next
        // time.
        Bitmap bmp = mCache.get(aPoi.categoryCode);
        if (bmp == null) {
            Category cat = dbs.getCategoryByCode(aPoi.categoryCode);
            if (cat != null) {
                // draw the marker
                DrawerPOIMarker drawer = DrawerPOIMarker.getInstance(mContext);
                drawer.setMarker(AndroidGraphics.getBitmap(mMarker.getBitmap()));
                int resId = AppUtils.getResId("cat_" + cat.code, R.string.class);
                // Codes 10001 through 10039 take their glyph from iconFontX and all others from
                // iconFont; the glyph is the string resource named cat_ followed by the code.
                if (10000 < cat.code && cat.code < 10040) {
                    drawer.setFontForMarker(App.iconFontX);
                } else {
                    drawer.setFontForMarker(App.iconFont);
                }
                drawer.setIconFontForMarker(resId);
                drawer.draw(false);

                // recycle bitmap
                MarkerSymbol m = markerItem.getMarker();
                if (m != null) {
                    AndroidBitmap bmpTemp = (AndroidBitmap) m.getBitmap();
                    if (bmpTemp != null && bmpTemp.isValid()) {
                        bmpTemp.recycle();
                    }
                }

                bmp = drawer.getMarker();
                mCache.put(aPoi.categoryCode, bmp);
            }
        }

        if (bmp != null) {
            // Each item gets its own MarkerSymbol wrapped around the cached Bitmap.
            AndroidBitmap markerTemp = new AndroidBitmap(bmp);
            MarkerSymbol m = new MarkerSymbol(markerTemp, MarkerSymbol.HotspotPlace.CENTER);
            markerItem.setMarker(m);
        }

        return markerItem;
    }

    public boolean isEmpty() {
        if (mPOIs == null || mPOIs.isEmpty()) return true;
        return false;
    }

    public List<POI> getPOIs() {
        return mPOIs;
    }

    /**
     * Forwards taps to the listener held by the base overlay, with this overlay as the source, and
     * returns true even when no listener is set.
     */
    ItemizedLayer.OnItemGestureListener<MarkerInterface> mLayerListener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {

        @Override
        public boolean onItemSingleTapUp(int i, MarkerInterface markerItem) {

            if (mGestureListener != null) {
                mGestureListener.onItemSingleTapUp(POIGroupOverlay.this, i, (MarkerItem) markerItem);
            }
            return true;
        }

        @Override
        public boolean onItemLongPress(int i, MarkerInterface markerItem) {
            if (mGestureListener != null) {
                mGestureListener.onItemLongPress(POIGroupOverlay.this, i, (MarkerItem) markerItem);
            }
            return true;
        }
    };
}
