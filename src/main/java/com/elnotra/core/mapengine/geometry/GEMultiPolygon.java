/*
 * Holds a set of polygon parts and answers point-in-polygon tests and line clipping against them,
 * using the spatial index mRT to pick the candidate parts. Parts are loaded from WKB, or from WKT
 * compiled to WKB, and are written back as WKB, hex-style binary text or WKT. Each loaded part's
 * bounding box is inserted into mRT with the part's index in mArrGeometry, and queries map hits
 * back through that index. Parsing and export both set the static Memory.order byte order and
 * return it to Memory.ORDER_WIN at the end.
 */
package com.elnotra.core.mapengine.geometry;

import com.elnotra.core.basic.Memory;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.MemoryBuffer;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.ds.TSList;
import com.elnotra.core.ds.utils.RIteratorX;
import com.elnotra.core.mapengine.GEOGCCompiler;
import com.elnotra.core.mapengine.GERect2D;
import com.elnotra.core.mapengine.NumberConverter;
import com.elnotra.core.mapengine.Point2D;

public class GEMultiPolygon extends GEGeometryCollection
{
	public static final String TAG = "GEMultiPolygon";
	
	public GEMultiPolygon ( int growBy )
	{
	}

	public GEMultiPolygon ()
	{
		this ( 5 );
	}
	/**
	 * inputType 1 parses the bytes as WKB, and any other value treats them as WKT text.
	 */
	public GEMultiPolygon ( byte[] buffer, int inputType ) throws GEGeometryException
	{
		if ( inputType == 1 )
		{
			initWKB ( buffer );
		} else
		{
			initWKT ( buffer );
		}
	}

	public GEMultiPolygon ( byte[] buffer ) throws GEGeometryException
	{
		this ( buffer, 1 );
	}
	/**
	 * Only parts whose box in mRT overlaps the point get the exact test, so the result is false
	 * when no box covers the point.
	 */
	public boolean isContain ( double x, double y )
	{
		boolean bIsContain = false;
		Integer nId;
		GEPolygonString pols;
		Double[]			Min = new Double[2];
		Double[]			Max = new Double[2];
		
		Min [ 0 ] = x;
		Min [ 1 ] = y;
		Max [ 0 ] = x;
		Max [ 1 ] = y;
		// Min and Max are equal, so the query box is just the point itself.
		RIteratorX <Double, Integer> rit = mRT.newRIterator ( Min, Max );
		mRT.getFirst ( rit );
		while ( rit.hasNext () )
		{			
			// The iterator writes each hit's part index into the shared refVal field, which is
			// then read back.
			rit.next ( refVal );
			nId = refVal.get ();	
			pols = (GEPolygonString) getGeometryN ( nId );
			// The loop stops at the first containing part, so the remaining candidates are never
			// tested.
			if ( (bIsContain = pols.isContain ( x, y )) == true )
			{
				break;
			}
			
		}
		return bIsContain;
	}
	public boolean isContain ( Point2D p )
	{
		return isContain ( p.x, p.y );
	}
	/**
	 * Clips the line against every part whose box overlaps the line's box and collects the pieces
	 * that each part appends to lstLs.
	 */
	public GEGeometry polylineClip ( GELineString ls )
	{
		Double[]			Min = new Double[2];
		Double[]			Max = new Double[2];
		
		GERect2D rcMbr = ls.getMBR ();

		Min [ 0 ] = rcMbr.left;
		Min [ 1 ] = rcMbr.top;
		Max [ 0 ] = rcMbr.right;
		Max [ 1 ] = rcMbr.bottom;		
		
		TSList <GELineString> lstLs = new TSList <GELineString> ();
		Integer nId;
		GEPolygonString pols;
		Ref <Object> refPos = new Ref <Object> ();
		RIteratorX <Double, Integer> rit = mRT.newRIterator ( Min, Max );
		mRT.getFirst ( rit );
		while ( rit.hasNext () )
		{			
			rit.next ( refVal );
			nId = refVal.get ();	
			pols = (GEPolygonString) mArrGeometry.getAt ( nId );
			pols.polylineToListClip ( ls, lstLs );
		}
		int nCount = lstLs.getCount ();
		// One piece is returned on its own, while zero or several are wrapped; for example, no
		// overlap gives an empty GEMultiPolyline.
		if ( nCount != 1 )
		{
			GEMultiPolyline rMultiLs = new GEMultiPolyline ( nCount );
			Object pos = lstLs.getHeadPosition ();
			refPos.set ( pos );
			// getNext returns the current element and moves refPos on, and the walk ends when the
			// position becomes null.
			while ( pos != null )
			{
				GELineString ls1 = lstLs.getNext ( refPos );
				pos = refPos.get ();
				rMultiLs.addGeometry ( ls1 );
			}
			return rMultiLs;
		}else
		{
			return lstLs.getHead ();
		}
	}
	/**
	 * Unlike polylineClip, every part is clipped with no mRT filtering, and the result follows the
	 * same one-piece-or-wrapped rule.
	 */
	public GEGeometry multiPolylineClip ( GEMultiPolyline multiLs )
	{
		TSList <GELineString> lstLs = new TSList <GELineString> ();
		GEPolygonString pols;
		Ref <Object> refPos = new Ref <Object> ();
		int nParts = getNumParts ();
		
		for ( int i = 0; i < nParts; i++ )
		{			
			pols = (GEPolygonString) mArrGeometry.getAt ( i );
			pols.multiPolylineToListClip ( multiLs, lstLs );
		}
		int nCount = lstLs.getCount ();
		if ( nCount != 1 )
		{
			GEMultiPolyline rMultiLs = new GEMultiPolyline ( nCount );
			Object pos = lstLs.getHeadPosition ();
			refPos.set ( pos );
			while ( pos != null )
			{
				GELineString ls = lstLs.getNext ( refPos );
				pos = refPos.get ();
				rMultiLs.addGeometry ( ls );
			}
			return rMultiLs;
		}else
		{
			return lstLs.getHead ();
		}
	}
	public int getGeometryTypeID ()
	{
		return 6;
	}
	/**
	 * Each part is cloned, so the copy shares no part objects with this collection.
	 */
	public GEGeometry clone ()
	{		
		int nParts = getNumParts ();
		GEMultiPolygon 	geom = new GEMultiPolygon ( nParts );
		
		for ( int i = 0; i < nParts; i++ )
		{
			geom.addGeometry ( (GEGeometry)mArrGeometry.getAt ( i ).clone () );
		}
		return geom;
	}
	
	public MemoryBuffer exportWKBBinaryText ()
	{
		// The capacity is twice the WKB size because every byte is written as two characters.
		MemoryBuffer 	bin = new MemoryBuffer ( getWKBSize () *2 );
		NumberConverter numberConverter = new NumberConverter ();
		
		byte nByteOrder = 1;
		// Memory.order is static and shared, so child exports run with byte order 1 until it is
		// reset at the end.
		Memory.order = nByteOrder;
		int nGeomType = 6;
		int nParts = mArrGeometry.getSize ();
		GEGeometry geom;
		
		bin.append ( new MemoryBuffer ( "0x".getBytes (), 2 ) );
		numberConverter.setValue ( nByteOrder );
		bin.append ( numberConverter.toByte ());
		numberConverter.setValue ( nGeomType );
		bin.append ( numberConverter.toInt ());
		numberConverter.setValue ( nParts );
		bin.append ( numberConverter.toInt ());
		for ( int i = 0; i < nParts; i++ )
		{
			geom = getGeometryN ( i );
			bin.append( geom.exportWKBBinaryText () );
			// Removes the terminating NUL that each child's text ends with, so only the one
			// appended after the loop ends the result.
			bin.deleteAt ( bin.getSize () -1, 1 );
		}
		bin.append ( new MemoryBuffer ( "\0".getBytes (), 1 ) );
		Memory.order = Memory.ORDER_WIN;
		return bin;
	}
	
	/**
	 * Writes a 9-byte header (1 order byte, type 6, part count) followed by each part's WKB in
	 * index order.
	 */
	public MemoryBuffer exportWKB ()
	{
		MemoryBuffer 	geBuf = new MemoryBuffer ( getWKBSize () );		
		byte 			nByteOrder = 1;
		Memory.order = nByteOrder;
		int 			nGeomType = 6;
		int 			nParts = getNumParts ();
		GEGeometry 		geom;

		geBuf.append ( new MemoryBuffer ( nByteOrder, 1 ) );
		geBuf.append ( new MemoryBuffer ( nGeomType, 4 ) );
		geBuf.append ( new MemoryBuffer ( nParts, 4 ) );
		for ( int i = 0; i < nParts; i++ )
		{
			geom = mArrGeometry.getAt ( i );
			geBuf.append ( geom.exportWKB () );
		}
		
		Memory.order = Memory.ORDER_WIN;
		return geBuf;
	}
	
	public MemoryBuffer exportWKT ()
	{
		MemoryBuffer geBuf = new MemoryBuffer ();
		String text = "MULTIPOLYGON(";
		int nParts = getNumParts ();
		for ( int i = 0; i < nParts; i++ )
		{
			GEGeometry 	geom = getGeometryN ( i );
			MemoryBuffer geTemp = geom.exportWKT ();
			String	temp =   new String ( geTemp.getBuffer (), 0, geTemp.getSize () );
			// Drops the child's tag; for example, "POLYGON((0 0,1 0,1 1,0 0))" keeps only "((0 0,1
			// 0,1 1,0 0))".
			temp = temp.substring ( temp.indexOf ( '(' ) );
			text += temp;
			// Parts are joined by ", ", and the closing parenthesis follows the last part.
			if ( i == nParts -1 )
			{
				text += ")";
			}else
			{
				text += ", ";
			}
		}
		// With no parts, the text is "MULTIPOLYGON()".
		if ( nParts == 0 )
			text += ")";
		geBuf.append ( new MemoryBuffer ( text.getBytes (), text.length () ) );
		return geBuf;
	}
	/**
	 * Delegates to each part and reports true whatever the parts return.
	 */
	public boolean initBlocks ()
	{
		int nParts = getNumParts ();
		for ( int i = 0; i < nParts; i++ )
		{
			getGeometryN ( i ).initBlocks ();
		}
		return true;
	}
	public void clearBlocks ()
	{
		int nParts = getNumParts ();
		for ( int i = 0; i < nParts; i++ )
		{
			getGeometryN ( i ).clearBlocks ();
		}
	}
	public boolean initRTree ()
	{
		int nParts = getNumParts ();
		for ( int i = 0; i < nParts; i++ )
		{
			getGeometryN ( i ).initRTree ();
		}
		return true;
	}
	public void	clearRTree ()
	{		
		int nParts = getNumParts ();
		for ( int i = 0; i < nParts; i++ )
		{
			getGeometryN ( i ).clearRTree ();
		}
	}
	
	/**
	 * Receives part indexes from mRT iterators in isContain and polylineClip.
	 */
	Ref <Integer> refVal  = new Ref <Integer> ();
	/**
	 * Reads the header, checks type 6 and a plausible part count, then parses each polygon part in
	 * turn from a fresh slice.
	 */
	protected void	initWKB ( byte[] buffer ) throws GEGeometryException
	{		
		byte 			nByteOrder;
		int 			nGeomType;
		int 			nParts;
		int				pos = 0;
		int				nIdx;			
		
		Double[]			Min = new Double[2];
		Double[]			Max = new Double[2];
		
		byte[] coord = buffer;
		nByteOrder = Memory.decode2Byte ( coord, pos );
		Memory.order = nByteOrder;
		pos += 1;
		nGeomType = Memory.decode2Int  ( coord, pos );
		pos += 4;
		if ( nGeomType != 6 )
		{
			throw new GEGeometryException ( 3 );
		}
		
		nParts = Memory.decode2Int  ( coord, pos );
		pos += 4;
		// every part carries at least a byte order, a type and a ring count
		if ( nParts < 0 || nParts > ( coord.length - pos ) / 9 )
		{
			throw new GEGeometryException ( 3 );
		}
		// For example, a 100-byte buffer leaves 91 bytes after the header, so at most 10 parts are
		// accepted.
		mArrGeometry = new TArray <GEGeometry> ( nParts );
		GEPolygonString pols;
		GEGeometry  geom;
		GERect2D	rcMbr;
		for ( int i = 0; i < nParts; i++ )
		{			
			// copy the next part to the start of a new buffer
			coord = java.util.Arrays.copyOfRange(coord, pos, coord.length);
			pos =0;
			nByteOrder = Memory.decode2Byte ( coord, pos );
			Memory.order = nByteOrder;
			// The type is read at offset 1 of the slice, just after the part's own byte order, and
			// must be 3.
			nGeomType = Memory.decode2Int ( coord, 1 );
			if ( nGeomType != 3 )
			{
				throw new GEGeometryException ( 3 );
			}
			pols = new GEPolygonString ( coord );
			// pos becomes the part's length, so the next slice starts right after it; a 93-byte
			// part makes the next copy start at offset 93.
			pos += pols.getWKBSize ();
			geom = pols;
			if  ( geom != null )
			{
				rcMbr = geom.getMBR ();
				Min [ 0 ] = rcMbr.left;
				Min [ 1 ] = rcMbr.top;
				Max [ 0 ] = rcMbr.right;
				Max [ 1 ] = rcMbr.bottom;
				nIdx = mArrGeometry.add ( geom );
				// The index returned by add is the R-tree value that queries later map back
				// through getGeometryN.
				mRT.insert ( Min, Max, nIdx );
			}			
		}
		Memory.order = Memory.ORDER_WIN;
	}
	/**
	 * The text is compiled to WKB and then parsed. A compiler error is printed to standard error
	 * and reported as a GEGeometryException.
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
}
