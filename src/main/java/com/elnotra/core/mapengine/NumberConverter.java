package com.elnotra.core.mapengine;

import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.MemoryBuffer;

/**
 * Converts a stored byte, int, long or double into uppercase hex text, and hex text back into
 * bytes. Multi-byte values are written lowest byte first, and each byte is written high nibble
 * first.
 */
public class NumberConverter {
    public static final String TAG = "NumberConverter";


    private char[] mHexTable = new char[16];
    /**
     * Index n holds a byte with only bit n set. Entry 7 is -128 because Java bytes are signed, and
     * that is the bit pattern 0x80.
     */
    private byte[] mMaskTable = new byte[8];

    private byte mValByte;
    private int mValInt;
    private long mValLong;
    private double mValDbl;

    public NumberConverter() {
        assignHexTable();
        assignMaskTable();
    }

    public void destroy() {

    }

    /**
     * Convert from hexadecimal-base to character-base
     * @param[in] s : the string contains hex data
     * @param[in] len : length of s
     */
    public byte[] hex2Bin(byte s [], int len) {
        // Returns null for odd or zero len. Each pair of chars becomes one byte, with the first
        // char as the high nibble: "1F" gives 0x1F. Only '0'-'9' and uppercase 'A'-'F' set bits;
        // any other char leaves its nibble 0. s must hold at least len chars.
        char c1, c2;
        byte[] b = null;
        //load letter from table assign
        if (len % 2 == 0 && len != 0) {
            b = new byte[len/2];

            int i;
            for (i = 0; i < len; i += 2) {
                c1 = (char)s[i];
                c2 = (char)s[i+1];
                // b[i/2] starts at 0 in the new array, so the two ORs below fill separate nibbles.
                b[i/2] = char2Bin(c1, b[i/2], false);		//even data
                b[i/2] = char2Bin(c2, b[i/2], true);		//odd data
            }
        } else {
            b = null;
        }

        return b;
    }

    /**
     * Convert from byte to hexadecimal-base
     */
    public MemoryBuffer toByte() {
        MemoryBuffer saRet = new MemoryBuffer(2);
        byte[] bin = new byte[1];
        //1 byte = 2 x 4
        byte[] hex = new byte[3];

        // For example, 0x2A gives "2A". The third hex byte is never written and stays 0.
        byte2Bin(mValByte, bin);
        bin2Hex(bin, hex, 1);

        saRet.append(new MemoryBuffer(hex, 2));

        return saRet;
    }

    /**
     * Convert from integer to hexadecimal base
     */
    public MemoryBuffer toInt() {
        MemoryBuffer saRet = new MemoryBuffer(8);

        byte[] bin = new byte[4];
		//4 bytes = 4 * 2 * 2bytes (~ 8bytes)
        byte[] hex = new byte[9];

        // int2Bin puts bits 0-7 in bin[0], so the text is little-endian by byte: 0x12345678
        // becomes "78563412".
        int2Bin(mValInt, bin);
        bin2Hex(bin, hex, 4);

        saRet.append(new MemoryBuffer(hex, 8));

        return saRet;
    }

    /**
     * Convert from long to hexadecimal base
     */
    public MemoryBuffer toLong() {
        MemoryBuffer saRet = new MemoryBuffer(8);

        byte[] bin = new byte[4];
        //4 bytes -> x2 for hexa notion -> x2 for following char notion
        //or 8 bytes -> +1 for ending char '\0'
        byte[] hex = new byte[9];

        // Only the low 32 bits are encoded, and a negative value also sets the top bit of bin[3].
        // For example, 1L becomes "01000000".
        long2Bin(mValLong, bin);
        bin2Hex(bin, hex, 4);

        saRet.append(new MemoryBuffer(hex, 8));

        return saRet;
    }

    /**
     * Convert from double to hexadecimal-base
     */
    public MemoryBuffer toDouble() {
        MemoryBuffer saRet = new MemoryBuffer(16);

        byte[] bin = new byte[8];
        //same ToLong(), however double number needs 8 bytes
        byte[] hex = new byte[17];

        // Builds the 64-bit IEEE 754 layout, lowest byte first: 1.5 becomes "000000000000F83F".
        double2Bin(mValDbl, bin);
        bin2Hex(bin, hex, 8);

        saRet.append(new MemoryBuffer(hex, 16));

        return saRet;
    }

    /**
     * Each type has its own slot, and only the matching toX() reads it. setValue(5) fills the int
     * slot, so toLong() still reads mValLong.
     */
    public void setValue(byte val) {
        mValByte = val;
    }
    public void setValue(int val) {
        mValInt = val;
    }
    public void setValue(long val) {
        mValLong = val;
    }
    public void setValue(double val) {
        mValDbl = val;
    }

    /***
     * Convert to binary-base which is twice over original length
     * and perform in low nibble or high nibble
     */
    private byte char2Bin(char c, byte b, boolean bLow) {
        // When bLow is true the digit goes into bits 0-3, otherwise into bits 4-7. The digit's
        // bits are ORed in, so the chosen nibble of b must be zero beforehand.
        int bitSet;
        if (bLow) {
            //identify low nibble
            bitSet = 0;
        } else {
            //identify high nibble
            bitSet = 4;
        }

        switch (c) {
            case '1':
                b |= mMaskTable[bitSet];
                break;
            case '2':
                b |= mMaskTable[bitSet+1];
                break;
            case '3':
                b |= mMaskTable[bitSet] |
                        mMaskTable[bitSet+1];
                break;
            case '4':
                b |= mMaskTable[bitSet+2];
                break;
            case '5':
                b |= mMaskTable[bitSet] |
                        mMaskTable[bitSet+2];
                break;
            case '6':
                b |= mMaskTable[bitSet+1] |
                        mMaskTable[bitSet+2];
                break;
            case '7':
                b |= mMaskTable[bitSet] |
                        mMaskTable[bitSet+1] |
                        mMaskTable[bitSet+2];
                break;
            case '8':
                b |= mMaskTable[bitSet+3];
                break;
            case '9':
                b |= mMaskTable[bitSet] |
                        mMaskTable[bitSet+3];
                break;
            case 'A':
                b |= mMaskTable[bitSet+1] |
                        mMaskTable[bitSet+3];
                break;
            case 'B':
                b |= mMaskTable[bitSet] |
                        mMaskTable[bitSet+1] |
                        mMaskTable[bitSet+3];
                break;
            case 'C':
                b |= mMaskTable[bitSet+2] |
                        mMaskTable[bitSet+3];
                break;
            case 'D':
                b |= mMaskTable[bitSet] |
                        mMaskTable[bitSet+2] |
                        mMaskTable[bitSet+3];
                break;
            case 'E':
                b |= mMaskTable[bitSet+1] |
                        mMaskTable[bitSet+2] |
                        mMaskTable[bitSet+3];
                break;
            case 'F':
                b |= mMaskTable[bitSet] |
                        mMaskTable[bitSet+1] |
                        mMaskTable[bitSet+2] |
                        mMaskTable[bitSet+3];
                break;
            //default value b remains unchanged
        }

        return b;
    }


    /**
     * assign real letter to table assign
     */
    private void assignHexTable() {
        mHexTable[0] = '0';
        mHexTable[1] = '1';
        mHexTable[2] = '2';
        mHexTable[3] = '3';
        mHexTable[4] = '4';
        mHexTable[5] = '5';
        mHexTable[6] = '6';
        mHexTable[7] = '7';
        mHexTable[8] = '8';
        mHexTable[9] = '9';
        mHexTable[10] = 'A';
        mHexTable[11] = 'B';
        mHexTable[12] = 'C';
        mHexTable[13] = 'D';
        mHexTable[14] = 'E';
        mHexTable[15] = 'F';
    }

    /**
     * assign real bit to char mask
     */
    private void assignMaskTable() {
        mMaskTable[0] = 1;        // 0000 0001
        mMaskTable[1] = 2;        // 0000 0010
        mMaskTable[2] = 4;        // 0000 0100
        mMaskTable[3] = 8;        // 0000 1000
        mMaskTable[4] = 16;       // 0001 0000
        mMaskTable[5] = 32;       // 0010 0000
        mMaskTable[6] = 64;       // 0100 0000
        mMaskTable[7] = -128;     // 1000 0000
    }

    /**
     * take double to calculate standard form
     */
    private char normalize(Ref<Double> d) {
        // Scales d into 1..2 by halving or doubling and returns the net number of halvings, so
        // that d_in = d_out * 2^e. Zero is left as it is, with e = 0. e is a char, so a negative
        // count wraps to 65536 + e.
        char e = 0;
        if (d.get() != 0) {
            while (Math.abs(d.get()) >= 2) {
                d.set(d.get() / 2);
                e++;
            }

            while (Math.abs(d.get()) < 1) {
                d.set(d.get() * 2);
                e--;
            }
        }

        return e;
    }

    /**
     * convert data to binary base
     */
    private void byte2Bin(byte v, byte[] b) {
        int i;
        for (i = 0; i < 1; i++) {
            b[i] = 0;
        }

        // Takes bits lowest first by repeated shifting. Bit i goes to byte i/8 through mask i%8.
        for (i = 0; i < 8; i++) {
            if ((v % 2) != 0) {
                b[i / 8] |= mMaskTable[i % 8];
            }
            v >>= 1;
        }
    }

    /**
     * convert data to binary base
     */
    private void int2Bin(int v, byte[] b) {
        int i;

        for (i = 0; i < 4; i++) {
            b[i] = 0;
        }

        for (i = 0; i < 32; i++) {
            if ((v % 2) != 0) {
                b[i / 8] |= mMaskTable[i % 8];
            }
            v >>= 1;
        }
    }

    /**
     * convert data to binary base
     */
    private void long2Bin(long v, byte[] b) {
        int i;
        for (i = 0; i < 4; i++) {
            b[i] = 0;
        }

        // The sign is recorded separately in bit 31 before the loop below consumes v.
        if (v < 0) {
            b[3] |= mMaskTable[7];
        }

        for (i = 0; i < 32; i++) {
            if ((v % 2) != 0) {
                b[i / 8] |= mMaskTable[i % 8];
            }
            v /= 2;
        }
    }

    /**
     * convert data to binary base
     */
    private void double2Bin(double v, byte[] b) {
        double t;
        Ref<Double> d = new Ref(v);
        int i;
        boolean bExit;
        char e1;
        int e;

        for (i = 0; i < 8; i++) {
            b[i] = 0;
        }
        // zero has no leading 1 to normalise: all its bits are 0
        if (v == 0)
            return;

        // e + 1023 gives the biased exponent. For 0.5, normalize returns 65535 and e is 66558,
        // whose low 11 bits are 1022. Since 65536 is a multiple of 2048 and only 11 bits are kept
        // below, the char wrap does not change them.
        e1 = normalize(d);
        e = e1 + 1023;


        // d still carries the input sign here, so bit 63 is set for negatives before the magnitude
        // is taken.
        if (d.get() < 0) {
            b[7] |= mMaskTable[7];
        }

        d.set(Math.abs(d.get()));
        // Drops the implicit leading 1, leaving the fraction in 0..1.
        d.set(d.get() - 1);

		/* process exponent part */
        for (i = 52; i < 63; i++) {
            // Bits 52-62 receive the 11 exponent bits, lowest first.
            if (e % 2 != 0) {
                b[i / 8] |= mMaskTable[i % 8];
            }
            e /= 2;
        }

		/* process matissa part */
        for (i = 51; i >= 0; i--) {
            // Greedy binary expansion: bit 51 is worth 2^-1 and bit 0 is worth 2^-52. Anything
            // smaller than 2^-52 is dropped, not rounded.
            t = Math.pow(2, -(52 - i));
            bExit = d.get() >= t;
            if (bExit) {
                b[i / 8] |= mMaskTable[i % 8];
                d.set(d.get() - t);
            }
        }
    }


    /**
     * convert data to hexadecimal base
     */
    private boolean bin2Hex(byte[] bin, byte[] hex, int len) {
        // Writes 2*len chars and no terminator, so hex needs room for 2*len bytes. Returns false
        // and writes nothing when len <= 0.
        if (len > 0) {
            byte[] temp = hex;
            int i = 0;
            int j = 0;
            int ch;
            int ch2;

            while (len > 0) {
                // & 0xff reads the signed byte as 0-255.
                ch = (bin[i] & 0xff);
                ch2 = (ch >> 4) & 0xf;
                ch = ch & 0xf;
                //bin[i] & 0xf0 >> 4				:high nibble
                //bin[i] & 0x0f						:low nibble
                i++;
                temp[j++] = (byte)mHexTable[ch2];
                temp[j++] = (byte)mHexTable[ch];

                len--;
            }

            return true;
        }

        return false;
    }
}
