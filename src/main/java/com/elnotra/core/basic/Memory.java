/*
 * Compares byte arrays as unsigned bytes and converts primitives to and from byte arrays in the
 * byte order chosen by the static field order. Each encode overload returns a new array, and the
 * matching decode2 method reads the same number of bytes starting at an offset. Float and double
 * values pass through their raw int and long bit patterns, so they share the integer code paths.
 * Because order is one mutable static, bytes must be decoded under the same order setting used to
 * encode them, and changing it affects every caller.
 */
package com.elnotra.core.basic;

/**
 * memcmp() and byte order encoding/decoding for Java
 */
public class Memory
{
	public static final String TAG = "Memory";

	public static int memcmp(byte[] t1, byte[] t2, int size) {
		for (int i = 0; i < size; ++i) {
			if (t1[i] == t2[i])
				continue;
			else {
				// Bytes of the same sign differ by the same amount whether read signed or
				// unsigned. A negative byte is 128 or more when read unsigned, so it ranks higher:
				// 0x80 (-128) against 0x7F (127) returns 1. A result is not limited to -1, 0 or 1.
				if ((t1[i] >= 0) && (t2[i] >= 0) || ((t1[i] < 0) && (t2[i] < 0)))
					return t1[i] - t2[i];
				else if ((t1[i] < 0) && (t2[i] >= 0))
					return 1;
				else if ((t2[i] < 0) && (t1[i] >= 0))
					return -1;
			}
		}
		// Reached when the first size bytes all match or size is zero or negative; a size beyond
		// either array throws.
		return 0;
	}
	/** big-endian memory byte order */
	public static final int ORDER_UNIX = 0;
	/** little-endian memory byte order (windows platform) */
	public static final int ORDER_WIN = 1;
	/** Memory byte order */
	public static int order = ORDER_WIN;
	public static byte[] encode(byte data)
	{
        byte[] buff = new byte[1];
		buff[0] = data;
		return buff;
	}
	public static byte[] encode(short data)
	{
		byte[] buff = new byte[2];
		// Any order value other than ORDER_WIN gives big-endian output, so 0x1234 becomes {0x12,
		// 0x34} here and {0x34, 0x12} in the else branch.
		if (order != ORDER_WIN)
		{
			buff[0] = (byte)(data >> 8);
			buff[1] = (byte)(data);
		}
		else
		{
			buff[0] = (byte) data;
			buff[1] = (byte)(data>>8);
		}
		return buff;
	}
	public static byte[] encode(int data)
	{
		byte[] buff = new byte[4];
		if (order != ORDER_WIN)
		{
			buff[0] = (byte)(data >> 24);
			buff[1] = (byte)(data >> 16);
			buff[2] = (byte)(data >> 8);
			buff[3] = (byte)(data);
		}
		else
		{
			buff[0] = (byte)(data);
			buff[1] = (byte)(data >> 8);
			buff[2] = (byte)(data >> 16);
			buff[3] = (byte)(data >> 24);
		}
		return buff;
	}
	public static byte[] encode(long data)
	{
		byte[] buff = new byte[8];
		if (order != ORDER_WIN)
		{
			buff[0] = (byte)(data >> 56);
			buff[1] = (byte)(data >> 48);
			buff[2] = (byte)(data >> 40);
			buff[3] = (byte)(data >> 32);
			buff[4] = (byte)(data >> 24);
			buff[5] = (byte)(data >> 16);
			buff[6] = (byte)(data >> 8);
			buff[7] = (byte)(data);
		}
		else
		{
			buff[0] = (byte)(data);
			buff[1] = (byte)(data >> 8);
			buff[2] = (byte)(data >> 16);
			buff[3] = (byte)(data >> 24);
			buff[4] = (byte)(data >> 32);
			buff[5] = (byte)(data >> 40);
			buff[6] = (byte)(data >> 48);
			buff[7] = (byte)(data >> 56);
		}		
		return buff;
	}
	public static byte[] encode(float data)
	{
		// floatToIntBits folds every NaN into one canonical pattern, so a NaN's payload does not
		// survive a round trip.
		return encode(Float.floatToIntBits(data));
	}
	public static byte[] encode(double data)
	{
		return encode(Double.doubleToLongBits(data));
	}

	/** read byte from buffer */
	public static byte decode2Byte(byte[] buff, int offset)
	{
		return buff[offset];
	}
	/** read short from buffer */
	public static short decode2Short(byte[] buff, int offset)
	{
		// Masking with 0xFF stops sign extension: without it, byte -1 would become 0xFFFFFFFF and
		// corrupt the higher bits when added. The final cast restores the signed short.
		if (order != ORDER_WIN)
			return (short)(((buff[offset] & 0xFF) << 8) + 
				((buff[offset+1] & 0xFF)));
		else
			return (short)((buff[offset] & 0xFF) + 
				((buff[offset+1] & 0xFF) << 8));
	}
	/** read int from buffer */
	public static int decode2Int(byte[] buff, int offset)
	{
		if (order != ORDER_WIN)
			return ((buff[offset] & 0xFF) << 24) + 
				((buff[offset+1] & 0xFF) << 16) +
				((buff[offset+2] & 0xFF) << 8) +
				(buff[offset+3] & 0xFF);
		else
			return (buff[offset] & 0xFF) + 
				((buff[offset+1] & 0xFF) << 8) +
				((buff[offset+2] & 0xFF) << 16) +
				((buff[offset+3] & 0xFF) << 24);
	}
	/** read long from buffer */
	public static long decode2Long(byte[] buff, int offset)
	{
		// Each byte is widened to long before shifting, because an int shift by 32 or more uses
		// the distance mod 32 and would put bytes in the wrong place.
		if (order != ORDER_WIN)
			return ((long)(buff[offset] & 0xFF) << 56) + 
				((long)(buff[offset+1] & 0xFF) << 48) +
				((long)(buff[offset+2] & 0xFF) << 40) +
				((long)(buff[offset+3] & 0xFF) << 32) +
				((long)(buff[offset+4] & 0xFF) << 24) +
				((long)(buff[offset+5] & 0xFF) << 16) +
				((long)(buff[offset+6] & 0xFF) << 8) +
				((buff[offset+7] & 0xFF));
		else
			return ((buff[offset] & 0xFF)) + 
				((long)(buff[offset+1] & 0xFF) << 8) +
				((long)(buff[offset+2] & 0xFF) << 16) +
				((long)(buff[offset+3] & 0xFF) << 24) +
				((long)(buff[offset+4] & 0xFF) << 32) +
				((long)(buff[offset+5] & 0xFF) << 40) +
				((long)(buff[offset+6] & 0xFF) << 48) +
				((long)(buff[offset+7] & 0xFF) << 56);
	}
	public static float decode2Float(byte[] buff, int offset)
	{
		return Float.intBitsToFloat(decode2Int(buff, offset));
	}
	public static double decode2Double(byte[] buff, int offset)
	{
		return Double.longBitsToDouble(decode2Long(buff, offset));
	}
}
