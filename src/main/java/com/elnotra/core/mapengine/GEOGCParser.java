/*
 * Tokenizer for geometry text that reports the geometry keywords as their own negative token
 * codes. The constructor fills a string-keyed tree with the keyword table; nextToken takes a token
 * from the base Tokenizer, replaces a matching word's code with the keyword code and stores the
 * result in mType, which pushBack and getStrValue then reuse.
 */
package com.elnotra.core.mapengine;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TBPTreeX;
import com.elnotra.core.ds.Tokenizer;

public class GEOGCParser extends Tokenizer {
	static public final String TAG = "GEOGCParser";

	static public final int MAX_KW        = 150;

	static public final int TT_KW_NONE                = -100;

	// Geometry elements
	static public final int TT_KW_POINT               = -10;
	static public final int TT_KW_LINESTRING          = -11;
	static public final int TT_KW_POLYGON             = -12;

	// Multi-geometries and geometry collection
	static public final int TT_KW_MULTIPOINT          = -13;
	static public final int TT_KW_MULTILINESTRING     = -14;
	static public final int TT_KW_MULTIPOLYGON        = -15;
	static public final int TT_KW_GEOMETRYCOLLECTION  = -16;

	/**
	 * Keyword table ordered by String.compareTo, so lookups are case-sensitive and only the
	 * uppercase spellings inserted in the constructor match.
	 */
	private TBPTreeX<String, Integer> mbtKeyWords = new TBPTreeX<String, Integer>(
			new ICompare<String>() {
				@Override
				public int compare(String val1, String val2) {
					return val1.compareTo(val2);
				}
			});

	/**
	 * Set by pushBack; the next nextToken then returns mType again without reading input, and the
	 * value fields keep what the last read left there.
	 */
	private boolean mPushedBack = false;
	private int mType;

	public GEOGCParser(String strBuffer) {
		super(strBuffer);
		lowerCaseMode(false);
		insertKeyword("POINT", TT_KW_POINT);
		insertKeyword("LINESTRING", TT_KW_LINESTRING);
		insertKeyword("POLYGON", TT_KW_POLYGON);

		insertKeyword("MULTIPOINT", TT_KW_MULTIPOINT);
		insertKeyword("MULTILINESTRING", TT_KW_MULTILINESTRING);
		insertKeyword("MULTIPOLYGON", TT_KW_MULTIPOLYGON);
		insertKeyword("GEOMETRYCOLLECTION", TT_KW_GEOMETRYCOLLECTION);

		// NONE gets a keyword code as well, but the compiler's dispatch has no case for it, so it
		// is rejected there as "keyword".
		insertKeyword("NONE", TT_KW_NONE);
	}

	/**
	 * Tests only whether the current word mValStr is in the table; the code found is discarded.
	 */
	public boolean isKeyword() {
		Ref<Integer> code = new Ref<Integer>();
		return mbtKeyWords.getAtKey(mValStr, code);
	}

	public void insertKeyword(String str, int code) {
		mbtKeyWords.insert(str, code);
	}

	@Override
	public void pushBack() {
		mPushedBack = true;
	}

	// Token codes: -1 end of input, 10 end of line, -2/-3 numbers,
	// -4 words, '"' and '\'' quoted strings.
	@Override
	public String getStrValue() {
		String ret;
		switch (mType) {
		case -1:
			ret = "EOF";
			break;

		case 10:
			ret = "EOL";
			break;

		case -3:
		case -2:
			ret = String.format("%f", mValDbl);
			break;

		case TT_KW_POINT:
		case TT_KW_LINESTRING:
		case TT_KW_POLYGON:
		case TT_KW_MULTIPOINT:
		case TT_KW_MULTILINESTRING:
		case TT_KW_MULTIPOLYGON:
		case TT_KW_GEOMETRYCOLLECTION:
		case TT_KW_NONE:
		case -4:
			ret = mValStr;
			break;

		case '"':
		case '\'':
			ret = mValStr;
			break;

		// Any other code is a single-character token, shown in quotes, e.g. '(' for an opening
		// parenthesis.
		default:
			ret = String.format("'%c'", (char) mType);
			break;
		}

		return ret;
	}

	@Override
	public int nextToken() {
		int val;
		Ref<Integer> code = new Ref<Integer>();

		if (mPushedBack) {
			mPushedBack = false;
			val = mType;
		} else {
			val = super.nextToken();

			// words that are keywords are reported with the keyword's code
			if ((val == -4)
					&& mbtKeyWords.getAtKey(mValStr, code)) {
				// For example, the word POLYGON arrives as -4 and is returned as -12.
				mType = val = code.get();
			} else
				mType = val;
		}

		return val;
	}
}
