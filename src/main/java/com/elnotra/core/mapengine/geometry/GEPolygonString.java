/*
 * Represents a polygon as an ordered list of rings and answers containment, clipping, area,
 * validity and WKB/WKT conversion for it. Point containment is even-odd: each ring that contains
 * the point flips the result. Line clipping runs in three steps. rbIntersect gathers crossing
 * points into a sorted tree, updateStatusOfIntersects keeps only hits where the line passes
 * between inside and outside, and polylineToListClip cuts the line at those hits into pieces. WKB
 * import and both binary exports set the static Memory.order before encoding or decoding and put
 * it back to Memory.ORDER_WIN afterwards.
 */
package com.elnotra.core.mapengine.geometry;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Memory;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.MemoryBuffer;
import com.elnotra.core.ds.RTree;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.ds.TBPTree;
import com.elnotra.core.ds.TSList;
import com.elnotra.core.ds.utils.RIteratorX;
import com.elnotra.core.ds.utils.TIterator;
import com.elnotra.core.mapengine.GEGeometryOperation;
import com.elnotra.core.mapengine.GEOGCCompiler;
import com.elnotra.core.mapengine.GEPoint2D;
import com.elnotra.core.mapengine.GERect2D;
import com.elnotra.core.mapengine.GESimpleOperation;
import com.elnotra.core.mapengine.NumberConverter;
import com.elnotra.core.mapengine.Point2D;
import com.elnotra.core.mapengine.Point2D.GEIPoint2D;

/**
 * Rings are kept in insertion order, and that index is the ring number used by getRingN,
 * removeRing and the ring-by-ring equality checks.
 */
public class GEPolygonString extends GEGeometry {

	public static final String TAG = "GEPolygonString";

	/**
	 * The only geometry state; every query, export and clip walks this array, and destroy sets it
	 * to null.
	 */
	protected TArray<GELineString> mArrGeometry;
	/**
	 * Scratch holder that the R-tree iterators in rbIntersect, multiPolylineToListClip and
	 * multiPolylineClip fill with a segment or part index; it is instance state, so those calls
	 * share it.
	 */
	Ref<Integer> refVal = new Ref<>();

	/**
	 * nGrowBy is handed to the TArray constructor as its growth size.
	 */
	public GEPolygonString(int nGrowBy) {
		super();
		this.mArrGeometry = new TArray<>(nGrowBy);
	}
	
	public GEPolygonString() {
		this(5);
	}

	/**
	 * nBinaryType 1 selects WKB decoding, and any other value treats the bytes as WKT text; both
	 * paths create the ring array inside initWKB.
	 */
	public GEPolygonString(byte[] WKBBuffer, int nBinaryType) throws GEGeometryException {
		super();
		if (nBinaryType == 1)
			this.initWKB(WKBBuffer);
		else
			this.initWKT(WKBBuffer);
	}
	
	public GEPolygonString(byte[] WKBBuffer) throws GEGeometryException {
		this(WKBBuffer, 1);
	}
	
	/**
	 * Each slot is cleared to null before the array is emptied, so the ring objects are released
	 * from this polygon without being destroyed.
	 */
	public void empty(){
		int nParts = getNumParts();
		for (int i = 0; i < nParts; i++){
			mArrGeometry.setAt(null, i);
		}
		mArrGeometry.empty();
	}

	public int addRing(GELineString ls) {
		return this.mArrGeometry.add(ls);
	}
	
	/**
	 * An index outside 0..upper bound is ignored without error.
	 */
	public void removeRing(int pos) {
		if (pos >= 0 && pos <= this.mArrGeometry.getUpperBound())
			this.mArrGeometry.removeAt(pos);
	}
	
	/**
	 * Returns null rather than throwing for an index outside 0..upper bound.
	 */
	public GELineString getRingN(int pos) {
		if (pos >= 0 && pos <= this.mArrGeometry.getUpperBound()) 
			return this.mArrGeometry.getAt(pos);
		return null;
	}

	/**
	 * Even-odd rule: inside an outer ring and one hole gives true^true = false, and inside the
	 * outer ring only gives true; an empty polygon gives false.
	 */
	public boolean isContain(double x, double y) {
		boolean bTime = false;
		int nParts = getNumParts();
		for (int i = 0; i < nParts; i++) {
			GELineString ls = this.mArrGeometry.getAt(i);
			bTime ^= ls.isContain(x, y);
		}
		return bTime;
	}
	
	public boolean isContain(Point2D p) {
		return isContain(p.x, p.y);
	}
	
	public boolean isContain(GEPoint2D p) {
		return isContain(p.x, p.y);
	}

	/**
	 * The rings are cloned by append, so afterwards this polygon shares no ring objects with pols.
	 */
	public void copy(GEPolygonString pols) {
		if (!this.isEmpty())
			this.empty();
		this.append(pols);
	}

	public void append(GEPolygonString pols) {
		int nParts = pols.getNumParts();
		for (int i = 0; i < nParts; i++)
			this.addRing((GELineString) pols.getRingN(i).clone());
	}
	
	/**
	 * Area centroid of a single ring, returning null for zero or several rings. The loop reads
	 * aPoints[v+1], so it needs the closing point repeated. Square (0,0),(2,0),(2,2),(0,2),(0,0):
	 * the sums come to cx = cy = 24, and with a signed area of 4 the divisor is 6*4 = 24, giving
	 * (1,1).
	 */
	public GEPoint2D center() {
		if (this.getNumParts() == 1) {
			GELineString ls = this.getRingN(0);
			int nPoints = ls.getNumPoints();
			Point2D[] aPoints = ls.getPoints(); 
			Point2D c = new GEPoint2D();
			c.x = c.y = 0;
			double area = 6 * ls.areaWithSign();

			for (int v = 0; v < nPoints - 1; v++) {
				double d = aPoints[v].x * aPoints[v+1].y - aPoints[v+1].x * aPoints[v].y ;
				c.x += (aPoints[v].x + aPoints[v+1].x) * d;
				c.y += (aPoints[v].y + aPoints[v+1].y) * d;
			}

			c.x /= area;
			c.y /= area;

			return (GEPoint2D) c;
		}
		return null;
	}

	public boolean isRectClip(GERect2D rc) {
		return this.isRectClip(rc.left, rc.top, rc.right, rc.bottom);
	}

	/**
	 * True when any ring boundary meets the rectangle, or when any rectangle corner lies inside
	 * the polygon, which covers a rectangle lying wholly inside.
	 */
	public boolean isRectClip(double l, double t, double r, double b) {

		int nParts = this.getNumParts();
		for (int i = 0; i < nParts; i++) {
			GELineString ls = this.getRingN(i);
			if (ls.isClip(l, t, r, b))
				return true;
		}

		if(isContain(l, t))
			return true;
		if(isContain(r, t))
			return true;
		if(isContain(r, b))
			return true;
		if(isContain(l, b))
			return true;

		return false;
	}

	public boolean isCircleClip (Point2D p, double r) {
		return isCircleClip (p.x, p.y, r);
	}

	/**
	 * Only ring boundaries are tested, each through GELineString.isCircleClip with the centre
	 * wrapped once in a GEPoint2D; the first hit returns true.
	 */
	public boolean isCircleClip (double x, double y, double r)
	{
		int nParts = this.getNumParts();
		GEPoint2D c = new GEPoint2D();
		c.x = x;
		c.y = y;

		for(int i=0; i < nParts; i++) {
			GELineString ls = this.getRingN(i);
			if (ls.isCircleClip(c, r))
				return true;
		}

		return false;
	}

	public GEGeometry clipInside(GERect2D rc) {
		return this.clipInside(rc.left, rc.top, rc.right, rc.bottom);
	}

	/**
	 * The rectangle is built as a closed five-point ring, intersected with this polygon, and then
	 * the temporary polygon is destroyed; the caller owns the returned geometry.
	 */
	public GEGeometry clipInside(double l, double t, double r, double b) {
		GEPolygonString pols = new GEPolygonString();
		GELineString ls = new GELineString();

		ls.add(l, t);
		ls.add(r, t);
		ls.add(r, b);
		ls.add(l, b);
		ls.add(l, t);
		pols.addRing(ls);
		GEGeometry geom = GEGeometryOperation.intersection(this, pols);
		pols.destroy();
		return geom;
	}

	public GEGeometry clipInside(GEGeometry geom) {

		GEGeometry geometry = null;
		int nGeomType = geom.getGeometryTypeID();

		// IDs match getGeometryTypeID: 1 point, 2 polyline, 3 polygon, 4 multipoint, 5
		// multipolyline, 6 multipolygon. Any other ID gives null.
		switch (nGeomType) {
		case 1:
			geometry = this.pointClipInside((GEPointString) geom);
			break;
		case 2:
			geometry = this.polylineClipInside((GELineString) geom);
			break;
		case 3:
			geometry = this.polygonClipInside((GEPolygonString) geom);
			break;
		case 4:
			geometry = this.multiPointClipInside((GEMultiPoint)geom);
			break;
		case 5:
			geometry = this.multiPolylineClipInside((GEMultiPolyline)geom);
			break;
		case 6:
			geometry = this.multiPolygonClipInside((GEMultiPolygon)geom);
			break;
		default:
			break;
		}
		return geometry;
	}
	
	/**
	 * Returns a clone of the point when it lies inside by the even-odd rule, otherwise null.
	 */
	public GEGeometry pointClipInside(GEPointString ps) {
		return this.isContain(ps.getPoint()) ? ps.clone() : null;
	}
	
	/**
	 * Contained points are added as clones; a result with no points is destroyed and null is
	 * returned instead of an empty multipoint.
	 */
	public GEGeometry multiPointClipInside(GEMultiPoint multiPs) {
		int nParts = multiPs.getNumParts();
		GEMultiPoint multiPsTemp = new GEMultiPoint();
		for (int i = 0; i < nParts; i++) {
			GEPointString ps = (GEPointString) multiPs.getGeometryN(i);
			if (isContain(ps.getPoint()))
				multiPsTemp.addGeometry(ps.clone());
		}
		if (multiPsTemp.isEmpty()) {
			multiPsTemp.destroy();
			multiPsTemp = null;
		}
		return multiPsTemp;
	}

	public GEGeometry polylineClipInside(GELineString ls) {
		// Clipped as the only part of a multi-polyline, which takes the hits in pairs wherever
		// the line starts.
		GEMultiPolyline multiLs = new GEMultiPolyline();
		multiLs.addGeometry(ls.clone());
		GEGeometry geom = this.multiPolylineClipInside(multiLs);
		multiLs.destroy();
		return geom;
	}

	/**
	 * For each line, hits against every ring are collected in a tree ordered by
	 * GEIPoint2D.compare. A start inside gives the piece from the start to the first hit. A start
	 * outside with a single hit gives the end piece if the end is inside; otherwise it gives the
	 * piece between the first two hits. The remaining hits are then paired. Example: start outside
	 * with hits h1,h2,h3 and the end inside gives h1–h2 and h3–end. A line with no hits is kept
	 * whole when its start is inside.
	 */
	public GEGeometry multiPolylineClipInside(GEMultiPolyline multiLs) {
		int size = this.getNumParts();
		TBPTree<GEIPoint2D> bptI = new TBPTree<GEIPoint2D>(new ICompare<GEIPoint2D>() {
			@Override
			public int compare(GEIPoint2D val1, GEIPoint2D val2) {
				return val1.compare(val2);
			}
		});	

		GEMultiPolyline multiLsTemp = new GEMultiPolyline();

		int nParts = multiLs.getNumParts();
		for (int j = 0; j < nParts; j++) {
			GELineString ls1 = (GELineString)multiLs.getGeometryN(j);
			// The tree is reused per line, so it must be cleared or the previous line's hits would
			// be paired with this line.
			bptI.empty();
			for (int i = 0; i < size; i++) {
				GELineString ls2 = this.mArrGeometry.getAt(i);
				GESimpleOperation.rbIntersectI(ls1, ls2, bptI);
			}

			GEPoint2D p = (GEPoint2D) ls1.getBegin();

			if (!bptI.isEmpty()) {
				TIterator<GEIPoint2D> it = bptI.getHeadPosition();
				GEIPoint2D i1, i2;
				i1 = it.next();

				if (this.isContain(p)) {
					GELineString lsN = GESimpleOperation.getBegin(ls1, i1);
					multiLsTemp.addGeometry(lsN);
				} else if (bptI.getCount() == 1){
					p = (GEPoint2D) ls1.getEnd();
					if (this.isContain(p)) {
						GELineString lsN = GESimpleOperation.getEnd(ls1, i1);
						multiLsTemp.addGeometry(lsN);
					}
				} else {
					i2 = it.next();
					GELineString lsN = GESimpleOperation.getBetween(ls1, i1, i2);
					multiLsTemp.addGeometry(lsN);
				}

				while (it.hasNext()) {
					i1 = it.next();

					if (it.hasNext()) {
						i2 = it.next();
						GELineString lsN = GESimpleOperation.getBetween(ls1, i1, i2);
						multiLsTemp.addGeometry(lsN);
					} else {
						p = (GEPoint2D) ls1.getEnd();
						if (this.isContain(p)) {
							GELineString lsN = GESimpleOperation.getEnd(ls1, i1);
							multiLsTemp.addGeometry(lsN);
						}
					}
				}
			} else if (this.isContain(p)){
				GELineString lsN = (GELineString) ls1.clone();
				multiLsTemp.addGeometry(lsN);
			}
		}

		if (!multiLsTemp.isEmpty()) {
			return multiLsTemp; 
		} else {
			multiLsTemp.destroy();
			return null;
		}
	}

	public GEGeometry polygonClipInside(GEPolygonString pols) {
		return GEGeometryOperation.intersection(this, pols);
	}
	
	/**
	 * Each part is intersected on its own and null results are skipped; null is returned when no
	 * part overlaps.
	 */
	public GEGeometry multiPolygonClipInside(GEMultiPolygon multiPols) {
		int nParts = multiPols.getNumParts();
		GEMultiPolygon multiPolsTemp = new GEMultiPolygon();
		for (int i = 0; i < nParts; i++) {
			GEGeometry geom = polygonClipInside((GEPolygonString) multiPols.getGeometryN(i));
			if (geom != null)
				multiPolsTemp.addGeometry(geom);
		}
		if (multiPolsTemp.isEmpty()) {
			multiPolsTemp.destroy();
			multiPolsTemp = null;
		}
		return multiPolsTemp;
	}

	/**
	 * Returns a clone when GEPolygonStringX finds this polygon valid, and otherwise its
	 * polygonNormalize result. If building GEPolygonStringX throws, the stack trace is printed and
	 * null is returned.
	 */
	public GEGeometry normalize() {

		GEGeometry geometry;
		GEPolygonStringX polsX = null;

		try {
			polsX = new GEPolygonStringX(this);
		} catch (GEGeometryException e) {
			e.printStackTrace();
		}

		if (polsX == null)
			return null;

		boolean bRet = polsX.isValid();

		if (bRet) {
			polsX.destroy();
			geometry = this.clone();
		} else {
			geometry = polsX.polygonNormalize();
			polsX.destroy();
		}

		return geometry;
	}

	/**
	 * For each segment i of ls, its bounding box queries every ring's R-tree for candidate
	 * segments k (k to k+1), and segIntersection confirms each one. Hits are stored with i and d =
	 * i + fraction along the segment, so a hit 30% along segment 2 has d = 2.3. bptI is not
	 * cleared here, so the return value also counts entries the caller left in it.
	 */
	public boolean rbIntersect(GELineString ls, TBPTree<GEIPoint2D> bptI) {
		boolean bRet;
		GEPoint2D ptOut;

		Double[] Min = new Double[2];
		Double[] Max = new Double[2];
		RTree<Integer, Double> rtData;

		int nParts = this.getNumParts();
		int nPoints = ls.getNumPoints();
		Point2D [] aPoints = ls.getPoints();

		//intersection point
		ptOut = new GEPoint2D();
		GEIPoint2D I;

		for (int i = 0; i < nPoints-1; i++) {

			Min[0] = aPoints[i].x < aPoints[i+1].x ? aPoints[i].x : aPoints[i+1].x;
			Min[1] = aPoints[i].y < aPoints[i+1].y ? aPoints[i].y : aPoints[i+1].y;

			Max[0] = aPoints[i].x > aPoints[i+1].x ? aPoints[i].x : aPoints[i+1].x;
			Max[1] = aPoints[i].y > aPoints[i+1].y ? aPoints[i].y : aPoints[i+1].y;

			for (int j = 0; j < nParts; j++) {

				GELineString lsTemp = this.getRingN(j);
				Point2D[] aPointsTemp = lsTemp.getPoints();
				rtData = lsTemp.getRTree();
				RIteratorX<Double, Integer> rit = rtData.newRIterator(Min, Max);
				rtData.getFirst(rit);

				while (rit.hasNext()) {

					rit.next(this.refVal);
					int k = this.refVal.get();

					// A zero-length segment never reaches the division d1 / d, because
					// segIntersection returns false when bx = by = 0.
					double d = aPoints[i].distance(aPoints[i+1]);
					bRet = this.segIntersection((GEPoint2D)aPoints[i], (GEPoint2D)aPoints[i+1], 
							(GEPoint2D)aPointsTemp[k], (GEPoint2D)aPointsTemp[k+1], ptOut);

					if (bRet) {
						I = new GEIPoint2D();
						double d1 = aPoints[i].distance(ptOut);

						I.x = ptOut.x;
						I.y = ptOut.y;
						I.i = i;
						I.d = i + d1 / d;

						bptI.insert(I);

					}
				}
			}
		}
		return !bptI.isEmpty();
	}

	/**
	 * Keeps a hit only where the line changes between inside and outside. For each sorted hit, a
	 * point p1 just before it and p2 just after it are taken as midpoints to the neighbouring hit
	 * or vertex. Each is counted inside if it is contained or lies within the tiny radius r of a
	 * ring boundary, and the hit is kept when exactly one of them is inside. Touches where both
	 * sides agree are dropped. Returns null only for an empty tree.
	 */
	public TArray<GEIPoint2D> updateStatusOfIntersects(GELineString ls, TBPTree<GEIPoint2D> bptI) {
		double r = 2.2204460492503131e-016;
		if (!bptI.isEmpty()) {
			GEIPoint2D I, sI, eI, mI, mI1;
			GEPoint2D p1, p2;
			boolean bRet1, bRet2;
			I = new GEIPoint2D();
			p1 = new GEPoint2D();
			p2 = new GEPoint2D();
			TIterator<GEIPoint2D> it = bptI.createIterator();
			

			Point2D[] aPoints = ls.getPoints();
			TArray<GEIPoint2D> arrIPs = new TArray<>(bptI.getCount());
			bptI.setHeadPosition(it);

			// Copies the tree into an array in its sorted order so that neighbours can be reached
			// by index.
			while (it.hasNext()) {
				I = it.next();
				arrIPs.add(I);
			}
			
			double t;
			int nPoints = arrIPs.getSize();
			int nPoints1 = nPoints - 1;
			TArray<GEIPoint2D> arrRealIPs = new TArray<>(nPoints);

			Point2D s = ls.getBegin();
			Point2D e = ls.getEnd();

			// Two or more hits take the first, middle and last branches below; a single hit is
			// handled in the else branch.
			if (nPoints != 1) {

				mI1 = arrIPs.getAt(0);

				// t = d - i is the fraction along segment i. With t == 0 the hit sits on vertex i,
				// so the before-sample uses vertex i-1. Example: i = 3, d = 3.5 gives t = 0.5, and
				// p1 is the midpoint of vertex 3 and the hit. A first hit exactly at the line's
				// start is skipped because nothing lies before it.
				if (mI1.x != s.x || mI1.y != s.y) {
					t = mI1.d - mI1.i;
					if (t == 0) {
						p1.x = (aPoints[mI1.i-1].x + mI1.x) / 2.0f;
						p1.y = (aPoints[mI1.i-1].y + mI1.y) / 2.0f;
					} else {
						p1.x = (aPoints[mI1.i].x + mI1.x) / 2.0f;
						p1.y = (aPoints[mI1.i].y + mI1.y) / 2.0f;
					}

					bRet1 = this.isContain(p1);

					if (!bRet1) 
						bRet1 = this.isCircleClip(p1, r);

					eI = arrIPs.getAt(1);
					// With t == 1 the hit sits on vertex i+1, so the after-sample uses vertex i+2,
					// unless the next hit is on the following segment, in which case the midpoint
					// between the two hits is used.
					if (eI.i != mI1.i) {
						if (t == 1) {
							if (eI.i - mI1.i == 1) {
								p2.x = (mI1.x + eI.x) / 2.0f;
								p2.y = (mI1.y + eI.y) / 2.0f;
							} else {
								p2.x = (aPoints[mI1.i+2].x + mI1.x) / 2.0f;
								p2.y = (aPoints[mI1.i+2].y + mI1.y) / 2.0f;
							}
						} else {
							p2.x = (aPoints[mI1.i+1].x + mI1.x) / 2.0f;
							p2.y = (aPoints[mI1.i+1].y + mI1.y) / 2.0f;
						}
					} else {
						p2.x = (mI1.x + eI.x) / 2.0f;
						p2.y = (mI1.y + eI.y) / 2.0f;
					}

					bRet2 = this.isContain(p2);

					if (!bRet2) 
						bRet2 = this.isCircleClip(p2, r);

					if ((bRet1 && !bRet2) || (!bRet1 && bRet2)) 
						arrRealIPs.add(mI1);
				}

				// Middle hits take their samples on both sides, bounded by the previous and next
				// hits. When two hits share a segment, the midpoint between them is used so that
				// no sample passes over a neighbouring hit.
				for (int i = 1; i < nPoints1; i++) {
					sI = arrIPs.getAt(i-1);
					mI1 = arrIPs.getAt(i);
					eI = arrIPs.getAt(i+1);
					t = mI1.d - mI1.i;

					if (sI.i != mI1.i) {
						if (t == 0) {
							if (mI1.i - sI.i == 1) {
								p1.x = (sI.x + mI1.x) / 2.0f;
								p1.y = (sI.y + mI1.y) / 2.0f;
							} else {
								p1.x = (aPoints[mI1.i-1].x + mI1.x) / 2.0f;
								p1.y = (aPoints[mI1.i-1].y + mI1.y) / 2.0f;
							}
						} else {
							p1.x = (aPoints[mI1.i].x + mI1.x) / 2.0f;
							p1.y = (aPoints[mI1.i].y + mI1.y) / 2.0f;
						}
					} else {
						p1.x = (sI.x + mI1.x) / 2.0f;
						p1.y = (sI.y + mI1.y) / 2.0f;
					}

					bRet1 = this.isContain(p1);

					if (!bRet1) 
						bRet1 = this.isCircleClip(p1, r);

					if (eI.i != mI1.i) {
						if (t == 1) {
							if (eI.i - mI1.i == 1) {
								p2.x = (mI1.x + eI.x) / 2.0f;
								p2.y = (mI1.y + eI.y) / 2.0f;
							} else {
								p2.x = (mI1.x + aPoints[mI1.i+2].x) / 2.0f;
								p2.y = (mI1.y + aPoints[mI1.i+2].y) / 2.0f;
							}
						} else {
							p2.x = (mI1.x + aPoints[mI1.i+1].x) / 2.0f;
							p2.y = (mI1.y + aPoints[mI1.i+1].y) / 2.0f;
						}
					} else {
						p2.x = (mI1.x + eI.x) / 2.0f;
						p2.y = (mI1.y + eI.y) / 2.0f;
					}

					bRet2 = this.isContain(p2);

					if (!bRet2) 
						bRet2 = this.isCircleClip(p2, r);

					if ((bRet1 && !bRet2) || (!bRet1 && bRet2)) 
						arrRealIPs.add(mI1);
				}

				// A last hit exactly at the line's end is skipped. Otherwise its after-sample
				// always uses a vertex, because no later hit bounds it.
				mI1 = arrIPs.getAt(nPoints1);
				if (mI1.x != e.x || mI1.y != e.y) {
					t = mI1.d - mI1.i;
					sI = arrIPs.getAt(nPoints1-1);

					if (sI.i != mI1.i) {
						if (t == 0) {
							if (mI1.i - sI.i == 1) {
								p1.x = (sI.x + mI1.x) / 2.0f;
								p1.y = (sI.y + mI1.y) / 2.0f;
							} else {
								p1.x = (aPoints[mI1.i-1].x + mI1.x) / 2.0f;
								p1.y = (aPoints[mI1.i-1].y + mI1.y) / 2.0f;
							}
						} else {
							p1.x = (aPoints[mI1.i].x + mI1.x) / 2.0f;
							p1.y = (aPoints[mI1.i].y + mI1.y) / 2.0f;
						}
					} else {
						p1.x = (sI.x + mI1.x) / 2.0f;
						p1.y = (sI.y + mI1.y) / 2.0f;
					}

					bRet1 = this.isContain(p1);

					if (!bRet1) 
						bRet1 = this.isCircleClip(p1, r);

					if (t == 1) {
						p2.x = (mI1.x + aPoints[mI1.i+2].x) / 2.0f;
						p2.y = (mI1.y + aPoints[mI1.i+2].y) / 2.0f;
					} else {
						p2.x = (mI1.x + aPoints[mI1.i+1].x) / 2.0f;
						p2.y = (mI1.y + aPoints[mI1.i+1].y) / 2.0f;
					}

					bRet2 = this.isContain(p2);

					if (!bRet2) 
						bRet2 = this.isCircleClip(p2, r);

					if ((bRet1 && !bRet2) || (!bRet1 && bRet2)) 
						arrRealIPs.add(mI1);
				}
			} else {
				// A lone hit is kept only if it is at neither end of the line and the status
				// differs on its two sides.
				mI = arrIPs.getAt(0);

				if ( (mI.x != s.x || mI.y != s.y) && (mI.x != e.x || mI.y != e.y) ) {
					t = mI.d - mI.i;

					if (t == 0) {
						p1.x = (aPoints[mI.i-1].x + mI.x) / 2.0f;
						p1.y = (aPoints[mI.i-1].y + mI.y) / 2.0f;
					} else {
						p1.x = (aPoints[mI.i].x + mI.x) / 2.0f;
						p1.y = (aPoints[mI.i].y + mI.y) / 2.0f;
					}

					bRet1 = this.isContain(p1);

					if (!bRet1) 
						bRet1 = this.isCircleClip(p1, r);

					if (t == 1) {
						p2.x = (aPoints[mI.i+2].x + mI.x ) / 2.0f;
						p2.y = (aPoints[mI.i+2].y + mI.y ) / 2.0f;
					} else {
						p2.x = (aPoints[mI.i+1].x + mI.x )/ 2.0f;
						p2.y = (aPoints[mI.i+1].y + mI.y ) / 2.0f;
					}

					bRet2 = this.isContain(p2);

					if (!bRet2) 
						bRet2 = this.isCircleClip(p2, r);

					if ((bRet1 && !bRet2) || (!bRet1 && bRet2)) 
						arrRealIPs.add(mI);
				}
			}

			arrIPs.destroy();

			return arrRealIPs;

		} else {
			return null;
		}
	}
	
	/**
	 * Appends the pieces of ls that lie inside or on the boundary to lstLs. It returns false for
	 * null or fewer than two points. The result reflects everything in lstLs, including pieces
	 * added by earlier calls.
	 */
	public boolean polylineToListClip(GELineString ls, TSList<GELineString> lstLs) {
		GELineString nLs;

		if (ls == null || ls.getNumPoints() < 2)
			return false;

		TBPTree<GEIPoint2D> bptI = new TBPTree<GEIPoint2D>(new ICompare<GEIPoint2D>() {
			@Override
			public int compare(GEIPoint2D val1, GEIPoint2D val2) {
				return val1.compare(val2);
			}
		});

		TArray<GEIPoint2D> arrIPs;
		int nPoints;
		boolean bRet;
		double r = 2.2204460492503131e-016;
		Point2D c = new Point2D();
		Point2D s, e;

		// With no hits at all, the midpoint of the first segment decides whether the whole line is
		// inside.
		if (!this.rbIntersect(ls, bptI)) {

			s = ls.getAt(0);
			e = ls.getAt(1);

			c.x = (s.x + e.x) / 2.0f;
			c.y = (s.y + e.y) / 2.0f;

			bRet = this.isContain(c);

			if (!bRet) 
				bRet = this.isCircleClip(c, r);

			if (!bRet) 
				return false;

			nLs = (GELineString) ls.clone();
			lstLs.addTail(nLs);
			return true;
		}

		arrIPs = this.updateStatusOfIntersects(ls, bptI);

		if (arrIPs == null)
			return false;		

		nPoints = arrIPs.getSize();

		// Every hit was a touch rather than a crossing, so the line is decided as a whole, the
		// same way as with no hits.
		if (nPoints == 0) {
			arrIPs.destroy();

			s = ls.getAt(0);
			e = ls.getAt(1);
			c.x = (s.x + e.x) / 2.0f;
			c.y = (s.y + e.y) / 2.0f;

			bRet = this.isContain(c);

			if (!bRet)
				bRet = this.isCircleClip(c, r);

			if (!bRet)
				return false;

			nLs = (GELineString) ls.clone();
			lstLs.addTail(nLs);
			return true;
		}

		// The start status is sampled on the first segment. If the first crossing lies on that
		// segment, the sample is the midpoint between the start and the crossing, so it cannot
		// fall past the crossing.
		if (arrIPs.getAt(0).i != 0) {

			s = ls.getBegin();
			e = ls.getAt(1);
			c.x = (s.x + e.x) / 2.0f;
			c.y = (s.y + e.y) / 2.0f;

		} else {

			s = ls.getBegin();
			e = arrIPs.getAt(0);
			c.x = (s.x + e.x) / 2.0f;
			c.y = (s.y + e.y) / 2.0f;

		}

		bRet = this.isContain(c);

		if (!bRet)
			bRet = this.isCircleClip(c, r);

		// A line that starts inside contributes the piece from its start to the first crossing.
		if (bRet) {
			nLs = GESimpleOperation.getBegin(ls, arrIPs.getAt(0));
			lstLs.addTail(nLs);
		} 

		// Crossings are taken to alternate, so the pieces between crossings 1–2, 3–4 and so on are
		// added when the line starts inside, and 0–1, 2–3 and so on when it starts outside.
		for (int i = bRet ? 1 : 0; i < nPoints - 1; i += 2) {
			nLs = GESimpleOperation.getBetween(ls, arrIPs.getAt(i), arrIPs.getAt(i+1));
			lstLs.addTail(nLs);
		}

		// The same alternation leaves the line inside after its last crossing when it started
		// inside with an even count or outside with an odd one, so the tail is added.
		if ((nPoints % 2 == 0) == bRet) {
			nLs = GESimpleOperation.getEnd(ls, arrIPs.getAt(nPoints-1));
			lstLs.addTail(nLs);
		}

		arrIPs.destroy();
		return !lstLs.isEmpty();
	}

	/**
	 * The polygon's MBR (left/top as Min, right/bottom as Max) queries the multi-polyline's
	 * R-tree, so only parts whose boxes overlap it are clipped. Results accumulate in lstLs.
	 */
	public boolean multiPolylineToListClip(GEMultiPolyline multiLs, TSList<GELineString> lstLs) {
		int i;
		RTree<Integer, Double> rtData;
		GELineString ls;

		if (multiLs == null || multiLs.getNumParts() < 1)
			return false;

		Double[] Min = new Double[2];
		Double[] Max = new Double[2];

		GERect2D rcMbr = getMBR();

		Min[0] = rcMbr.left;
		Min[1] = rcMbr.top;
		Max[0] = rcMbr.right;
		Max[1] = rcMbr.bottom;

		rtData = multiLs.getRTree();

		RIteratorX<Double, Integer> rit = rtData.newRIterator(Min, Max);

		rtData.getFirst(rit);

		while (rit.hasNext()) {

			rit.next(this.refVal);
			i = this.refVal.get();

			ls = (GELineString) multiLs.getGeometryN(i);

			this.polylineToListClip(ls, lstLs);
		}

		return !lstLs.isEmpty();
	}

	/**
	 * A single piece is returned as it is, and several are wrapped in a GEMultiPolyline. The
	 * pieces in lstLs go into the result without being cloned.
	 */
	public GEGeometry polylineClip(GELineString ls) {
		if (ls == null || ls.getNumPoints() < 2)
			return null;

		GEMultiPolyline multiLs;
		GELineString lsTemp;
		Ref<Object> refList = new Ref<>();
		TSList<GELineString> lstLs = new TSList<>();
		boolean bRet = this.polylineToListClip(ls, lstLs);
		if (bRet) {
			int count = lstLs.getCount();
			if (count != 1) {
				multiLs = new GEMultiPolyline(count); 

				Object pos = lstLs.getHeadPosition();

				refList.set(pos);
				// getNext returns the element at the held position and advances refList, which
				// holds null after the last element.
				while (refList.get() != null) {
					lsTemp = (GELineString) lstLs.getNext(refList);
					multiLs.addGeometry(lsTemp);
				}

				return multiLs;
			} else {
				return lstLs.getHead();
			}
		}
		return null;
	}

	/**
	 * Same as polylineClip, but with an R-tree prefilter on the polygon's MBR across all parts; it
	 * returns null when no piece survives.
	 */
	public GEGeometry multiPolylineClip(GEMultiPolyline multiLs) {

		if (multiLs == null || multiLs.getNumParts() < 1)
			return null;

		GERect2D rcMbr = this.getMBR();

		Double[] Min = new Double[2];
		Double[] Max = new Double[2];

		Min[0] = rcMbr.left;
		Min[1] = rcMbr.top;
		Max[0] = rcMbr.right;
		Max[1] = rcMbr.bottom;

		GELineString ls;
		TSList<GELineString> lstLs = new TSList<>();
		Ref<Object> refList = new Ref<>();
		GEMultiPolyline rMultiLs;

		RTree<Integer, Double> rtData = multiLs.getRTree();
		RIteratorX<Double, Integer> rit = rtData.newRIterator(Min, Max);

		rtData.getFirst(rit);

		while (rit.hasNext()) {
			rit.next(this.refVal);
			int i = this.refVal.get();
			ls = (GELineString) multiLs.getGeometryN(i);
			this.polylineToListClip(ls, lstLs);
		}

		int count = lstLs.getCount();

		if (count == 0)
			return null;

		if (count == 1)
			return lstLs.getHead();


		rMultiLs = new GEMultiPolyline(count);

		Object pos = lstLs.getHeadPosition();
		refList.set(pos);
		while (refList.get() != null) {
			ls = (GELineString) lstLs.getNext(refList);
			rMultiLs.addGeometry(ls);
		}

		return rMultiLs;
	}

	/**
	 * After this, mArrGeometry is null, so any later method that reaches the ring array will
	 * throw.
	 */
	@Override
	public void destroy() {
		super.destroy();

		this.mArrGeometry.destroy();
		this.mArrGeometry = null;
	}

	/**
	 * Returns false when GEPolygonStringX cannot be built from this polygon; the exception is only
	 * printed.
	 */
	@Override
	public boolean isValid() {

		GEPolygonStringX pols = null;
		boolean bRet = false;

		try {
			pols = new GEPolygonStringX(this);
		} catch (GEGeometryException e) {
			e.printStackTrace();
		}

		if (pols != null)
			bRet = pols.isValid();

		return bRet;
	}

	@Override
	public boolean isEmpty() {
		return this.mArrGeometry.isEmpty();
	}

	@Override
	public boolean isSimple() {
		int nParts = this.getNumParts();
		for (int i = 0; i < nParts; i++) {
			GELineString ls = this.getRingN(i);
			if (!ls.isSimple())
				return false;
		}
		return true;
	}

	@Override
	public boolean isClose() {
		int nParts = this.getNumParts();
		for (int i = 0; i < nParts; i++) {
			GELineString ls = this.getRingN(i);
			if (!ls.isClose())
				return false;
		}
		return true;
	}

	@Override
	public int getNumPoints() {
		int nPoints = 0;
		int nParts = this.getNumParts();
		for (int i = 0; i < nParts; i++) {
			GELineString ls = this.getRingN(i);
			nPoints += ls.getNumPoints();
		}
		return nPoints;
	}

	@Override
	public int getNumParts() {
		return this.mArrGeometry.getSize();
	}

	/**
	 * Returns null when there are no rings. The box starts from ring 0's MBR and is expanded by
	 * every ring; including ring 0 again leaves it unchanged.
	 */
	@Override
	public GERect2D getMBR() {

		if (this.isEmpty())
			return null;

		GELineString ls = this.getRingN(0);

		GERect2D rcMbr = ls.getMBR();

		int nParts = this.getNumParts();
		for(int i = 0; i < nParts; i++)
			rcMbr.expandTo(this.getRingN(i).getMBR());

		return rcMbr;
	}

	@Override
	public int getGeometryTypeID() {
		return 3;
	}

	@Override
	public double getLength() {
		double len = 0;
		int nParts = this.getNumParts();
		for (int i = 0; i < nParts; i++) {
			GELineString ls = this.getRingN(i);
			len += ls.getLength();
		}
		return len;
	}

	/**
	 * Returns 0 unless every ring is closed. Non-simple rings are replaced by the rings from
	 * decomposeToSimple, and a null result drops that ring. The area comes from a GEPolygonStringX
	 * holding clones. polsOK is destroyed only when it is a new copy, never when it is this.
	 */
	@Override
	public double getArea() {
		if (this.isClose()) {

			GEPolygonString polsOK;
			GEPolygonStringX polsX;

			int nParts = this.getNumParts();
			boolean bIsSimple = this.isSimple();

			if (!bIsSimple) {
				polsOK = new GEPolygonString();
				for (int i = 0; i < nParts; i++) {
					GELineString ls = this.getRingN(i);
					if (!ls.isSimple()) {
						GEPolygonString pols = (GEPolygonString) ls.decomposeToSimple();
						if (pols != null) {
							int nRings = pols.getNumParts();
							for (int j = 0; j < nRings; j++)
								polsOK.addRing((GELineString) pols.getRingN(j).clone());
							pols.destroy();
						}
					} else
						polsOK.addRing((GELineString) ls.clone());
				}
			} else
				polsOK = this;

			int nRings = polsOK.getNumParts();
			polsX = new GEPolygonStringX();
			for (int i = 0; i < nRings; i++) {
				GELineString ls = polsOK.getRingN(i);
				polsX.addRing((GELineString) ls.clone());
			}

			double area = polsX.getArea();

			if (!bIsSimple)
				polsOK.destroy();
			polsX.destroy();

			return area;
		}
		return 0;

	}

	@Override
	public GEGeometry clone() {
		GEPolygonString pols = new GEPolygonString();
		int nParts = this.getNumParts();
		for (int i = 0; i < nParts; i++) {
			GELineString ls = this.getRingN(i);
			pols.addRing((GELineString) ls.clone());
		}
		return pols;
	}

	@Override
	public int getWKBSize() {

		// 9 bytes = 1 byte order + 4 type + 4 ring count; each ring adds 4 for its point count and
		// 16 per point. One ring of 5 points: 9 + 4 + 80 = 93.
		int size = 9;
		int nParts = this.getNumParts();
		for (int i = 0; i < nParts; i++) {
			GELineString ls = this.getRingN(i);
			size += 4; //Number of points in a ring;
			size += ls.getNumPoints() * 2 * 8;
		}
		return size;
	}

	/**
	 * Ring by ring in the same order; each ring may run either way, as GELineString allows.
	 */
	@Override
	public boolean isEqualsTopo(GEGeometry geom) {
		if (geom.getGeometryTypeID() != getGeometryTypeID() || geom.getNumParts() != getNumParts())
			return false;
		for (int i = 0; i < getNumParts(); i++)
			if (!getRingN(i).isEqualsTopo(((GEPolygonString) geom).getRingN(i)))
				return false;
		return true;
	}
	
	/**
	 * Same shape checks as isEqualsTopo, then each ring must match its counterpart at the same
	 * index through GELineString.isEqualAbs.
	 */
	@Override
	public boolean isEqualAbs(GEGeometry geom) {
		if (geom.getGeometryTypeID() != getGeometryTypeID() || geom.getNumParts() != getNumParts())
			return false;
		for (int i = 0; i < getNumParts(); i++)
			if (!getRingN(i).isEqualAbs(((GEPolygonString) geom).getRingN(i)))
				return false;
		return true;
	}

	@Override
	public MemoryBuffer exportWKBBinaryText() {

		// The buffer is sized at twice the WKB size. The output starts with the "0x" bytes and
		// ends with one NUL byte, and the fields between come from NumberConverter in exportWKB's
		// order.
		MemoryBuffer bin = new MemoryBuffer(2 * getWKBSize());
		NumberConverter numberConverter = new NumberConverter();
		byte order = 1;
		int nGeomType = 3;

		// Memory.order is static, so it is set only for the duration of the encoding and restored
		// to ORDER_WIN before returning.
		Memory.order = order;

		int nRings = this.mArrGeometry.getSize();

		//open binary text
		bin.append(new MemoryBuffer("0x".getBytes(), 2));

		//byte order
		numberConverter.setValue(order);
		bin.append(numberConverter.toByte());

		//geometry	type
		numberConverter.setValue(nGeomType);
		bin.append(numberConverter.toInt());

		//number of Rings
		numberConverter.setValue(nRings);
		bin.append(numberConverter.toInt());

		for (int i = 0; i < nRings; i++) {

			GELineString ls = this.getRingN(i);

			//number of point in the ring
			int nPoints = ls.getNumPoints();
			numberConverter.setValue(nPoints);
			bin.append(numberConverter.toInt());

			//Coordinates
			for (int j = 0; j < nPoints; j++) {

				Point2D p = ls.getAt(j);

				//X Coordinate
				numberConverter.setValue(p.x);
				bin.append(numberConverter.toDouble());

				//Y Coordinate
				numberConverter.setValue(p.y);
				bin.append(numberConverter.toDouble());
			}
		}

		//close binary text
		bin.append(new MemoryBuffer("\0".getBytes(), 1));

		Memory.order = Memory.ORDER_WIN;
		return bin;
	}

	@Override
	public MemoryBuffer exportWKB() {
		// Writes the byte order, type 3, the ring count, then each ring's point count followed by
		// x and y doubles; this totals exactly getWKBSize bytes.
		MemoryBuffer geBuf = new MemoryBuffer(getWKBSize());
		byte order = 1;
		int 	nGeomType = 3;
		
		Memory.order = order;
		int nRings = this.getNumParts();

		geBuf.append(new MemoryBuffer(order, 1));

		geBuf.append(new MemoryBuffer(nGeomType, 4));

		geBuf.append(new MemoryBuffer(nRings, 4));

		for (int i = 0; i < nRings; i++) {

			GELineString ls = this.getRingN(i);
			int nPoints = ls.getNumPoints();

			geBuf.append(new MemoryBuffer(nPoints, 4));

			for (int j = 0; j < nPoints; j++) {

				Point2D p = ls.getAt(j);

				double v = p.x;
				geBuf.append(new MemoryBuffer(v, 8));
				
				v = p.y;
				geBuf.append(new MemoryBuffer(v, 8));
			}
		}
		
		Memory.order = Memory.ORDER_WIN;
		return geBuf;
	}
	
	@Override
	public MemoryBuffer exportWKT() {
		// Builds "POLYGON((x y,x y,...), (...))" with 16 decimals per coordinate; Locale.ROOT
		// keeps '.' as the decimal separator whatever the default locale. No rings gives
		// "POLYGON()".
		MemoryBuffer geBuf = new MemoryBuffer();
		String text = "POLYGON(";
		
		int nRings = this.getNumParts();

		for (int i = 0; i < nRings; i++) {

			GELineString ls = this.getRingN(i);
			int nPoints = ls.getNumPoints();

			//Begin a Ring
			text += "(";
			
			for (int j = 0; j < nPoints; j++) {

				Point2D p = ls.getAt(j);

				//x and y coordinates
				String temp = String.format (java.util.Locale.ROOT, "%.16f %.16f", p.x, p.y);
				
				text += temp;
				
				//Bracket Close
				if (j == nPoints - 1)
					text += ")";
				else
					text += ",";
			}
			
			//Ring separator
			if (i == nRings - 1)
				text += ")";
			else
				text += ", ";
		}
		
		if (nRings == 0)
			text += ")";

		geBuf.append(new MemoryBuffer(text.getBytes(), text.length()));
		
		return geBuf;
	}
	
	/**
	 * The ring objects themselves are added, not copies, so they stay shared with this polygon.
	 */
	@Override
	public void splitToSimple(TArray<GEGeometry> arrGeom) {
		int nParts = this.getNumParts();
		for (int i = 0; i < nParts; i++)
			arrGeom.add(mArrGeometry.getAt(i));
	}
	
	/**
	 * Each vertex is copied into a new GEPoint2D, so the list shares no point objects with the
	 * rings.
	 */
	@Override
	public void splitToPointList(TArray<Point2D> arrPoints) {
		int nRings = this.getNumParts();
		for (int i = 0; i < nRings; i++) {
			GELineString ls = this.getRingN(i);
			int nPoints = ls.getNumPoints();
			for (int j = 0; j < nPoints; j++) {
				GEPoint2D p = new GEPoint2D(ls.getAt(j));
				arrPoints.add(p);
			}
		}
	}
	
	@Override
	public String toString() {
		MemoryBuffer buf = exportWKT();
		return new String(buf.getBuffer(), 0, buf.getSize());
	}

	@Override
	protected void initWKB(byte[] WKBBuffer) throws GEGeometryException {

		byte[] coord = WKBBuffer;

		int pos = 0;

		// The decoded order byte is stored in Memory.order so that the following
		// decode2Int/decode2Double calls read in that order.
		byte order = Memory.decode2Byte(coord, pos);
		Memory.order = order;

		pos += 1;

		int nGeomType = Memory.decode2Int(coord, pos);
		pos += 4;

		if (nGeomType != 3)
			throw new GEGeometryException(3);

		int nRings = Memory.decode2Int(coord, pos);
		pos += 4;

		// Rejects counts the remaining bytes cannot hold before allocating. Each ring needs at
		// least its 4-byte count, so 100 bytes with pos 13 allow at most 21 rings.
		if (nRings < 0 || nRings > (coord.length - pos) / 4)
			throw new GEGeometryException(3);

		this.mArrGeometry = new TArray<GELineString>(nRings);
		// The size is set first so that each ring can be stored at its index with setAt.
		this.mArrGeometry.setSize(nRings);

		for (int i = 0; i < nRings; i++) {

			int nPoints = Memory.decode2Int(coord, pos);
			pos += 4;

			// Each point needs 16 bytes: with pos 17 in a 100-byte buffer, at most (100-17)/16 = 5
			// points are accepted.
			if (nPoints < 0 || nPoints > (coord.length - pos) / 16)
				throw new GEGeometryException(3);

			GELineString ls = new GELineString(nPoints);

			for (int j = 0; j < nPoints; j++) {

				double x = Memory.decode2Double(coord, pos);
				pos += 8;

				double y = Memory.decode2Double(coord, pos);
				pos += 8;

				ls.add(x, y);
			}
			this.mArrGeometry.setAt(ls, i);
		}
		Memory.order = Memory.ORDER_WIN;
	}
	
	@Override
	public boolean initBlocks() {
		int nParts = this.getNumParts();
		for (int i = 0; i < nParts; i++) {
			GELineString ls = this.getRingN(i);
			ls.initBlocks();
		}
		return true;
	}
	
	@Override
	public void clearBlocks() {
		int nParts = this.getNumParts();
		for (int i = 0; i < nParts; i++) {
			GELineString ls = this.getRingN(i);
			ls.clearBlocks();
		}
	}
	
	@Override
	public boolean initRTree() {
		int nParts = this.getNumParts();
		for (int i = 0; i < nParts; i++) {
			GELineString ls = this.getRingN(i);
			ls.initRTree();
		}
		return true;
	}

	@Override
	public void clearRTree() {
		int nParts = this.getNumParts();
		for (int i = 0; i < nParts; i++) {
			GELineString ls = this.getRingN(i);
			ls.clearRTree();
		}
	}

	/**
	 * The polygon has no index of its own; the clipping code queries each ring's R-tree instead.
	 */
	@Override
	public RTree<Integer, Double> getRTree() {
		return null;
	}

	@Override
	protected void initWKT(byte[] WKTBuffer) throws GEGeometryException {

		// The bytes are decoded with the platform default charset.
		String str = new String(WKTBuffer);

		// The text is compiled to WKB and decoded by initWKB. A compiler error is printed and
		// reported as a GEGeometryException.
		GEOGCCompiler compiler = new GEOGCCompiler(str);

		try {
			MemoryBuffer wkbMem = compiler.geometryWKBProcess(str);
			initWKB(wkbMem.getBuffer());

		} catch (GEOGCCompiler.GEOGCCompilerError e) {
			System.err.println(e.getMessage());
			throw new GEGeometryException(3);
		}
	}

	// Fast calculate the intersection of two line segments
	// return false if no intersection is found
	protected boolean segIntersection(GEPoint2D p1, GEPoint2D p2,
			GEPoint2D p3, GEPoint2D p4, GEPoint2D ptOut) {
		// Solves p1 + t*b = p3 + u*d for the two segments. A cross product below the threshold
		// (parallel or collinear) counts as no intersection, and t or u outside [0,1] means the
		// lines meet beyond a segment, so endpoints count. Example: (0,0)-(2,0) against
		// (1,-1)-(1,1) gives cross 4 and t = u = 0.5, so ptOut is (1,0).
		double b_dot_d_perp;
		double cx, cy;
		double t;
		double bx = p2.x - p1.x;
		double by = p2.y - p1.y;
		double dx = p4.x - p3.x;
		double dy = p4.y - p3.y;

		b_dot_d_perp = bx * dy - by * dx;

		if(Math.abs(b_dot_d_perp) < 2.220446049250313e-16) {
			return false;
		} 

		cx = p3.x - p1.x;
		cy = p3.y - p1.y;

		t = (cx * dy - cy * dx) / b_dot_d_perp;

		if(t < 0 || t > 1) {
			return false;
		}

		double u = (cx * by - cy * bx) / b_dot_d_perp;

		if(u < 0 || u > 1) {
			return false;
		}

		ptOut.x = p1.x + t * bx;
		ptOut.y = p1.y + t * by;
		return true;
	}
}
