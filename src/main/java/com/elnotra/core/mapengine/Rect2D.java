/*
 * Keeps an axis-aligned rectangle as four bounds and grows it to take in points or other
 * rectangles. The value constructor and both setRect forms pass each coordinate pair through
 * Basic.min and Basic.max, so corners may be given in any order, whereas copy and the default
 * constructor store the fields as given.
 */
package com.elnotra.core.mapengine;

import com.elnotra.core.basic.Basic;

public class Rect2D {
    public static final String TAG = "Rect2D";
    /**
     * Two points' worth of bytes, 32.
     */
    public static final int SIZE = Point2D.SIZE * 2;

    public double left;
    public double top;
    public double right;
    public double bottom;

    public Rect2D() {
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
    }

    public Rect2D(double l, double t, double r, double b) {
        left = Basic.min(l, r);
        top = Basic.min(t, b);
        right = Basic.max(l, r);
        bottom = Basic.max(t, b);
    }

    public Rect2D(Rect2D rc) {
        // Goes through the ordering constructor, unlike copy, which assigns the four fields
        // unchanged.
        this(rc.left, rc.top, rc.right, rc.bottom);
    }

    public void setRect(double l, double t, double r, double b) {
        left = Basic.min(l, r);
        top = Basic.min(t, b);
        right = Basic.max(l, r);
        bottom = Basic.max(t, b);
    }

    public void setRect(Point2D p1, Point2D p2) {
        left = Basic.min(p1.x, p2.x);
        top = Basic.min(p1.y, p2.y);
        right = Basic.max(p1.x, p2.x);
        bottom = Basic.max(p1.y, p2.y);
    }

    public void expandTo(double x, double y) {
        left = Basic.min(left, x);
        top = Basic.min(top, y);
        right = Basic.max(right, x);
        bottom = Basic.max(bottom, y);
    }

    public void expandTo(Point2D p) {
        expandTo(p.x, p.y);
    }

    public void expandTo(Rect2D rc) {
        left = Basic.min(left, rc.left);
        top = Basic.min(top, rc.top);
        right = Basic.max(right, rc.right);
        bottom = Basic.max(bottom, rc.bottom);
    }

    public double width() {
        return right - left;
    }

    public double height() {
        return bottom - top;
    }

    public double centerX() {
        return (left + right) / 2;
    }

    public double centerY() {
        return (top + bottom) / 2;
    }

    /**
     * Uses the same midpoint formulas as centerX and centerY, returned as a new GEPoint2D.
     */
    public GEPoint2D center() {
        GEPoint2D c = new GEPoint2D();
        c.x = (left + right) / 2;
        c.y = (top + bottom) / 2;

        return c;
    }

    public void copy(Rect2D rc) {
        left = rc.left;
        top = rc.top;
        right = rc.right;
        bottom = rc.bottom;
    }

    /**
     * Starts from zeros and then copies all four fields directly, so the clone matches this
     * rectangle exactly, even when its bounds were assigned out of order.
     */
    public Rect2D clone() {
        Rect2D rc = new Rect2D();
        rc.copy(this);

        return rc;
    }

    public String toString() {
        return String.format("l: %f - t: %f - r: %f - b: %f", left, top, right, bottom);
    }

}
