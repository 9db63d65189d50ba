/*
 * Spherical Mercator projection between longitude/latitude degrees and a square integer plane with
 * 2^maxLevel units per side, 2^40 by default. geo2Planar clips its inputs to the Mercator limits
 * and rounds to the nearest unit. planar2Geo clips and inverts the formulas.
 */
package org.welvirel.tnd.view.mapstatic;

import com.elnotra.core.mapengine.GEPoint2D;

public class Projection {
	
	public static final String TAG = "Projection";

	public static final double EARTH_RADIUS = 6378137;

	public static final double MIN_LONGITUDE = -180;

	public static final double MAX_LONGITUDE = 180;

	public static final double MIN_LATITUDE = -85.05112878;

	public static final double MAX_LATITUDE = 85.05112878;

	protected int mMaxLevel;

	/**
	 * Plane size in units. It is a long because 2^40 exceeds the int range.
	 */
	protected long mPlanarWidth;

	protected long mPlanarHeight;

	public static final double PI = Math.PI;
	
	public static class Planar {
		public long x;
		public long y;
		
		@Override
		public String toString() {
			return x+","+y;
		}
	}

	public Projection() {
		initilize(40);
	}
	
	public void initilize() {
		initilize(40);
	}
	
	public void initilize(int maxLevel) {
		mMaxLevel = maxLevel;

		mPlanarWidth = 1L << mMaxLevel;
		mPlanarHeight = 1L << mMaxLevel;
	}

	public GEPoint2D planar2Geo(long x, long y) {
		// clip returns double, so this division is floating point. x = 2^39 gives xTemp 0 and
		// longitude 0.
		double xTemp = clip(x, 0.0, mPlanarWidth - 1) / mPlanarWidth - 0.5;
		double yTemp = 0.5 - clip(y, 0.0, mPlanarHeight - 1) / mPlanarHeight;

		GEPoint2D pt = new GEPoint2D();
		// Inverse Mercator: yTemp 0 gives atan(1) = π/4 and a latitude of 90 - 90 = 0.
		pt.y = 90 - 360 * Math.atan(Math.exp(-yTemp * 2 * PI)) / PI;
		pt.x = 360 * xTemp;

		return pt;
	}

	public GEPoint2D planar2Geo(Planar pt) {
		return planar2Geo(pt.x, pt.y);
	}

	public Planar geo2Planar(double longitude, double latitude) {
		Planar pt = new Planar();

		double lon = clip(longitude, MIN_LONGITUDE, MAX_LONGITUDE);
		double lat = clip(latitude, MIN_LATITUDE, MAX_LATITUDE);

		double xTemp = (lon + 180) / 360;
		double sinLat = Math.sin(PI * lat / 180);
		// At latitude 0, sinLat is 0, the log is 0 and yTemp is 0.5, the vertical middle of the
		// plane.
		double yTemp = 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * PI);

		// Adding 0.5 before the long cast rounds to nearest, and the clip keeps results from 0 to
		// size - 1.
		pt.x = (long) clip((xTemp * mPlanarWidth + 0.5), 0.0, mPlanarWidth - 1);
		pt.y = (long) clip((yTemp * mPlanarHeight + 0.5), 0.0, mPlanarHeight - 1);

		return pt;
	}

	public Planar geo2Planar(GEPoint2D pt) {
		return geo2Planar(pt.x, pt.y);
	}

	protected double clip(double n, double min, double max) {
		return Math.min(Math.max(n, min), max);
	}
}
