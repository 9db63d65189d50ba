package org.welvirel.tnd.layers.overlays;

import java.util.ArrayList;
import java.util.List;

import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

/**
 * VTM's ItemizedLayer that hands every item under a tap or long press to an items listener, for the
 * chooser among overlapping markers. With selected-to-list off, only taps over two or more items go
 * to that listener and a single item goes to the item listener as before.
 */
public class ListItemizedLayer extends ItemizedLayer {

    public interface OnItemsGestureListener {
        boolean onItemsSingleTapUp(int[] indices, MarkerItem[] items);

        boolean onItemsLongPress(int[] indices, MarkerItem[] items);
    }

    private final MarkerSymbol mDefaultMarker;
    private boolean mSelectedToList;
    private OnItemsGestureListener mOnItemsGestureListener;

    public ListItemizedLayer(Map map, MarkerSymbol defaultMarker) {
        super(map, defaultMarker);
        mDefaultMarker = defaultMarker;
    }

    public void enableSelectedToList(boolean enable) {
        mSelectedToList = enable;
    }

    public void setOnItemsGestureListener(OnItemsGestureListener listener) {
        mOnItemsGestureListener = listener;
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        boolean tap = g instanceof Gesture.Tap;
        if (isEnabled() && mOnItemsGestureListener != null && (tap || g instanceof Gesture.LongPress)) {
            // tap position relative to the map centre, as Viewport.toScreenPoint gives it
            float x = e.getX() - mMap.getWidth() / 2;
            float y = e.getY() - mMap.getHeight() / 2;
            List<Integer> hits = new ArrayList<>();
            for (int i = 0; i < mItemList.size(); i++) {
                MarkerSymbol symbol = mItemList.get(i).getMarker();
                mMap.viewport().toScreenPoint(mItemList.get(i).getPoint(), mTmpPoint);
                if ((symbol != null ? symbol : mDefaultMarker).isInside((float) (x - mTmpPoint.x), (float) (y - mTmpPoint.y)))
                    hits.add(i);
            }
            if (hits.size() > 1 || (mSelectedToList && hits.size() == 1)) {
                int[] indices = new int[hits.size()];
                MarkerItem[] items = new MarkerItem[hits.size()];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = hits.get(i);
                    items[i] = (MarkerItem) mItemList.get(indices[i]);
                }
                return tap ? mOnItemsGestureListener.onItemsSingleTapUp(indices, items)
                        : mOnItemsGestureListener.onItemsLongPress(indices, items);
            }
        }
        return super.onGesture(g, e);
    }
}
