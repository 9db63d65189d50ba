/*
 * Planar geometry helpers on line strings: a convex hull, nearest vertex or edge lookup, segment
 * crossings, cutting lines at crossings, and end-to-end merging of parts. Crossing searches go
 * through cross, which newI and newIJ turn into hit records whose d value is the segment index
 * plus the position along it. Those hits collect in trees from newTree, one per line. getBegin,
 * getBetween and getEnd then cut the line at consecutive hits. The merging methods work on copies
 * from copyOf, so reversing a piece never changes the input parts.
 */
package com.elnotra.core.mapengine;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.ds.TBPTree;
import com.elnotra.core.ds.utils.TIterator;
import com.elnotra.core.mapengine.geometry.GEGeometry;
import com.elnotra.core.mapengine.geometry.GELineString;
import com.elnotra.core.mapengine.geometry.GEMultiPolyline;

public class GESimpleOperation {
	
	public static final String TAG = "GESimpleOperation";
	
	/**
	 * nPoints must not exceed aPoints.length, or the copy is padded with nulls and the sort fails.
	 * Fewer than three points that do not lie on one line give null.
	 */
	public static GELineString convexHull(GEPoint2D [] aPoints, int nPoints) {
		// Andrew's monotone chain: the closed hull ring, counter-clockwise, or null when the
		// points do not span an area.
		GEPoint2D[] p = java.util.Arrays.copyOf(aPoints, nPoints);
		java.util.Arrays.sort(p, GEPoint2D::XYOrder);
		// Each point is pushed at most once per chain, so 2 * nPoints slots are enough.
		GEPoint2D[] h = new GEPoint2D[2 * nPoints];
		int k = 0;
		for (int i = 0; i < nPoints; i++) {
			// A result of zero or less pops the last hull point, so collinear points are dropped
			// as well as inward turns.
			while (k >= 2 && GEPoint2D.isLeft(h[k - 2], h[k - 1], p[i]) <= 0)
				k--;
			h[k++] = p[i];
		}
		// Setting lower to k + 1 stops the upper chain from popping into the lower one. The final
		// p[0] closes the ring, so a triangle ends with k == 4.
		for (int i = nPoints - 2, lower = k + 1; i >= 0; i--) {
			while (k >= lower && GEPoint2D.isLeft(h[k - 2], h[k - 1], p[i]) <= 0)
				k--;
			h[k++] = p[i];
		}
		if (k < 4)
			return null;
		GELineString ls = new GELineString();
		for (int i = 0; i < k; i++)
			ls.add(h[i].x, h[i].y);
		return ls;
	}
	
	public static GEGeometry findNearestVertex(GEPoint2D c, double r,
			GEGeometry geom, Ref<Integer> refPartId, Ref<Double> refDist,
			GEPoint2D ptOut) {
		return findNearest(c, r, geom, refPartId, refDist, ptOut, false);
	}

	public static GEGeometry findNearestEdge(GEPoint2D c, double r,
			GEGeometry geom, Ref<Integer> refPartId, Ref<Double> refDist,
			GEPoint2D ptOut) {
		return findNearest(c, r, geom, refPartId, refDist, ptOut, true);
	}

	/**
	 * The result holds the pieces of every line in arrLs1, in the order of arrLs1. The lines of
	 * arrLs2 only decide where the cuts fall.
	 */
	public static TArray<GELineString> splitToPolylineOfFirst(TArray<GELineString> arrLs1,
			TArray<GELineString> arrLs2) {
		TArray<TBPTree<Point2D.GEIPoint2D>> arrTree = new TArray<>();
		IntersectOfPolylines(arrLs1, arrLs2, arrTree);
		return splitSetOfPolylinesToParts(arrLs1, arrTree);
	}

	public static GELineString getBegin(GELineString ls, Point2D.GEIPoint2D iPoint) {
		// From the start of ls up to the hit iPoint.
		GELineString lsN = new GELineString();
		// addPoint drops the hit when it lands exactly on vertex iPoint.i, so the piece has no
		// repeated point.
		for (int i = 0; i <= iPoint.i; i++)
			addPoint(lsN, ls.getAt(i));
		addPoint(lsN, iPoint);
		return lsN;
	}

	public static GELineString getEnd(GELineString ls, Point2D.GEIPoint2D iPoint) {
		// From the hit iPoint to the end of ls.
		GELineString lsN = new GELineString();
		addPoint(lsN, iPoint);
		for (int i = iPoint.i + 1; i < ls.getNumPoints(); i++)
			addPoint(lsN, ls.getAt(i));
		return lsN;
	}

	public static GELineString getBetween(GELineString ls, Point2D.GEIPoint2D iPoint1,
			Point2D.GEIPoint2D iPoint2) {
		// The part of ls between two hits, in the direction of ls.
		if (iPoint1.d > iPoint2.d)
			return getBetween(ls, iPoint2, iPoint1);
		GELineString lsN = new GELineString();
		addPoint(lsN, iPoint1);
		// When both hits lie on the same segment this loop adds nothing, and the piece is just the
		// two hits.
		for (int i = iPoint1.i + 1; i <= iPoint2.i; i++)
			addPoint(lsN, ls.getAt(i));
		addPoint(lsN, iPoint2);
		return lsN;
	}

	public static boolean intersectI(GELineString ls, TBPTree<Point2D.GEIPoint2D> bptI) {
		// Crossings of ls with itself, once for each of the two segments that cross.
		int n = ls.getNumPoints();
		double[] tu = new double[2];
		for (int i = 0; i < n - 1; i++)
			for (int j = i + 2; j < n - 1; j++)
				if (!(i == 0 && j == n - 2 && ls.isClose()) && cross(ls, i, ls, j, tu)) {
					bptI.insert(newI(ls, i, tu[0]));
					bptI.insert(newI(ls, j, tu[1]));
				}
		// The result is also true when bptI already held hits before the call.
		return !bptI.isEmpty();
	}

	/**
	 * Each crossing is stored once, placed along segment i, with the other segment's index kept in
	 * j.
	 */
	public static boolean intersectIJ(GELineString ls, TBPTree<Point2D.GEIJPoint2D> bptIJ) {
		int n = ls.getNumPoints();
		double[] tu = new double[2];
		for (int i = 0; i < n - 1; i++)
			for (int j = i + 2; j < n - 1; j++)
				if (!(i == 0 && j == n - 2 && ls.isClose()) && cross(ls, i, ls, j, tu))
					bptIJ.insert(newIJ(ls, i, j, tu[0]));
		return !bptIJ.isEmpty();
	}

	public static boolean rbIntersectI(GELineString ls1,
			GELineString ls2, TBPTree<Point2D.GEIPoint2D> bptI) {
		// Hits of ls1 with ls2, keyed by their position along ls1; hits already in bptI count.
		double[] tu = new double[2];
		for (int i = 0; i < ls1.getNumPoints() - 1; i++)
			for (int j = 0; j < ls2.getNumPoints() - 1; j++)
				if (cross(ls1, i, ls2, j, tu))
					bptI.insert(newI(ls1, i, tu[0]));
		return !bptI.isEmpty();
	}
	
	public static boolean rbIntersectIJ(GELineString ls1, GELineString ls2, 
			TBPTree<Point2D.GEIJPoint2D> bptIJ) {
		double[] tu = new double[2];
		for (int i = 0; i < ls1.getNumPoints() - 1; i++)
			for (int j = 0; j < ls2.getNumPoints() - 1; j++)
				if (cross(ls1, i, ls2, j, tu))
					bptIJ.insert(newIJ(ls1, i, j, tu[0]));
		return !bptIJ.isEmpty();
	}

	public static boolean isRBIntersect(GELineString ls1,
			GELineString ls2, double radius) {
		// True when some segment of ls1 comes within radius of some segment of ls2.
		double[] tu = new double[2];
		for (int i = 0; i < ls1.getNumPoints() - 1; i++)
			for (int j = 0; j < ls2.getNumPoints() - 1; j++) {
				if (cross(ls1, i, ls2, j, tu))
					return true;
				GESegment2D s1 = new GESegment2D(ls1.getAt(i), ls1.getAt(i + 1));
				GESegment2D s2 = new GESegment2D(ls2.getAt(j), ls2.getAt(j + 1));
				// Two segments that do not cross are closest at an endpoint of one of them, so
				// these four checks find their distance.
				if (s1.closestPoint(s2.p1).distance(s2.p1) <= radius || s1.closestPoint(s2.p2).distance(s2.p2) <= radius
						|| s2.closestPoint(s1.p1).distance(s1.p1) <= radius || s2.closestPoint(s1.p2).distance(s1.p2) <= radius)
					return true;
			}
		return false;
	}

	public static GELineString polylineMerge(GEMultiPolyline multiLs) {

		return polylineMerge(multiLs, 0);

	}

	public static GELineString polylineMerge(GEMultiPolyline multiLs, double Radius) {
		// Chains the parts end to end, turning parts round where needed; null when some part
		// cannot be joined within Radius.
		int n = multiLs.getNumParts();
		if (n == 0)
			return null;
		boolean[] used = new boolean[n];
		GELineString ls = copyOf((GELineString) multiLs.getGeometryN(0));
		used[0] = true;
		for (int done = 1; done < n; done++) {
			int k = -1;
			// The scan picks the first unused part with an end near either end of the merged line,
			// not the nearest one. With Radius 0 the ends must be exactly equal.
			for (int i = 0; i < n && k < 0; i++) {
				GELineString part = (GELineString) multiLs.getGeometryN(i);
				if (used[i])
					continue;
				if (near(ls.getEnd(), part.getBegin(), Radius) || near(ls.getEnd(), part.getEnd(), Radius)
						|| near(ls.getBegin(), part.getEnd(), Radius) || near(ls.getBegin(), part.getBegin(), Radius))
					k = i;
			}
			if (k < 0) {
				ls.destroy();
				return null;
			}
			used[k] = true;
			GELineString part = copyOf((GELineString) multiLs.getGeometryN(k));
			// When the part meets only the merged line's start, the whole line is reversed so that
			// its start becomes its end. Example: line (0,0)-(1,0) and part (2,0)-(1,0) need no
			// reversal of the line.
			if (!near(ls.getEnd(), part.getBegin(), Radius) && !near(ls.getEnd(), part.getEnd(), Radius))
				ls.reverse();
			// In that example the part is reversed to (1,0)-(2,0), and only (2,0) is appended.
			if (!near(ls.getEnd(), part.getBegin(), Radius))
				part.reverse();
			// Starting at 1 drops the part's joining point and keeps the merged line's own end
			// point.
			for (int i = 1; i < part.getNumPoints(); i++)
				ls.add(part.getAt(i).x, part.getAt(i).y);
			part.destroy();
		}
		return ls;
	}

	public static GELineString rPolylineMerge(GEMultiPolyline multiLs) {

		return rPolylineMerge(multiLs, 0);

	}

	public static GELineString rPolylineMerge(GEMultiPolyline multiLs, double Radius) {
		// Merges the parts as polylineMerge does into a ring, closing it exactly; null when the
		// merged line does not come back within Radius of its start.
		GELineString ls = polylineMerge(multiLs, Radius);
		if (ls == null || ls.getNumPoints() < 3 || !near(ls.getBegin(), ls.getEnd(), Radius)) {
			if (ls != null)
				ls.destroy();
			return null;
		}
		// A gap within Radius is closed by moving the last point onto the first.
		ls.getEnd().setPoint(ls.getBegin());
		return ls;
	}

	protected static void IntersectOfPolylines(TArray<GELineString> arrLs1,
			TArray<GELineString> arrLs2, TArray<TBPTree<Point2D.GEIPoint2D>> arrTreeOut) {
		// Tree i belongs to line i of arrLs1, and splitSetOfPolylinesToParts depends on this
		// matching order.
		for (int i = 0; i < arrLs1.getSize(); i++) {
			TBPTree<Point2D.GEIPoint2D> bptI = newTree();
			for (int j = 0; j < arrLs2.getSize(); j++)
				rbIntersectI(arrLs1.getAt(i), arrLs2.getAt(j), bptI);
			arrTreeOut.add(bptI);
		}
	}
	
	protected static void  selfIntersectOfPolylines(TArray<GELineString> arrLs,
			TArray<TBPTree<Point2D.GEIPoint2D>> arrTreeOut) {

	}

	protected static TArray<GELineString> splitPolylineToParts(GELineString ls, 
			TBPTree<Point2D.GEIPoint2D> bptIOut) {
		// Pieces of ls between consecutive hits; a piece that is a single point is left out.
		TArray<GELineString> arrLs = new TArray<>();
		Point2D.GEIPoint2D prev = null;
		for (TIterator<Point2D.GEIPoint2D> it = bptIOut.getHeadPosition(); it != null && it.hasNext();) {
			Point2D.GEIPoint2D ip = it.next();
			if (ip == null)
				break;
			// Consecutive hits become the cut points. getBetween reorders each pair by d, so a
			// piece always runs in the line's direction.
			addPart(arrLs, prev == null ? getBegin(ls, ip) : getBetween(ls, prev, ip));
			prev = ip;
		}
		// With no hits the whole line is returned as one copy.
		addPart(arrLs, prev == null ? copyOf(ls) : getEnd(ls, prev));
		return arrLs;
	}

	protected static TArray<GELineString> splitSetOfPolylinesToParts(
			TArray<GELineString> arrLs,
			TArray<TBPTree<Point2D.GEIPoint2D>> arrTree) {
		TArray<GELineString> arrOut = new TArray<>();
		for (int i = 0; i < arrLs.getSize(); i++)
			arrOut.append(splitPolylineToParts(arrLs.getAt(i), arrTree.getAt(i)));
		return arrOut;
	}

	private static GEGeometry findNearest(GEPoint2D c, double r, GEGeometry geom, Ref<Integer> refPartId,
			Ref<Double> refDist, GEPoint2D ptOut, boolean bEdges) {
		// The simple part of geom holding the vertex, or the point on an edge, nearest to c within
		// r; refPartId gets that part's index among geom's simple parts.
		TArray<GEGeometry> arrGeom = new TArray<>();
		geom.splitToSimple(arrGeom);
		GEGeometry best = null;
		// Starting at r limits the search to the circle. A later candidate at the same distance
		// does not replace an earlier one, so the first one found wins.
		double bestDist = r;
		for (int k = 0; k < arrGeom.getSize(); k++) {
			TArray<Point2D> pts = new TArray<>();
			arrGeom.getAt(k).splitToPointList(pts);
			for (int i = 0; i < pts.getSize(); i++) {
				GEPoint2D p = new GEPoint2D(pts.getAt(i));
				// In edge mode a part's last point is skipped, because the final segment already
				// covers it. A part with a single point is measured by that point.
				if (bEdges && i + 1 < pts.getSize())
					p = new GESegment2D(pts.getAt(i), pts.getAt(i + 1)).closestPoint(c);
				else if (bEdges && pts.getSize() > 1)
					continue;
				double d = c.distance(p);
				if (d <= bestDist && (best == null || d < bestDist)) {
					best = arrGeom.getAt(k);
					bestDist = d;
					refPartId.set(k);
					refDist.set(d);
					ptOut.setPoint(p);
				}
			}
		}
		// When nothing lies within r the result is null, and refPartId, refDist and ptOut are left
		// as they were.
		return best;
	}

	private static boolean cross(GELineString ls1, int i, GELineString ls2, int j, double[] tu) {
		// Whether segment i of ls1 meets segment j of ls2, ends included, with the positions along
		// each in tu; parallel segments give false.
		Point2D p1 = ls1.getAt(i), p2 = ls1.getAt(i + 1), p3 = ls2.getAt(j), p4 = ls2.getAt(j + 1);
		double bx = p2.x - p1.x, by = p2.y - p1.y, dx = p4.x - p3.x, dy = p4.y - p3.y;
		double den = bx * dy - by * dx;
		// A denominator near zero means the segments are parallel or lie on one line.
		if (Math.abs(den) < 2.220446049250313e-16)
			return false;
		double cx = p3.x - p1.x, cy = p3.y - p1.y;
		// Example: (0,0)-(2,0) against (1,-1)-(1,1) gives den 4, c (1,-1), t 0.5 and u 0.5, a hit
		// at (1,0).
		tu[0] = (cx * dy - cy * dx) / den;
		tu[1] = (cx * by - cy * bx) / den;
		return tu[0] >= 0 && tu[0] <= 1 && tu[1] >= 0 && tu[1] <= 1;
	}

	private static Point2D.GEIPoint2D newI(GELineString ls, int i, double t) {
		Point2D.GEIPoint2D ip = new Point2D.GEIPoint2D();
		Point2D p1 = ls.getAt(i), p2 = ls.getAt(i + 1);
		ip.setPoint(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y));
		ip.i = i;
		// Example: segment 3 at t 0.5 gives d 3.5, which orders hits along the whole line.
		ip.d = i + t;
		return ip;
	}

	private static Point2D.GEIJPoint2D newIJ(GELineString ls, int i, int j, double t) {
		Point2D.GEIPoint2D ip = newI(ls, i, t);
		Point2D.GEIJPoint2D ijp = new Point2D.GEIJPoint2D();
		ijp.setPoint(ip);
		ijp.i = i;
		ijp.j = j;
		ijp.d = ip.d;
		return ijp;
	}

	private static TBPTree<Point2D.GEIPoint2D> newTree() {
		// The tree's order, and any handling of equal hits, comes from the compare method of
		// GEIPoint2D.
		return new TBPTree<>(new ICompare<Point2D.GEIPoint2D>() {
			@Override
			public int compare(Point2D.GEIPoint2D val1, Point2D.GEIPoint2D val2) {
				return val1.compare(val2);
			}
		});
	}

	private static GELineString copyOf(GELineString ls) {
		// clone() shares the point objects, which reverse() would then change in ls too.
		GELineString lsN = new GELineString();
		for (int i = 0; i < ls.getNumPoints(); i++)
			lsN.add(ls.getAt(i).x, ls.getAt(i).y);
		return lsN;
	}

	private static void addPoint(GELineString ls, Point2D p) {
		// A point equal to the current end is skipped, which stops repeated points where a hit
		// falls on a vertex.
		if (ls.getNumPoints() == 0 || !ls.getEnd().isEquals(p))
			ls.add(p.x, p.y);
	}

	private static void addPart(TArray<GELineString> arrLs, GELineString ls) {
		// A piece with fewer than two points is destroyed instead of being returned.
		if (ls.getNumPoints() > 1)
			arrLs.add(ls);
		else
			ls.destroy();
	}

	private static boolean near(Point2D p1, Point2D p2, double r) {
		// The test includes the radius, so a radius of 0 accepts points that are exactly equal.
		return Math.hypot(p1.x - p2.x, p1.y - p2.y) <= r;
	}
}
