package com.elnotra.core.mapengine;

import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.ds.TBPTree;
import com.elnotra.core.mapengine.geometry.GEGeometry;
import com.elnotra.core.mapengine.geometry.GELineString;
import com.elnotra.core.mapengine.geometry.GEMultiPolyline;

/**
 * Static geometry helpers for line strings and multi-polylines; no instances are created and no
 * state is kept between calls.
 */
public class GESimpleOperation {
	
	public static final String TAG = "GESimpleOperation";
	
	public static GELineString convexHull(GEPoint2D [] aPoints, int nPoints) {

		return null;
	}
	
	public static GEGeometry findNearestVertex(GEPoint2D c, double r,
			GEGeometry geom, Ref<Integer> refPartId, Ref<Double> refDist,
			GEPoint2D ptOut) {

		return null;
	}

	public static GEGeometry findNearestEdge(GEPoint2D c, double r,
			GEGeometry geom, Ref<Integer> refPartId, Ref<Double> refDist,
			GEPoint2D ptOut) {

		return null;

	}

	public static TArray<GELineString> splitToPolylineOfFirst(TArray<GELineString> arrLs1,
			TArray<GELineString> arrLs2) {

		return null;

	}

	public static GELineString getBegin(GELineString ls, Point2D.GEIPoint2D iPoint) {

		return null;
	}

	public static GELineString getEnd(GELineString ls, Point2D.GEIPoint2D iPoint) {
		return null;
	}

	public static GELineString getBetween(GELineString ls, Point2D.GEIPoint2D iPoint1,
			Point2D.GEIPoint2D iPoint2) {

		return null;
	}

	public static boolean intersectI(GELineString ls, TBPTree<Point2D.GEIPoint2D> bptI) {

		return false;

	}

	public static boolean intersectIJ(GELineString ls, TBPTree<Point2D.GEIJPoint2D> bptIJ) {

		return false;

	}

	public static boolean rbIntersectI(GELineString ls1,
			GELineString ls2, TBPTree<Point2D.GEIPoint2D> bptI) {

		return false;
	}
	
	public static boolean rbIntersectIJ(GELineString ls1, GELineString ls2, 
			TBPTree<Point2D.GEIJPoint2D> bptIJ) {

		return false;
	}

	public static boolean isRBIntersect(GELineString ls1,
			GELineString ls2, double radius) {

		return false;

	}

	/**
	 * Convenience overload that passes a Radius of 0 to the two-argument form.
	 */
	public static GELineString polylineMerge(GEMultiPolyline multiLs) {

		return polylineMerge(multiLs, 0);

	}

	public static GELineString polylineMerge(GEMultiPolyline multiLs, double Radius) {

		return null;

	}

	/**
	 * Convenience overload that passes a Radius of 0 to the two-argument form, in the same way as
	 * polylineMerge.
	 */
	public static GELineString rPolylineMerge(GEMultiPolyline multiLs) {

		return rPolylineMerge(multiLs, 0);

	}

	public static GELineString rPolylineMerge(GEMultiPolyline multiLs, double Radius) {

		return null;

	}

	protected static void IntersectOfPolylines(TArray<GELineString> arrLs1,
			TArray<GELineString> arrLs2, TArray<TBPTree<Point2D.GEIPoint2D>> arrTreeOut) {

	}
	
	protected static void  selfIntersectOfPolylines(TArray<GELineString> arrLs,
			TArray<TBPTree<Point2D.GEIPoint2D>> arrTreeOut) {

	}

	protected static TArray<GELineString> splitPolylineToParts(GELineString ls, 
			TBPTree<Point2D.GEIPoint2D> bptIOut) {

		return null;

	}

	protected static TArray<GELineString> splitSetOfPolylinesToParts(
			TArray<GELineString> arrLs,
			TArray<TBPTree<Point2D.GEIPoint2D>> arrTree) {
					
		return null;
	}
}
