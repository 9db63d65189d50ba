/*
 * Shows points of interest as markers at their own coordinates, each with a symbol drawn for its
 * category. updatePOIsLayer replaces the stored list and the markers in one step, then redraws.
 * Marker images come from an LRU cache keyed by category code and are drawn on a miss. Taps reach
 * two listeners on the marker layer, one for a single item and one for several items at once. Both
 * forward to listeners held by the base overlay, with this overlay as the source. initOverlay must
 * run before other calls, and the caller adds the exposed layer to the map.
 */
package org.welvirel.tnd.layers.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.welvirel.lib.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.layers.Layer;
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

public class POIOverlay extends VBDOverlay {

    public final static String TAG = POIOverlay.class.getName();

    /**
     * When true, updatePOIsLayer still records the list but adds no markers, so isEmpty and
     * getPOIs then describe points that are not drawn.
     */
    protected boolean mOverlaped = false;
    /**
     * Copy of the last list given to updatePOIsLayer, returned live by getPOIs.
     */
    protected final List<POI> mPOIs = new ArrayList<>();
    protected MarkerSymbol mMarker = null;
    protected ListItemizedLayer mPOIsLayer = null;

    /**
     * Category code to drawn marker bitmap, up to 1024 entries.
     */
    LRUCache<Integer, Bitmap> mCache = new LRUCache<>(1024);

    public POIOverlay(Context context, Map map) {
        super(context, map);
    }


    @Override
    public void initOverlay() {
        Resources res = mContext.getResources();
        mMarker = AndroidGraphics.makeMarker(res, R.drawable.marker_circle, MarkerSymbol.HotspotPlace.CENTER);
        mPOIsLayer = new ListItemizedLayer(mMap, mMarker);

        // Selected-to-list starts off; enableSelectedToList can switch it on later.
        mPOIsLayer.enableSelectedToList(false);
        mPOIsLayer.setOnItemGestureListener(mLayerListener);
        mPOIsLayer.setOnItemsGestureListener(mLayerListenerX);
    }

    /**
     * Needs initOverlay first, because the layer is created there.
     */
    public void enableSelectedToList(boolean aIsEnable) {
        mPOIsLayer.enableSelectedToList(aIsEnable);
    }

    public Layer getPOIsLayer() {
        return mPOIsLayer;
    }

    @Override
    public void onDestroy() {
        mMap.layers().remove(mPOIsLayer);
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
     * Takes effect on the next updatePOIsLayer call; markers already on the map stay as they are.
     */
    public void enableOverlap(boolean aStatus) {
        mOverlaped = aStatus;
    }

    public boolean isOverlap() {
        return mOverlaped;
    }

    /**
     * Old markers are removed before the null check, so a null list empties the layer and redraws
     * at once.
     */
    public void updatePOIsLayer(List<POI> aListPOI) {
        mPOIsLayer.removeAllItems();
        mPOIs.clear();
        if (aListPOI == null) {
            mMap.updateMap(true);
        } else {
            mPOIs.addAll(aListPOI);

            if (!mOverlaped) {
                // Regular
                if (mPOIsLayer != null) {
                    // Null entries get no marker but stay in mPOIs, so getPOIs can hold more
                    // entries than there are markers.
                    for (POI poi : aListPOI) {
                        if (poi != null) {
                            MarkerItem markerItem = createOverlayItem(poi, 1);
                            mPOIsLayer.addItem(markerItem);
                        }
                    }
                }
            }

            mMap.updateMap(true);
        }
    }

    /**
     * Each item sits at its POI's own geoPoint, with the POI as the item's user object and its
     * title and description copied over.
     */
    public  MarkerItem createOverlayItem(POI md, int aCnt) {

        MarkerItem markerItem = new MarkerItem(md, md.title, md.description, md.geoPoint);
        CategoryDatabase dbs = CategoryDatabase.getInstance(mContext);
        // If the category is not in the database, bmp stays null and nothing is cached. The item
        // then keeps the layer's default circle symbol, and the database is asked again for the
        // next item with that code.
        Bitmap bmp = mCache.get(md.categoryCode);
        if (bmp == null) {
            Category cat = dbs.getCategoryByCode(md.categoryCode);
            if (cat != null) {
                // draw the marker
                DrawerPOIMarker drawer = DrawerPOIMarker.getInstance(mContext);
                drawer.setMarker(AndroidGraphics.getBitmap(mMarker.getBitmap()));
                int resId = AppUtils.getResId("cat_" + cat.code, R.string.class);
                // Codes 10001 through 10039 use iconFontX and the rest use iconFont; the glyph is
                // the string resource named cat_ plus the code.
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

                // The drawn bitmap is reused by every later item of the same category, and each
                // item wraps it in its own MarkerSymbol below.
                bmp = drawer.getMarker();
                mCache.put(md.categoryCode, bmp);
            }
        }

        if (bmp != null) {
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
     * Multi-item taps log the index count at error level, then forward both arrays unchanged; a
     * null index array is passed on as it is.
     */
    ListItemizedLayer.OnItemsGestureListener mLayerListenerX = new ListItemizedLayer.OnItemsGestureListener() {

        @Override
        public boolean onItemsSingleTapUp(int[] aIndexs, MarkerItem[] markerItems) {
            if (aIndexs != null) {
                Log.e(TAG, "" + aIndexs.length);
            }
            if (mGestureListenerX != null) {
                mGestureListenerX.onItemsSingleTapUp(POIOverlay.this, aIndexs, markerItems);
            }
            return true;
        }

        @Override
        public boolean onItemsLongPress(int[] aIndexs, MarkerItem[] markerItems) {
            if (aIndexs != null) {
                Log.e(TAG, "" + aIndexs.length);
            }
            if (mGestureListenerX != null) {
                mGestureListenerX.onItemsLongPress(POIOverlay.this, aIndexs, markerItems);
            }
            return true;
        }
    };

    /**
     * Single-item taps forward the index and the item cast to MarkerItem. Both listeners return
     * true even when no listener is set.
     */
    ItemizedLayer.OnItemGestureListener<MarkerInterface> mLayerListener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {

        @Override
        public boolean onItemSingleTapUp(int i, MarkerInterface markerItem) {

            if (mGestureListener != null) {
                mGestureListener.onItemSingleTapUp(POIOverlay.this, i, (MarkerItem) markerItem);
            }
            return true;
        }

        @Override
        public boolean onItemLongPress(int i, MarkerInterface markerItem) {
            if (mGestureListener != null) {
                mGestureListener.onItemLongPress(POIOverlay.this, i, (MarkerItem) markerItem);
            }
            return true;
        }
    };
}
