/*
 * Abstract base for the engine's geometry types. It owns a minimum bounding rectangle, created
 * empty in the constructor, and declares what each subtype must supply: shape tests, counts and
 * measures, cloning, WKB and WKT export, splitting into simple parts or points, and optional block
 * and R-tree indexes. Subtypes are read from bytes through initWKB or initWKT, and the integer
 * codes below name the input format and the geometry type.
 */
package com.elnotra.core.mapengine.geometry;

import com.elnotra.core.ds.MemoryBuffer;
import com.elnotra.core.ds.RTree;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.mapengine.GERect2D;
import com.elnotra.core.mapengine.Point2D;

/**
 * Geometry
 * Base Class
 */
public abstract class GEGeometry {
	public final static String TAG = GEGeometry.class.getSimpleName();

	/**
	 * Input-format selectors for the byte[] constructors; GEGeometryCollection reads WKB only for
	 * geWKB and treats every other value as WKT.
	 */
	public static final int geWKT = 0x00;
	public static final int geWKB = 0x01;

	public static final int geomPointString = 0x01;
	public static final int geomLineString = 0x02;
	public static final int geomPolygonString = 0x03;
	public static final int geomMultiPointString = 0x04;
	public static final int geomMultiLineString = 0x05;
	public static final int geomMultiPolygonString = 0x06;
	public static final int geomGeometryCollection = 0x07;	
	
	public static final int geomLinearRing = 0x08;
	public static final int geomPolygonTopology = 0x09;	

	// expansion type, not standard type
	public static final int geomArc = 0x33;
	/**
	 * These type codes lie above 0x09, outside the WKB set; GEGeometryCollection.initWKB rejects
	 * them as INVALID_TYPES.
	 */
	public static final int geomText = 0x32;
	public static final int geomRect = 0x34;
	public static final int geomRoundRect = 0x35;
	public static final int geomEllipse = 0x36;

	// MBR, Min Bounding Rectangle
	protected GERect2D mMbr;

	public GEGeometry() {
		mMbr = new GERect2D();
	}

	/**
	 * Subclasses call this and then drop their own parts; after it the rectangle is null.
	 */
	public void destroy(){
		this.mMbr = null;
	}

	public abstract boolean isValid();
	public abstract boolean isEmpty();
	public abstract boolean isSimple();
	public abstract boolean isClose();
	public abstract boolean isEqualsTopo(GEGeometry geom);
	public abstract boolean isEqualAbs(GEGeometry geom);
	
	public abstract GERect2D getMBR(); // MBR, Min Bounding Rectangle
	public abstract int getNumPoints();
	public abstract int getNumParts();
	public abstract int getGeometryTypeID();
	public abstract double getLength();
	public abstract double getArea();
	public abstract GEGeometry clone();

	public abstract int getWKBSize();
	public abstract MemoryBuffer exportWKBBinaryText();
	public abstract MemoryBuffer exportWKB();
	public abstract MemoryBuffer exportWKT();

	public abstract void splitToSimple(TArray<GEGeometry> arrGeom);
	public abstract void splitToPointList(TArray<Point2D> arrPoints);
	
	public abstract boolean initBlocks();
	public abstract void clearBlocks();
	
	public abstract boolean initRTree();
	public abstract void clearRTree();
	public abstract RTree<Integer, Double> getRTree();
	
	protected abstract void initWKB(byte[] buffer) throws GEGeometryException;
	protected abstract void initWKT(byte[] buffer) throws GEGeometryException;
}
