/*
 * Holds shared numeric limits, unit and boolean-as-int codes, primitive byte sizes, and small
 * generic helpers for choosing between two values, sizing a string and filling an array.
 */
package com.elnotra.core.basic;

/**
 * define almost common constant variables, common methods, operations
 */
public class Basic
{
    public static final double DBL_EPSILON = 2.220446049250313e-16;
    /**
     * The literal is cast to float before widening back to double, so this holds the nearest float
     * value rather than the exact decimal.
     */
    public static final double FLT_EPSILON = (float)1.192092896e-07;

    public static final double MAX_DOUBLE = Double.MAX_VALUE;
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one.
     */
    public static final double MIN_DOUBLE = Double.MIN_VALUE;

    public static final byte H_UNDEFINED               = 0x00;
    public static final byte H_PIXEL_UNIT              = 0x01;
    public static final byte H_MM_UNIT                 = 0x02;
    public static final byte H_CM_UNIT                 = 0x03;
    public static final byte H_M_UNIT                  = 0x04;
    public static final byte H_KM_UNIT                 = 0x05;
    public static final byte H_INCH_UNIT               = 0x06;
    public static final byte H_LINK_UNIT               = 0x07;
    public static final byte H_FOOT_UNIT               = 0x09;
    /**
     * The unit codes are not in declaration order: US foot is 0x08 and foot is 0x09.
     */
    public static final byte H_USFOOT_UNIT             = 0x08;
    public static final byte H_YARD_UNIT               = 0x0A;
    public static final byte H_ROD_UNIT                = 0x0B;
    public static final byte H_CHAIN_UNIT              = 0x0C;
    public static final byte H_MILE_UNIT               = 0x0D;
    public static final byte H_NAUTICAL_MILE_UNIT      = 0x0E;
    public static final byte H_DEGREE_UNIT             = 0x0F;

    public static final int FALSE = 0x00;
    public static final int TRUE = 0x01;

    /** types size in bytes */
    public static final int SIZE_BYTE = 1;
    public static final int SIZE_SHORT = 2;
    public static final int SIZE_CHAR = 2;
    public static final int SIZE_INT = 4;
    public static final int SIZE_FLOAT = 4;
    public static final int SIZE_LONG = 8;
    public static final int SIZE_DOUBLE = 8;

    static public <TYPE extends Comparable<TYPE>> TYPE  min(TYPE a, TYPE b)
    {
        // On a tie, both min and max return b; a null a throws NullPointerException.
        return (a.compareTo(b)>=0)?b:a;
    }

    static public <TYPE extends Comparable<TYPE>> TYPE  max(TYPE a, TYPE b)
    {
        return (a.compareTo(b)<=0)?b:a;
    }

    /**
     * calculate string length in bytes
     * @param str string
     * @return length in bytes
     */
    static public int  sizeString(String str){
        // Counts two bytes per UTF-16 char, matching SIZE_CHAR, with no encoding applied.
        return str.length()*2;
    }

	public static<TYPE> void memset(TYPE[] ray, TYPE value, int count)
	{
		// Only the first count slots are written; a count larger than the array length throws
		// ArrayIndexOutOfBoundsException.
		for (int i=0;i<count;++i)
			ray[i] = value;
	}
}
