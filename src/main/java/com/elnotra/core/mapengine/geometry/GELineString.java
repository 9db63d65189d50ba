/*
 * Stores an ordered list of 2D points as a polyline and answers geometric questions about it:
 * length, area of a closed ring, point-in-ring tests, hits against rectangles and circles, closest
 * points, positions at a distance along the line, simplification, and WKB/WKT import and export.
 * Most queries copy the point references with getPoints and walk consecutive pairs as segments
 * through GESegment2D. Two optional indexes speed up queries. initRTree fills mRT with segment
 * bounding boxes and sets mRTree, which switches the clip, circle, simplicity and
 * absolute-containment checks to box lookups. initBlocks builds horizontal bands of edges that
 * isContain uses once mContain is set. No point mutator touches either index, so after editing
 * points the indexes still describe the old points until they are cleared and rebuilt.
 */
package com.elnotra.core.mapengine.geometry;

import com.elnotra.core.basic.Basic;
import com.elnotra.core.basic.Memory;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.MemoryBuffer;
import com.elnotra.core.ds.RTree;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.ds.TSList;
import com.elnotra.core.ds.utils.RIteratorX;
import com.elnotra.core.mapengine.GEGeometryOperation;
import com.elnotra.core.mapengine.GEOGCCompiler;
import com.elnotra.core.mapengine.GEPoint2D;
import com.elnotra.core.mapengine.GERect2D;
import com.elnotra.core.mapengine.GESegment2D;
import com.elnotra.core.mapengine.GEVector2D;
import com.elnotra.core.mapengine.NumberConverter;
import com.elnotra.core.mapengine.Point2D;

public class GELineString extends GEGeometry
{
	public static final String TAG = "GELineString";
	/**
	 * Vertices in order; segment i runs from point i to point i+1, and that index is what the
	 * R-tree stores and what partId reports.
	 */
	protected TArray<Point2D> mPoints;
	/**
	 * Set only by initBlocks and cleared by clearBlocks; while true, isContain tests only the
	 * edges listed in one band of mBlkInfo.
	 */
	protected boolean mContain;
	/**
	 * Set by initRTree and cleared by clearRTree; while true, the clip, circle, isSimple and
	 * isContainAbs queries look up candidate segments in mRT instead of scanning every segment.
	 */
	protected boolean mRTree;
	protected GEBlockInfo mBlkInfo;
	/**
	 * 2-D R-tree keyed by each segment's bounding box, with the segment's start index as value.
	 */
	protected RTree<Integer,Double> mRT;
	/**
	 * Scratch holder that every R-tree iteration in this class fills with a segment index, so two
	 * queries on one instance must not run at the same time.
	 */
	Ref<Integer> refVal = new Ref<Integer>();
	
	
	
	/**
	 * growby is handed to the TArray constructor; the no-argument form uses 100, and both start
	 * with no index built.
	 */
	public GELineString(int growby)
	{
		mPoints = new TArray<Point2D>(growby);
		mBlkInfo = null;
		mRT = null;
		mContain = false;
		mRTree = false;
	}
	
	public GELineString()
	{
		this(100);
	}
	
	/**
	 * An inputType of 1 parses buffer as WKB; any other value treats it as WKT text, which initWKT
	 * converts to WKB first. mPoints is created inside initWKB, because this constructor does not
	 * chain to the growby constructor.
	 */
	public GELineString(final byte[] buffer, int inputType)  throws GEGeometryException
	{
		if(inputType == 1)
			initWKB(buffer);
		else
			initWKT(buffer);
		
		mBlkInfo = null;
		mRT = null;
		mContain = false;
		mRTree = false;
	}
	
	public GELineString(final byte[] buffer) throws GEGeometryException
	{
		this(buffer, 1);
	}
	
	/**
	 * Clears the points only; an R-tree or band index built earlier is kept and still refers to
	 * the removed segments.
	 */
	public void empty()
	{
		mPoints.empty();
	}
	
	/**
	 * Copies the first getNumPoints references out of TArray's backing array with
	 * System.arraycopy, so the array is new but the Point2D objects are the line's own; editing a
	 * returned point edits the line.
	 */
	public Point2D[] getPoints()
	{
		int nPoints = getNumPoints();
		Point2D[] arr = new Point2D[nPoints];
		
		System.arraycopy(mPoints.getData(), 0, arr, 0, nPoints);
		
		return arr;
	}
	
	public void setPoints(com.elnotra.core.ds.TArray<Point2D> points)
	{
		mPoints.copy(points);
	}
	
	/**
	 * Resizes first and then stores the first size entries of points, so points must hold at least
	 * size elements.
	 */
	public void setPoints(final Point2D[] points, int size)
	{
		mPoints.setSize(size);
		
		for(int i = 0; i < size; i++)
		{
			mPoints.setAt(points[i], i);
		}
	}
	
	public void setPoints(final Point2D[] points)
	{
		setPoints(points, points.length);
	}
	
	/**
	 * Stores a GEPoint2D; closesetPoint and reduction cast stored points to GEPoint2D, so points
	 * given through the Point2D overloads must be GEPoint2D instances for those methods to work.
	 */
	public void add(double x, double y)
	{
		GEPoint2D p = new GEPoint2D(x, y);
		
		mPoints.add(p);
	}
	
	public void add(Point2D p)
	{
		mPoints.add(p);
	}
	
	public void insertAt(double x, double y, int pos)
	{
		GEPoint2D p = new GEPoint2D(x,  y);
		
		mPoints.insertAt(p, pos);
	}
	
	public void insertAt(Point2D p, int pos)
	{
		mPoints.insertAt(p, pos);
	}
	
	public void setAt(double x, double y, int pos)
	{
		GEPoint2D pt = new GEPoint2D(x, y);
		mPoints.setAt(pt, pos);
	}
	
	public void setAt(Point2D p, int pos)
	{
		mPoints.setAt(p, pos);
	}
	
	public Point2D getAt(int pos)
	{
		Point2D inPoint = null;
		
		// getUpperBound is the last valid index; an index outside 0..upperBound prints a message
		// and yields null instead of throwing, and elementAt behaves the same way.
		if (pos < 0 || pos > mPoints.getUpperBound()) {
			System.err.println("Out of Range");
			inPoint = null;
		} else {
			inPoint = mPoints.getAt(pos);
		}

		return inPoint;
	}
	
	public Point2D elementAt(int pos)
	{
		Point2D inPoint = null;

		if (pos < 0 || pos > mPoints.getUpperBound()) {
			System.err.println("Out of Range");
			inPoint = null;
		} else {
			inPoint = mPoints.getAt(pos);
		}

		return inPoint;
	}
	
	public Point2D getBegin()
	{
		// Unlike getAt, getBegin and getEnd have no range check and pass index 0 or the upper
		// bound straight to TArray.
		return mPoints.getAt(0);
	}
	
	public Point2D getEnd()
	{
		return mPoints.getAt(mPoints.getUpperBound());
	}
	
	public void setBegin(Point2D p)
	{
		mPoints.setAt(p, 0);
	}
	
	public void setEnd(Point2D p)
	{
		mPoints.setAt(p, mPoints.getUpperBound());
	}
	
	public void removeAt(int pos)
	{
		// Uses the same range rule as getAt; an out-of-range index only prints and changes
		// nothing.
		if (pos >= 0 && pos <= mPoints.getUpperBound()) {
			mPoints.removeAt(pos);
		} else {
			System.err.println("Out of Range");
		}
	}
	
	public void copy(GELineString ls)
	{
		mPoints.copy(ls.mPoints);
	}
	
	public void append(GELineString ls)
	{
		mPoints.append(ls.mPoints);
	}
	
	/**
	 * Finds the lowest vertex and returns GEPoint2D.isLeft for that vertex and its two neighbours,
	 * whose sign gives the turn direction at an extreme vertex. A lower y always replaces the
	 * candidate; on equal y the later point wins unless its x is smaller. For the square
	 * (0,0),(1,0),(1,1),(0,1),(0,0) this picks index 1, (1,0), and evaluates
	 * isLeft((0,0),(1,0),(1,1)). At index 0 the previous neighbour is the last point, and at the
	 * last index the next neighbour is point 1 for a closed ring, which skips the repeated start.
	 */
	public double orientation()
	{
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		int rMin = 0;
		double xMin = aPoints[0].x, yMin = aPoints[0].y;
		for(int i = 1; i < nPoints; i++)
		{
			if(aPoints[i].y > yMin || (aPoints[i].y == yMin && aPoints[i].x < xMin))continue;
			
			rMin = i;
			xMin = aPoints[i].x;
			yMin = aPoints[i].y;
		}
		
		return (rMin == 0) ?
			(GEPoint2D.isLeft(aPoints[nPoints - 1], aPoints[0], aPoints[1])) :
			(rMin == nPoints - 1) ?
			(GEPoint2D.isLeft(aPoints[rMin - 1], aPoints[rMin], aPoints[isClose() ? 1 : 0])) :
			(GEPoint2D.isLeft(aPoints[rMin - 1], aPoints[rMin], aPoints[rMin + 1]));
	}
	
	/**
	 * Even-odd ray test along the horizontal line through (x, y): each edge from point i-1 to
	 * point i that straddles y under the half-open rule (one end <= y, the other > y) toggles
	 * bTime when x lies left of the edge's crossing. Because the rule is half-open, a vertex lying
	 * exactly on the ray counts once. For the square (0,0),(2,0),(2,2),(0,2),(0,0) and the point
	 * (1,1), only the edge at x=2 lies to the right, giving one toggle and the result true. Open
	 * lines always give false.
	 */
	public boolean isContain(double x, double y)
	{
		if(!isClose())
		{
			return false;
		}
		
		boolean bTime = false;
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		
		if(!mContain)
		{
			for(int i = 1; i < nPoints; i++)
			{
				if(((aPoints[i].y <= y) && (y < aPoints[i-1].y)) ||
						((aPoints[i-1].y <= y) && (y < aPoints[i].y)))
				{
					// Divides by the edge's y difference, which the straddle test above guarantees
					// is not zero.
					if(x < (aPoints[i-1].x - aPoints[i].x) * (y - aPoints[i].y) / (aPoints[i-1].y - aPoints[i].y) + aPoints[i].x)
					{
						bTime = bTime ? false : true;
					}
				}
			}
		}
		else
		{
			// Points outside the bounding box stored in mBlkInfo cannot be inside, so they are
			// rejected before any edge is tested.
			if(x < mBlkInfo.mMinX || x > mBlkInfo.mMaxX ||
					y < mBlkInfo.mMinY || y > mBlkInfo.mMaxY)
			{
				return false;
			}
			
			Ref<Object> pos = new Ref<Object>();
			// Selects the band that contains y; the band lists built by initBlocks hold the end
			// index id of each edge id-1 to id whose y-range overlaps it, so the same crossing
			// test is applied to only those edges.
			int idBin = (int)((y - mBlkInfo.mMinY)/mBlkInfo.mDelta);
			pos.set(mBlkInfo.mListEdges[idBin].getHeadPosition());
			while (pos.get() != null) {
				int id = (Integer)mBlkInfo.mListEdges[idBin].getNext(pos);
				if(((aPoints[id].y <= y) && (y < aPoints[id-1].y)) ||
						((aPoints[id-1].y <= y) && (y < aPoints[id].y)))
				{
					if(x < (aPoints[id-1].x - aPoints[id].x) * (y - aPoints[id].y) / (aPoints[id-1].y - aPoints[id].y) + aPoints[id].x)
					{
						bTime = bTime ? false : true;
					}
				}
			}
		}
		
		return bTime;
	}
	
	public boolean isContain(Point2D p)
	{
		return isContain(p.x, p.y);
	}
	
	/**
	 * Tests only the midpoint of the other line's first segment, so ls needs at least two points
	 * and is treated as inside whenever that midpoint is.
	 */
	public boolean isContain(GELineString ls)
	{
		if(!isClose())return false;
		
		Point2D p1 = ls.getAt(0);
		Point2D p2 = ls.getAt(1);
		
		return isContain((p1.x + p2.x)/2, (p1.y + p2.y)/2);
	}
	
	/**
	 * Returns false if any segment of ls crosses a segment of this ring, and otherwise decides by
	 * the midpoint of ls's first segment. Candidate pairs come from bounding-box overlap: either a
	 * temporary R-tree over this ring built on each call, or mRT when initRTree has run, and only
	 * those pairs go to GESegment2D.isIntersect.
	 */
	public boolean isContainAbs(GELineString ls)
	{
		if(!isClose())return false;
		
		Double Min[] = new Double[2];
		Double Max[] = new Double[2];
		GESegment2D s1,s2;
		int nPoints1 = getNumPoints();
		int nPoints2 = ls.getNumPoints();
		Point2D[] aPoints1 = getPoints();
		Point2D[] aPoints2 = ls.getPoints();
		
		s1 = new GESegment2D();
		s2 = new GESegment2D();
		if(!mRTree)
		{
			RTree<Integer,Double> rt = new RTree<Integer,Double>(2);
			for(int i = 0; i < nPoints1 - 1; i++)
			{
				Min[0] = (aPoints1[i].x < aPoints1[i+1].x) ? aPoints1[i].x : aPoints1[i+1].x;
				Min[1] = (aPoints1[i].y < aPoints1[i+1].y) ? aPoints1[i].y : aPoints1[i+1].y;
				Max[0] = (aPoints1[i].x > aPoints1[i+1].x) ? aPoints1[i].x : aPoints1[i+1].x;
				Max[1] = (aPoints1[i].y > aPoints1[i+1].y) ? aPoints1[i].y : aPoints1[i+1].y;
				rt.insert(Min, Max, i);
			}
			
			for(int i = 0; i < nPoints2 - 1; i++)
			{
				Min[0] = (aPoints2[i].x < aPoints2[i+1].x) ? aPoints2[i].x : aPoints2[i+1].x;
				Min[1] = (aPoints2[i].y < aPoints2[i+1].y) ? aPoints2[i].y : aPoints2[i+1].y;
				Max[0] = (aPoints2[i].x > aPoints2[i+1].x) ? aPoints2[i].x : aPoints2[i+1].x;
				Max[1] = (aPoints2[i].y > aPoints2[i+1].y) ? aPoints2[i].y : aPoints2[i+1].y;
				RIteratorX<Double,Integer> rit = rt.newRIterator(Min, Max);
				
				rt.getFirst(rit);
				
				while(rit.hasNext())
				{	
					rit.next(refVal);
					int j = refVal.get();
					s1.setPoints(aPoints1[j], aPoints1[j+1]);
					s2.setPoints(aPoints2[i], aPoints2[i+1]);
					if(GESegment2D.isIntersect(s1, s2))return false;
				}
			}
		}
		else
		{
			for(int i = 0; i < nPoints2 - 1; i++)
			{
				Min[0] = (aPoints2[i].x < aPoints2[i+1].x) ? aPoints2[i].x : aPoints2[i+1].x;
				Min[1] = (aPoints2[i].y < aPoints2[i+1].y) ? aPoints2[i].y : aPoints2[i+1].y;
				Max[0] = (aPoints2[i].x > aPoints2[i+1].x) ? aPoints2[i].x : aPoints2[i+1].x;
				Max[1] = (aPoints2[i].y > aPoints2[i+1].y) ? aPoints2[i].y : aPoints2[i+1].y;
				RIteratorX<Double,Integer> rit = mRT.newRIterator(Min, Max);
				
				mRT.getFirst(rit);
				
				while(rit.hasNext())
				{	
					rit.next(refVal);
					int j = refVal.get();
					s1.setPoints(aPoints1[j], aPoints1[j+1]);
					s2.setPoints(aPoints2[i], aPoints2[i+1]);
					if(GESegment2D.isIntersect(s1, s2))return false;
				}
			}
		}

		return isContain((aPoints2[0].x + aPoints2[1].x)/2, (aPoints2[0].y + aPoints2[1].y)/2);
	}

	/**
	 * Swaps coordinates through the temporary p rather than swapping references; since getPoints
	 * shares the stored objects, this reverses mPoints in place. With 5 points, size is 2, so 0
	 * swaps with 4 and 1 swaps with 3, and the middle point stays.
	 */
	public void reverse()
	{
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		int size = nPoints / 2;
		Point2D p = new Point2D();

		for(int i = 0; i < size; i++)
		{
			p.setPoint(aPoints[i]);
			aPoints[i].setPoint(aPoints[nPoints - i - 1]);
			aPoints[nPoints - i - 1].setPoint(p);
		}
	}
	
	/**
	 * Compacts runs of equal neighbours in place: j is the next write slot, each point unlike its
	 * predecessor is copied into slot j, and the list is cut to j. For A,A,B,B,C the writes are B
	 * into slot 1 and C into slot 2, giving A,B,C. Slots are filled through setPoint, so existing
	 * point objects are reused with new coordinates.
	 */
	public void removeDuplicate()
	{
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		
		if(nPoints < 2)return;
		
		int i = 1;
		int j = 1;
		
		while(i<nPoints)
	    {
			Point2D p1 = aPoints[i];
			Point2D p2 = aPoints[i-1];
			
			if (!p1.isEquals(p2))
			{
				aPoints[j].setPoint(p1);
				j++;
			}
			
			i++;
	    }
		  
		mPoints.setSize(j);
	}
	
	public boolean isClip(GERect2D rect)
	{
		return isClip(rect.left, rect.top, rect.right, rect.bottom);
	}
	
	/**
	 * Returns true at the first segment that GESegment2D.isClip reports against the rectangle. The
	 * indexed branch passes (l,t) as box minimum and (r,b) as box maximum, so it expects l <= r
	 * and t <= b.
	 */
	public boolean isClip(double l, double t, double r, double b)
	{
		GESegment2D s = new GESegment2D();
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		
		if(!mRTree)
		{
			for(int i = 0; i < nPoints - 1; i++)
			{
				s.setPoints(aPoints[i], aPoints[i+1]);
				if(s.isClip(l, t, r, b))return true;
			}
		}
		else
		{
			Double Min[] = new Double[2];
			Double Max[] = new Double[2];
			Min[0] = l; Min[1] = t;
			Max[0] = r; Max[1] = b;
			
			RIteratorX<Double,Integer> rit = mRT.newRIterator(Min, Max);
			mRT.getFirst(rit);
			while(rit.hasNext())
			{	
				rit.next(refVal);
				int i = refVal.get();
				s.setPoints(aPoints[i], aPoints[i+1]);
				if(s.isClip(l, t, r, b))return true;
			}
		}
		
		return false;
	}

	public boolean isCircleClip(Point2D c, double r)
	{
		return isCircleClip(c.x, c.y, r);
	}
	
	/**
	 * The indexed branch narrows candidates to segments whose boxes overlap the circle's bounding
	 * square, from (cx-r, cy-r) to (cx+r, cy+r), and then runs the exact per-segment test.
	 */
	public boolean isCircleClip(double cx, double cy, double r)
	{
		GESegment2D s = new GESegment2D();
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		
		if(!mRTree)
		{
			for(int i = 0; i < nPoints - 1; i++)
			{
				s.setPoints(aPoints[i], aPoints[i+1]);
				if(s.isCircleClip(cx, cy, r))return true;
			}
		}
		else
		{
			Double Min[] = new Double[2];
			Double Max[] = new Double[2];
			Min[0] = cx - r; Min[1] = cy - r;
			Max[0] = cx + r; Max[1] = cy + r;
			mRT.newRIterator(Min, Max);

			RIteratorX<Double,Integer> rit = mRT.newRIterator(Min, Max);
			mRT.getFirst(rit);
			while(rit.hasNext())
			{	
				rit.next(refVal);
				int i = refVal.get();
				s.setPoints(aPoints[i], aPoints[i+1]);
				if(s.isCircleClip(cx, cy, r))return true;
			}
		}
		
		return false;
	}
	
	public boolean getClip(GERect2D rect, Point2D p)
	{
		return getClip(rect, p, null, null);
	}
	
	public boolean getClip(GERect2D rect, Point2D p, Ref<Integer> partId)
	{
		return getClip(rect, p, partId, null);
	}
	
	/**
	 * Stops at the first segment that s.getClip accepts and sets p to the midpoint of s as left by
	 * that call. In the scan branch, dist is the total length of segments 0 through i. In the
	 * indexed branch, segments are visited in tree order and dist is only the distance from point
	 * i to p. partId and dist are optional and filled only when non-null.
	 */
	public boolean getClip(GERect2D rect, Point2D p, Ref<Integer> partId, Ref<Double> dist)
	{
		GESegment2D s = new GESegment2D();
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		double d = 0.0;
		
		if(!mRTree)
		{
			for(int i = 0; i < nPoints - 1; i++)
			{
				s.setPoints(aPoints[i], aPoints[i+1]);
				if(s.getClip(rect))
				{
					p.x = (s.p1.x + s.p2.x) / 2;
					p.y = (s.p1.y + s.p2.y) / 2;
					d += Point2D.distance(aPoints[i], aPoints[i+1]);
					
					if(null != partId)
					{
				    	partId.set(i);
				    }
				
					if(null != dist)
					{
				    	dist.set(d);
				    }
					
					return true;
				}
				else
				{
					d += Point2D.distance(aPoints[i], aPoints[i+1]);
				}
			}
		}
		else
		{
			Double Min[] = new Double[2];
			Double Max[] = new Double[2];
			Min[0] = rect.left; Min[1] = rect.top;
			Max[0] = rect.right; Max[1] = rect.bottom;
			RIteratorX<Double,Integer> rit = mRT.newRIterator(Min, Max);
			mRT.getFirst(rit);
			
			while(rit.hasNext())
			{	
				rit.next(refVal);
				int i = refVal.get();
				
				s.setPoints(aPoints[i], aPoints[i+1]);
				
				if(s.getClip(rect))
				{
					p.x = (s.p1.x + s.p2.x) / 2;
					p.y = (s.p1.y + s.p2.y) / 2;
					d += Point2D.distance(aPoints[i], p);
					
					if(null != partId)
					{
				    	partId.set(i);
				    }
				
					if(null != dist)
					{
				    	dist.set(d);
				    }
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean getClipEx(GERect2D rect, TSList<Point2D> lstPoint)
	{
		return getClipEx(rect, lstPoint, null, null);
	}
	
	public boolean getClipEx(GERect2D rect, TSList<Point2D> lstPoint, TSList<Integer> lstPartId)
	{
		return getClipEx(rect, lstPoint, lstPartId, null);
	}
	
	/**
	 * Collects every hit, not just the first, appending the midpoint, segment index and distance
	 * to whichever lists are non-null. In the scan branch each distance is the length of the
	 * earlier segments plus the distance from the segment start to the midpoint; for segments of
	 * length 3 and 4 with a hit midpoint 1 unit into the second segment, the recorded value is 3 +
	 * 1 = 4. In the indexed branch the start-to-midpoint values are summed across hits instead.
	 */
	public boolean getClipEx(GERect2D rect, TSList<Point2D> lstPoint, TSList<Integer> lstPartId, TSList<Double> lstDist)
	{
		GESegment2D s = new GESegment2D();
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		double dbDist = 0.0;
		
		if(!mRTree)
		{
			for(int i = 0; i < nPoints - 1; i++)
			{
				s.setPoints(aPoints[i], aPoints[i+1]);
				if(s.getClip(rect))
				{
					Point2D p = new Point2D();
					p.x = (s.p1.x + s.p2.x) / 2;
					p.y = (s.p1.y + s.p2.y) / 2;
					int nPartId = i;
					double dbHitDist = dbDist + Point2D.distance(aPoints[i], p);
					
					if(null != lstPoint)
					{
						lstPoint.addTail(p);
				    }
					
					if(null != lstPartId)
					{
						lstPartId.addTail(nPartId);
				    }
					
					if(null != lstDist)
					{
				    	 lstDist.addTail(dbHitDist);
				    }
				}
				
				dbDist += Point2D.distance(aPoints[i], aPoints[i+1]);
			}
		}
		else
		{
			Double Min[] = new Double[2];
			Double Max[] = new Double[2];
			Min[0] = rect.left; Min[1] = rect.top;
			Max[0] = rect.right; Max[1] = rect.bottom;
			RIteratorX<Double,Integer> rit = mRT.newRIterator(Min, Max);
			mRT.getFirst(rit);
			
			while(rit.hasNext())
			{	
				rit.next(refVal);
				int i = refVal.get();
				s.setPoints(aPoints[i], aPoints[i+1]);

				if(s.getClip(rect))
				{
					Point2D p = new Point2D();
					p.x = (s.p1.x + s.p2.x) / 2;
					p.y = (s.p1.y + s.p2.y) / 2;
					int nPartId = i;
					dbDist += Point2D.distance(aPoints[i], p);
					
					if(null != lstPoint)
					{
						lstPoint.addTail(p);
				    }
					
					if(null != lstPartId)
					{
						lstPartId.addTail(nPartId);
				    }
					
					if(null != lstDist)
					{
				    	 lstDist.addTail(dbDist);
				    }
				}
			}
		}
		
		// The lists are appended to and never cleared, so the result is true if lstPoint holds
		// anything, including entries from earlier calls; without lstPoint it is always false.
		if(null == lstPoint)return false;
		
		return (!lstPoint.isEmpty());
	}
	
	public boolean getClip(double l, double t, double r, double b, Point2D p)
	{
		return getClip(new GERect2D(l, t, r, b), p, null, null);
	}
	
	public boolean getClip(double l, double t, double r, double b, Point2D p, Ref<Integer> partId)
	{
		return getClip(new GERect2D(l, t, r, b), p, partId, null);
	}
	
	public boolean getClip(double l, double t, double r, double b, Point2D p, Ref<Integer> partId, Ref<Double> dist)
	{
		return getClip(new GERect2D(l, t, r, b), p, partId, dist);
	}
	
	public boolean getClipEx(double l, double t, double r, double b, TSList<Point2D> lstPoint)
	{
		return getClipEx(new GERect2D(l, t, r, b), lstPoint, null, null);
	}
	
	public boolean getClipEx(double l, double t, double r, double b, TSList<Point2D> lstPoint, TSList<Integer> lstPartId)
	{
		return getClipEx(new GERect2D(l, t, r, b), lstPoint, lstPartId, null);
	}
	
	public boolean getClipEx(double l, double t, double r, double b, TSList<Point2D> lstPoint, TSList<Integer> lstPartId, TSList<Double> lstDist)
	{
		return getClipEx(new GERect2D(l, t, r, b), lstPoint, lstPartId, lstDist);
	}
	
	public boolean getCircleClip(Point2D c, double r, Point2D p)
	{
		return getCircleClip(c, r, p, null, null);
	}
	
	public boolean getCircleClip(Point2D c, double r, Point2D p, Ref<Integer> partId)
	{
		return getCircleClip(c, r, p, partId, null);
	}
	
	/**
	 * Like the rectangle getClip but using GESegment2D.getCircleClip. In the scan branch dist is
	 * the length of all earlier segments plus the distance from the start of the hit segment to p.
	 */
	public boolean getCircleClip(Point2D c, double r, Point2D p, Ref<Integer> partId, Ref<Double> dist)
	{
		GESegment2D s = new GESegment2D();
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		double d = 0.0;

		if(!mRTree)
		{
			for(int i = 0; i < nPoints - 1; i++)
			{
				s.setPoints(aPoints[i], aPoints[i+1]);
				if(s.getCircleClip(c, r))
				{
					p.x = (s.p1.x + s.p2.x) / 2;
					p.y = (s.p1.y + s.p2.y) / 2;
					d += Point2D.distance(aPoints[i], p);
					
					if(null != partId)
					{
				    	partId.set(i);
				    }
				
					if(null != dist)
					{
				    	dist.set(d);
				    }
					
					return true;
				}
				else
				{
					d += Point2D.distance(aPoints[i], aPoints[i+1]);
				}
			}
		}
		else
		{
			Double Min[] = new Double[2];
			Double Max[] = new Double[2];
			Min[0] = c.x - r; Min[1] = c.y - r;
			Max[0] = c.x + r; Max[1] = c.y + r;
			RIteratorX<Double,Integer> rit = mRT.newRIterator(Min, Max);
			mRT.getFirst(rit);
			
			while(rit.hasNext())
			{	
				rit.next(refVal);
				int i = refVal.get();
				
				s.setPoints(aPoints[i], aPoints[i+1]);
				
				if(s.getCircleClip(c, r))
				{
					p.x = (s.p1.x + s.p2.x) / 2;
					p.y = (s.p1.y + s.p2.y) / 2;
					d += Point2D.distance(aPoints[i], p);
					
					if(null != partId)
					{
				    	partId.set(i);
				    }
				
					if(null != dist)
					{
				    	dist.set(d);
				    }
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean getCircleClipEx(Point2D c, double r, TSList<Point2D> lstPoint)
	{
		return getCircleClipEx(c, r, lstPoint, null, null);
	}
	
	public boolean getCircleClipEx(Point2D c, double r, TSList<Point2D> lstPoint, TSList<Integer> lstPartId)
	{
		return getCircleClipEx(c, r, lstPoint, lstPartId, null);
	}
	
	/**
	 * Unlike the rectangle getClipEx, both branches return after the first hit, so each non-null
	 * list gains at most one entry per call.
	 */
	public boolean getCircleClipEx(Point2D c, double r, TSList<Point2D> lstPoint, TSList<Integer> lstPartId, TSList<Double> lstDist)
	{
		GESegment2D s = new GESegment2D();
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		double dbDist = 0.0;
		
		if(!mRTree)
		{
			for(int i = 0; i < nPoints - 1; i++)
			{
				s.setPoints(aPoints[i], aPoints[i+1]);
				if(s.getCircleClip(c, r))
				{
					Point2D p = new GEPoint2D();
					p.x = (s.p1.x + s.p2.x) / 2;
					p.y = (s.p1.y + s.p2.y) / 2;
					int nPartId = i;
					dbDist += Point2D.distance(aPoints[i], p);
					
					if(null != lstPoint)
					{
						lstPoint.addTail(p);
				    }
					
					if(null != lstPartId)
					{
						lstPartId.addTail(nPartId);
				    }
					
					if(null != lstDist)
					{
				    	 lstDist.addTail(dbDist);
				    }
					
					return true;
				}
				else
				{
					dbDist += Point2D.distance(aPoints[i], aPoints[i+1]);
				}
			}
		}
		else
		{
			Double Min[] = new Double[2];
			Double Max[] = new Double[2];
			Min[0] = c.x - r; Min[1] = c.y - r;
			Max[0] = c.x + r; Max[1] = c.y + r;
			RIteratorX<Double,Integer> rit = mRT.newRIterator(Min, Max);
			mRT.getFirst(rit);
			
			while(rit.hasNext())
			{	
				rit.next(refVal);
				int i = refVal.get();
				s.setPoints(aPoints[i], aPoints[i+1]);

				if(s.getCircleClip(c, r))
				{
					Point2D p = new GEPoint2D();
					p.x = (s.p1.x + s.p2.x) / 2;
					p.y = (s.p1.y + s.p2.y) / 2;
					int nPartId = i;
					dbDist += Point2D.distance(aPoints[i], p);
					
					if(null != lstPoint)
					{
						lstPoint.addTail(p);
				    }
					
					if(null != lstPartId)
					{
						lstPartId.addTail(nPartId);
				    }
					
					if(null != lstDist)
					{
				    	 lstDist.addTail(dbDist);
				    }
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Builds one polygon holding a clone of this ring and another holding the closed rectangle
	 * from getMBR, and returns GEGeometryOperation.intersection of the two. Both temporary
	 * polygons are destroyed afterwards, and an empty line yields null. getArea casts the result
	 * to GEPolygonString.
	 */
	public GEGeometry decomposeToSimple()
	{
		if(isEmpty())return null;
		
		GERect2D rect = getMBR();
		GEPolygonString pols1 = new GEPolygonString();
		GEPolygonString pols2 = new GEPolygonString();
		pols1.addRing((GELineString)this.clone());
		
		GELineString ls = new GELineString();
		
		ls.add(rect.left, rect.top);
		ls.add(rect.right, rect.top);
		ls.add(rect.right, rect.bottom);
		ls.add(rect.left, rect.bottom);
		ls.add(rect.left, rect.top);
		pols2.addRing(ls);
		
		GEGeometry geom = GEGeometryOperation.intersection(pols1, pols2);
		
		pols1.destroy();
		pols2.destroy();
		
		return geom;
	}

	/**
	 * The first loop finds the first segment touching the rectangle; the second loop resumes from
	 * that same index. Each clipped segment contributes its clipped start point, and when the
	 * segment's end lies outside the rectangle the clipped end is added too and the current piece
	 * is closed as one part of the GEMultiPolyline. A last point inside the rectangle is appended
	 * to the open piece. If no segment touches the rectangle, the result is null.
	 */
	public GEGeometry clipInside(GERect2D rect)
	{
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		boolean bClip = false;
		int i = 0;
		GESegment2D s = new GESegment2D();
		
		for(; i < nPoints - 1; i++)
		{
			s.setPoints(aPoints[i], aPoints[i+1]);
			bClip = s.isClip(rect);
			if(bClip)break;
		}

		if(bClip)
		{
			GEMultiPolyline multiLs = new GEMultiPolyline();
			
			GELineString ls = new GELineString();
			
			for(; i< nPoints-1; i++)
			{
				s.setPoints(aPoints[i], aPoints[i+1]);
				if(s.getClip(rect))
				{
					ls.add(s.p1.x, s.p1.y);
					if(!rect.isContain(aPoints[i+1]))
					{
						ls.add(s.p2.x, s.p2.y);
						multiLs.addGeometry(ls);
						ls = new GELineString();
					}
				}
			}
				if(rect.isContain(aPoints[nPoints-1]))
				{
					ls.add(aPoints[nPoints-1]);
				}
				if(!ls.isEmpty())
				{
					multiLs.addGeometry(ls);
					return multiLs;
				}
				else
				{
					ls.destroy();
				  return multiLs;
				}
		}
		else
		{
			return null;
		}
	}
	
	public GEGeometry clipInside(double l, double t, double r, double b)
	{
		return clipInside(new GERect2D(l, t, r, b));
	}
	
	/**
	 * Seeds the answer with segment 0's closest point and replaces it only on a strictly smaller
	 * distance, so ties keep the earlier segment. At least two points are needed. sp is a new
	 * GEPoint2D that later matches are copied into, so the result is not shared with the segment.
	 */
	public Point2D closestPoint(Point2D p)
	{
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		GESegment2D s;
		GEPoint2D cp ,sp = null;
		double spDist, cpDist;
		
		s = new GESegment2D();
		s.setPoints(aPoints[0], aPoints[1]);
		sp = new GEPoint2D(s.closestPoint(p));
		spDist = sp.distance(p);
		
		for(int i = 1; i < nPoints-1; i++)
		{
			s.setPoints(aPoints[i], aPoints[i+1]);
			cp = s.closestPoint(p);
			cpDist = cp.distance(p);
			if(cpDist < spDist)
			{
				spDist = cpDist;
				sp.setPoint(cp);
			}
		}
		
		return sp;
	}
	
	/**
	 * Beyond the nearest point, this reports the chosen segment index, the distance along the line
	 * to that point, and which side p lies on. All three Ref arguments are written without null
	 * checks. bInvert is false when isLeft(start, end, p) < 0 for the chosen segment and true
	 * otherwise. For (0,0),(4,0),(4,3) and p=(5,1), segment 1 wins at distance 1 with the point
	 * (4,1), so partId is 1 and dist is 4 + 1 = 5.
	 */
	public Point2D closesetPoint(Point2D p, Ref<Integer> partId, Ref<Double> dist, Ref<Boolean> bInvert)
	{
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		GESegment2D s = new GESegment2D();
		s.setPoints(aPoints[0], aPoints[1]);
		
		GEPoint2D  sp = new GEPoint2D(s.closestPoint(p));
		double spDist = sp.distance(p);
		int i = 0;
		partId.set(i);
		GEPoint2D pt0 = (GEPoint2D)this.getAt(i);
		GEPoint2D pt1 = (GEPoint2D)this.getAt(1);
		if(GEPoint2D.isLeft(pt0, pt1, p) < 0)
		{
			bInvert.set(false);
		}
		else
		{
			bInvert.set(true);
		}
		for(i = 1; i < nPoints - 1; i++)
		{
			s.setPoints(aPoints[i], aPoints[i+1]);
			GEPoint2D cp = s.closestPoint(p);
			double cpDist = cp.distance(p);
			if(cpDist < spDist)
			{
				spDist = cpDist;
				sp.setPoint(cp);
				partId.set(i);
			
				GEPoint2D pt01 = (GEPoint2D)this.getAt(i);
				GEPoint2D pt11 = (GEPoint2D)this.getAt(i+1);
				if(GEPoint2D.isLeft(pt01, pt11, p) < 0)
				{
					bInvert.set(false);
				}
				else
				{
					bInvert.set(true);
				}
			}
		}
		
		double d = 0.0;
		
		for(i = 0; i <= partId.get() - 1; i++)
		{
			d += Point2D.distance(aPoints[i], aPoints[i+1]);
		}
		d += Point2D.distance(aPoints[partId.get()], sp);
		
		dist.set(d);
		
		return sp;
	}
	
	public boolean getPointAt(double dist, Point2D out)
	{
		return getPointAt(dist, out, null);
	}

	public boolean getPointAt(double dist, Point2D out, Ref<Integer> partId)
	{
		// A line with fewer than two points has no segment to place a point on.
		if(getNumPoints() <= 1)return false;

		double dbTemp = dist;

		if(dbTemp <= 0)
		{
			out.setPoint(getBegin());
			if(null != partId)
			{
				partId.set(0);
			}
			return true;
		}
		else
		{
			Point2D[] aPoints = getPoints();
			int nPoints = getNumPoints();
			int i = 0;
			
			// Subtracts segment lengths until the remainder reaches zero or below, or the last
			// segment is used; a negative remainder means the target lies inside segment i-1.
			do
			{
				dbTemp = dbTemp - Point2D.distance(aPoints[i], aPoints[i+1]);
				i++;
			}
			while((dbTemp > 0) &&  (i < nPoints - 1));

			int nPartId = i - 1; 
			
			if(dbTemp > 0)
				return false;
			else
			{
				if(null != partId)
				{
			    	partId.set(nPartId);
			    }
				
				double d = Point2D.distance(aPoints[nPartId], aPoints[nPartId + 1]);
				// t is the fraction of segment nPartId where the target lies. For
				// (0,0),(3,0),(3,4) and dist 5, the remainders are 2 and then -2, so nPartId is 1,
				// d is 4, t = (-2+4)/4 = 0.5 and out = (3,2). A distance longer than the whole
				// line returns false earlier.
				double t = (dbTemp + d) / d;
				double dx = aPoints[nPartId + 1].x - aPoints[nPartId].x;
				double dy = aPoints[nPartId + 1].y - aPoints[nPartId].y;
				out.x = aPoints[nPartId].x + dx * t;
				out.y = aPoints[nPartId].y + dy * t;
			
				return true;
			}
		}
	}
	
	/**
	 * Walks segments as getPointAt does, but reads mPoints directly and has no guard for short
	 * lines or non-positive distances; a dist <= 0 stops after the first subtraction and reports
	 * segment 0's angle, and at least two points are required.
	 */
	public boolean getDirectionAt(double dist, Ref<Double> angle)
	{
		double dbTemp = dist;

		int nPoints = mPoints.getSize();
		Point2D[] aPoints = mPoints.getData();
		int i = 0;
		
		do
		{
			dbTemp = dbTemp - Point2D.distance(aPoints[i], aPoints[i + 1]);
			i++;
		}
		while((dbTemp > 0) &&  (i < nPoints - 1));

		boolean result;
		
		if(dbTemp > 0)
			result = false;
		else
		{
			GESegment2D s = new GESegment2D(aPoints[i-1], aPoints[i]);
			angle.set(s.getAngle());
			result = true;
		}

		return result;
	}
	
	public GEPoint2D getCenter()
	{
		GEPoint2D ptCenter = new GEPoint2D();
		// Places the centre halfway along getLength; getPointAt refuses lines with fewer than two
		// points, which makes the result null.
		if(!getPointAt(getLength()/2, ptCenter))ptCenter = null;
		
		return ptCenter;
	}
	
	/**
	 * Exactly two points are left unchanged; otherwise simplify writes the kept points into sV and
	 * setData installs the first n of them as the new contents.
	 */
	public void reduction(double tol)
	{
		int n = getNumPoints();
		
		if(n == 2)return;
		
		Point2D[] v = getPoints();
		Point2D[] sV = new GEPoint2D[n];
		n = simplify(tol, v, n, sV);
		
		mPoints.setData(sV, n);
	}
	
	/**
	 * Shoelace sum over consecutive points whose sign follows vertex order. For
	 * (0,0),(1,0),(1,1),(0,1),(0,0), the only non-zero term is (1+1)*(1-0) = 2, so the result is
	 * +1; the reverse order gives -1.
	 */
	public double areaWithSign()
	{
		double dbArea = 0;
		Point2D[] aPoints = getPoints();
		int nPoints = getNumPoints();
		int i = 0;
		
		for(; i < nPoints - 1; i++)
		{
			dbArea += (aPoints[i].y + aPoints[i+1].y) * (aPoints[i].x - aPoints[i+1].x);
		}
		
		return dbArea / 2.0;
	}

	@Override
	public void destroy()
	{
		// Drops the point list and both indexes, so no other method may be called on the object
		// afterwards.
		super.destroy();
		mPoints = null;
		mBlkInfo = null;
		mRT = null;
	}
	
	@Override
	public boolean isValid()
	{
		// A line needs at least two distinct points.
		for(int i = 1; i < getNumPoints(); i++)
			if(!getAt(i).isEquals(getAt(0)))return true;
		return false;
	}

	@Override
	public boolean isEmpty()
	{
		return (getNumPoints() == 0) ? true : false;
	}

	@Override
	public boolean isSimple()
	{
		// Checks every pair of segments whose bounding boxes overlap, using a temporary R-tree or
		// mRT. Pairs are skipped when they are the same segment or sequential neighbours under the
		// modulo-n index test, because neighbours share a vertex and would always report an
		// intersection. Any other intersecting pair makes the line non-simple.
		Double Min[] = new Double[2];
		Double Max[] = new Double[2];
		Point2D[] aPoints = getPoints();
		GESegment2D s1,s2;
		int n = getNumPoints();
		int i;
		
		s1 = new GESegment2D();
		s2 = new GESegment2D();
		
		 if(!mRTree)
		 {
				RTree<Integer,Double> rtData = new RTree<Integer,Double>(2);
				
				for(i = 0; i < n - 1; i++)
				{
					Min[0] = (aPoints[i].x < aPoints[i+1].x) ? aPoints[i].x : aPoints[i+1].x;
					Min[1] = (aPoints[i].y < aPoints[i+1].y) ? aPoints[i].y : aPoints[i+1].y;
					Max[0] = (aPoints[i].x > aPoints[i+1].x) ? aPoints[i].x : aPoints[i+1].x;
					Max[1] = (aPoints[i].y > aPoints[i+1].y) ? aPoints[i].y : aPoints[i+1].y;
					rtData.insert(Min, Max, i);
				}
				
				for(i = 0; i < n - 1; i++)
				{
					Min[0] = (aPoints[i].x < aPoints[i+1].x) ? aPoints[i].x : aPoints[i+1].x;
					Min[1] = (aPoints[i].y < aPoints[i+1].y) ? aPoints[i].y : aPoints[i+1].y;
					Max[0] = (aPoints[i].x > aPoints[i+1].x) ? aPoints[i].x : aPoints[i+1].x;
					Max[1] = (aPoints[i].y > aPoints[i+1].y) ? aPoints[i].y : aPoints[i+1].y;
				
					RIteratorX<Double,Integer> rit = rtData.newRIterator(Min, Max);
					
					rtData.getFirst(rit);
					
					while(rit.hasNext())
					{	
						rit.next(refVal);
						int j = refVal.get();
						if((i != j) && ((i+1)%n != j) && (i != (j+1)%n))
						{
							s1.setPoints(aPoints[i], aPoints[i+1]);
							s2.setPoints(aPoints[j], aPoints[j+1]);
							if(s1.isIntersect(s2))return false;
						}
					}
				}
		  }
		  else
		  {
				for(i = 0; i < n - 1; i++)
				{
					Min[0] = (aPoints[i].x < aPoints[i+1].x) ? aPoints[i].x : aPoints[i+1].x;
					Min[1] = (aPoints[i].y < aPoints[i+1].y) ? aPoints[i].y : aPoints[i+1].y;
					Max[0] = (aPoints[i].x > aPoints[i+1].x) ? aPoints[i].x : aPoints[i+1].x;
					Max[1] = (aPoints[i].y > aPoints[i+1].y) ? aPoints[i].y : aPoints[i+1].y;
				
					RIteratorX<Double,Integer> rit = mRT.newRIterator(Min, Max);
					
					mRT.getFirst(rit);
					
					while(rit.hasNext())
					{	
						rit.next(refVal);
						int j = refVal.get();
						if((i != j) && ((i+1)%n != j) && (i != (j+1)%n))
						{
							s1.setPoints(aPoints[i], aPoints[i+1]);
							s2.setPoints(aPoints[j], aPoints[j+1]);
							if(s1.isIntersect(s2))return false;
						}
					}
				}
		  }
		
		 return true;
	}

	@Override
	public boolean isClose()
	{
		// A closed ring needs at least four points, three corners plus the repeated start, and its
		// first and last points must be equal.
		if(getNumPoints() < 4)return false;
		
		Point2D pb = getBegin();
		Point2D pe = getEnd();
		
		if(pb.isEquals(pe))return true;
		else return false;
	}

	@Override
	public int getNumPoints()
	{
		return mPoints.getSize();
	}

	@Override
	public int getNumParts()
	{
		return 1;
	}

	@Override
	public GERect2D getMBR()
	{
		// Fills the inherited mMbr field and returns that same object rather than a new rectangle,
		// so a later getMBR call overwrites any rectangle a caller kept. An empty line returns
		// null, and a single point yields a zero-size rectangle.
		int nPoints = getNumPoints();
	
		if(nPoints == 0)return null;
		
		Point2D[] aPoints = getPoints();
		if(nPoints != 1)
		{
			mMbr.setRect(aPoints[0], aPoints[1]);
			for(int i = 2; i < nPoints; i++)
			{
				mMbr.expandTo(aPoints[i]);
			}
		}else
		{
			mMbr.setRect(aPoints[0], aPoints[0]);
		}
		
		return mMbr;
	}

	@Override
	public int getGeometryTypeID()
	{
		return 2;
	}

	@Override
	public double getLength()
	{
		Point2D[] aPoints = getPoints();
		double dbLen = 0.0;
		int nPoints = getNumPoints() - 1;
		
		for(int i = 0; i < nPoints; i++)
		{
			dbLen += Point2D.distance(aPoints[i], aPoints[i+1]);
		}
		
		return dbLen;
	}

	@Override
	public double getArea()
	{
		
		//LineString must have a least 4 points.
		if(!isClose())return 0;

		// Simple closed rings use the absolute shoelace sum: the unit square gives |-2|/2 = 1.
		// Self-crossing rings are split by decomposeToSimple, and the areas of the resulting rings
		// are added.
		if(isSimple())
		{
			double dbArea = 0.0;
			int nPoints = getNumPoints();
			Point2D[] aPoints = getPoints();
			
			for(int i = 0; i < nPoints - 1; i++)
			{
				dbArea += (aPoints[i+1].x- aPoints[i].x) * (aPoints[i+1].y + aPoints[i].y);
			}
		
			dbArea = Math.abs(dbArea) / 2;
			return dbArea;
		}
		else
		{
			double dbArea = 0.0;
			GEPolygonString pols = (GEPolygonString)decomposeToSimple();
			int nPart = pols.getNumParts();
			for(int i = 0; i < nPart; i++)
			{
				GELineString ls = pols.getRingN(i);
				dbArea += ls.getArea();
			}
			
			return dbArea;
		}
	}

	@Override
	public GEGeometry clone()
	{
		// Copies the point list only; the clone starts without an R-tree or band index.
		GELineString ls = new GELineString(getNumPoints());
		ls.mPoints.copy(mPoints);
		
		return ls;
	}

	@Override
	public int getWKBSize()
	{
		// The header holds 1 order byte, a 4-byte type and a 4-byte count, followed by two 8-byte
		// doubles per point, so 3 points give 9 + 48 = 57 bytes.
		return 9 + getNumPoints() * 2 * 8;
	}
	@Override
	public boolean isEqualsTopo(GEGeometry geom)
	{
		// All points must match the other line at the same index, or all at the mirrored index, so a
		// reversed line counts as equal. A geometry of another type fails the cast.
		GELineString ls =  (GELineString)geom;
		
		int nPoints = getNumPoints();
		
		Point2D[] aPoints = getPoints();
		
		if(nPoints != ls.getNumPoints())return false;
		
		boolean bSame = true, bMirror = true;
		for(int i = 0; i < nPoints; i++)
		{
			Point2D p1 = ls.getAt(i);
			Point2D p2 = ls.getAt(nPoints - i - 1);
			Point2D p = aPoints[i];
			if(!p.isEquals(p1))
			{
				bSame = false;
			}
			if(!p.isEquals(p2))
			{
				bMirror = false;
			}
		}
		if(!bSame && !bMirror)return false;
	
		return true;
	}
	
	@Override
	public boolean isEqualAbs(GEGeometry geom)
	{
		// Points must match index by index, so a reversed copy of the line is not equal here,
		// unlike isEqualsTopo; a geometry of another type fails the cast.
		GELineString ls =  (GELineString)geom;
		
		int nPoints = getNumPoints();
		Point2D[] aPoints = getPoints();
		
		if(nPoints != ls.getNumPoints())return false;
		
		for(int i = 0; i < nPoints; i++)
		{
			Point2D p1 = ls.getAt(i);
			Point2D p2 = aPoints[i];
			if(!p1.isEquals(p2))return false;
		}
	
		return true;
	}
	@Override
	public MemoryBuffer exportWKBBinaryText()
	{
		// Writes a "0x" prefix, then the bytes NumberConverter returns for the order byte, type 2,
		// point count and each x and y, and finally a single zero byte. The buffer starts at twice
		// the WKB size.
		MemoryBuffer bin = new MemoryBuffer((getWKBSize() * 2));
		NumberConverter numberConverter = new NumberConverter();
		byte order = 1;
		// Memory.order is shared static state. It is set before encoding and set back to
		// ORDER_WIN at the end.
		Memory.order = order;
		int nGeomType = 2;
		int nPoints = mPoints.getSize();
		bin.append(new MemoryBuffer("0x".getBytes(), 2));
		numberConverter.setValue(order);
		bin.append(numberConverter.toByte());
		numberConverter.setValue(nGeomType);
		bin.append(numberConverter.toInt());
		numberConverter.setValue(nPoints);
		bin.append(numberConverter.toInt());
		for(int i = 0; i < nPoints; i++)
		{
			Point2D p = mPoints.getAt(i);
			numberConverter.setValue(p.x);
			bin.append(numberConverter.toDouble());
			numberConverter.setValue(p.y);
			bin.append(numberConverter.toDouble());
		}
		bin.append(new MemoryBuffer("\0".getBytes(), 1));
		Memory.order = Memory.ORDER_WIN;
		return bin;
	}

	@Override
	public MemoryBuffer exportWKB()
	{
		// Appends the order byte, type 2, point count, then x and y per point as 8-byte values,
		// which fills exactly getWKBSize bytes. Memory.order holds the order value while these
		// buffers are built and is set back to ORDER_WIN afterwards.
		MemoryBuffer geBuf = new MemoryBuffer(getWKBSize());
		byte order = 1;
		Memory.order = order;
		int nGeomType = 2;
		int nPoints = getNumPoints();
		double v = 0;
		geBuf.append(new MemoryBuffer(order, 1));
		geBuf.append(new MemoryBuffer(nGeomType, 4));
		geBuf.append(new MemoryBuffer(nPoints, 4));
		for(int i = 0; i < nPoints; i++)
		{
			Point2D p = mPoints.getAt(i);
			v = p.x;
			geBuf.append(new MemoryBuffer(v, 8));
			
			v = p.y;
			geBuf.append(new MemoryBuffer(v, 8));
		}
		
		Memory.order = Memory.ORDER_WIN;
		
		return geBuf;
	}

	@Override
	public MemoryBuffer exportWKT()
	{
		MemoryBuffer geBuf = new MemoryBuffer();
		
		String text = "LINESTRING(";
		String temp;
		int nPoints = mPoints.getSize();
		
		for (int i = 0; i < nPoints; i++)
		{
			Point2D p = mPoints.getAt(i);
			// Locale.ROOT keeps '.' as the decimal separator whatever the default locale is, and
			// each coordinate is written with 16 decimal places.
			temp = String.format(java.util.Locale.ROOT, "%.16f %.16f", p.x, p.y);
			text += temp;
			if (i == (nPoints - 1))
				text += ")";
			else
				text += ",";
		}
		// With no points the loop never closes the list, so an empty line is written as
		// "LINESTRING()".
		if (nPoints == 0)
			text += ")";
		geBuf.append(new MemoryBuffer(text.getBytes(), text.length()));
		
		return geBuf;
	}

	@Override
	public void splitToSimple(TArray<GEGeometry> arrGeom)
	{
		// Adds this object itself, not a copy, because a line string is already a single simple
		// part.
		arrGeom.add((GEGeometry)this);
	}
	
	@Override
	public void splitToPointList(TArray<Point2D> arrPoints)
	{
		int nPoints = getNumPoints();
		
		for(int i = 0; i < nPoints; i++)
		{
			// Each point is copied into a new Point2D, so the caller can change the list without
			// altering the line.
			Point2D pt = new Point2D(mPoints.getAt(i));
			arrPoints.add(pt);
		}
	}
	@Override
	public boolean initBlocks()
	{
		// Builds the band index only when none exists, so after the points change clearBlocks must
		// run before calling this again. Needs at least one point.
		if(mBlkInfo == null)
		{
			int nPoints ;
			int i;
			Point2D[] aPoints;
			mBlkInfo = new GEBlockInfo();
			nPoints = getNumPoints();
			aPoints = getPoints();
			Double Min[] = new Double[1];
			Double Max[] = new Double[1];
			// Uses one band per two points, with a minimum of one; for example 10 points spread
			// over y from 0 to 10 give 5 bands about 2 units tall.
			mBlkInfo.mBins = nPoints / 2;
			
			if(mBlkInfo.mBins <= 0)mBlkInfo.mBins = 1;
			
			RTree<Integer,Double> rtEdges = new RTree<Integer,Double>(1);
			
			mBlkInfo.mMinX = aPoints[0].x;
			mBlkInfo.mMinY = aPoints[0].y;
			mBlkInfo.mMaxX = aPoints[0].x;
			mBlkInfo.mMaxY = aPoints[0].y;
			
			for(i = 1; i < nPoints; i++)
			{
				// A 1-D R-tree over each edge's y-range, keyed by the edge's end index i, is used
				// only to fill the band lists below.
				Min[0] = Basic.min(aPoints[i-1].y, aPoints[i].y);
				Max[0] = Basic.max(aPoints[i-1].y, aPoints[i].y);
				rtEdges.insert(Min, Max, i);
				
				mBlkInfo.mMinX = (mBlkInfo.mMinX < aPoints[i].x) ? mBlkInfo.mMinX : aPoints[i].x;
				mBlkInfo.mMinY = (mBlkInfo.mMinY < aPoints[i].y) ? mBlkInfo.mMinY : aPoints[i].y;
				mBlkInfo.mMaxX = (mBlkInfo.mMaxX > aPoints[i].x) ? mBlkInfo.mMaxX : aPoints[i].x;
				mBlkInfo.mMaxY = (mBlkInfo.mMaxY > aPoints[i].y) ? mBlkInfo.mMaxY : aPoints[i].y;
			}
			
			// widen the vertical range slightly so edge points fall inside a bin
			mBlkInfo.mMinY -= 1.1920928955078125e-07;
			mBlkInfo.mMaxY += 1.1920928955078125e-07;
			mBlkInfo.mDelta = (mBlkInfo.mMaxY - mBlkInfo.mMinY) / mBlkInfo.mBins;
			mBlkInfo.mListEdges = new TSList[mBlkInfo.mBins];
			
			for(i = 0; i < mBlkInfo.mBins; i++)
			{
				mBlkInfo.mListEdges[i] = new TSList<Integer>();
				
				// Each band spans [mMinY + i*mDelta, mMinY + (i+1)*mDelta], and any edge whose
				// y-range overlaps it is listed, so an edge can appear in several bands.
				Min[0] = mBlkInfo.mMinY + i * mBlkInfo.mDelta;
				Max[0] = Min[0] + mBlkInfo.mDelta;
				
				RIteratorX<Double,Integer> rit = rtEdges.newRIterator(Min, Max);
				rtEdges.getFirst(rit);
				
				while(rit.hasNext())
				{
					rit.next(refVal);
					int id = refVal.get();
					mBlkInfo.mListEdges[i].addTail(id);
				}
			}
			
			mContain= true;
		}
		
		return true;
	}
	
	@Override
	public void clearBlocks()
	{
		if(mContain)
		{
			mBlkInfo = null;
			mContain = false;
		}
	}
	
	@Override
	public boolean initRTree()
	{
		int nPoints = getNumPoints();
		Point2D[] aPoints = getPoints();
		Double Min[] = new Double[2];
		Double Max[] = new Double[2];
		
		// Always replaces mRT with a fresh tree, so calling it again after editing points brings
		// the index up to date.
		mRT = new RTree<Integer, Double>(2);
		for(int i = 0; i < nPoints - 1; i++)
		{
			Min[0] = (aPoints[i].x < aPoints[i+1].x) ? aPoints[i].x : aPoints[i+1].x;
			Min[1] = (aPoints[i].y < aPoints[i+1].y) ? aPoints[i].y : aPoints[i+1].y;
			Max[0] = (aPoints[i].x > aPoints[i+1].x) ? aPoints[i].x : aPoints[i+1].x;
			Max[1] = (aPoints[i].y > aPoints[i+1].y) ? aPoints[i].y : aPoints[i+1].y;
			mRT.insert(Min, Max, i);
		}
		
		mRTree = true;
		
		return true;
	}
	
	@Override
	public void clearRTree()
	{
		if(mRTree)
		{
			mRT = null;
			mRTree = false;
		}
	}
	
	@Override
	public RTree<Integer,Double> getRTree()
	{
		return mRT;
	}
	
	@Override
	public String toString()
	{
		MemoryBuffer buf = exportWKT();
		String text = new String(buf.getBuffer(), 0, buf.getSize());
		
		return text;
	}
	
	@Override
	protected void initWKB(final byte[] buffer) throws GEGeometryException
	{
		int pos = 0;
		final byte[] coord = buffer;

		// The order byte read here goes into the shared Memory.order, so the decode calls that
		// follow read numbers in that order; ORDER_WIN is restored at the end of a successful
		// parse.
		Memory.order = Memory.decode2Byte(coord, pos);
		pos += 1;
		int nGeomType = Memory.decode2Int(coord, pos);
		pos += 4;
		// Only geometry type 2, the same value getGeometryTypeID returns, is accepted; anything
		// else throws GEGeometryException(3).
		if(nGeomType != 2)
		{
			throw new GEGeometryException(3);
		}
		
		int nPoints = Memory.decode2Int(coord, pos);
		pos += 4;
		// Each point needs 16 bytes, so the count may not exceed the remaining bytes divided by
		// 16. A 41-byte buffer leaves 32 bytes after the 9-byte header, allowing at most 2 points;
		// negative counts are rejected too. This stops the loop from reading past the buffer.
		if(nPoints < 0 || nPoints > (coord.length - pos) / 16)
		{
			throw new GEGeometryException(3);
		}
		//adjust memory
		mPoints = new TArray<Point2D>(nPoints);
		for(int i = 0; i < nPoints; i++)
		{
			GEPoint2D pt  = new GEPoint2D();
			pt.x = Memory.decode2Double(coord, pos);
			pos += 8;
			pt.y = Memory.decode2Double(coord, pos);
			pos += 8;
			mPoints.add(pt);
		}
		
		Memory.order = Memory.ORDER_WIN;
	}
	
	/**
	 * Converts the text to WKB and parses that. A compiler error is printed and thrown as a
	 * GEGeometryException.
	 */
	@Override
	protected void initWKT(final byte[] buffer) throws GEGeometryException
	{
		// The text is decoded with the platform default charset, and the WKB the compiler produces
		// goes through the same type and size checks in initWKB.
		String str = new String(buffer);
		
		GEOGCCompiler compiler = new GEOGCCompiler(str);
		try {
			MemoryBuffer wkbMem = compiler.geometryWKBProcess(str);
			initWKB(wkbMem.getBuffer());
		} catch (GEOGCCompiler.GEOGCCompilerError e) {
			System.err.println(e.getMessage());
			throw new GEGeometryException(3);
		}
	}

	///////////////////////////////////////////////////////////////////
	//Implement internal
	//////////////////////////////////////////////////////////////////

	private void simplifyDP(double tol, Point2D[] v, int j, int k, int[] mk)
	{
		 // One Douglas-Peucker step over v[j..k]: find the interior vertex farthest from segment
		 // v[j]-v[k], and if its squared distance exceeds tol², mark it in mk and recurse on both
		 // halves. A range with no interior vertex does nothing. Because the test is strict, a
		 // vertex exactly tol away is dropped.
		 if(k > j+1)
		 {
			 int maxi =j;
			 double maxd2 = 0;
			 double tol2 = tol * tol;
			 GESegment2D s = new GESegment2D(v[j], v[k]);
			 GEVector2D w;
			 GEPoint2D pb = new GEPoint2D();
			 GEVector2D v2;
			 GEVector2D u = s.p2.subtract(s.p1);
			 double cu = u.multiply(u);
			 
			 for(int i = j+1; i < k; i++)
			 {	
				 w = ((GEPoint2D)v[i]).subtract(s.p1);
				 double cw = w.multiply(u);
				 
				 // Distance to the segment rather than to the infinite line: projections before
				 // the start are measured to p1, projections past the end to p2, and the rest to
				 // the foot of the perpendicular.
				 if(cw <= 0)
				 {
					 v2 = ((GEPoint2D)v[i]).subtract(s.p1);
				 }
				 else if (cu <= cw)
				 {
					 v2 = ((GEPoint2D)v[i]).subtract(s.p2);
				 }
				 else
				 {
					 // b is the projection's fraction along u. For u=(4,0) and a point at (1,2)
					 // relative to p1, cw is 4 and cu is 16, so b = 0.25, pb = p1 + (1,0), and the
					 // squared distance is 4.
					 double b = cw / cu;
					 pb.x = s.p1.x + b * u.x;
					 pb.y = s.p1.y + b * u.y;
					 v2 = ((GEPoint2D)v[i]).subtract(pb);
				 }
				 
				 double dv2 = v2.length2();
				 
				 if(dv2 <= maxd2)continue;
				 
				 maxi = i;
				 maxd2 = dv2;
			 }
			 
			 if(maxd2 > tol2)
			 {
				 mk[maxi] = 1;
				 simplifyDP(tol, v, j, maxi, mk);
				 simplifyDP(tol, v, maxi, k, mk);
			 }
		 }
	}

	private int simplify(double tol, Point2D[] v, int n, Point2D[] sV)
	{
		// Two passes. First, vertices closer than tol to the last kept vertex are dropped. Then
		// Douglas-Peucker runs on what remains, with both ends always marked, and the marked
		// vertices are copied into sV. The return value is their count. For tol 1 and
		// (0,0),(0.5,0),(3,0),(3,0.2),(6,0), the first pass keeps (0,0),(3,0),(6,0), and since
		// (3,0) lies on the chord only the two ends survive, returning 2.
		double tol2 = tol * tol;
		GEPoint2D[] vt = new GEPoint2D[n];
		GEVector2D u = new GEVector2D();
		int[] mk = new int[n];
		int i = 0, k = 0, m = 0, pv = 0;
		
		for(i = 0; i < n; i++)
		{
			mk[i] = 0;
		}
		
		//First point
		k = 0;
		vt[k] = (GEPoint2D)v[0];
		k++;
		
		//k is the index of next and last point in simplify polyline
		//pv is the index of previous vertex
		for(i = 1, pv = 0; i < n; i++)
		{
			u = ((GEPoint2D)v[i]).subtract(v[pv]);
		
			if(u.length2() < tol2)continue;

			vt[k] = (GEPoint2D)v[i];
			pv = i;
			k++;	
		}
		
		//last point
		if(pv < n - 1)
		{
			vt[k] = (GEPoint2D)v[n-1];
			k++;	
		}
		
		mk[k - 1] = 1;
		mk[0] = 1;
		
		simplifyDP(tol, vt, 0, k - 1, mk);
		
		for(i = 0, m = 0; i < k; i++)
		{
			if(mk[i] > 0)
			{
				sV[m] = vt[i];
				m++;
			}
		}
		
		return m;
	}

	///////////////////////////////////////////////////////////////////////////////
	//Inner class	
	/////////////////////////////////////////////////////////////////////////////////

	 protected class GEBlockInfo
	 {
		/**
		 * Bounding box of all points; the Y bounds are widened by initBlocks before the bands are
		 * cut.
		 */
		double  mMinX;
		double  mMinY;
		double 	mMaxX;
		double	mMaxY;
		/**
		 * Height of each band: the widened Y range divided by mBins.
		 */
		double  mDelta;
		int  mBins;
		/**
		 * One list per band holding the end index i of each edge from point i-1 to point i whose
		 * y-range overlaps that band.
		 */
		TSList<Integer>[] mListEdges;
    }
}
