/*
 * Checks NumberConverter hex text, Memory byte-order encoding and MemoryBuffer editing against
 * String.format, ByteBuffer and Double.doubleToLongBits. hexLE builds the expected text lowest
 * byte first, and text reads only the used part of a buffer. The byte-order test changes the
 * static Memory.order and restores it in finally, so later tests see the previous order.
 */
package com.elnotra.core.mapengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnotra.core.basic.Memory;
import com.elnotra.core.ds.MemoryBuffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Test;

/** Hex text, byte order and byte buffers against Java's own encodings. */
public class EncodingTest {
    static String text(MemoryBuffer b) {
        return new String(b.getBuffer(), 0, b.getSize());
    }

    /**
     * Byte i is (bits >> 8i) & 0xFF, written as two uppercase digits, lowest byte first:
     * 0x12345678 with 4 bytes gives "78563412". Negative ints arrive sign-extended, so -1 gives
     * "FFFFFFFF".
     */
    static String hexLE(long bits, int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) s.append(String.format("%02X", (bits >> (8 * i)) & 0xFF));
        return s.toString();
    }

    @Test
    public void hexTextMatchesJava() {
        NumberConverter nc = new NumberConverter();
        for (int v : new int[] {0, 42, 0x12345678, -1, -2, -123456789, Integer.MIN_VALUE}) {
            nc.setValue(v);
            assertEquals(hexLE(v, 4), text(nc.toInt()));
            // The cast keeps the low byte, so 0x12345678 checks "78" and -2 checks "FE".
            nc.setValue((byte) v);
            assertEquals(hexLE((byte) v, 1), text(nc.toByte()));
        }
        for (double d : new double[] {1.5, 2.0, -2.0, 4.0, 0.1, -3.75, 1e10, 6.02e-23, 0.0}) {
            nc.setValue(d);
            // Double.toString(d) names the failing value. The bits of 1.5 are 0x3FF8000000000000,
            // expected as "000000000000F83F".
            assertEquals(Double.toString(d), hexLE(Double.doubleToLongBits(d), 8), text(nc.toDouble()));
        }
        // Two hex digits make one byte, high digit first, so "1F" becomes 0x1F.
        assertArrayEquals(new byte[] {0x1F, (byte) 0xA0}, nc.hex2Bin("1FA0".getBytes(), 4));
    }

    @Test
    public void memoryOrderMatchesByteBuffer() {
        int saved = Memory.order;
        try {
            for (int order : new int[] {Memory.ORDER_WIN, Memory.ORDER_UNIX}) {
                Memory.order = order;
                ByteOrder bo = order == Memory.ORDER_WIN ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
                for (long v : new long[] {5, -5, 0x0102030405060708L, Long.MIN_VALUE}) {
                    // The casts keep the low bytes: 0x0102030405060708L checks int 0x05060708 and
                    // short 0x0708, and Long.MIN_VALUE gives 0 for both.
                    byte[] l = Memory.encode(v), i = Memory.encode((int) v), s = Memory.encode((short) v);
                    assertArrayEquals(ByteBuffer.allocate(8).order(bo).putLong(v).array(), l);
                    assertArrayEquals(ByteBuffer.allocate(4).order(bo).putInt((int) v).array(), i);
                    assertArrayEquals(ByteBuffer.allocate(2).order(bo).putShort((short) v).array(), s);
                    assertEquals(v, Memory.decode2Long(l, 0));
                    assertEquals((int) v, Memory.decode2Int(i, 0));
                    assertEquals((short) v, Memory.decode2Short(s, 0));
                }
                assertArrayEquals(ByteBuffer.allocate(8).order(bo).putDouble(-2.5).array(), Memory.encode(-2.5));
            }
        } finally {
            Memory.order = saved;
        }
    }

    @Test
    public void memoryBufferEditsInPlace() {
        MemoryBuffer b = new MemoryBuffer();
        assertTrue(b.setBuffer("abcd".getBytes(), 4));
        // An index past the size of 4 appends at the end, and the result is the count inserted, 2.
        assertEquals(2, b.insertAt(9, "XY".getBytes(), 2));
        assertEquals("abcdXY", text(b));
        b.insertAt(1, "-".getBytes(), 1);
        assertEquals("a-bcdXY", text(b));
        assertTrue(b.deleteAt(1));
        // In "abcdXY" index 5 is Y. The three bytes overwrite it and extend the size by two.
        b.replaceAt(5, "Zzz".getBytes(), 3);
        assertEquals("abcdXZzz", text(b));

        MemoryBuffer s = new MemoryBuffer((short) 0x0102, 4);
        assertEquals(s.getCapacity(), s.getBuffer().length);
        // The new byte lands at index 4, so the constructor left a size of 4.
        s.add((byte) 9);
        assertEquals(5, s.getSize());
        assertEquals(9, s.getAt(4));
        MemoryBuffer d = new MemoryBuffer(1.0, 8);
        assertArrayEquals(Memory.encode(1.0), Arrays.copyOf(d.getBuffer(), d.getSize()));
        assertTrue(new MemoryBuffer((byte) 1, 1).compare(new MemoryBuffer((byte) 2, 1)) < 0);
    }
}
