/*
 * Holds a mutable 2D point whose distance and ordering can be swapped out. Each constructor
 * installs the planar Euclidean IDistance, while the static distance helpers always use the
 * spherical DistanceEarth, which reads y as latitude and x as longitude in degrees. Sorting goes
 * through compareTo, which calls compare; compare uses a caller-set ICompare when one is present,
 * and otherwise compares MemoryBuffers built from the coordinates. Both nested point types
 * override compare to order by their d field alone.
 */
package com.elnotra.core.mapengine;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.ds.MemoryBuffer;

public class Point2D implements Comparable<Point2D> {

    public static final String TAG = "Point2D";
    /**
     * Byte size of a point as packed by compare: two 8-byte doubles.
     */
    public static final int SIZE = 16;

    //point architecture
    public double x;
    public double y;

    /**
     * Every constructor sets this to a planar distance; setting it to null makes both instance
     * distance methods return 0.
     */
    protected IDistance mDistance = null;
    /**
     * Null by default, which selects the byte-buffer comparison in compare.
     */
    protected ICompare<Point2D> mCompare = null;


    public interface IDistance {
        double onDistance(Point2D p1, Point2D p2);
    }

    public Point2D() {
        x = 0;
        y = 0;

        mDistance = newDistancePlance();
    }

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;

        mDistance = newDistancePlance();
    }

    public Point2D(Point2D pt) {
        x = pt.x;
        y = pt.y;

        mDistance = newDistancePlance();
    }

    public void setPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setPoint(Point2D pt) {
        x = pt.x;
        y = pt.y;
    }

    public void setDistance(IDistance dis) {
        this.mDistance = dis;
    }

    public void setCompare(ICompare<Point2D> compare) {
        this.mCompare = compare;
    }

    /**
     * Without a comparator, packs x then y, 8 bytes each, into a SIZE-long buffer per point and
     * returns the buffers' own compare result; with a comparator set, the coordinates are not
     * examined here at all.
     */
    public int compare(Point2D pt) {
        if (mCompare == null) {
            MemoryBuffer geBin1 = new MemoryBuffer(Point2D.SIZE);
            geBin1.append(new MemoryBuffer(x, 8));
            geBin1.append(new MemoryBuffer(y, 8));

            MemoryBuffer geBin2 = new MemoryBuffer(Point2D.SIZE);
            geBin2.append(new MemoryBuffer(pt.x, 8));
            geBin2.append(new MemoryBuffer(pt.y, 8));

            return geBin1.compare(geBin2);
        } else {
            return mCompare.compare(this, pt);
        }
    }

    public double distance(Point2D pt) {
        return mDistance == null ? 0 : mDistance.onDistance(this, pt);
    }

    public double distance(double x, double y) {
        return mDistance == null ? 0 : mDistance.onDistance(this, new Point2D(x, y));
    }

    /**
     * Always spherical, whatever distance the points carry, so the result is in metres even for
     * points that use the planar default.
     */
    public static double distance(Point2D p1, Point2D p2) {
        IDistance dis = newDistanceEarth();

        return dis.onDistance(p1, p2);
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        IDistance dis = newDistanceEarth();
        return dis.onDistance(new Point2D(x1, y1), new Point2D(x2, y2));
    }

    @Override
    public Point2D clone() {
        Point2D pt = new Point2D(x, y);
        return pt;
    }

    /**
     * Compare 2 points
     */
    public boolean isEquals(Point2D p) {
        return (x == p.x && y == p.y);
    }

    @Override
    public boolean equals(Object p) {
        return (isEquals((Point2D) p));
    }

    @Override
    public int hashCode() {
        // 0.0 and -0.0 are equal in isEquals, so both hash alike.
        long bx = Double.doubleToLongBits(x == 0 ? 0.0 : x);
        long by = Double.doubleToLongBits(y == 0 ? 0.0 : y);
        return 31 * (int) (bx ^ (bx >>> 32)) + (int) (by ^ (by >>> 32));
    }

    public String toString() {
        return (String.format("Point2D: (%f, %f)", x, y));
    }

    public static class GEIPoint2D extends GEPoint2D {
        public int i;
        public double d;

        /**
         * Orders by d alone, ignoring x, y and i; pt must be a GEIPoint2D or the cast throws
         * ClassCastException. Because compareTo calls compare, sorting these points sorts them by
         * d.
         */
        public int compare(Point2D pt) {
            GEIPoint2D ipt = (GEIPoint2D) pt;
            if (this.d < ipt.d) {
                return -1;
            } else if (this.d > ipt.d) {
                return 1;
            }
            return 0;
        }

    }

    public static class GEIJPoint2D extends GEPoint2D {
        public int i;
        public int j;
        public double d;

        public int compare(Point2D pt) {
            GEIJPoint2D ipt = (GEIJPoint2D) pt;
            if (this.d < ipt.d) {
                return -1;
            } else if (this.d > ipt.d) {
                return 1;
            }
            return 0;
        }
    }

    //default function
    public static IDistance newDistanceEarth() {
        return new DistanceEarth();
    }

    public static IDistance newDistancePlance() {
        return new DistancePlance();
    }

    /**
     * Delegates to compare, so subclass overrides and a set comparator both decide the sort order.
     */
    public int compareTo(Point2D p) {
        return this.compare(p);
    }

    //implement distance function
    public static class DistanceEarth implements IDistance {
        public double onDistance(Point2D p1, Point2D p2) {
            double db180_PI, dbPI_180;
            double dbTemp1, dbDistInRad, dbTheta, dbThetaInRad;
            double dbLat1InRad, dbLat2InRad;

            if (p1.x == p2.x && p1.y == p2.y) {
                return 0;
            }

            db180_PI = 180.0 / Math.PI;
            dbPI_180 = Math.PI / 180.0;

            // Metres per radian of central angle: radians to degrees, 60 nautical miles per
            // degree, 1.1515 statute miles per nautical mile, 1.609344 km per mile, 1000 m per km;
            // points one degree of latitude apart come out at about 111,189 m.
            dbTemp1 = 60. * db180_PI * 1.1515 * 1.609344 * 1000;

            dbLat1InRad = p1.y * dbPI_180;
            dbLat2InRad = p2.y * dbPI_180;
            dbTheta = p1.x - p2.x;
            dbThetaInRad = dbTheta * dbPI_180;

            double sinLat1 = Math.sin(dbLat1InRad);
            double sinLat2 = Math.sin(dbLat2InRad);
            double cosLat1 = Math.cos(dbLat1InRad);
            double cosLat2 = Math.cos(dbLat2InRad);
            double cosTheta = Math.cos(dbThetaInRad);
            // Spherical law of cosines: this is the cosine of the central angle between the two
            // points.
            dbDistInRad = (sinLat1 * sinLat2 + cosLat1 * cosLat2 * cosTheta);
            // Rounding can push the cosine past 1 or -1, where acos would return NaN.
            if (dbDistInRad > 1) {
                dbDistInRad = 1.0;
            }
            if (dbDistInRad < -1) {
                dbDistInRad = -1.0;
            }
            dbDistInRad = Math.acos(dbDistInRad);

            return (dbDistInRad * dbTemp1);
        }
    }

    public static class DistancePlance implements IDistance {
        public double onDistance(Point2D p1, Point2D p2) {
            // Euclidean distance in the coordinates' own units; for example (0,0) to (3,4) gives
            // 5.
            double dx = p2.x - p1.x;
            double dy = p2.y - p1.y;

            return Math.sqrt((dx * dx) + (dy * dy));
        }
    }
}
