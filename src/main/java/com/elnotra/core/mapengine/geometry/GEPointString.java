/*
 * Represents a single point geometry whose coordinate lives in mPoint, where null means empty. It
 * converts to and from a 21-byte WKB record, hex-style binary text and WKT, and WKT input is
 * compiled to WKB first. As a one-point shape it reports fixed counts, zero length and area, and
 * no block or R-tree index.
 */
package com.elnotra.core.mapengine.geometry;

import com.elnotra.core.basic.Memory;
import com.elnotra.core.ds.MemoryBuffer;
import com.elnotra.core.ds.RTree;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.mapengine.GEOGCCompiler;
import com.elnotra.core.mapengine.GEPoint2D;
import com.elnotra.core.mapengine.GERect2D;
import com.elnotra.core.mapengine.NumberConverter;
import com.elnotra.core.mapengine.Point2D;

public class GEPointString extends GEGeometry
{
	
	public static final String TAG = "GEPointString";
	
	/**
	 * Every assignment shown stores a GEPoint2D, which lets getPoint and isEqualAbs cast it.
	 */
	protected Point2D			mPoint;
	
	/**
	 * Creates an empty point; getMBR returns null and the export methods dereference mPoint, so a
	 * point must be set first.
	 */
	public GEPointString ()
	{
		mPoint = null;
	}
	
	public GEPointString ( double x, double y )
	{
		mPoint = new GEPoint2D ();
		mPoint.x = x;
		mPoint.y = y;
	}
	
	public GEPointString ( Point2D p )
	{
		this ( p.x, p.y );
	}
	
	public GEPointString ( GEPoint2D p )
	{
		this ( p.x, p.y );
	}
	
	/**
	 * inputType 1 parses WKB, and any other value parses WKT text.
	 */
	public GEPointString ( byte[] buffer, int inputType ) throws GEGeometryException
	{
		if ( inputType == 1 )
		{
			initWKB ( buffer );
		} else
		{
			initWKT ( buffer );
		}
	}
	public GEPointString ( byte[] buffer ) throws GEGeometryException 
	{
		this ( buffer, 1 );
	}
	public void destroy ()
	{
		super.destroy ();
		mPoint = null;
	}
	public GEPoint2D getPoint ()
	{
		return (GEPoint2D) mPoint;
	}
	/**
	 * Overwrites the coordinates of an existing point object in place, so a reference taken
	 * earlier from getPoint sees the new values.
	 */
	public void setPoint ( double x, double y)
	{
		if ( mPoint != null )
		{
			mPoint.x = x;
			mPoint.y = y;
		}else
		{
			mPoint = new GEPoint2D ();
			mPoint.x = x;
			mPoint.y = y;
		}
	}
	public void setPoint ( GEPoint2D p)
	{
		if ( mPoint != null )
		{
			mPoint.x = p.x;
			mPoint.y = p.y;
		}else
		{
			mPoint = new GEPoint2D ();
			mPoint.x = p.x;
			mPoint.y = p.y;
		}
	}
	public void setPoint ( Point2D p)
	{
		if ( mPoint != null )
		{
			mPoint.x = p.x;
			mPoint.y = p.y;
		}else
		{
			mPoint = new GEPoint2D ();
			mPoint.x = p.x;
			mPoint.y = p.y;
		}
	}
	
	public void splitToSimple ( TArray <GEGeometry> arrGeom )
	{
		arrGeom.add ( this );
	}
	
	/**
	 * Adds the internal point object itself, not a copy.
	 */
	public void splitToPointList (  TArray <Point2D> arrPoints )
	{
		arrPoints.add ( mPoint );
	}

	public boolean isValid ()
	{
		return true;
	}
	public boolean isEmpty ()
	{
		return mPoint == null ? true : false;
	}
	public boolean isSimple ()
	{
		return true;
	}
	public boolean isClose ()
	{
		return false;
	}
	public int getNumPoints ()
	{
		return 1;
	}
	public int getNumParts ()
	{
		return 1;
	}
	/**
	 * Fills the shared mMbr field with a zero-size box at the point and returns that same object
	 * each call.
	 */
	public GERect2D getMBR ()
	{
		GERect2D rMbr; 
		if ( mPoint == null ) 
		{
			rMbr = null;
		} else
		{
			mMbr.setRect ( mPoint, mPoint );
			rMbr = mMbr;
		}
			
		return rMbr;
	}
	public int getGeometryTypeID ()
	{
		return 1;
	}
	public double getLength ()
	{
		return 0;
	}
	public double getArea ()
	{
		return 0;
	}
	/**
	 * The copy gets its own point object with the same coordinates, and an empty point clones to
	 * an empty point.
	 */
	public GEGeometry clone ()
	{
		return mPoint == null ? new GEPointString () : new GEPointString ( mPoint );
	}
	
	public int getWKBSize ()
	{
		// 1 byte order + 4 type + two 8-byte doubles gives 21 bytes.
		return 1 +4 + 8 * 2;
	}
	public boolean isEqualsTopo( GEGeometry geom )
	{
		return isEqualAbs ( geom );
	}
	public boolean isEqualAbs( GEGeometry geom )
	{
		boolean bRet;
		// Only type 1 geometries can be equal; anything else is false without comparing
		// coordinates.
		if ( geom.getGeometryTypeID () != 1 )
		{
			bRet = false;
		}else
		{
			GEPointString ps = (GEPointString) geom;
			
			GEPoint2D p = ( (GEPoint2D)mPoint );
			bRet = p.isEquals (  ps.getPoint () ); 
		}
		return bRet;
	}
	/**
	 * Writes byte order 1, type 1, then x and y as 8-byte doubles.
	 */
	public MemoryBuffer exportWKB ()
	{
		MemoryBuffer 	geBuf = new MemoryBuffer ( getWKBSize () );
		
		byte 			nByteOrder = 1;
		Memory.order = nByteOrder;
		int 			nGeomType = 1;
		
		geBuf.append ( new MemoryBuffer ( nByteOrder, 1 ) );
		geBuf.append ( new MemoryBuffer ( nGeomType, 4 ) );
		
		double v = mPoint.x;
		geBuf.append ( new MemoryBuffer ( v, 8 ) );
		v = mPoint.y;
		geBuf.append ( new MemoryBuffer ( v, 8 ) );
		Memory.order = Memory.ORDER_WIN;

		return geBuf;
	}
	
	
	public MemoryBuffer exportWKT ()
	{
		MemoryBuffer geBuf = new MemoryBuffer ();
		String text = "POINT(";
		
		// Locale.ROOT keeps '.' as the decimal mark, so 1.5 and 2 give "POINT(1.5000000000000000
		// 2.0000000000000000)".
		text += String.format(java.util.Locale.ROOT, "%.16f", mPoint.x) + " "+ String.format(java.util.Locale.ROOT, "%.16f", mPoint.y);
		text += ")";
		geBuf.append ( new MemoryBuffer ( text.getBytes (), text.length () ) );
		return geBuf;
	}

	public MemoryBuffer exportWKBBinaryText ()
	{
		byte 			nByteOrder = 1;
		Memory.order = nByteOrder;
		int 			nGeomType = 1;
		NumberConverter numberConverter = new NumberConverter ();
		MemoryBuffer 	buf = new MemoryBuffer ( getWKBSize () * 2 );
		
		buf.append ( new MemoryBuffer ( "0x".getBytes (), 2 ) );
		numberConverter.setValue ( nByteOrder );
		buf.append ( numberConverter.toByte () );
		numberConverter.setValue ( nGeomType);
		buf.append ( numberConverter.toInt () );
		numberConverter.setValue ( mPoint.x);
		buf.append ( numberConverter.toDouble () );
		numberConverter.setValue ( mPoint.y);
		buf.append ( numberConverter.toDouble () );
		// Ends with a NUL byte, which the multi-geometry exporters strip from each child.
		buf.append ( new MemoryBuffer ( "\0".getBytes (), 1 ) );
		Memory.order = Memory.ORDER_WIN;
		return buf;
	}
	/**
	 * Returns false because a point builds no blocks; clearBlocks, initRTree and getRTree likewise
	 * hold no index.
	 */
	public boolean initBlocks ()
	{
		return false;
	}
	public void clearBlocks ()
	{
		return;
	}
		
	public boolean initRTree ()
	{
		return false;
	}
	public void	clearRTree ()
	{
		return;
	}
	public RTree <Integer, Double> getRTree ()
	{
		return null;
	}
	
	/**
	 * Reads 21 bytes in WKB order and throws code 3 unless the type is 1.
	 */
	protected void	initWKB ( byte[] buffer) throws GEGeometryException 
	{
		byte 			nByteOrder;
		int 			nGeomType;
		int				pos = 0;
		byte[] coord = buffer;
		
		nByteOrder = Memory.decode2Byte ( coord, pos );
		Memory.order = nByteOrder;
		pos += 1;
		nGeomType = Memory.decode2Int ( coord, pos );
		pos += 4;
		if ( nGeomType != 1 )
		{
			throw new GEGeometryException ( 3 );
		}
		mPoint = new GEPoint2D ();
		mPoint.x = Memory.decode2Double ( coord, pos );
		pos += 8;
		mPoint.y = Memory.decode2Double ( coord, pos );
		pos += 8;
		Memory.order = Memory.ORDER_WIN;
	}
	/**
	 * Compiler errors are printed to standard error and thrown as a GEGeometryException.
	 */
	protected void	initWKT ( byte[] buffer) throws GEGeometryException 
	{
		String str = new String ( buffer );
		GEOGCCompiler compiler = new GEOGCCompiler ( str );
		MemoryBuffer wkbMem;
		
		try
		{
			wkbMem = compiler.geometryWKBProcess ( str );
			initWKB ( wkbMem.getBuffer () );
		} catch ( GEOGCCompiler.GEOGCCompilerError e )
		{
			System.err.println ( e.getMessage () );
			throw new GEGeometryException ( 3 );
		}
	}
	
	/**
	 * Gives the same text as exportWKT, as a String.
	 */
	public String toString () 
	{
		String str;
		
		str = String.format(java.util.Locale.ROOT, "%.16f", mPoint.x) + " "+ String.format(java.util.Locale.ROOT, "%.16f", mPoint.y);
		return "POINT(" + str + ")";

	}
}
