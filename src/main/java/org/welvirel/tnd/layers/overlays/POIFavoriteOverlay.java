package org.welvirel.tnd.layers.overlays;

import android.content.Context;
import android.content.res.Resources;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;

/**
 * Shows favorite POIs, each with the same centred favorite marker.
 */
public class POIFavoriteOverlay extends POIOverlay {
    /**
     * TAG - Class name
     */
    public static final String TAG = POIFavoriteOverlay.class.getName();

    /**
     * Instantiates a new favorite POI overlay.
     *
     * @param context the context
     * @param map     the map
     */
    public POIFavoriteOverlay(Context context, Map map) {
        super(context, map);
    }

    @Override
    public void initOverlay() {
        Resources resourceRes = mContext.getResources();
        mMarker = AndroidGraphics.makeMarker(resourceRes, R.drawable.marker_favorite, MarkerSymbol.HotspotPlace.CENTER);
        mPOIsLayer = new ListItemizedLayer(mMap, mMarker);
        mPOIsLayer.setOnItemGestureListener(mLayerListener);
    }

    /**
     * Creates the overlay item.
     *
     * @param poi   the poi
     * @param count the count
     * @return the marker item
     */
    @Override
    public MarkerItem createOverlayItem(POI poi, int count) {
        MarkerItem item = new MarkerItem(poi, poi.title, poi.description, poi.geoPoint);
        return item;
    }

}
