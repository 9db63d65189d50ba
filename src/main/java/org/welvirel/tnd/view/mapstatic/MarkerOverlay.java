/*
 * Draws one marker bitmap for the POI passed to updateOverlay, which stores it and asks the map
 * view to redraw. Each draw first records the clip bounds through the base class. Nothing is drawn
 * while no POI is set.
 */
package org.welvirel.tnd.view.mapstatic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import org.oscim.core.GeoPoint;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;

public class MarkerOverlay extends Overlay {
	
	private Bitmap marker;
	private POI poi;

	public MarkerOverlay(MapStaticView mapView) {
		
		super(mapView);
		
		Resources res = mapView.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();

        // A sample size of 1 decodes the resource at full resolution.
        options.inSampleSize = 1;
        marker = BitmapFactory.decodeResource(res, R.drawable.marker_map_static,options);		
	}

	public void updateOverlay(POI poi) {

		this.poi = poi;
		getMapStaticView().updateView();
	}
	
	protected void drawSelected(Canvas canvas) {
		
		MapStaticView mapView = getMapStaticView();
		if (poi != null) {
			GeoPoint gp = poi.geoPoint;
			Point ptView = mapView.convertRP2Px(gp.getLongitude(), gp.getLatitude());
			int w = marker.getWidth();
			int h = marker.getHeight();
			// Shifting left by half the width and up by the full height puts the bitmap's bottom
			// center on the POI's point.
			canvas.drawBitmap(marker, ptView.x - w / 2, ptView.y - h, null);
		}		
	}
	
	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// Save and restore keep any canvas state changes inside this draw.
		canvas.save();
		drawSelected(canvas);
		canvas.restore();
	}

	@Override
	public String getClassName() {

		return this.getClass().getName();
	}
}
