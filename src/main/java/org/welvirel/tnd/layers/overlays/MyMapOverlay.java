/*
 * Shows the coordinates of a list of MyMap entries as favorite markers in one ItemizedLayer.
 * initOverlay builds the marker symbol and layer and must run before updatePOIsLayer. Each update
 * clears the layer and adds one marker per coordinate that parses; coordinates that fail to parse
 * are skipped. Marker gestures are forwarded to the inherited listener with this overlay as the
 * source.
 */
package org.welvirel.tnd.layers.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.elnotra.core.mapengine.geometry.GEGeometryException;
import com.elnotra.core.mapengine.geometry.GEPointString;

import java.util.List;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.oscim.utils.LRUCache;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.mymap.MyMap;
import org.welvirel.tnd.data.mymap.MyMapCoord;

public class MyMapOverlay extends VBDOverlay {

	public final static String TAG = MyMapOverlay.class.getName();
	protected MarkerSymbol mMarker = null;
	protected ItemizedLayer mPOIsLayer = null;
	protected List<MyMap> mMyMaps;
	LRUCache<Integer, Bitmap> mCache = new LRUCache<Integer, Bitmap>(1024);
	
	public MyMapOverlay(Context context, Map map) {
		super(context, map);
	}

	@Override
	public void initOverlay() {
		// Create favorite marker
		Resources res = mContext.getResources(); 
		// This symbol is the layer's default, so markers created without their own symbol use the
		// favorite icon.
		mMarker = AndroidGraphics.makeMarker(res, R.drawable.marker_favorite, MarkerSymbol.HotspotPlace.CENTER);
		mPOIsLayer = new ItemizedLayer(mMap, mMarker);
		mPOIsLayer.setOnItemGestureListener(mLayerListener);
	}
	
	public Layer getPOIsLayer()
	{
		return mPOIsLayer;
	}

	@Override
	public void onDestroy()
	{
		mMap.layers().remove(mPOIsLayer);
	}
	
	@Override
	public void lock() {
		
	}

	@Override
	public void unlock() {
		
	}

	@Override
	public void setVisible(boolean visible) {
		
	}
	
	public void updatePOIsLayer(List<MyMap> myMaps) {
		mPOIsLayer.removeAllItems();
		// Storing a null list is what makes isEmpty return true.
		mMyMaps = myMaps;
		
		if (mMyMaps == null) {
			mMap.updateMap(true);
		} else {
			
			if (mPOIsLayer != null) {
				for (MyMap mm : mMyMaps) {

					for (MyMapCoord mmc : mm.coords) {

						MarkerItem markerm = createOverlayItem(mmc, 1);
						if (markerm != null) {
							mPOIsLayer.addItem(markerm);
						}
					}
				}
			}
			mMap.updateMap(true);
		}
	}
	
	public MarkerItem createOverlayItem (MyMapCoord mmc, int count) {
		try {
			// The coordinate string's bytes are parsed as a GEPointString from offset 0; the
			// point's y becomes latitude and x becomes longitude.
			GEPointString ps = new GEPointString(mmc.coords.getBytes(),0);
			double lat = ps.getPoint().y;
			double lon = ps.getPoint().x;
			GeoPoint geoPoint = new GeoPoint(lat, lon);
			MarkerItem item = new MarkerItem (mmc, mmc.title, mmc.description, geoPoint);
			return item;
		} catch (GEGeometryException e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * Returns true for both gestures, so marker taps are always consumed even when no listener is
	 * set.
	 */
	ItemizedLayer.OnItemGestureListener<MarkerInterface> mLayerListener = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
		@Override
		public boolean onItemSingleTapUp(int index, MarkerInterface item) {
			if (mGestureListener != null) {
				mGestureListener.onItemSingleTapUp(MyMapOverlay.this, index, (MarkerItem) item);
			}
			return true;
		}

		@Override
		public boolean onItemLongPress(int index, MarkerInterface item) {
			if (mGestureListener != null) {
				mGestureListener.onItemLongPress(MyMapOverlay.this, index, (MarkerItem) item);
			}
			return true;
		}
	};
	
	/**
	 * Only a null list counts as empty; an empty but non-null list returns false.
	 */
	public boolean isEmpty() {
		return mMyMaps == null;
	}

}
