/*
 * Represents a 2D line segment as two mutable endpoint objects and provides geometry on it: side
 * tests, distances, projection, intersection, rectangle and circle clipping, and parallel offsets.
 * Most methods reduce to the direction vector p2 - p1 and either a cross-product side test
 * (isLeft) or a parameter t along the segment, where t = 0 is p1 and t = 1 is p2. The setters,
 * invert, getClip and getCircleClip change p1 and p2 in place, while paraFromLeft and
 * paraFromRight build new segments. The measure used for point-to-point distance is set on the
 * endpoints through setDistance, and isCircleClip passes p1's setting on to the circle centre.
 * Static helpers repeat the intersection tests for two given segments and add infinite-line
 * variants.
 */
package com.elnotra.core.mapengine;

import com.elnotra.core.basic.Ref;

public class GESegment2D {
    public static final String TAG = "GESegment2D";
    public static final int SIZE = 32;
    /**
     * Public and mutated in place by the setters, invert and the clip methods, so any holder of
     * these point objects sees those changes; every constructor allocates fresh points, so a new
     * segment never shares endpoints with its arguments.
     */
    public GEPoint2D p1 = null;
    public GEPoint2D p2 = null;
    
    public GESegment2D(double x1, double y1, double x2, double y2) {
        this.p1 = new GEPoint2D(x1, y1);
        this.p2 = new GEPoint2D(x2, y2);
    }

    public GESegment2D() {
        this(0.0D, 0.0D, 0.0D, 0.0D);
    }
    /**
     * Copies only the coordinates of s, so later changes to s do not affect this segment.
     */
    public GESegment2D(GESegment2D s)
    {
		this(s.p1.x, s.p1.y, s.p2.x, s.p2.y);
    }
    
    public GESegment2D(Point2D p1, Point2D p2) {
        this(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Both endpoints get the same distance strategy, which getLength, closestPoint and
     * isCircleClip then use.
     */
    public void setDistance(Point2D.IDistance dis) {
        this.p1.setDistance(dis);
        this.p2.setDistance(dis);
    }

    public void setPoints(double x1, double y1, double x2, double y2) {
        this.p1.setPoint(x1, y1);
        this.p2.setPoint(x2, y2);
    }

    public void setPoints(Point2D p1, Point2D p2) {
        setPoints(p1.x, p1.y, p2.x, p2.y);
    }
    public void setPoints(GESegment2D s)
    {
    	this.p1.setPoint(s.p1);
    	this.p2.setPoint(s.p2);
    }
    /**
     * The temporary keeps p1's old coordinates, because p1 is overwritten before p2 is assigned.
     */
    public void invert() {
        GEPoint2D tt = new GEPoint2D();
        tt.setPoint(this.p1);
        this.p1.setPoint(this.p2);
        this.p2.setPoint(tt);
    }

    public double getLength() {
        return this.p1.distance(this.p2);
    }

    /**
     * Angle in radians from the +x axis to p1->p2, from atan2, so it lies in [-pi, pi].
     */
    public double getAngle() {
        return Math.atan2(this.p2.y - this.p1.y, this.p2.x - this.p1.x);
    }

    // Pseudo-angle of the direction p1->p2, mapped to the range [0, 360)
    public double getTheta() {
        double dx = this.p2.x - this.p1.x;
        double dy = this.p2.y - this.p1.y;
        double adx = Math.abs(dx);
        double ady = Math.abs(dy);
        double angle;
        if ((dx == 0.0D) && (dy == 0.0D)) {
            angle = 0.0D;
        } else {
            angle = dy / (adx + ady);
        }
        if (dx < 0.0D) {
            angle = 2.0D - angle;
        } else if (dy < 0.0D) {
            angle += 4.0D;
        }
        return angle * 90.0D;
    }

    /**
     * Exact comparison with no tolerance; a zero-length segment counts as both vertical and
     * horizontal.
     */
    public boolean isVertival() {
        return this.p1.x == this.p2.x;
    }

    public boolean isHorizontal() {
        return this.p1.y == this.p2.y;
    }

    /**
     * Cross product of p1->p2 and p1->p: positive on one side, negative on the other, zero when p
     * is collinear. Example: p1=(0,0), p2=(1,0), p=(0,1) gives 1*1 - 0*0 = 1. The magnitude is
     * twice the triangle area, not a distance.
     */
    public double isLeft(Point2D p) {
        return (this.p2.x - this.p1.x) * (p.y - this.p1.y) - (p.x - this.p1.x) * (this.p2.y - this.p1.y);
    }


    /**
     * Assumes p is already on the segment's line: it only checks that p falls between the
     * endpoints along x, or along y when the segment is vertical, in either endpoint order.
     */
    public boolean isInSegment(Point2D p) {
        if (this.p1.x != this.p2.x) {
            return ((this.p1.x <= p.x) && (p.x <= this.p2.x)) || ((this.p1.x >= p.x) && (p.x >= this.p2.x));
        }
        return ((this.p1.y <= p.y) && (p.y <= this.p2.y)) || ((this.p1.y >= p.y) && (p.y >= this.p2.y));
    }
    
    /**
     * Returns the number of intersection points written: 0, 1 in out0, or 2 in out0 and out1 when
     * collinear segments overlap along a stretch. The algorithm works with u = this direction, v =
     * s direction and w = this.p1 - s.p1; a near-zero cross product d means parallel. out1 is
     * written only when 2 is returned.
     */
    public int intersect(GESegment2D s, Point2D out0, Point2D out1) {
        double d2;
        double d1;
        double sI;
        double tI;
        int i = 0;
        GEVector2D u = this.p2.subtract(this.p1);
        GEVector2D v = s.p2.subtract(s.p1);
        GEVector2D w = this.p1.subtract(s.p1);
        double d = u.perpProduct(v);
        // Below a tolerance of about 2.2e-16 the directions count as parallel; the two further
        // cross products with w tell collinear lines apart from distinct parallel ones.
        if (Math.abs(d) < 2.220446049250313e-16) {
            d1 = u.perpProduct(w);
            d2 = v.perpProduct(w);
            if ((d1 == 0.0D) && (d2 == 0.0D)) {
                double du = u.multiply(u);
                double dv = v.multiply(v);
                // Both segments are single points, so they meet only if the points coincide.
                if ((du == 0.0D) && (dv == 0.0D)) {
                    if (!this.p1.isEquals(s.p1)) {
                        i = 0;
                    } else {
                        out0.setPoint(this.p1);
                        i = 1;
                    }
                } else if (du == 0.0D) {
                    if (!s.isInSegment(this.p1)) {
                        i = 0;
                    } else {
                        out0.setPoint(this.p1);
                        i = 1;
                    }
                } else if (dv == 0.0D) {
                    if (!isInSegment(s.p1)) {
                        i = 0;
                    } else {
                        out0.setPoint(s.p1);
                        i = 1;
                    }
                } else {
                    GEVector2D w2 = this.p2.subtract(s.p1);
                    double t1;
                    double t0;
                    if (v.x != 0.0D) {
                        t0 = w.x / v.x;
                        t1 = w2.x / v.x;
                    } else {
                        t0 = w.y / v.y;
                        t1 = w2.y / v.y;
                    }
                    if (t0 > t1) {
                        double t = t0;
                        t0 = t1;
                        t1 = t;
                    }
                    if ((t0 > 1.0D) || (t1 < 0.0D)) {
                        i = 0;
                    } else {
                        if (t0 < 0.0D) {
                            t0 = 0.0D;
                        }
                        if (t1 > 1.0D) {
                            t1 = 1.0D;
                        }
                        // Overlap shrank to one parameter, so the segments only touch end to end.
                        if ( t0 == t1) {

                            out0.x = s.p1.x + v.x * t0;
                            out0.y = (s.p1.y + v.y * t0);
                            i = 1;
                        } else {

                            out0.x = (s.p1.x + v.x * t0);
                            out0.y = (s.p1.y + v.y * t0);
                            out1.x = (s.p1.x + v.x * t1);
                            out1.y = (s.p1.y + v.y * t1);
                            i = 2;
                        }
                    }
                }
            } else {
                i = 0;
            }
        } else {
        	// sI is the crossing parameter along this segment and tI along s; both must lie in
        	// [0,1] (endpoints included) for the crossing to be on both segments. The point is
        	// built from sI on this segment.
        	sI = v.perpProduct(w) / d;
            if ((sI < 0.0D) || (sI > 1.0D)) {
                i = 0;
            } else {
                tI = u.perpProduct(w) / d;
                if ((tI < 0.0D) || (tI > 1.0D)) {
                    i = 0;
                } else {
                	out0.x = (this.p1.x + u.x * sI);
                	out0.y = (this.p1.y + u.y * sI);
                    i = 1;
                }
            }
        }
        return i;
    }

    /**
     * True only for a proper crossing: each segment's endpoints must lie strictly on opposite
     * sides of the other. A zero product, from touching or collinear endpoints, gives false.
     * Unlike the static isIntersect, no tolerance is applied to the side values.
     */
    public boolean isIntersect(GESegment2D s) {
        boolean ret = false;
        double lsign = isLeft(s.p1);
        double rsign = isLeft(s.p2);
        if (!(lsign * rsign >= 0.0D)) {
            lsign = s.isLeft(this.p1);
            rsign = s.isLeft(this.p2);
            if (!(lsign * rsign >= 0.0D)) {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * Signed perpendicular distance from p to the infinite line through the segment. With
     * p1=(0,0), p2=(2,0) and p=(0,1), it gives (0*0 - 1*2)/2 = -1, so the sign is negative on the
     * side where isLeft is positive.
     */
    public double distanceFromPoint(Point2D p) {
        double dx = this.p2.x - this.p1.x;
        double dy = this.p2.y - this.p1.y;
        double dist = ((p.x - this.p1.x) * dy - (p.y - this.p1.y) * dx) / Math.sqrt(dx * dx + dy * dy);
        return dist;
    }

    /**
     * Liang-Barsky clip against the box l <= x <= r, t <= y <= b: u1 and u2 start as the full
     * parameter range [0,1] and each boundary test narrows it. On success the endpoints are moved
     * in place and true is returned; on rejection the segment is left unchanged. Example:
     * (-1,0)-(1,0) against l=0, t=-1, r=2, b=1: the left test gives u1=0.5, so p1 becomes (0,0).
     */
    public boolean getClip(double l, double t, double r, double b) {
        Ref<Double> u1 = new Ref<Double>();
        Ref<Double> u2 = new Ref<Double>();
        double dx = this.p2.x - this.p1.x;
        double dy = this.p2.y - this.p1.y;
        u1.set(0.0D);
        u2.set(1.0D);
        boolean bRet;
        if ((clipTest(-dx, this.p1.x - l, u1, u2)) && (clipTest(dx, r - this.p1.x, u1, u2)) && (clipTest(-dy, this.p1.y - t, u1, u2)) && (clipTest(dy, b - this.p1.y, u1, u2))) {
            // p2 is moved first because its new position is computed from the still-unmoved p1; dx
            // and dy were captured before either change.
            if (u2.get() < 1.0D) {
                this.p2.x = (this.p1.x + u2.get() * dx);
                this.p2.y = (this.p1.y + u2.get() * dy);
            }
            if (u1.get() > 0.0D) {
                this.p1.x = (this.p1.x + u1.get() * dx);
                this.p1.y = (this.p1.y + u1.get() * dy);
            }

            bRet = true;
        }
        else
        {
        	bRet = false;
        }
        return bRet;
    }

    public boolean getClip(Rect2D rc) {
        return getClip(rc.left, rc.top, rc.right, rc.bottom);
    }

    /**
     * Trims the segment in place to the part inside the circle, or returns false and leaves it
     * unchanged if the segment never comes within r of c. Coordinates are shifted so c is the
     * origin, then the standard line-circle formula gives the two points I1 and I2 where the
     * infinite line meets the circle.
     */
    public boolean getCircleClip(Point2D c, double r) {
        double r2;
        double dr;
        double D2;
        double D;
        double t2;
        double t1;
        // The earlier check ensures the line is within r of c, so r2*dr2 - D2 below is not
        // negative apart from rounding.
        if (!isCircleClip(c, r)) {
            return false;
        }
        GEPoint2D I1 = new GEPoint2D();
        GEPoint2D I2 = new GEPoint2D();
        double x1 = this.p1.x - c.x;
        double y1 = this.p1.y - c.y;
        double x2 = this.p2.x - c.x;
        double y2 = this.p2.y - c.y;
        double dx = x2 - x1;
        double dy = y2 - y1;
        dr = Math.sqrt(dx * dx + dy * dy);
        double dr2 = dr * dr;
        int sgn;
        if (dy < 0.0D) {
            sgn = -1;
        } else {
            sgn = 1;
        }

        D = x1 * y2 - x2 * y1;
        D2 = D * D;
        r2 = r * r;
        double SQRT = Math.sqrt(r2 * dr2 - D2);
        I1.x = (c.x + (D * dy + sgn * dx * SQRT) / dr2);
        I1.y = (c.y + (-D * dx + Math.abs(dy) * SQRT) / dr2);
        I2.x = (c.x + (D * dy - sgn * dx * SQRT) / dr2);
        I2.y = (c.y + (-D * dx - Math.abs(dy) * SQRT) / dr2);
        // I1 and I2 are turned into parameters along p1->p2 using a nonzero component of u, then
        // ordered. Only ends that lie outside the circle (t2 < 1, t1 > 0) are pulled in, and p2 is
        // moved before p1 for the same reason as in getClip.
        GEVector2D u = this.p2.subtract(this.p1);
        GEVector2D v = I1.subtract(this.p1);
        GEVector2D w = I2.subtract(this.p1);
        if (u.x != 0.0D) {
            t1 = v.x / u.x;
            t2 = w.x / u.x;
        } else {
            t1 = v.y / u.y;
            t2 = w.y / u.y;
        }
        if (t1 > t2) {
            double t = t1;
            t1 = t2;
            t2 = t;
        }
        if (t2 < 1.0D) {
            this.p2.x = (this.p1.x + u.x * t2);
            this.p2.y = (this.p1.y + u.y * t2);
        }
        if (t1 > 0.0D) {
            this.p1.x = (this.p1.x + u.x * t1);
            this.p1.y = (this.p1.y + u.y * t1);
        }
        return true;
    }

    /**
     * Runs the same four Liang-Barsky tests as getClip but only reports whether some part of the
     * segment lies in the box; the segment is not changed.
     */
    public boolean isClip(double l, double t, double r, double b) {
        Ref<Double> u1 = new Ref<Double>();
        Ref<Double> u2 = new Ref<Double>();
        double dx = this.p2.x - this.p1.x;
        double dy = this.p2.y - this.p1.y;
        u1.set(0.0D);
        u2.set(1.0D);
        return (clipTest(-dx, this.p1.x - l, u1, u2)) && (clipTest(dx, r - this.p1.x, u1, u2)) && (clipTest(-dy, this.p1.y - t, u1, u2)) && (clipTest(dy, b - this.p1.y, u1, u2));
    }

    public boolean isClip(Rect2D rc) {
        return isClip(rc.left, rc.top, rc.right, rc.bottom);
    }

    public boolean isCircleClip(Point2D p, double r) {
        return isCircleClip(p.x, p.y, r);
    }

    /**
     * The centre takes p1's distance strategy so that the distance to the closest point uses the
     * same measure as the segment. The test includes the boundary: a distance exactly r counts.
     */
    public boolean isCircleClip(double cx, double cy, double r) {
            GEPoint2D c = new GEPoint2D(cx, cy);
            c.setDistance(this.p1.mDistance);
            GEPoint2D closest = closestPoint(c);
            double d = c.distance(closest);
            return d <= r;
    }

    /**
     * True when this segment comes within r of s. First it checks each endpoint against the other
     * segment with circle tests; failing that, it checks for a proper crossing of either copy of s
     * offset by r to each side. Both offsets are built only when needed.
     */
    public boolean isBufferClip(GESegment2D s, double r) {
        boolean bRet = (isCircleClip(s.p1, r)) || (isCircleClip(s.p2, r)) || (s.isCircleClip(this.p1, r)) || (s.isCircleClip(this.p2, r));
        if (!bRet) {
            GESegment2D sl = s.paraFromLeft(r);
            bRet = isIntersect(sl);
            if (!bRet) {
                GESegment2D sr = s.paraFromRight(r);
                bRet = isIntersect(sr);
            }
        }
        return bRet;
    }

    /**
     * Parameter of p's perpendicular projection on the line: 0 at p1, 1 at p2, outside [0,1]
     * beyond the ends. Example: p1=(0,0), p2=(4,0), p=(1,3) gives (1*4 + 3*0)/16 = 0.25. It
     * returns 0 when p equals either endpoint, including p2.
     */
    public double projectFactor(GEPoint2D p) {
        double d = 0.0D;
        if ((!p.isEquals(this.p1)) && (!p.isEquals(this.p2))) {
            double dx = this.p2.x - this.p1.x;
            double dy = this.p2.y - this.p1.y;
            double len2 = dx * dx + dy * dy;
            d = ((p.x - this.p1.x) * dx + (p.y - this.p1.y) * dy) / len2;
        } else {
            d = 0.0D;
        }
        return d;
    }

    public GEPoint2D projectPoint(GEPoint2D p) {
        GEPoint2D retP;
        // When p equals an endpoint the same p object is returned; otherwise a new point is built
        // from projectFactor.
        if ((p.isEquals(this.p1)) || (p.isEquals(this.p2))) {
            retP = p;
        } else {
            retP = new GEPoint2D();
            double r = projectFactor(p);
            retP.x = (this.p1.x + (this.p2.x - this.p1.x) * r);
            retP.y = (this.p1.y + (this.p2.y - this.p1.y) * r);
        }
        return retP;
    }

    /**
     * Projects p when the factor is strictly inside (0,1); otherwise it picks the nearer endpoint,
     * with a tie going to p2. An endpoint result is the segment's own p1 or p2 object, not a copy,
     * so changing the returned point moves the segment. If p equals p2, the factor is 0, and the
     * distance test then still picks p2.
     */
    public GEPoint2D closestPoint(GEPoint2D p) {
        GEPoint2D d;
        double d0;
        double d1;
        double factor = projectFactor(p);
        if ((factor > 0.0D) && (factor < 1.0D)) {
            d = projectPoint(p);
        } else {
         d0 = this.p1.distance(p);
         d1 = this.p2.distance(p);
            if (d0 < d1) {
                d = this.p1;
            } else {
                d = this.p2;
            }
        }
        return d;
    }

    public GEPoint2D closestPoint(Point2D p) {
        GEPoint2D d;
        double d0;
        double d1;
        // A plain Point2D is wrapped in a new GEPoint2D so the projectFactor and projectPoint
        // overloads that take GEPoint2D can be used.
        GEPoint2D gp = (p instanceof GEPoint2D) ? (GEPoint2D)p : new GEPoint2D(p.x, p.y);
        double factor = projectFactor(gp);
        if ((factor > 0.0D) && (factor < 1.0D)) {
            d = projectPoint(gp);
        } else {
            d0 = this.p1.distance(p);
            d1 = this.p2.distance(p);
            if (d0 < d1) {
                d = this.p1;
            } else {
                d = this.p2;
            }
        }
        return d;
    }

    /**
     * Same segment ignoring direction: endpoints may match in either order.
     */
    public boolean isEqualsTopo(GESegment2D s) {
        boolean ret = ((this.p1.isEquals(s.p1)) && (this.p2.isEquals(s.p2))) || ((this.p1.isEquals(s.p2)) && (this.p2.isEquals(s.p1)));


        return ret;
    }

    /**
     * Same segment with direction: p1 must match p1 and p2 must match p2.
     */
    public boolean isEqualsAbs(GESegment2D s) {
    	boolean ret = ((this.p1.isEquals(s.p1)) && (this.p2.isEquals(s.p2)));


        return ret;
    }

    /**
     * orthoPoints offsets each endpoint by the segment's own length perpendicular to it, and f = h
     * / length scales that to h. Example: (0,0)-(2,0) with h=1 gives f=0.5, outSL=(0,1)-(2,1) and
     * outSR=(0,-1)-(2,-1). The left side is the one where isLeft is positive. The output segments
     * are written in place, so they must already have points.
     */
    public void parallelSegments(double h, GESegment2D outSL, GESegment2D outSR) {
        double d = this.p1.distance(this.p2);

        double f = h / d;
        GEPoint2D SLP = new GEPoint2D();
        GEPoint2D ELP = new GEPoint2D();
        GEPoint2D SRP = new GEPoint2D();
        GEPoint2D ERP = new GEPoint2D();
        orthoPoints(SLP, SRP, ELP, ERP);

        outSL.p1.x = (this.p1.x + (SLP.x - this.p1.x) * f);
        outSL.p1.y = (this.p1.y + (SLP.y - this.p1.y) * f);
        outSL.p2.x = (this.p2.x + (ELP.x - this.p2.x) * f);
        outSL.p2.y = (this.p2.y + (ELP.y - this.p2.y) * f);

        outSR.p1.x = (this.p1.x + (SRP.x - this.p1.x) * f);
        outSR.p1.y = (this.p1.y + (SRP.y - this.p1.y) * f);
        outSR.p2.x = (this.p2.x + (ERP.x - this.p2.x) * f);
        outSR.p2.y = (this.p2.y + (ERP.y - this.p2.y) * f);
    }

    /**
     * Same offset as the left result of parallelSegments, returned as a new segment at distance h
     * on the side where isLeft is positive.
     */
    public GESegment2D paraFromLeft(double h) {
        double d = this.p1.distance(this.p2);
        double f = h / d;
        GESegment2D s = new GESegment2D();
        GEPoint2D SLP = new GEPoint2D();
        GEPoint2D ELP = new GEPoint2D();
        GEPoint2D SRP = new GEPoint2D();
        GEPoint2D ERP = new GEPoint2D();
        orthoPoints(SLP, SRP, ELP, ERP);
        s.p1.x = (this.p1.x + (SLP.x - this.p1.x) * f);
        s.p1.y = (this.p1.y + (SLP.y - this.p1.y) * f);
        s.p2.x = (this.p2.x + (ELP.x - this.p2.x) * f);
        s.p2.y = (this.p2.y + (ELP.y - this.p2.y) * f);

        return s;
    }

    /**
     * Mirror of paraFromLeft: a new segment offset by h on the side where isLeft is negative.
     */
    public GESegment2D paraFromRight(double h) {
        double d = this.p1.distance(this.p2);
        double f = h / d;
        GESegment2D s = new GESegment2D();
        GEPoint2D SLP = new GEPoint2D();
        GEPoint2D ELP = new GEPoint2D();
        GEPoint2D SRP = new GEPoint2D();
        GEPoint2D ERP = new GEPoint2D();
        orthoPoints(SLP, SRP, ELP, ERP);
        s.p1.x = (this.p1.x + (SRP.x - this.p1.x) * f);
        s.p1.y = (this.p1.y + (SRP.y - this.p1.y) * f);
        s.p2.x = (this.p2.x + (ERP.x - this.p2.x) * f);
        s.p2.y = (this.p2.y + (ERP.y - this.p2.y) * f);
        return s;
    }
    
    /**
     * Copies the coordinates of s into this segment's existing points and returns this so calls
     * can be chained.
     */
    protected GESegment2D copy(GESegment2D s)
    {
    	this.p1.setPoint(s.p1);
    	this.p2.setPoint(s.p2);
    	return this;
    }
    // Liang-Barsky clipping test for one boundary
    private boolean clipTest(double p, double q, Ref<Double> u1, Ref<Double> u2) {
        boolean retVal = true;
        double r;
        if (p < 0.0D) {
        	r = q / p;
            if (r > u2.get()) {
                retVal = false;
            } else if (r > u1.get()) {
                u1.set(r);
            }
        } else if (p > 0.0D) {
        	r = q / p;
            if (r < u1.get()) {
                retVal = false;
            } else if (r < u2.get()) {
                u2.set(r);
            }
        } else if (q < 0.0D) {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Rotates the direction (dx, dy) by +90 degrees to (-dy, dx) for the left points and by -90
     * degrees for the right points. The offset length equals the segment length, which callers
     * scale.
     */
    private void orthoPoints(Point2D SLP, Point2D SRP, Point2D ELP, Point2D ERP) {
        double dx = this.p2.x - this.p1.x;
        double dy = this.p2.y - this.p1.y;
        SLP.x = (this.p1.x - dy);
        SLP.y = (this.p1.y + dx);
        ELP.x = (this.p2.x - dy);
        ELP.y = (this.p2.y + dx);
        SRP.x = (this.p1.x + dy);
        SRP.y = (this.p1.y - dx);
        ERP.x = (this.p2.x + dy);
        ERP.y = (this.p2.y - dx);
    }
    
    
    
    /**
     * Treats both segments as infinite lines. It returns 0 for distinct parallel lines, 2 for
     * collinear lines or when either segment is a point (no point is written), and 1 otherwise. In
     * that last case out holds the crossing, which may lie outside both segments because sI is not
     * range-checked.
     */
    public static int lineIntersect(GESegment2D s1, GESegment2D s2, GEPoint2D out)
	{
		GEVector2D   u = s1.p2.subtract(s1.p1);
	    GEVector2D   v = s2.p2.subtract(s2.p1);
	    GEVector2D   w = s1.p1.subtract(s2.p1);
	    
	    double     d = u.perpProduct(v);
	    double     d1,d2;

	    // test if  they are parallel (includes either being a point)
	    if (Math.abs(d) < 2.220446049250313e-16) {          // S1 and S2 are parallel
	        d1 = u.perpProduct(w);
	        d2 = v.perpProduct(w);
	        if (d1 != 0 || d2 != 0)                    // they are not collinear
	            return 0;                        // no intersect
	        return 2;                            // they are collinear or degenerate
	    }

	    // the lines are skew and intersect in a point
	    // get the intersect parameter for S1
	    double     sI = v.perpProduct(w) / d;

	    out.x = s1.p1.x + (u.x * sI);                  // compute S1 intersect point
	    out.y = s1.p1.y + (u.y * sI);
	    return 1;
	}
	
    public static boolean lineIntersectX(GESegment2D s1, GESegment2D s2, Point2D out)
	{
		return lineIntersectX(s1.p1, s1.p2, s2.p1, s2.p2, out);
	}
		
    /**
     * The coordinate overload reports through Ref holders; out is written only on success.
     */
    public static boolean lineIntersectX(Point2D p1, Point2D p2, Point2D p3, Point2D p4, Point2D out)
	{
		Ref<Double> x = new Ref<Double>();
		Ref<Double> y = new Ref<Double>();
		boolean bRet = lineIntersectX(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y, x, y);
		if(bRet)
		{
			out.x = x.get();
			out.y = y.get();
		}
		return bRet;
	}
	/**
	 * Finds a crossing by rotating the plane so A-B lies along the +x axis from the origin; C-D
	 * then crosses the line exactly where its rotated y changes sign. Returns false for
	 * zero-length segments and for any shared endpoint.
	 */
	public static boolean lineIntersectX(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, Ref<Double> x, Ref<Double> y) 
	{
		if ((x1 == x2 && y1 == y2) || (x3 == x4 && y3 == y4)) 
		{
    	    return false;
    	}

    	// Weed out shared or common endpoints
    	if ((x1 == x3 && y1 == y3) || (x2 == x3 && y2 == y3) || (x1 == x4 && y1 == y4) || (x2 == x4 && y2 == y4)) 
    	{
    	 	return false;
    	}

    	double bX = x2 - x1;
    	double bY = y2 - y1;
    	double cX = x3 - x1;
    	double cY = y3 - y1;
    	double dX = x4 - x1;
    	double dY = y4 - y1;
    	double distAB = Math.sqrt(bX*bX + bY*bY);

    	// Rotate line
    	double theCos = bX/distAB;
    	double theSin = bY/distAB;

    	double newX = cX*theCos+ cY*theSin;
    	cY = cY*theCos - cX*theSin;
    	cX = newX;

    	newX = dX*theCos + dY*theSin;
    	dY = dY*theCos - dX*theSin;
    	dX = newX;

    	// Fail if segment C-D doesn't cross line A-B
    	if ((cY < 0 && dY < 0) || (cY >= 0 && dY >= 0)) 
    	{
    	 	return false;
    	}

    	// Discover the position of the intersection point along line A-B
    	double ABpos = dX + (cX - dX) * dY / (dY - cY);

    	// Fail if segment C-D crosses line A-B outside of segment A-B
    	if (ABpos<0 || ABpos>distAB) 
    	{
    	 	return false;
    	}

    	// Apply the discovered position to line A-B in the original coordinate system
    	x.set(x1+ABpos*theCos);
    	y.set(y1+ABpos*theSin);

		return true;
	}

    /**
     * Same formula as the instance distanceFromPoint, but the absolute value makes the result
     * unsigned.
     */
    public static double distanceFromPoint(GESegment2D s, GEPoint2D p)
	{
		double dx = s.p2.x - s.p1.x;
		double dy = s.p2.y - s.p1.y;
		double d = ((p.x - s.p1.x) * dy - (p.y - s.p1.y)*dx) / Math.sqrt((dx*dx + dy*dy));
		return Math.abs(d);
	}
    
    /**
     * Static form of the instance intersect with s1 in the role of this: the same return counts,
     * parameters and output rules.
     */
    public static int intersect(GESegment2D s1, GESegment2D s2, GEPoint2D out0, GEPoint2D out1) {
        double d2;
        double d1;
        double sI;
        double tI;
        int i = 0;
        GEVector2D u = s1.p2.subtract(s1.p1);
        GEVector2D v = s2.p2.subtract(s2.p1);
        GEVector2D w = s1.p1.subtract(s2.p1);
        double d = u.perpProduct(v);
        if (Math.abs(d) < 2.220446049250313e-16) {
            d1 = u.perpProduct(w);
            d2 = v.perpProduct(w);
            if ((d1 == 0.0D) && (d2 == 0.0D)) {
                double du = u.multiply(u);
                double dv = v.multiply(v);
                if ((du == 0.0D) && (dv == 0.0D)) {
                    if (!s1.p1.isEquals(s2.p1)) {
                        i = 0;
                    } else {
                        out0.setPoint(s1.p1);
                        i = 1;
                    }
                } else if (du == 0.0D) {
                    if (!s2.isInSegment(s1.p1)) {
                        i = 0;
                    } else {
                        out0.setPoint(s1.p1);
                        i = 1;
                    }
                } else if (dv == 0.0D) {
                    if (!s1.isInSegment(s2.p1)) {
                        i = 0;
                    } else {
                        out0.setPoint(s2.p1);
                        i = 1;
                    }
                } else {
                    GEVector2D w2 = s1.p2.subtract(s2.p1);
                    double t1;
                    double t0;
                    if (v.x != 0.0D) {
                        t0 = w.x / v.x;
                        t1 = w2.x / v.x;
                    } else {
                        t0 = w.y / v.y;
                        t1 = w2.y / v.y;
                    }
                    if (t0 > t1) {
                        double t = t0;
                        t0 = t1;
                        t1 = t;
                    }
                    if ((t0 > 1.0D) || (t1 < 0.0D)) {
                        i = 0;
                    } else {
                        if (t0 < 0.0D) {
                            t0 = 0.0D;
                        }
                        if (t1 > 1.0D) {
                            t1 = 1.0D;
                        }
                        if ( t0 == t1) {
                        	out0.x = (s2.p1.x + v.x * t0);
                        	out0.y = (s2.p1.y + v.y * t0);
                            i = 1;
                        } else {
                        	out0.x = (s2.p1.x + v.x * t0);
                        	out0.y = (s2.p1.y + v.y * t0);
                        	out1.x = (s2.p1.x + v.x * t1);
                        	out1.y = (s2.p1.y + v.y * t1);
                            i = 2;
                        }
                    }
                }
            } else {
                i = 0;
            }
        } else {
        	sI = v.perpProduct(w) / d;
            if ((sI < 0.0D) || (sI > 1.0D)) {
                i = 0;
            } else {
            	tI = u.perpProduct(w) / d;
                if ((tI < 0.0D) || (tI > 1.0D)) {
                    i = 0;
                } else {
                    out0.x = (s1.p1.x + u.x * sI);
                    out0.y = (s1.p1.y + u.y * sI);
                    i = 1;
                }
            }
        }
        return i;
    }
    
    /**
     * Proper-crossing test like the instance isIntersect, but side values under about 2.2e-16 are
     * snapped to 0. A nearly collinear endpoint then counts as on the line, which gives a zero
     * product and a false result.
     */
    public static boolean isIntersect(GESegment2D s1, GESegment2D s2) {
        boolean ret = false;
        double lsign = s1.isLeft(s2.p1);
        double rsign = s1.isLeft(s2.p2);
        if(Math.abs(lsign) < 2.220446049250313e-16)
        	lsign = 0.0D;
        if(Math.abs(rsign) < 2.220446049250313e-16)
        	rsign = 0.0D;
        if (!(lsign * rsign >= 0.0D))
        {
            lsign = s2.isLeft(s1.p1);
            rsign = s2.isLeft(s1.p2);
            if(Math.abs(lsign) < 2.220446049250313e-16)
            	lsign = 0.0D;
            if(Math.abs(rsign) < 2.220446049250313e-16)
            	rsign = 0.0D;
            if (!(lsign * rsign >= 0.0D)) {
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * Looser test: a product must be strictly positive to rule out an intersection, so touching,
     * an endpoint on the other segment's line, or all four points collinear all return true.
     */
    public static boolean isIntersect1(GESegment2D s1, GESegment2D s2) {
        boolean ret = false;
        double lsign = s1.isLeft(s2.p1);
        double rsign = s1.isLeft(s2.p2);
        if (!(lsign * rsign > 0.0D))
        {
            lsign = s2.isLeft(s1.p1);
            rsign = s2.isLeft(s1.p2);
            if (!(lsign * rsign > 0.0D)) {
                ret = true;
            }
        }
        return ret;
    }
}
