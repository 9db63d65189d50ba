/*
 * Translates geometry text such as POLYGON((0 0, 1 0, 1 1, 0 0)) into the well-known binary (WKB)
 * layout, appending bytes to a MemoryBuffer as tokens arrive from the inherited nextToken.
 * geometryWKBProcess reads the leading keyword and hands off to one *Process method per geometry
 * kind, and the multi and collection methods call the single-geometry methods on the same buffer.
 * Each geometry method writes a one-byte order flag and a four-byte type code, writes zero
 * wherever a count belongs, and overwrites those zeros with replaceAt once its part is parsed. The
 * methods share the static Memory.order: it is set to 1 while encoding and set back to ORDER_WIN
 * before returning. Malformed input raises GEOGCCompilerError.
 */
package com.elnotra.core.mapengine;

import com.elnotra.core.basic.Memory;
import com.elnotra.core.ds.MemoryBuffer;
import com.elnotra.core.ds.TArray;

public class GEOGCCompiler extends GEOGCParser {
	static public final String TAG = "GEOGCCompiler";

	/**
	 * Error kinds carried in GEOGCCompilerError.mType; getMessage maps each of them to its own
	 * text, and any other value yields plain "Syntax error".
	 */
	static public final int SET_GENERAL           = -1;
    static public final int SET_EXPECTED          = -10;
    static public final int SET_INVALID_OP_TYPES  = -11;
    static public final int SET_INVALID_OP        = -12;

	/**
	 * Parse failure thrown by the *Process methods; as an inner class it is created from a
	 * compiler instance, and mCompiler keeps that compiler reachable until destroy clears it.
	 */
	public class GEOGCCompilerError extends Exception {
		public int mType;
		public String mData;
		public GEOGCCompiler mCompiler;
		public GEOGCCompilerError(int type, String data, GEOGCCompiler compiler) {
			mType = type;
			mData = data;
			mCompiler = compiler;
		}
		public void destroy() {
			mCompiler = null;
		}

		@Override
		public String getMessage() {
			String error;

			switch (mType) {
			case SET_GENERAL:
                error = String.format("Syntax error: %s", mData);
				break;

			case SET_EXPECTED:
				error = String.format("%s expected", mData);
				break;

			case SET_INVALID_OP_TYPES:
				error = String.format("Invalid operation between different types: %s",
						mData);
				break;

			case SET_INVALID_OP:
				error = String.format("Invalid operation: %s", mData);
				break;

			default:
				error = "Syntax error";
			}

			return error;
		}
	}

	public GEOGCCompiler(String strBuffer) {
		super(strBuffer);
	}

	public String getErrStr(GEOGCCompilerError e) {
		return e.getMessage();
	}

	// Token codes: -1 end of input, 10 end of line, -2/-3 numbers.

	public MemoryBuffer pointStringProcess(MemoryBuffer wkbMem)
			throws GEOGCCompilerError {
		// Reads "( x y )" after the POINT keyword. A point carries no count, so nothing is patched
		// afterwards. Memory.order is 1 while encoding and is set back to ORDER_WIN on return.
		int ch, nDimension = 1;
		byte bOrder = 1;
        Memory.order = bOrder;

		// POINT(3 4) produces 21 bytes here: the order byte 1, type code 1, then 3 and 4 as
		// eight-byte doubles.
		wkbMem.append(new MemoryBuffer(bOrder,1)); // byte order
		wkbMem.append(new MemoryBuffer(nDimension,4));     // geometry type: point

		ch = nextToken();
		if (ch == '(') {
			ch = nextToken();
			// Either number code is accepted for each coordinate; any other token, including ')'
			// right after '(', fails as "real".
			if ((ch == -3) || (ch == -2)) {
				double lon = getDoubleValue();
				wkbMem.append(new MemoryBuffer(lon,8)); // x-coordinate

				ch = nextToken();
				if ((ch == -3) || (ch == -2)) {
					double lat = getDoubleValue();
					wkbMem.append(new MemoryBuffer(lat,8)); // y-coordinate

					ch = nextToken();
					if (ch != ')')
						throw new GEOGCCompilerError(SET_EXPECTED, ")", this);

				} else
					throw new GEOGCCompilerError(SET_EXPECTED, "real", this);
			} else
				throw new GEOGCCompilerError(SET_EXPECTED, "real", this);
		} else
			throw new GEOGCCompilerError(SET_EXPECTED, "(", this);

		Memory.order = Memory.ORDER_WIN;
		return wkbMem;
	}

	/**
	 * Reads "( x y, x y, ... )" after LINESTRING; cur_pos marks where this geometry's header
	 * starts, so the count slot sits at cur_pos+5, and "(1 2, 3 4)" yields 1+4+4+2*16 = 41 bytes
	 * with count 2.
	 */
	public MemoryBuffer lineStringProcess(MemoryBuffer wkbMem)
			throws GEOGCCompilerError {
		int ch, nPointCount = 0;

		int cur_pos = wkbMem.getSize();
		byte bOrder = 1;
        Memory.order = bOrder;

		wkbMem.append(new MemoryBuffer(bOrder,1)); // byte order
		wkbMem.append(new MemoryBuffer(2,4));      // geometry type: linestring

		ch = nextToken();
		if (ch == '(') {
			// Zero count slot, overwritten after the loop once nPointCount is known.
			wkbMem.append(new MemoryBuffer(nPointCount,4));
			while (true)
			{
				ch = nextToken();
				// End of input or end of line before ')' means the list was never closed; a ')'
				// here ends the list, so "()" leaves the count at 0, and any other token must
				// begin a coordinate pair.
				if ((ch != -1) && (ch != 10)) {
					if (ch == ')')
						break;
				} else
					throw new GEOGCCompilerError(SET_EXPECTED, ")", this);

				if ((ch == -3) || (ch == -2)) {
					double lon = getDoubleValue();
					wkbMem.append(new MemoryBuffer(lon,8)); // x-coordinate

					ch = nextToken();
					if ((ch == -3) || (ch == -2)) {
						double lat = getDoubleValue();
						wkbMem.append(new MemoryBuffer(lat,8)); // y-coordinate

					} else
						throw new GEOGCCompilerError(SET_EXPECTED, "real", this);
				} else
					throw new GEOGCCompilerError(SET_EXPECTED, "real", this);

				nPointCount++;

				// After each pair only ',' continues and ')' ends the list, so "(1 2 3 4)" fails
				// on the 3.
				ch = nextToken();
				if (ch == ')')
					break;
				else if (ch != ',')
					throw new GEOGCCompilerError(SET_INVALID_OP, "syntax", this);
			}

			// point count follows the 5-byte header
			byte[] bufTemp = Memory.encode(nPointCount);
			wkbMem.replaceAt(cur_pos+5,
                    bufTemp, 4);

		} else
			throw new GEOGCCompilerError(SET_EXPECTED, "(", this);

		Memory.order = Memory.ORDER_WIN;
		return wkbMem;
	}

	/**
	 * Reads "((ring), (ring), ...)"; the layout is the header, a ring count, then for each ring a
	 * four-byte point count followed by its coordinates, with no per-ring header.
	 */
	public MemoryBuffer polygonStringProcess(MemoryBuffer wkbMem)
			throws GEOGCCompilerError {
		int ch, nPointCount = 0, nPolyCount = 0;

		int cur_pos = wkbMem.getSize();
		// Ring point counts in ring order, kept because the counts can only be written after every
		// ring has been read.
		TArray<Integer> arrCount = new TArray<Integer>();
		double first_lon = -1, first_lat = -1;
		byte bOrder = 1;
        Memory.order = bOrder;

		wkbMem.append(new MemoryBuffer(bOrder,1)); // byte order
		wkbMem.append(new MemoryBuffer(3,4));      // geometry type: polygon

		ch = nextToken();
		if (ch == '(') {
			wkbMem.append(new MemoryBuffer(nPolyCount,4));
			while (true) {
				ch = nextToken();
				if (ch != '(')
					throw new GEOGCCompilerError(SET_INVALID_OP, "syntax", this);

				// Each ring begins with its own zero count slot directly after the previous ring's
				// coordinates.
				nPointCount = 0;
				wkbMem.append(new MemoryBuffer(nPointCount,4));
				while (true) {
					ch = nextToken();
					if ((ch == -1) || (ch == 10))
						throw new GEOGCCompilerError(SET_EXPECTED, ")", this);

					// Incremented before the ')' test, so for ring (0 0, 1 0, 1 1, 0 0) the count
					// is 4 when the ')' after the fourth pair ends the loop.
					nPointCount++;
					if (ch == ')')
						break;

					if ((ch == -3) || (ch == -2)) {
						double lon = getDoubleValue();
						wkbMem.append(new MemoryBuffer(lon,8)); // x-coordinate

						ch = nextToken();
						if ((ch == -3) || (ch == -2)) {
							double lat = getDoubleValue();
							wkbMem.append(new MemoryBuffer(lat,8)); // y-coordinate

							if (nPointCount == 1) {
								first_lon = lon;
								first_lat = lat;
							}

							// a ring must end on its first point
							ch = nextToken();
							// The closure test uses exact double equality, so ring (0 0, 1 0, 1 1)
							// fails with "syntax first last".
							if (ch == ')')
								if (first_lon == lon && first_lat == lat)
									break;
								else
									throw new GEOGCCompilerError(SET_INVALID_OP, "syntax first last", this);
							else if (ch != ',')
								throw new GEOGCCompilerError(SET_INVALID_OP, "syntax", this);

						} else
							throw new GEOGCCompilerError(SET_INVALID_OP, "type", this);
					} else
						throw new GEOGCCompilerError(SET_INVALID_OP, "type", this);
				}

				// Records this ring's point count for ring nPolyCount; the patch loop below reads
				// it back with getAt.
				arrCount.setAt(nPointCount, nPolyCount);
				nPolyCount++;

				ch = nextToken();
				if (ch == ')')
					break;
				else if (ch != ',')
					throw new GEOGCCompilerError(SET_INVALID_OP, "syntax", this);
			}
		} else
			throw new GEOGCCompilerError(SET_EXPECTED, "(", this);

		// The patch pass walks the layout again: ring count at cur_pos+5, then each ring's count,
		// stepping over 4 count bytes plus 16 bytes per point; from cur_pos 0 with rings of 4 and
		// 5 points, the counts land at 9 and 9+4+64 = 77.
		int str_pos = (cur_pos + 5);
		byte[] bufTemp = Memory.encode(nPolyCount);
		wkbMem.replaceAt(str_pos, bufTemp, 4);

		str_pos += 4;

		for (int it = 0; it < nPolyCount; it++) {
			nPointCount = arrCount.getAt(it);

			bufTemp = Memory.encode(nPointCount);
			wkbMem.replaceAt(str_pos, bufTemp, 4);

			str_pos += (4 + nPointCount * 16);
		}

		Memory.order = Memory.ORDER_WIN;
		return wkbMem;
	}

	/**
	 * Reads "(x y, x y, ...)" with no inner parentheses; each member is written as a full point
	 * with its own order byte and type code 1, so each member adds 21 bytes.
	 */
	public MemoryBuffer multiPointStringProcess(MemoryBuffer wkbMem)
			throws GEOGCCompilerError {
		int nPointCount = 0;
		int cur_pos = wkbMem.getSize();
		byte bOrder = 1;
        Memory.order = bOrder;

		int nTempDimension = 1;
		wkbMem.append(new MemoryBuffer(bOrder,1)); // byte order
		wkbMem.append(new MemoryBuffer(4,4));      // geometry type: multipoint
		int ch = nextToken();

		if (ch == '(') {
			wkbMem.append(new MemoryBuffer(nPointCount,4));
			while (true) {
				ch = nextToken();

				if ((ch != -1) && (ch != 10)) {
					if (ch == ')')
						break;
				} else
					throw new GEOGCCompilerError(SET_EXPECTED, ")", this);

				wkbMem.append(new MemoryBuffer(bOrder,1));
				wkbMem.append(new MemoryBuffer(nTempDimension,4));

				if ((ch == -3) || (ch == -2)) {
					double lon = getDoubleValue();
					wkbMem.append(new MemoryBuffer(lon,8)); // x-coordinate

					ch = nextToken();
					if ((ch == -3) || (ch == -2)) {
						double lat = getDoubleValue();
						wkbMem.append(new MemoryBuffer(lat,8)); // y-coordinate

					} else
						throw new GEOGCCompilerError(SET_INVALID_OP, "type", this);
				} else
					throw new GEOGCCompilerError(SET_INVALID_OP, "type", this);

				nPointCount++;

				ch = nextToken();
				if (ch == ')')
					break;
				else if (ch != ',')
					throw new GEOGCCompilerError(SET_INVALID_OP, "syntax", this);
			}

			// The count slot is always 5 bytes past cur_pos because the header length is fixed;
			// MULTIPOINT(1 2, 3 4) gives count 2 and 9+2*21 = 51 bytes.
			byte[] bufTemp = Memory.encode(nPointCount);
			wkbMem.replaceAt(cur_pos+5, bufTemp, 4);

		} else
			throw new GEOGCCompilerError(SET_EXPECTED, "(", this);

		Memory.order = Memory.ORDER_WIN;
		return wkbMem;
	}

	/**
	 * Reads "((x y, ...), (x y, ...))"; each member line gets its own order byte, type code 2 and
	 * zero count slot before its coordinates.
	 */
	public MemoryBuffer multiPolylineStringProcess(MemoryBuffer wkbMem)
			throws GEOGCCompilerError {
		int nPointCount = 0,nPolyCount = 0;

		int cur_pos = wkbMem.getSize();
		TArray<Integer> arrCount = new TArray<Integer>(mString.length() / 2);
		byte bOrder = 1;
        Memory.order = bOrder;

		int nTempDimension = 2;
		wkbMem.append(new MemoryBuffer(bOrder,1)); // byte order
		wkbMem.append(new MemoryBuffer(5,4));      // geometry type: multilinestring

		int ch = nextToken();
		if (ch == '(') {
			wkbMem.append(new MemoryBuffer(nPolyCount,4));
			while (true) {
				ch = nextToken();
				if (ch != '(')
					throw new GEOGCCompilerError(SET_INVALID_OP, "syntax", this);

				nPointCount = 0;
				wkbMem.append(new MemoryBuffer(bOrder,1));
				wkbMem.append(new MemoryBuffer(nTempDimension,4));
				wkbMem.append(new MemoryBuffer(nPointCount,4));
				while (true) {
					ch = nextToken();
					if ((ch == -1) || (ch == 10))
						throw new GEOGCCompilerError(SET_EXPECTED, ")", this);

					// Incremented before the ')' test, so for (1 2, 3 4) the ')' after the second
					// pair leaves nPointCount at 2.
					nPointCount++;
					if (ch == ')')
						break;

					if ((ch == -3) || (ch == -2)) {
						double lon = getDoubleValue();
						wkbMem.append(new MemoryBuffer(lon,8)); // x-coordinate

						ch = nextToken();
						if ((ch == -3) || (ch == -2)) {
							double lat = getDoubleValue();
							wkbMem.append(new MemoryBuffer(lat,8)); // y-coordinate

						} else
							throw new GEOGCCompilerError(SET_INVALID_OP, "type", this);
					} else
						throw new GEOGCCompilerError(SET_INVALID_OP, "type", this);

					ch = nextToken();
					if (ch == ')')
						break;
					else if (ch != ',')
						throw new GEOGCCompilerError(SET_INVALID_OP, "syntax", this);
				}

				arrCount.setAt(nPointCount, nPolyCount);
				nPolyCount++;

				ch = nextToken();
				if (ch == ')')
					break;
				else if (ch != ',')
					throw new GEOGCCompilerError(SET_INVALID_OP, "syntax", this);
			}
		} else
			throw new GEOGCCompilerError(SET_EXPECTED, "(", this);

		// Member counts sit further in than in polygons because each member carries a 5-byte
		// header; from cur_pos 0 with lines of 2 and 3 points, they are patched at 14 and
		// 14+4+5+32 = 55.
		int str_pos = (cur_pos + 5);
		byte[] bufTemp = Memory.encode(nPolyCount);
		wkbMem.replaceAt(str_pos, bufTemp, 4);

		// skip the count and the first child's header
		str_pos += 4 + 5;

		for (int it = 0; it < nPolyCount; it++) {
			nPointCount = arrCount.getAt(it);

			bufTemp = Memory.encode(nPointCount);
			wkbMem.replaceAt(str_pos, bufTemp, 4);

			str_pos += (4 + 5 + nPointCount * 16);
		}

		Memory.order = Memory.ORDER_WIN;
		return wkbMem;
	}

	/**
	 * Reads "(body, body)" where each body is a full polygonStringProcess input such as ((0 0, 1
	 * 0, 1 1, 0 0)); each member writes its own header and patches its own counts relative to its
	 * own start, so only the member count is patched here.
	 */
	public MemoryBuffer multiPolygonStringProcess(MemoryBuffer wkbMem)
			throws GEOGCCompilerError {
		int ch, nPolyCount = 0;

		int cur_pos = wkbMem.getSize();
		byte bOrder = 1;
        Memory.order = bOrder;

		wkbMem.append(new MemoryBuffer(bOrder,1));
		wkbMem.append(new MemoryBuffer(6,4));

		ch = nextToken();
		if (ch == '(') {
			wkbMem.append(new MemoryBuffer(nPolyCount,4));
			while (true) {
				// The nested call reads the member's opening '(' itself, so no token is read here
				// first.
				wkbMem = polygonStringProcess(wkbMem);

				nPolyCount++;

				ch = nextToken();
				if (ch == ')')
					break;
				else if (ch != ',')
					throw new GEOGCCompilerError(SET_INVALID_OP, "syntax", this);
			}
		} else
			throw new GEOGCCompilerError(SET_EXPECTED, "(", this);

		// polygonStringProcess sets Memory.order on return, so it is set again before the
		// count is encoded.
		Memory.order = bOrder;
		byte[] bufTemp = Memory.encode(nPolyCount);
		wkbMem.replaceAt(cur_pos+5,
                bufTemp, 4);

		Memory.order = Memory.ORDER_WIN;
		return wkbMem;
	}

	/**
	 * Reads "(KEYWORD body, KEYWORD body)", choosing each member's handler by its keyword and
	 * recursing for nested collections; nPolyCount counts members of any kind.
	 */
	public MemoryBuffer geometryCollectionProcess(MemoryBuffer wkbMem)
			throws GEOGCCompilerError {
		int ch, nPolyCount = 0;

		int cur_pos = wkbMem.getSize();
		byte bOrder = 1;
        Memory.order = bOrder;

		wkbMem.append(new MemoryBuffer(bOrder,1)); // byte order
		wkbMem.append(new MemoryBuffer(7,4));      // geometry type: collection

		ch = nextToken();
		if (ch == '(') {
			wkbMem.append(new MemoryBuffer(nPolyCount,4));
			while (true) {
				ch = nextToken();

				// A member that does not start with a geometry keyword, such as NONE or a number,
				// fails as "keyword".
				switch (ch) {
				case TT_KW_POINT:
					wkbMem = pointStringProcess(wkbMem);
					break;

				case TT_KW_LINESTRING:
					wkbMem = lineStringProcess(wkbMem);
					break;

				case TT_KW_POLYGON:
					wkbMem = polygonStringProcess(wkbMem);
					break;

				case TT_KW_MULTIPOINT:
					wkbMem = multiPointStringProcess(wkbMem);
					break;

				case TT_KW_MULTILINESTRING:
					wkbMem = multiPolylineStringProcess(wkbMem);
					break;

				case TT_KW_MULTIPOLYGON:
					wkbMem = multiPolygonStringProcess(wkbMem);
					break;

				case TT_KW_GEOMETRYCOLLECTION:
					wkbMem = geometryCollectionProcess(wkbMem);
					break;

				default:
					throw new GEOGCCompilerError(SET_GENERAL, "keyword", this);
				}

				nPolyCount++;

				ch = nextToken();
				if (ch == ')')
					break;
				else if (ch != ',')
					throw new GEOGCCompilerError(SET_INVALID_OP, "syntax", this);
			}
		} else
			throw new GEOGCCompilerError(SET_EXPECTED, "(", this);

		// Nested calls set Memory.order on return, so it is set again before the count is encoded.
		Memory.order = bOrder;
		byte[] bufTemp = Memory.encode(nPolyCount);
		wkbMem.replaceAt(cur_pos+5,
                bufTemp, 4);

		Memory.order = Memory.ORDER_WIN;
		return wkbMem;
	}

	/**
	 * The top-level keyword picks the handler, and the returned buffer holds one complete
	 * geometry; text only supplies the length given to the new buffer, while tokens come from this
	 * compiler's own input through nextToken.
	 */
	public MemoryBuffer geometryWKBProcess(String text)
            throws GEOGCCompilerError {
		MemoryBuffer wkbMem = new MemoryBuffer(text.length() / 2);
        int ch = nextToken();

		switch (ch) {
		case TT_KW_POINT:
			wkbMem = pointStringProcess(wkbMem);
			break;

		case TT_KW_LINESTRING:
			wkbMem = lineStringProcess(wkbMem);
			break;

		case TT_KW_POLYGON:
			wkbMem = polygonStringProcess(wkbMem);
			break;

		case TT_KW_MULTIPOINT:
			wkbMem = multiPointStringProcess(wkbMem);
			break;

		case TT_KW_MULTILINESTRING:
			wkbMem = multiPolylineStringProcess(wkbMem);
			break;

		case TT_KW_MULTIPOLYGON:
			wkbMem = multiPolygonStringProcess(wkbMem);
            break;

		case TT_KW_GEOMETRYCOLLECTION:
			wkbMem = geometryCollectionProcess(wkbMem);
			break;

		default:
			throw new GEOGCCompilerError(SET_GENERAL, "keyword", this);
		}

		return wkbMem;
	}
}
