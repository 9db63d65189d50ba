/*
 * A geometry collection whose WKB input may hold only point parts. It reuses the parent's part
 * list, R-tree, adding and removing, and combined measures. It overrides the type id (4), clone,
 * both WKB exports (which write that id in the header), WKT export (which writes bare coordinates
 * for each point), and WKB parsing (which rejects any part that is not a point).
 */
package com.elnotra.core.mapengine.geometry;

import com.elnotra.core.basic.Memory;
import com.elnotra.core.ds.MemoryBuffer;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.mapengine.GEOGCCompiler;
import com.elnotra.core.mapengine.GERect2D;
import com.elnotra.core.mapengine.NumberConverter;

/**
 * MultiPoint
 * derive from GEGeometryCollection
 */
public class GEMultiPoint extends GEGeometryCollection {
	public final static String TAG = GEMultiPoint.class.getSimpleName();
	
	public GEMultiPoint (int growBy) {
		super(growBy);
	}

	public GEMultiPoint () {
		this(5);
	}

	/**
	 * The implicit super() runs the parent's no-argument constructor, which creates a 10-slot list
	 * that initWKB then replaces with one sized to the point count.
	 */
	public GEMultiPoint(byte[] buffer, int inputType) throws GEGeometryException {
		if (inputType == geWKB)
			initWKB(buffer);
		else
			initWKT(buffer);
	}

	/**
	 * 1 is geWKB, so the bytes are read as WKB.
	 */
	public GEMultiPoint(byte[] buffer) throws GEGeometryException {
		this(buffer, 1);
	}
	
	public void destroy(){
		super.destroy();
	}

	public int getGeometryTypeID() {
		return GEGeometry.geomMultiPointString;
	}

	/**
	 * Builds a GEMultiPoint rather than a plain collection, cloning each point and indexing it
	 * through addGeometry.
	 */
	public GEGeometry clone() {
		int nParts = getNumParts();
		GEMultiPoint geom = new GEMultiPoint(nParts);

		for (int i = 0; i< nParts; i++)
			geom.addGeometry(mArrGeometry.getAt(i).clone());

		return geom;
	}

	/**
	 * Same layout as the parent's text export, with type 4 in the header.
	 */
	public MemoryBuffer exportWKBBinaryText() {
		NumberConverter numberConverter = new NumberConverter();
		MemoryBuffer bin = new MemoryBuffer(this.getWKBSize() * 2);
		byte order = 1;
		Memory.order = order;
		int nGeomType = GEGeometry.geomMultiPointString;
		int nParts = mArrGeometry.getSize();

		bin.append(new MemoryBuffer("0x".getBytes(), 2));
		numberConverter.setValue(order);
		bin.append(numberConverter.toByte());
		numberConverter.setValue(nGeomType);
		bin.append(numberConverter.toInt());
		numberConverter.setValue(nParts);
		bin.append(numberConverter.toInt());

		for (int i = 0; i < nParts; i++) {
			GEGeometry geom;
			geom = getGeometryN(i);

			bin.append(geom.exportWKBBinaryText());
			bin.deleteAt(bin.getSize() - 1, 1);
		}

		bin.append(new MemoryBuffer("\0".getBytes(), 1));

		Memory.order = Memory.ORDER_WIN;
		return bin;
	}

	/**
	 * Same 9-byte header and part order as the parent's WKB export, with type 4.
	 */
	public MemoryBuffer exportWKB() {
		MemoryBuffer geBuf = new MemoryBuffer(this.getWKBSize());
		byte order = 1;
		// Shared static byte order, set back to ORDER_WIN before returning.
		Memory.order = order;
		int nGeomType = GEGeometry.geomMultiPointString;
		int nParts = getNumParts();

		geBuf.append(new MemoryBuffer(order, 1));
		geBuf.append(new MemoryBuffer(nGeomType, 4));
		geBuf.append(new MemoryBuffer(nParts, 4));

		for (int i = 0; i < nParts; i++) {
			GEGeometry geom = mArrGeometry.getAt(i);
			geBuf.append(geom.exportWKB());
		}

		Memory.order = Memory.ORDER_WIN;
		return geBuf;
	}

	/**
	 * If the points export POINT(1 2) and POINT(3 4), the result is MULTIPOINT(1 2, 3 4); with no
	 * points it is MULTIPOINT().
	 */
	public MemoryBuffer exportWKT() {
		MemoryBuffer geBuf = new MemoryBuffer();
		String text = "MULTIPOINT(", temp;
		int nParts = getNumParts();

		for (int i = 0; i < nParts; i++) {
			GEGeometry geom = getGeometryN(i);
			MemoryBuffer geTemp = geom.exportWKT();
			temp = new String(geTemp.getBuffer(), 0, geTemp.getSize());
			// Keeps what lies between the first '(' and the last character. Text without '(' gives
			// indexOf -1, so only the last character is dropped.
			temp = temp.substring(temp.indexOf('(') + 1, temp.length() - 1);
			text += temp;

			if (i == nParts -1)
				text += ")";
			else
				text += ", ";
		}

		if (nParts == 0)
			text += ")";

		geBuf.append(new MemoryBuffer(text.getBytes(), text.length()));
		return geBuf;
	}

	@Override
	protected void initWKB(byte[] buffer) throws GEGeometryException {
		byte[] coord;
		int pos, nGeomType, nParts, nIdx;
		GEGeometry geom;
		GERect2D rcMbr;
		
		pos = 0;
		coord = buffer;

		Double[] Min = new Double[2];
		Double[] Max = new Double[2];
		
		Memory.order = Memory.decode2Byte(coord, pos);
		pos += 1; // 1 byte
		nGeomType = Memory.decode2Int(coord, pos);
		pos += 4;
		if (nGeomType != GEGeometry.geomMultiPointString)
			throw new GEGeometryException(GEGeometryException.INVALID_TYPES);
		
		// A 51-byte buffer leaves 42 bytes after the header, and 42 / 21 is 2, so at most two
		// points are accepted.
		nParts = Memory.decode2Int(coord, pos);
		pos += 4;
		// every point part takes at least 21 bytes (byte order, type, x, y)
		if (nParts < 0 || nParts > (coord.length - pos) / 21)
			throw new GEGeometryException(GEGeometryException.OUT_OF_RANGE);

		mArrGeometry = new TArray<GEGeometry>(nParts);
		for (int i = 0; i < nParts; i++) {
			// Copies the unread bytes to the front of a new array so the point constructor
			// reads from offset 0; the caller's array is left as it is.
			coord = java.util.Arrays.copyOfRange(coord, pos, coord.length);
			pos = 0;
			geom = null;
			
			Memory.order = Memory.decode2Byte(coord, pos);
			int nType = Memory.decode2Int(coord, 1);
			
			// Nested or mixed parts are rejected here, so a parsed multipoint holds only points.
			if (nType != GEGeometry.geomPointString)
			{
				throw new GEGeometryException(GEGeometryException.INVALID_TYPES);
			}
			
			geom = new GEPointString(coord);
			// Advances by the point's WKB size so that the next slice starts at the following
			// part.
			pos += geom.getWKBSize();

			// add the geometry to this geometry collection
			if (geom != null) {
				rcMbr = geom.getMBR();
				Min[0] = rcMbr.left;
				Min[1] = rcMbr.top;
				Max[0] = rcMbr.right;
				Max[1] = rcMbr.bottom;
				
				nIdx = mArrGeometry.add(geom);
				
				mRT.insert(Min, Max, nIdx);				
			}
		}

		// Restores the default byte order once all points are read.
		Memory.order = Memory.ORDER_WIN;
	}

	@Override
	protected void initWKT(byte[] buffer) throws GEGeometryException {
		// Compiled into WKB and then parsed by initWKB; compiler errors are printed and thrown as INVALID_TYPES.
		String str = new String(buffer);
		GEOGCCompiler compiler = new GEOGCCompiler(str);

		try {
			MemoryBuffer wkbMem = compiler.geometryWKBProcess(str);
			initWKB(wkbMem.getBuffer());
		} catch (GEOGCCompiler.GEOGCCompilerError e) {
			System.err.println(e.getMessage());
			throw new GEGeometryException(GEGeometryException.INVALID_TYPES);
		}
	}
}
