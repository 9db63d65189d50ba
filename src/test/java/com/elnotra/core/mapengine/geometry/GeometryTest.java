/*
 * Builds small shapes from flat coordinate arrays and checks measures, clipping, validity,
 * normalisation, containment, equality and GESimpleOperation helpers. Results are compared against
 * areas, points and WKT text worked out by hand. line turns x,y pairs into a GELineString, and
 * polygon adds each array as a ring in the given order. text strips ".0000000000000000" so
 * expected strings can read "1 1". SQUARE has area 100, and HOLE, centred on (5, 5), has area 4.
 */
package com.elnotra.core.mapengine.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.mapengine.GEPoint2D;
import com.elnotra.core.mapengine.GERect2D;
import com.elnotra.core.mapengine.GESegment2D;
import com.elnotra.core.mapengine.GESimpleOperation;
import com.elnotra.core.mapengine.Point2D;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Geometry measures and operations on small shapes, mostly a 10x10 square with a 2x2 hole. */
public class GeometryTest {
    /**
     * xy needs an even count; an odd count reads past the end of the array.
     */
    static GELineString line(double... xy) {
        GELineString ls = new GELineString();
        for (int i = 0; i < xy.length; i += 2) ls.add(xy[i], xy[i + 1]);
        return ls;
    }

    static GEPolygonString polygon(double[]... rings) {
        GEPolygonString pols = new GEPolygonString();
        for (double[] r : rings) pols.addRing(line(r));
        return pols;
    }

    static final double[] SQUARE = {0, 0, 10, 0, 10, 10, 0, 10, 0, 0};
    static final double[] HOLE = {4, 4, 6, 4, 6, 6, 4, 6, 4, 4};

    static String text(GEGeometry g) {
        // A null geometry prints as "null", so a missing result can be compared as text.
        return g == null ? "null" : g.toString().replace(".0000000000000000", "");
    }

    static void near(double x, double y, Point2D p) {
        assertEquals(x, p.x, 1e-9);
        assertEquals(y, p.y, 1e-9);
    }

    @Test
    public void lineMeasures() {
        // 180 units along x must come out above 20,000,000, so distance here is not plain
        // Euclidean on these numbers.
        assertTrue(Point2D.distance(0, 0, 180, 0) > 20_000_000);
        GELineString ls = new GELineString();
        ls.setPoints(new Point2D[] {new Point2D(0, 0), new Point2D(1, 0), new Point2D(2, 0)});
        // The length is the sum of the two segment distances, whatever distance measures.
        assertEquals(2 * Point2D.distance(0, 0, 1, 0), ls.getLength(), 1e-6);
        Point2D at = new Point2D();
        // Three quarters of two equal segments ends halfway along the second one, at (1.5, 0).
        assertTrue(ls.getPointAt(ls.getLength() * 0.75, at));
        near(1.5, 0, at);
        // A point before the start clamps to the first vertex.
        near(0, 0, ls.closestPoint(new GEPoint2D(-3, 0)));
        // A point past the end clamps to the last vertex, (2, 0).
        near(2, 0, line(0, 0, 1, 0, 2, 0).closesetPoint(new GEPoint2D(5, 1), new Ref<>(), new Ref<>(), new Ref<>()));
        GELineString dup = line(1, 1, 1, 1, 2, 2, 2, 2, 3, 3);
        dup.removeDuplicate();
        assertEquals("LINESTRING(1 1,2 2,3 3)", text(dup));
        GERect2D one = line(5, 7).getMBR();
        assertEquals(5, one.left, 0);
        assertEquals(7, one.top, 0);
        // The path crosses itself at (1, 1). A signed shoelace sum cancels to 0, while the
        // expected 2 adds the two unit triangles.
        GELineString loop = line(0, 0, 2, 2, 2, 0, 0, 2, 0, 0);
        assertEquals(2, loop.getArea(), 1e-9);
    }

    @Test
    public void orientationAtClosingVertex() {
        // The same triangle traced both ways from the shared vertex must give orientations of
        // opposite sign.
        assertTrue(line(0, 0, 10, 5, 5, 10, 0, 0).orientation() * line(0, 0, 5, 10, 10, 5, 0, 0).orientation() < 0);
    }

    @Test
    public void rectangleAndCircleClipping() {
        GERect2D rc = new GERect2D(0, 0, 10, 10);
        // The first line starts outside at x = -5 and enters at x = 0. The second one turns up and
        // leaves through y = 10.
        assertEquals("MULTILINESTRING((0 5,5 5,10 5))", text(line(-5, 5, 5, 5, 10, 5).clipInside(rc)));
        assertEquals("MULTILINESTRING((0 5,5 5,5 10))", text(line(-5, 5, 5, 5, 5, 15).clipInside(rc)));
        GESegment2D s = new GESegment2D(0, 0, 10, 0);
        // Centre (5, 1) lies 1 from the segment, inside radius 2. Centre (5, 3) lies 3 away,
        // outside.
        assertTrue(s.isCircleClip(5, 1, 2));
        assertFalse(s.isCircleClip(5, 3, 2));
        GESegment2D v = new GESegment2D(0.3, -5, 0.3, 5);
        // The line x = 0.3 is 0.4 from the centre, so the half chord is sqrt(0.25 - 0.16) = 0.3.
        // The segment is cut in place to run from y = 0.1 - 0.3 to y = 0.1 + 0.3.
        assertTrue(v.getCircleClip(new Point2D(0.7, 0.1), 0.5));
        near(0.3, -0.2, v.p1);
        near(0.3, 0.4, v.p2);
        // The circle spans x = 9.5 to 12.5, so it crosses the edge x = 10.
        assertTrue(polygon(SQUARE).isCircleClip(11, 5, 1.5));
    }

    @Test
    public void polygonAreaValidityAndContains() throws Exception {
        GEPolygonString pols = polygon(SQUARE, HOLE);
        assertEquals(96, pols.getArea(), 1e-9);
        assertTrue(pols.isValid());
        assertEquals(text(pols), text(pols.normalize()));
        assertTrue(pols.isContain(1, 1));
        assertFalse(pols.isContain(5, 5));
        GEPolygonStringX x = new GEPolygonStringX(pols);
        x.normalize();
        String once = text(x);
        x.normalize();
        assertEquals(once, text(x));
        // Normalising may reorder rings, so the hole is found by its area before removal, leaving
        // an area of 100.
        x.removeRing(x.getRingN(0).getArea() == 4 ? 0 : 1);
        assertEquals(100, x.getArea(), 1e-9);
        // After initBlocks, containment must give the same answers as before.
        pols.initBlocks();
        assertTrue(pols.isContain(1, 1));
        assertFalse(pols.isContain(5, 5));

        // The triangle at (20, 0) lies outside the square, so it cannot be a valid hole.
        // Normalising turns it into a separate part: 100 + 2 = 102.
        GEPolygonString two = polygon(SQUARE, new double[] {20, 0, 22, 0, 22, 2, 20, 0});
        assertFalse(two.isValid());
        GEGeometry norm = two.normalize();
        assertTrue(norm instanceof GEMultiPolygon);
        assertEquals(102, norm.getArea(), 1e-9);

        GEMultiPolygon mp = (GEMultiPolygon) norm;
        mp.removeGeometryN(0);
        // (21.5, 0.5) lies inside the triangle and (5, 5) does not, so the part 0 that was removed
        // was the square.
        assertTrue(mp.isContain(21.5, 0.5));
        assertFalse(mp.isContain(5, 5));

        double[] island = {6, 6, 8, 6, 8, 8, 6, 8, 6, 6};
        // The square has holes of 4 and 16, and the island of 4 sits inside the larger hole.
        // Normalising gives one part of 100 - 4 - 16 = 80 and a second part of 4.
        GEGeometry nested = polygon(SQUARE, new double[] {1, 1, 3, 1, 3, 3, 1, 3, 1, 1}, new double[] {5, 5, 9, 5, 9, 9, 5, 9, 5, 5}, island).normalize();
        assertEquals(2, nested.getNumParts());
        assertEquals(80, ((GEMultiPolygon) nested).getGeometryN(0).getArea(), 1e-9);
        assertEquals(4, ((GEMultiPolygon) nested).getGeometryN(1).getArea(), 1e-9);

        double[] ccw = {0, 0, 0, 10, 10, 10, 10, 0, 0, 0};
        GEPolygonString turned = polygon(ccw, HOLE);
        // turned lists the outer ring in reverse order. Topological equality ignores that and
        // absolute equality does not; dropping the hole breaks both.
        assertTrue(polygon(SQUARE, HOLE).isEqualAbs(polygon(SQUARE, HOLE)) && polygon(SQUARE, HOLE).isEqualsTopo(turned));
        assertFalse(polygon(SQUARE, HOLE).isEqualAbs(turned) || polygon(SQUARE, HOLE).isEqualsTopo(polygon(SQUARE)));
        GEGeometryCollection gc = new GEGeometryCollection(), back = new GEGeometryCollection();
        gc.addGeometry(line(0, 0, 1, 1));
        gc.addGeometry(polygon(SQUARE));
        back.addGeometry(line(1, 1, 0, 0));
        back.addGeometry(polygon(ccw));
        // back holds the same line and ring reversed, so it matches topologically but not
        // absolutely. A clone matches absolutely.
        assertTrue(gc.isValid() && gc.isEqualsTopo(back) && gc.isEqualAbs(gc.clone()));
        // Two equal points do not make a valid line, and an empty collection does not equal a
        // filled one.
        assertFalse(line(1, 1, 1, 1).isValid() || gc.isEqualAbs(back) || gc.isEqualsTopo(new GEGeometryCollection()));
    }

    @Test
    public void polygonClipping() {
        GEPolygonString pols = polygon(SQUARE, HOLE);
        // The band x = 5 to 15 keeps half the square, 50, minus half the hole, 2, giving 48.
        assertEquals(48, pols.clipInside(5, 0, 15, 10).getArea(), 1e-9);
        assertEquals(4, pols.polygonClipInside(polygon(new double[] {-2, -2, 2, -2, 2, 2, -2, 2, -2, -2})).getArea(), 1e-9);
        assertNull(pols.clipInside(20, 20, 30, 30));
        GEMultiPolygon corners = new GEMultiPolygon();
        corners.addGeometry(polygon(new double[] {-2, -2, 2, -2, 2, 2, -2, 2, -2, -2}));
        corners.addGeometry(polygon(new double[] {8, 8, 12, 8, 12, 12, 8, 12, 8, 8}));
        corners.addGeometry(polygon(HOLE));
        // The two corner squares overlap 4 each, and the square placed on the hole overlaps
        // nothing, so the area is 8.
        assertEquals(8, pols.clipInside(corners).getArea(), 1e-9);

        // y = 5 runs through the hole from x = 4 to 6, splitting the line in two.
        String across = "MULTILINESTRING((0 5,4 5), (6 5,10 5))";
        assertEquals(across, text(pols.polylineClipInside(line(-5, 5, 15, 5))));
        // The U shape is cut at y = 10 on both legs; x = 2 and x = 8 miss the hole.
        assertEquals("MULTILINESTRING((2 2,2 10), (8 10,8 2))", text(pols.polylineClipInside(line(2, 2, 2, 12, 8, 12, 8, 2))));
        pols.initRTree();
        assertEquals(across, text(pols.polylineClip(line(-5, 5, 15, 5))));
        assertEquals("MULTILINESTRING((2 2,2 10), (8 10,8 2))", text(pols.polylineClip(line(2, 2, 2, 12, 8, 12, 8, 2))));
        // y = 1 misses the hole, so the single piece comes back as a LINESTRING rather than a
        // MULTILINESTRING.
        assertEquals("LINESTRING(0 1,10 1)", text(pols.polylineClip(line(-5, 1, 15, 1))));
    }

    @Test
    public void simpleOperations() {
        GEPoint2D[] pts = {new GEPoint2D(0, 0), new GEPoint2D(4, 0), new GEPoint2D(2, 1), new GEPoint2D(4, 4), new GEPoint2D(0, 4), new GEPoint2D(1, 3)};
        // The interior points (2, 1) and (1, 3) drop out, and the hull comes back as a closed ring
        // starting at (0, 0).
        assertEquals("LINESTRING(0 0,4 0,4 4,0 4,0 0)", text(GESimpleOperation.convexHull(pts, pts.length)));

        GEPolygonString pols = polygon(SQUARE, HOLE);
        Ref<Integer> part = new Ref<>();
        Ref<Double> dist = new Ref<>();
        GEPoint2D out = new GEPoint2D();
        // (4, 6) and (6, 6) tie at a distance of sqrt(1.25); the test expects (6, 6) on ring 1,
        // the hole.
        assertTrue(GESimpleOperation.findNearestVertex(new GEPoint2D(5, 5.5), 3, pols, part, dist, out) != null);
        assertEquals(1, (int) part.get());
        near(6, 6, out);
        assertTrue(GESimpleOperation.findNearestEdge(new GEPoint2D(5, 5.5), 3, pols, part, dist, out) != null);
        // The hole's top edge, y = 6, is nearest, with its foot at (5, 6) and a distance of 0.5.
        near(5, 6, out);
        assertEquals(0.5, dist.get(), 1e-12);
        assertNull(GESimpleOperation.findNearestVertex(new GEPoint2D(5, 5.5), 0.1, pols, part, dist, out));

        GEMultiPolyline parts = new GEMultiPolyline();
        parts.addGeometry(line(1, 0, 2, 0));
        parts.addGeometry(line(2, 1, 2, 0));
        parts.addGeometry(line(1, 0, 0, 0));
        // The three pieces share endpoints. Merging orders and reverses them as needed into one
        // chain from (2, 1) to (0, 0).
        assertEquals("LINESTRING(2 1,2 0,1 0,0 0)", text(GESimpleOperation.polylineMerge(parts)));
        // The ends of that chain, (2, 1) and (0, 0), do not meet, and the one-argument ring merge
        // is expected to return null.
        assertNull(GESimpleOperation.rPolylineMerge(parts));
        parts.addGeometry(line(2, 1, 0, 0.05));
        // The new piece ends 0.05 from (0, 0), within 0.1, so the chain joins there and closes
        // back to (2, 1).
        assertEquals("LINESTRING(2 1,2 0,1 0,0 0,2 1)", text(GESimpleOperation.rPolylineMerge(parts, 0.1)));

        TArray<GELineString> a = new TArray<>(), b = new TArray<>();
        a.add(line(0, 0, 10, 0));
        b.add(line(3, -1, 3, 1));
        b.add(line(7, -1, 7, 1));
        // The crossings at x = 3 and x = 7 cut the first line into three pieces.
        TArray<GELineString> pieces = GESimpleOperation.splitToPolylineOfFirst(a, b);
        List<String> got = new ArrayList<>();
        for (int i = 0; i < pieces.getSize(); i++) got.add(text(pieces.getAt(i)));
        assertEquals("[LINESTRING(0 0,3 0), LINESTRING(3 0,7 0), LINESTRING(7 0,10 0)]", got.toString());
        // The vertical line starts 0.5 above the horizontal one, so a tolerance of 0.6 counts them
        // as intersecting and 0.4 does not.
        assertTrue(GESimpleOperation.isRBIntersect(line(0, 0, 10, 0), line(5, 0.5, 5, 3), 0.6));
        assertFalse(GESimpleOperation.isRBIntersect(line(0, 0, 10, 0), line(5, 0.5, 5, 3), 0.4));
    }
}
