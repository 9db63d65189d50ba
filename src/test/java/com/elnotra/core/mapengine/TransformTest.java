/*
 * Checks GETransform2D mapping between a real box and a view box through fit, zoom about a point,
 * recentring, rotation and a set scale. It also checks GEAffine2D inversion and GEVector2D
 * lengths, all to within 1e-9.
 */
package com.elnotra.core.mapengine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Zoom, pan and rotate between real and view coordinates, and back. */
public class TransformTest {
    static void near(double x, double y, GEPoint2D p) {
        assertEquals(x, p.x, 1e-9);
        assertEquals(y, p.y, 1e-9);
    }

    @Test
    public void realAndViewRoundTrip() {
        GETransform2D t = new GETransform2D();
        t.setViewMBR(new GERect2D(0, 0, 800, 600));
        t.setRealMBR(new GERect2D(105, 10, 107, 12));
        t.zoomFit();
        // The 2x2 real box fits 600 pixels of height, 300 per unit. Centre (106, 11) lands
        // mid-view, and x = 105 lands 300 pixels left, at 100.
        near(400, 300, t.convertRP2VP(106, 11));
        near(100, 600, t.convertRP2VP(105, 10)); // y is flipped
        GEPoint2D p = new GEPoint2D(400, 300);
        t.zoomPIn(p);
        near(400, 300, t.convertRP2VP(106, 11));
        // 106.5 is 300 pixels right of centre, so zooming in about p doubled the scale to 600 per
        // unit.
        near(700, 300, t.convertRP2VP(106.5, 11));
        t.zoomCenter(new GEPoint2D(700, 300));
        near(400, 300, t.convertRP2VP(106.5, 11));
        t.rotateAt(90, p);
        // After a 90-degree turn about p, the point 0.5 units right of centre sits 300 pixels
        // below it.
        near(400, 600, t.convertRP2VP(107, 11));
        near(107, 11, t.convertVP2RP(400, 600));
    }

    @Test
    public void scaleIsSetAboutTheViewCentre() {
        GETransform2D t = new GETransform2D();
        t.setViewMBR(new GERect2D(100, 100, 900, 700));
        t.setRealMBR(new GERect2D(105, 10, 107, 12));
        t.zoomFit();
        t.setScale(1200);
        assertEquals(1200, t.getScale(), 1e-6);
        near(500, 400, t.convertRP2VP(106, 11));
    }

    @Test
    public void affineAndVectorBasics() {
        GEAffine2D a = new GEAffine2D();
        a.rotate(90);
        near(0, 1, a.transformPoint(new GEPoint2D(1, 0)));
        a.scale(2, 3);
        a.translate(5, -1);
        GEAffine2D inv = a.clone();
        inv.invert();
        near(0.25, -4, inv.transformPoint(a.transformPoint(new GEPoint2D(0.25, -4))));
        GEVector2D v = new GEVector2D();
        v.x = 3;
        v.y = 4;
        assertEquals(5, GEVector2D.length(v), 0);
        assertEquals(25, GEVector2D.length2(v), 0);
    }
}
