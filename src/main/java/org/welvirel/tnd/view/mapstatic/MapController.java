/*
 * Converts between view pixels and geographic coordinates for a MapStaticView. Each call reads the
 * view's level, image size, center, view size, projection and transform fresh. Geographic points
 * pass through Projection into planar integers, and pixel offsets are measured from the view
 * center, so the map center lands in the middle of the view. The Rect and Point overloads unpack
 * into the coordinate forms.
 */
package org.welvirel.tnd.view.mapstatic;

import android.graphics.Point;
import android.graphics.Rect;

import com.elnotra.core.mapengine.GEPoint2D;
import com.elnotra.core.mapengine.GERect2D;
import com.elnotra.core.mapengine.GETransform2D;

public class MapController {

	public static final String TAG = "MapController";
	private MapStaticView mMapViewStatic;

	public MapController(MapStaticView mapView) {
		mMapViewStatic = mapView;
	}

	public float metersToPixels(float meters) {

		// The world width in pixels is the image size times 2^level. At image size 256 and level
		// 10 that is 262144, so 1000 m gives about 6.54 pixels.
		int tiles = 1 << mMapViewStatic.getLevel();
		double cirumference = mMapViewStatic.getImageSize() * tiles;
		double cirumferenceInMeters = 4.007516E7;
		return (float) (meters * cirumference / cirumferenceInMeters);
	}

	public float pixelsToMeters(float pixels) {

		// Inverse of metersToPixels, using the same world width.
		int tiles = 1 << mMapViewStatic.getLevel();
		double cirumference = mMapViewStatic.getImageSize() * tiles;
		double cirumferenceInMeters = 4.007516E7;
		return (float) (pixels * cirumferenceInMeters / cirumference);
	}

	public GERect2D convertVR2RR(Rect rcView) {

		return convertVR2RR(rcView.left, rcView.top, rcView.right, rcView.bottom);
	}

	/**
	 * Each corner is converted on its own, and top-left fills the first pair of GERect2D fields.
	 */
	public GERect2D convertVR2RR(int l, int t, int r, int b) {

		GEPoint2D lt = convertPx2RP(l, t);
		GEPoint2D rb = convertPx2RP(r, b);

		return new GERect2D(lt.x, lt.y, rb.x, rb.y);
	}

	public Rect convertRR2VR(GERect2D rcReal) {

		return convertRR2VR(rcReal.left, rcReal.top, rcReal.right, rcReal.bottom);
	}

	public Rect convertRR2VR(double lon1, double lat1, double lon2, double lat2) {

		Point lt = convertRP2Px(lon1, lat1);
		Point rb = convertRP2Px(lon2, lat2);
		return new Rect(lt.x, lt.y, rb.x, rb.y);
	}

	public GEPoint2D convertPx2RP(int xView, int yView) {

		GETransform2D transform = mMapViewStatic.getTransform();
		Projection projection = mMapViewStatic.getProjection();

		Projection.Planar c = projection.geo2Planar(mMapViewStatic.getCenter());

		GEPoint2D pt = new GEPoint2D();
		// Only the diagonal scale terms of the view-to-real matrix are used, so any rotation or
		// shear in it has no effect. The half view sizes use integer division.
		pt.x = transform.getV2RAffine().mMat[0][0] * (xView - mMapViewStatic.getViewWidth() / 2);
		pt.y = transform.getV2RAffine().mMat[1][1] * (yView - mMapViewStatic.getViewHeight() / 2);

		// The scaled offset is truncated to long before it is added to the planar center.
		c.x += (long) pt.x;
		c.y += (long) pt.y;

		return projection.planar2Geo(c);
	}

	public GEPoint2D convertPx2RP(Point ptView) {

		return convertPx2RP(ptView.x, ptView.y);
	}

	public Point convertRP2Px(double xReal, double yReal) {

		GETransform2D transform = mMapViewStatic.getTransform();
		Projection projection = mMapViewStatic.getProjection();

		Projection.Planar ce = projection.geo2Planar(mMapViewStatic.getCenter());
		Projection.Planar in = projection.geo2Planar(xReal, yReal);

		Point res = new Point();

		/*
		 * Calculate the distance from the calculated point in pixel to the center
		 * screen point respectively in pixel. Then add them to the half size of
		 * the screen resolution in point.
		 */
		GEPoint2D c = transform.convertRP2VP(ce.x, ce.y);
		GEPoint2D i = transform.convertRP2VP(in.x, in.y);
		// Subtracting the center's view position makes the map center fall exactly at half the
		// view size. The int cast truncates rather than rounds.
		res.x = (int) (i.x - c.x + mMapViewStatic.getViewWidth() / 2);
		res.y = (int) (i.y - c.y + mMapViewStatic.getViewHeight() / 2);

		return res;
	}

	public Point convertRP2Px(GEPoint2D ptReal) {

		return convertRP2Px(ptReal.x, ptReal.y);
	}
}
