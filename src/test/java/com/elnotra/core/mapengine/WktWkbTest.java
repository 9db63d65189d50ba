/*
 * Parses WKT into each of the seven geometry classes and requires their WKB to match, byte for
 * byte, a hand-built little-endian encoding. check also compares GEOGCCompiler's direct WKT-to-WKB
 * path and requires exportWKT to equal toString. It then re-parses that text to the same WKB and
 * confirms Memory.order is still ORDER_WIN. The remaining tests cover empty geometries, malformed
 * text, tokenizer end cases, and text written and read under a Vietnamese default locale.
 */
package com.elnotra.core.mapengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.elnotra.core.basic.Memory;
import com.elnotra.core.ds.MemoryBuffer;
import com.elnotra.core.ds.Tokenizer;
import com.elnotra.core.mapengine.geometry.GEGeometry;
import com.elnotra.core.mapengine.geometry.GEGeometryCollection;
import com.elnotra.core.mapengine.geometry.GEGeometryException;
import com.elnotra.core.mapengine.geometry.GELineString;
import com.elnotra.core.mapengine.geometry.GEMultiPoint;
import com.elnotra.core.mapengine.geometry.GEMultiPolygon;
import com.elnotra.core.mapengine.geometry.GEMultiPolyline;
import com.elnotra.core.mapengine.geometry.GEPointString;
import com.elnotra.core.mapengine.geometry.GEPolygonString;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Test;

/** WKT to WKB for all seven types against the standard little-endian layout, and WKT back. */
public class WktWkbTest {
    /** Standard WKB: 'h' a header (order byte 1, type), 'n' a count, numbers are coordinates. */
    static byte[] wkb(Object... parts) {
        // Each part goes through its own small little-endian buffer, and only the bytes put are
        // kept. wkb("h", 1, 1, 2) gives a 5-byte header and two 8-byte doubles, 21 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            ByteBuffer b = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
            // ++i consumes the following Integer as the type code, so "h" and "n" each take two
            // arguments.
            if ("h".equals(parts[i])) b.put((byte) 1).putInt((Integer) parts[++i]);
            else if ("n".equals(parts[i])) b.putInt((Integer) parts[++i]);
            else b.putDouble(((Number) parts[i]).doubleValue());
            out.write(b.array(), 0, b.position());
        }
        return out.toByteArray();
    }

    static byte[] bytes(MemoryBuffer m) {
        return Arrays.copyOf(m.getBuffer(), m.getSize());
    }

    interface Make {
        /**
         * Declared to throw, so constructors that report bad text by exception fit directly in
         * lambdas.
         */
        GEGeometry of(byte[] wkt) throws Exception;
    }

    static void check(String wkt, Make make, byte[] exp) throws Exception {
        assertArrayEquals(wkt, exp, bytes(new GEOGCCompiler(wkt).geometryWKBProcess(wkt)));
        GEGeometry g = make.of(wkt.getBytes());
        assertArrayEquals(wkt, exp, bytes(g.exportWKB()));
        String back = g.toString();
        assertFalse(back, back.contains("\0"));
        assertEquals(back, new String(bytes(g.exportWKT())));
        assertArrayEquals(back, exp, bytes(make.of(back.getBytes()).exportWKB()));
        // Encoding must leave the global byte order as it found it.
        assertEquals(Memory.ORDER_WIN, Memory.order);
    }

    @Test
    public void allSevenTypes() throws Exception {
        // A point has its header and two coordinates, with no count.
        check("POINT(1 2)", b -> new GEPointString(b, GEGeometry.geWKT), wkb("h", 1, 1, 2));
        check("LINESTRING(0 0, 1.5 1, -2 0)", b -> new GELineString(b, GEGeometry.geWKT),
                wkb("h", 2, "n", 3, 0, 0, 1.5, 1, -2, 0));
        // A polygon has a ring count, then a point count before each ring: here 2 rings of 5 and 4
        // points.
        check("POLYGON((0 0,4 0,4 4,0 4,0 0),(1 1,2 1,2 2,1 1))", b -> new GEPolygonString(b, GEGeometry.geWKT),
                wkb("h", 3, "n", 2, "n", 5, 0, 0, 4, 0, 4, 4, 0, 4, 0, 0, "n", 4, 1, 1, 2, 1, 2, 2, 1, 1));
        // Each member of a multi-geometry carries its own header, with order byte and type.
        check("MULTIPOINT(1 2, 3 4)", b -> new GEMultiPoint(b, GEGeometry.geWKT),
                wkb("h", 4, "n", 2, "h", 1, 1, 2, "h", 1, 3, 4));
        check("MULTILINESTRING((0 0,1 1),(2 2,3 3))", b -> new GEMultiPolyline(b, GEGeometry.geWKT),
                wkb("h", 5, "n", 2, "h", 2, "n", 2, 0, 0, 1, 1, "h", 2, "n", 2, 2, 2, 3, 3));
        check("MULTIPOLYGON(((0 0,1 0,1 1,0 0)),((5 5,6 5,6 6,5 5)))", b -> new GEMultiPolygon(b, GEGeometry.geWKT),
                wkb("h", 6, "n", 2, "h", 3, "n", 1, "n", 4, 0, 0, 1, 0, 1, 1, 0, 0,
                        "h", 3, "n", 1, "n", 4, 5, 5, 6, 5, 6, 6, 5, 5));
        // A nested collection writes its own type 7 header and member count inside the outer one.
        check("GEOMETRYCOLLECTION(GEOMETRYCOLLECTION(MULTIPOLYGON(((0 0,1 0,1 1,0 0))),POINT(5 5)),POINT(6 6))",
                b -> new GEGeometryCollection(b, GEGeometry.geWKT), wkb("h", 7, "n", 2, "h", 7, "n", 2,
                        "h", 6, "n", 1, "h", 3, "n", 1, "n", 4, 0, 0, 1, 0, 1, 1, 0, 0, "h", 1, 5, 5, "h", 1, 6, 6));
    }

    @Test
    public void emptyGeometriesWriteClosedText() throws Exception {
        // Empty geometries print with empty parentheses; the compiler test below rejects the
        // "POINT EMPTY" form.
        assertEquals("LINESTRING()", new GELineString().toString());
        assertEquals("POLYGON()", new GEPolygonString().toString());
        assertEquals("MULTIPOINT()", new GEMultiPoint().toString());
        assertEquals("MULTILINESTRING()", new GEMultiPolyline().toString());
        assertEquals("MULTIPOLYGON()", new GEMultiPolygon().toString());
        assertEquals("GEOMETRYCOLLECTION()", new GEGeometryCollection().toString());
        // Reading the empty form back gives zero points.
        assertEquals(0, new GELineString("LINESTRING()".getBytes(), GEGeometry.geWKT).getNumPoints());
    }

    @Test
    public void rejectedTextThrows() {
        // Every class gets the same truncated point text and must throw GEGeometryException, even
        // when the type word is not its own.
        Make[] makes = {b -> new GEPointString(b, GEGeometry.geWKT), b -> new GELineString(b, GEGeometry.geWKT),
                b -> new GEPolygonString(b, GEGeometry.geWKT), b -> new GEMultiPoint(b, GEGeometry.geWKT),
                b -> new GEMultiPolyline(b, GEGeometry.geWKT), b -> new GEMultiPolygon(b, GEGeometry.geWKT),
                b -> new GEGeometryCollection(b, GEGeometry.geWKT)};
        for (Make make : makes)
            assertThrows(GEGeometryException.class, () -> make.of("POINT(1".getBytes()));
    }

    @Test
    public void textEndsAndLocale() throws Exception {
        Tokenizer t = new Tokenizer("abc 12");
        assertEquals(Tokenizer.TT_WORD, t.nextToken());
        assertEquals(Tokenizer.TT_INTEGER, t.nextToken());
        assertEquals(12, t.getIntValue());
        assertEquals(Tokenizer.TT_EOF, t.nextToken());
        // An unclosed list and the EMPTY keyword must each end in GEOGCCompilerError.
        for (String bad : new String[] {"POINT(1 2", "POINT EMPTY"}) {
            try {
                new GEOGCCompiler(bad).geometryWKBProcess(bad);
                // Reached only if processing did not throw, and fails the test.
                throw new AssertionError(bad);
            } catch (GEOGCCompiler.GEOGCCompilerError expected) {
                // reported as a syntax error
            }
        }
        Locale saved = Locale.getDefault();
        try {
            // Number text formatted under this locale must still parse back to the same values.
            // Restoring in finally keeps other tests on the previous default.
            Locale.setDefault(new Locale("vi", "VN"));
            GEPointString p = new GEPointString(106.5, 10.25);
            String wkt = p.toString();
            assertEquals(106.5, new GEPointString(wkt.getBytes(), GEGeometry.geWKT).getPoint().x, 0);
            GELineString ls = new GELineString(("LINESTRING(1.5 2, 3 4.25)").getBytes(), GEGeometry.geWKT);
            assertEquals(ls.toString(), new GELineString(ls.toString().getBytes(), GEGeometry.geWKT).toString());
        } finally {
            Locale.setDefault(saved);
        }
    }

    /**
     * The timeout turns a tokenizer that never reaches the end into a failure rather than a hang.
     */
    @Test(timeout = 10000)
    public void tokenizerEndsAfterTrailingDotAndOpenQuote() {
        Tokenizer t = new Tokenizer("5. 'ab");
        assertEquals(Tokenizer.TT_INTEGER, t.nextToken());
        // No digit follows the dot, so '.' comes back as a token of its own after the integer 5.
        assertEquals('.', t.nextToken());
        // A quote that never closes still yields a character-string token holding "ab", followed
        // by end of input.
        assertEquals(Tokenizer.TT_CHAR, t.nextToken());
        assertEquals("ab", t.getStrValue());
        assertEquals(Tokenizer.TT_EOF, t.nextToken());
    }
}
