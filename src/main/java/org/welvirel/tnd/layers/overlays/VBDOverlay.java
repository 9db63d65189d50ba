/*
 * Base for the map overlays: it holds the map and context they draw into and the gesture listeners
 * they report marker taps to. Subclasses implement the lifecycle methods, and their marker-layer
 * callbacks read the listeners set here.
 */
package org.welvirel.tnd.layers.overlays;

import android.content.Context;

import org.oscim.layers.marker.MarkerItem;
import org.oscim.map.Map;

public abstract class VBDOverlay {
    public static final String TAG = VBDOverlay.class.getName();

    /**
     * Callback for a single tapped marker, passed together with the overlay it came from.
     */
    public interface OnItemGestureListener {
        boolean onItemSingleTapUp(VBDOverlay overlay, int index, MarkerItem item);

        boolean onItemLongPress(VBDOverlay overlay, int index, MarkerItem item);
    }

    /**
     * Callback for several markers at once, passed as arrays of indices and items.
     */
    public interface OnItemsGestureListener {
        boolean onItemsSingleTapUp(VBDOverlay overlay, int[] indices, MarkerItem[] items);

        boolean onItemsLongPress(VBDOverlay overlay, int[] indices, MarkerItem[] items);
    }

    protected final static boolean ANIMATION_POI_ITEM = false;
    protected static final double ONE_METER_BY_DEGREE = 0.00000833;
    protected Context mContext;
    protected Map mMap;
    protected OnItemGestureListener mGestureListener;
    protected OnItemsGestureListener mGestureListenerX;

    public VBDOverlay(Context context, Map map) {
        mContext = context;
        mMap = map;
    }

    /**
     * Returns the runtime class name, so each subclass reports its own, e.g.
     * org.welvirel.tnd.layers.overlays.RouteOverlay.
     */
    public String getName() {
        return this.getClass().getName();
    }

    public void setOnItemGestureListener(OnItemGestureListener listener) {
        mGestureListener = listener;
    }

    public void setOnItemsGestureListener(OnItemsGestureListener listener) {
        mGestureListenerX = listener;
    }

    public abstract void initOverlay();

    public abstract void onDestroy();

    public abstract void lock();

    public abstract void unlock();

    public abstract void setVisible(boolean visible);

}
