/*
 * Keeps an ordered list of child geometries and a two-dimensional R-tree whose value for each
 * child is its list index and whose box is the child's MBR, with left and top as the minimum
 * corner and right and bottom as the maximum. addGeometry, removeGeometryN, swapAt and initRTree
 * keep those ids equal to the current indexes. Validity, point count, length, area and bounds ask
 * each child and combine the answers. WKB input is read header first and then part by part by type
 * code, WKT is compiled to WKB first, and exports write a header followed by each child's own
 * output.
 */
package com.elnotra.core.mapengine.geometry;

import com.elnotra.core.basic.Memory;
import com.elnotra.core.ds.MemoryBuffer;
import com.elnotra.core.ds.RTree;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.mapengine.GEOGCCompiler;
import com.elnotra.core.mapengine.GERect2D;
import com.elnotra.core.mapengine.NumberConverter;
import com.elnotra.core.mapengine.Point2D;

/**
 * GeometryCollection
 * derive from GEGeometry
 */
public class GEGeometryCollection extends GEGeometry {
	public final static String TAG = GEGeometryCollection.class.getSimpleName();
	
	/**
	 * Owned list of parts: empty() and destroy() call destroy() on every entry. This class's
	 * byte[] constructors leave it null until initWKB creates it.
	 */
	protected TArray<GEGeometry> mArrGeometry;
	/**
	 * Created with the object, so initWKB can insert into it even though the byte[] constructors
	 * never run this(growBy).
	 */
	RTree<Integer, Double> mRT = new RTree<Integer, Double>(2);

	public GEGeometryCollection (int growBy) {
		mArrGeometry = new TArray<GEGeometry>(growBy);
	}

	public GEGeometryCollection () {
		this(10);
	}

	public GEGeometryCollection(byte[] buffer, int inputType)
			throws GEGeometryException {
		if (inputType == geWKB)
			initWKB(buffer);
		else
			initWKT(buffer);
	}

	/**
	 * Passes 1, the value of geWKB, so the bytes are parsed as WKB.
	 */
	public GEGeometryCollection(byte[] buffer)
			throws GEGeometryException {
		this(buffer, 1);
	}

	/**
	 * Each part is destroyed before the list and tree are cleared, so geometries fetched earlier
	 * with getGeometryN must not be used afterwards.
	 */
	public void empty() {
		int nParts = getNumParts();

		for (int i = 0; i < nParts; i++) {
			GEGeometry geom = getGeometryN(i);
			geom.destroy();
		}
		
		mArrGeometry.empty();
		this.mRT.removeAll();
	}

	/**
	 * The id is the index returned by mArrGeometry.add, so the list insert comes first. An MBR
	 * with left 1, top 2, right 5 and bottom 8 goes in as Min {1, 2} and Max {5, 8}.
	 */
	public void addGeometry(GEGeometry geom) {
		int id;
		Double[] Min = new Double[2], Max = new Double[2];
		GERect2D rc;
		
		rc = geom.getMBR();
		Min[0] = rc.left;
		Min[1] = rc.top;
		Max[0] = rc.right;
		Max[1] = rc.bottom;
		
		id = mArrGeometry.add(geom);
		
		mRT.insert(Min, Max, id);
	}

	/**
	 * A bad position only prints a message. With four parts and pos 1, old parts 2 and 3 become 1
	 * and 2, and their tree ids move from 2 and 3 to 1 and 2.
	 */
	public void removeGeometryN(int pos) {
		if (pos < 0 || pos > mArrGeometry.getUpperBound()) {
			System.err.println("Out of range");
			return;
		}
		
		Double[] Min = new Double[2], Max = new Double[2];
		GERect2D rc;
		
		GEGeometry geom = mArrGeometry.getAt(pos);
		
		rc = geom.getMBR();
		Min[0] = rc.left;
		Min[1] = rc.top;
		Max[0] = rc.right;
		Max[1] = rc.bottom;

		mArrGeometry.removeAt(pos);
		
		mRT.remove(Min, Max, pos);
		// Ids are positions, so the parts after pos move down by one.
		for (int i = pos; i < mArrGeometry.getSize(); i++) {
			rc = mArrGeometry.getAt(i).getMBR();
			Min[0] = rc.left;
			Min[1] = rc.top;
			Max[0] = rc.right;
			Max[1] = rc.bottom;
			mRT.remove(Min, Max, i + 1);
			mRT.insert(Min, Max, i);
		}
		
		// Destroyed last because its MBR was needed to find its tree entry.
		geom.destroy();
	}

	public GEGeometry getGeometryN(int pos) {
		if (pos < 0 || pos > mArrGeometry.getUpperBound()) {
			System.err.println("Out of range");
			return null;
		}
		return mArrGeometry.getAt(pos);
	}

	/**
	 * Existing parts are destroyed, then the source's parts are cloned in. Passing this collection
	 * itself leaves it empty, because its parts are gone before append counts them.
	 */
	public void copy(GEGeometryCollection geom) {
		if (!this.isEmpty())
			this.empty();

		this.append(geom);
	}

	public void append(GEGeometryCollection geom) {
		int nParts = geom.getNumParts();

		for (int i = 0; i < nParts; i++)
			this.addGeometry(geom.getGeometryN(i).clone());
	}

	/**
	 * Both positions must be valid indexes, as no range check is made. Swapping 0 and 2 moves the
	 * first part's box from id 0 to 2 and the third part's box from 2 to 0.
	 */
	public void swapAt(int pos1, int pos2) {
		GEGeometry g1, g2;
		Double[] Min = new Double[2], Max = new Double[2];
		GERect2D rc1, rc2;
		
		g1 = mArrGeometry.getAt(pos1);
		g2 = mArrGeometry.getAt(pos2);

		rc1 = g1.getMBR();
		rc2 = g2.getMBR();
		
		mArrGeometry.setAt(g1, pos2);
		mArrGeometry.setAt(g2, pos1);

		Min[0] = rc1.left;
		Min[1] = rc1.top;
		Max[0] = rc1.right;
		Max[1] = rc1.bottom;
		
		mRT.remove(Min, Max, pos1);
		mRT.insert(Min, Max, pos2);
		
		Min[0] = rc2.left;
		Min[1] = rc2.top;
		Max[0] = rc2.right;
		Max[1] = rc2.bottom;
		
		mRT.remove(Min, Max, pos2);
		mRT.insert(Min, Max, pos1);
	}

	@Override
	public void destroy() {
		super.destroy();
		
		this.empty();
		this.mArrGeometry.destroy();
		this.mArrGeometry = null;
		
		mRT.destroy();
		mRT = null;
	}
	
	@Override
	public boolean isValid() {
		int nParts = getNumParts();

		for (int i = 0; i < nParts; i++) {
			if (!getGeometryN(i).isValid())
				return false;
		}
		return true;
	}

	@Override
	public boolean isEmpty() {
		return this.getNumParts() == 0;
	}

	@Override
	public boolean isSimple() {
		int nParts = getNumParts();

		for (int i = 0; i < nParts; i++) {
			if (!getGeometryN(i).isSimple())
				return false;
		}

		return true;
	}

	@Override
	public boolean isClose() {
		int nParts = getNumParts();

		for (int i = 0; i < nParts; i++) {
			if (!getGeometryN(i).isClose())
				return false;
		}

		return true;
	}

	@Override
	public int getNumPoints() {
		int nPoints = 0;
		int nParts = getNumParts();

		for (int i = 0; i < nParts; i++)
			nPoints += getGeometryN(i).getNumPoints();

		return nPoints;
	}

	@Override
	public int getNumParts() {
		return mArrGeometry.getSize();
	}

	@Override
	public GERect2D getMBR() {
		int nParts = this.getNumParts();
		GERect2D rcMbr;

		if (nParts == 0)
			rcMbr = null;
		else {
			rcMbr = getGeometryN(0).getMBR();

			for (int i = 1; i < nParts; i++)
				rcMbr.expandTo(getGeometryN(i).getMBR());
		}

		return rcMbr;
	}

	public int getGeometryTypeID() {
		return GEGeometry.geomGeometryCollection;
	}

	public double getLength() {
		double length = 0;
		int nParts = getNumParts();

		for (int i = 0; i < nParts; i++)
			length += getGeometryN(i).getLength();

		return length;
	}

	public double getArea() {
		double area = 0;
		int nParts = getNumParts();
		
		for (int i = 0; i < nParts; i++)
			area += getGeometryN(i).getArea();
		
		return area;
	}

	/**
	 * Presized to the part count; each part is cloned and indexed through addGeometry. Subtypes
	 * override this so that the copy keeps their type.
	 */
	public GEGeometry clone() {
		int nParts = getNumParts();
		GEGeometryCollection geom = new GEGeometryCollection(nParts);
		
		for (int i = 0; i< nParts; i++)
			geom.addGeometry(getGeometryN(i).clone());
		
		return geom;
	}

	public int getWKBSize() {
		int nPart = getNumParts();
		// Header of 9 bytes: 1 for byte order, 4 for type and 4 for part count. Two parts of 21
		// bytes each give 9 + 42 = 51.
		int size = 9;

		for (int i = 0; i < nPart; i++)
			size += getGeometryN(i).getWKBSize();

		return size;
	}
	
	/**
	 * Part by part in the same order, each by its own isEqualsTopo.
	 */
	public boolean isEqualsTopo(GEGeometry geom) {
		// The type-id check runs before the cast below; a GEMultiPoint reports 4 and so never
		// equals a plain collection. Parts are matched by position, so the same parts in another
		// order do not compare equal.
		if (geom.getGeometryTypeID() != getGeometryTypeID() || geom.getNumParts() != getNumParts())
			return false;
		for (int i = 0; i < getNumParts(); i++) {
			GEGeometry g1 = getGeometryN(i), g2 = ((GEGeometryCollection) geom).getGeometryN(i);
			if (g1.getGeometryTypeID() != g2.getGeometryTypeID() || !g1.isEqualsTopo(g2))
				return false;
		}
		return true;
	}
	
	public boolean isEqualAbs(GEGeometry geom) {
		if (geom.getGeometryTypeID() != getGeometryTypeID() || geom.getNumParts() != getNumParts())
			return false;
		for (int i = 0; i < getNumParts(); i++) {
			GEGeometry g1 = getGeometryN(i), g2 = ((GEGeometryCollection) geom).getGeometryN(i);
			if (g1.getGeometryTypeID() != g2.getGeometryTypeID() || !g1.isEqualAbs(g2))
				return false;
		}
		return true;
	}

	/**
	 * Writes "0x", then the converter's output for byte order, type and count, then each part's
	 * own text with its last byte removed; one zero byte is appended after the last part.
	 */
	public MemoryBuffer exportWKBBinaryText() {
		NumberConverter numberConverter = new NumberConverter();
		MemoryBuffer bin = new MemoryBuffer(this.getWKBSize() * 2);
		byte order = 1;
		Memory.order = order;
		int nGeomType = GEGeometry.geomGeometryCollection;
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
	 * Writes the 9-byte header and then every part's own WKB in list order, into a buffer sized by
	 * getWKBSize.
	 */
	public MemoryBuffer exportWKB() {
		MemoryBuffer geBuf = new MemoryBuffer(this.getWKBSize());
		byte order = 1;
		// Same shared Memory.order setting as the text export, set back to ORDER_WIN at the end.
		Memory.order = order;
		int nGeomType = GEGeometry.geomGeometryCollection;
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
	 * If the parts export POINT(1 2) and POINT(3 4), the result is GEOMETRYCOLLECTION(POINT(1 2),
	 * POINT(3 4)); with no parts it is GEOMETRYCOLLECTION().
	 */
	public MemoryBuffer exportWKT() {
		MemoryBuffer geBuf = new MemoryBuffer();
		String text = "GEOMETRYCOLLECTION(", temp;
		int nParts = getNumParts();

		for (int i = 0; i < nParts; i++) {
			GEGeometry geom = getGeometryN(i);
			MemoryBuffer geTemp = geom.exportWKT();
			temp = new String(geTemp.getBuffer(), 0, geTemp.getSize());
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
	public String toString() {
		MemoryBuffer buf = exportWKT();
		return new String(buf.getBuffer(), 0, buf.getSize());
	}

	/**
	 * Appends to arrGeom without clearing it; each part adds its own pieces in part order, and
	 * nested collections recurse.
	 */
	public void splitToSimple(TArray<GEGeometry> arrGeom) {
		int nParts = getNumParts();
		
		for (int i = 0; i < nParts; i++)
			getGeometryN(i).splitToSimple(arrGeom);
	}
	
	public void splitToPointList(TArray<Point2D> arrPoints) {
		int nParts = getNumParts();
		GEGeometry geom;
		
		for (int i = 0; i < nParts; i++) {
			geom = getGeometryN(i);
			geom.splitToPointList(arrPoints);
		}
	}

	@Override
	public boolean initBlocks() {
		return false;
	}

	@Override
	public void clearBlocks() {
		
	}
	
	@Override
	public boolean initRTree() {
		int nParts, nID;
		Double[] Min = new Double[2];
		Double[] Max = new Double[2];
		GEGeometry geom;
		GERect2D rcMbr;
		
		if (mRT == null)
			mRT = new RTree<Integer, Double>(2);
		
		mRT.removeAll();
		
		nParts = getNumParts();
		for (int i = 0; i < nParts; i++) {
			nID = i;
			geom = mArrGeometry.getAt(i);
			
			rcMbr = geom.getMBR();
			
			Min[0] = rcMbr.left;
			Min[1] = rcMbr.top;
			
			Max[0] = rcMbr.right;
			Max[1] = rcMbr.bottom;

			mRT.insert(Min, Max, nID);
		}
		
		return true;
	}
	
	@Override
	public void clearRTree() {
		mRT.removeAll();
	}
	
	@Override
	public RTree<Integer, Double> getRTree() {
		return mRT;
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
		if (nGeomType != GEGeometry.geomGeometryCollection)
			throw new GEGeometryException(GEGeometryException.INVALID_TYPES);
		
		// A 40-byte buffer leaves 31 bytes after the header, and 31 / 9 is 3, so a count of 4 is
		// rejected as OUT_OF_RANGE.
		nParts = Memory.decode2Int(coord, pos);
		pos += 4;
		// every part takes at least 9 bytes (byte order, type, count)
		if (nParts < 0 || nParts > (coord.length - pos) / 9)
			throw new GEGeometryException(GEGeometryException.OUT_OF_RANGE);

		mArrGeometry = new TArray<GEGeometry>(nParts);
		for (int i = 0; i < nParts; i++) {
			// Copies the unread bytes to the front of a new array, so each part constructor
			// reads from offset 0 and the caller's buffer is left as it is. pos then advances by
			// that part's WKB size.
			coord = java.util.Arrays.copyOfRange(coord, pos, coord.length);
			pos = 0;
			geom = null;
			
			// Each part carries its own byte-order byte, which is decoded before the part's type
			// is read at offset 1.
			Memory.order = Memory.decode2Byte(coord, pos);
			int nGeomtype = Memory.decode2Int(coord, 1);

			switch (nGeomtype) {
			case GEGeometry.geomPointString: {
				geom = new GEPointString(coord);
				// pos becomes this part's WKB size, so a 21-byte part makes the next slice start
				// at offset 21.
				pos += geom.getWKBSize();

				break;
			}
			case GEGeometry.geomLineString: {
				geom = new GELineString(coord);
				pos += geom.getWKBSize();

				break;
			}
			case GEGeometry.geomPolygonString: {
				geom = new GEPolygonString(coord);
				pos += geom.getWKBSize();

				break;
			}
			case GEGeometry.geomMultiPointString: {
				geom = new GEMultiPoint(coord);
				pos += geom.getWKBSize();

				break;
			}
			case GEGeometry.geomMultiLineString: {
				geom = new GEMultiPolyline(coord);
				pos += geom.getWKBSize();

				break;
			}
			case GEGeometry.geomMultiPolygonString: {
				geom = new GEMultiPolygon(coord);
				pos += geom.getWKBSize();

				break;
			}
			case GEGeometry.geomGeometryCollection: {
				geom = new GEGeometryCollection(coord);
				pos += geom.getWKBSize();

				break;
			}
			// Any other code, including the extension types, stops the whole parse.
			default : {
				throw new GEGeometryException(GEGeometryException.INVALID_TYPES);
			}
			}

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

		Memory.order = Memory.ORDER_WIN;
	}

	@Override
	protected void initWKT(byte[] buffer) throws GEGeometryException {
		// Text is compiled into WKB and then parsed by initWKB; a compiler error is printed and
		// thrown as INVALID_TYPES.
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
