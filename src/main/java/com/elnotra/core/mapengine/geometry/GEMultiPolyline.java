/*
 * Holds a set of line-string parts and converts them to and from WKB, hex-style binary text and
 * WKT. Loading checks a type-5 header and a part count, then parses each type-2 part from a copied
 * slice and inserts its bounding box into mRT under its index in mArrGeometry. Encoding and
 * decoding set the static Memory.order and reset it to Memory.ORDER_WIN before returning.
 */
package com.elnotra.core.mapengine.geometry;

import com.elnotra.core.basic.Memory;
import com.elnotra.core.ds.MemoryBuffer;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.mapengine.GEOGCCompiler;
import com.elnotra.core.mapengine.GERect2D;
import com.elnotra.core.mapengine.NumberConverter;

public class GEMultiPolyline extends GEGeometryCollection
{
	
	public static final String TAG = "GEMultiPolyline";
	
	public GEMultiPolyline ( int size )
	{
	}
	
	public GEMultiPolyline ()
	{
		this ( 10 );
	}
	/**
	 * inputType 1 means WKB, and any other value means WKT text.
	 */
	public GEMultiPolyline ( byte[] buffer, int inputType ) throws GEGeometryException 
	{
		if ( inputType == 1 )
		{
			initWKB ( buffer );
		} else
		{
			initWKT ( buffer );
		}
	}

	public GEMultiPolyline ( byte[] buffer ) throws GEGeometryException 
	{
		this ( buffer, 1 );
	}
	public int getGeometryTypeID ()
	{
		return 5;
	}
	/**
	 * Each part is cloned, so the copy shares no part objects with this collection.
	 */
	public GEGeometry clone ()
	{		
		int 				nParts = getNumParts ();
		GEMultiPolyline 	geom = new GEMultiPolyline ( nParts );
		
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
		Memory.order = nByteOrder;
		int nGeomType = 5;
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
			// Removes each child's trailing NUL byte, leaving a single terminator appended after
			// the loop.
			bin.deleteAt ( bin.getSize () -1, 1 );
		}
		bin.append ( new MemoryBuffer ( "\0".getBytes (), 1 ) );
		Memory.order = Memory.ORDER_WIN;
		return bin;
	}
	
	/**
	 * Writes 1 order byte, the type 5 and the part count, then each part's WKB in index order.
	 */
	public MemoryBuffer exportWKB ()
	{
		MemoryBuffer 	geBuf = new MemoryBuffer ( getWKBSize () );
		
		byte 			nByteOrder = 1;
		Memory.order = nByteOrder;
		int 			nGeomType = 5;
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
		String text = "MULTILINESTRING(";
		int nParts = getNumParts ();
		for ( int i = 0; i < nParts; i++ )
		{
			GEGeometry 	geom = getGeometryN ( i );
			MemoryBuffer geTemp = geom.exportWKT ();
			String	temp = new String ( geTemp.getBuffer (), 0, geTemp.getSize () );
			// Keeps the child text from its first '(', so "LINESTRING(0 0,1 1)" contributes "(0
			// 0,1 1)".
			temp = temp.substring ( temp.indexOf ( '(' ) );
			text += temp;
			if ( i == nParts -1 )
			{
				text += ")";
			}else
			{
				text += ", ";
			}
		}
		// With no parts, the text is "MULTILINESTRING()".
		if ( nParts == 0 )
			text += ")";
		geBuf.append ( new MemoryBuffer ( text.getBytes (), text.length () ) );
		return geBuf;
	}
	protected void	initWKB ( byte[] buffer) throws GEGeometryException 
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
		if ( nGeomType != 5 )
		{
			throw new GEGeometryException ( 3 );
		}
		
		nParts = Memory.decode2Int  ( coord, pos );
		pos += 4;
		// every part carries at least a byte order, a type and a point count
		if ( nParts < 0 || nParts > ( coord.length - pos ) / 9 )
		{
			throw new GEGeometryException ( 3 );
		}
		mArrGeometry = new TArray <GEGeometry> ( nParts );
		GELineString 	ls;
		GEGeometry  	geom;
		GERect2D		rcMbr;
		for ( int i = 0; i < nParts; i++ )
		{			
			// copy the next part to the start of a new buffer
			coord = java.util.Arrays.copyOfRange(coord, pos, coord.length);
			pos = 0;
			nByteOrder = Memory.decode2Byte ( coord, pos );
			Memory.order = nByteOrder;
			// The part type sits at offset 1 of the slice, after its byte order, and must be 2.
			nGeomType = Memory.decode2Int ( coord, 1 );
			if ( nGeomType != 2 )
			{
				throw new GEGeometryException ( 3 );
			}
			ls = new GELineString ( coord );
			// Advancing pos by the part's WKB size makes the next slice begin right after this
			// part.
			pos += ls.getWKBSize ();
			geom = ls;
			if  ( geom != null )
			{
				rcMbr = geom.getMBR ();
				Min [ 0 ] = rcMbr.left;
				Min [ 1 ] = rcMbr.top;
				Max [ 0 ] = rcMbr.right;
				Max [ 1 ] = rcMbr.bottom;
				nIdx = mArrGeometry.add ( geom );
				// The part's index in mArrGeometry is stored as the R-tree value so that box
				// queries can map back to parts.
				mRT.insert ( Min, Max, nIdx );
			}			
		}
		// Restores the shared byte order that was last set from a part header.
		Memory.order = Memory.ORDER_WIN;
	}
	/**
	 * Compiler errors go to standard error and are then thrown as a GEGeometryException.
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
