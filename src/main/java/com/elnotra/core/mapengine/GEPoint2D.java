/*
 * Two-dimensional point with distance tests, arithmetic against GEVector2D and scalars, an
 * orientation test and two lexicographic orderings. Instance methods taking a vector or a scalar
 * change this point in place, while the static forms build a new point or vector and leave their
 * arguments untouched.
 */
package com.elnotra.core.mapengine;

public class GEPoint2D extends Point2D {
	static public final String TAG = "GEPoint2D";

	public GEPoint2D() {
	}

	public GEPoint2D(double x, double y) {
		super(x, y);
	}

	public GEPoint2D(Point2D pt) {
		super(pt);
	}

	/**
	 * Compares squared distance with r squared, so no square root is taken; (3,4) against centre
	 * (0,0) with r 5 gives 9+16-25 = 0, which counts as inside.
	 */
	public boolean isInCircle(final GEPoint2D c, double r) {
		return ((x - c.x) * (x - c.x) + (y - c.y) * (y - c.y) - r * r) <= 0.00;
	}

	/**
	 * Box test: each axis difference must be at most r, so (3,4) is near (0,0) for r 4 even though
	 * its distance is 5.
	 */
	public boolean isNear(final GEPoint2D pt, double r) {
		if (Math.abs(x - pt.x) > r)
			return false;

		if (Math.abs(y - pt.y) > r)
			return false;

		return true;
	}

	/**
	 * Same test as isInCircle but strict, so the boundary case (3,4), centre (0,0), r 5 returns
	 * false.
	 */
	public boolean isCircleNear(final GEPoint2D c, double r) {
		return ((x - c.x) * (x - c.x) + (y - c.y) * (y - c.y) - r * r) < 0.00;
	}

	public boolean isEquals(final GEPoint2D pt) {
		return equals(pt);
	}

	@Override
	public boolean equals(Object obj) {
		GEPoint2D pt = (GEPoint2D) obj;
		// Exact coordinate equality with no tolerance.
		return x == pt.x && y == pt.y;
	}

	public void add(final GEVector2D v) {
		x += v.x;
		y += v.y;
	}

	public void subtract(final GEVector2D v) {
		x -= v.x;
		y -= v.y;
	}

	public GEVector2D subtract(final GEPoint2D pt) {
		GEVector2D v = new GEVector2D();
		v.x = x - pt.x;
		v.y = y - pt.y;
		return v;
	}

	public GEVector2D subtract(final Point2D pt) {
		GEVector2D v = new GEVector2D();
		v.x = x - pt.x;
		v.y = y - pt.y;
		return v;
	}

	public void multiply(double c) {
		x *= c;
		y *= c;
	}

	public void divide(double c) {
		x /= c;
		y /= c;
	}

	/**
	 * Cross product of from minus origin and to minus origin: positive when to lies
	 * counterclockwise of from around origin in y-up axes, negative when clockwise, zero when
	 * collinear; origin (0,0), from (1,0), to (0,1) gives 1.
	 */
	static public double isLeft(final GEPoint2D origin, final GEPoint2D from, final GEPoint2D to) {
		return ((from.x - origin.x) * (to.y - origin.y) - (to.x - origin.x) * (from.y - origin.y));
	}

	static public double isLeft(final Point2D origin, final Point2D from, final Point2D to) {
		return ((from.x - origin.x) * (to.y - origin.y) - (to.x - origin.x) * (from.y - origin.y));
	}

	/**
	 * Orders by x first and by y only on equal x, returning -1, 0 or 1; YXOrder swaps the
	 * priority.
	 */
	static public int XYOrder(final GEPoint2D first, final GEPoint2D second) {
		if (first.x > second.x)
			return 1;

		if (first.x < second.x)
			return -1;

		if (first.y > second.y)
			return 1;

		if (first.y < second.y)
			return -1;

		return 0; // both points are equal
	}

	static public int YXOrder(final GEPoint2D first, final GEPoint2D second) {
		if (first.y > second.y)
			return 1;

		if (first.y < second.y)
			return -1;

		if (first.x > second.x)
			return 1;

		if (first.x < second.x)
			return -1;

		return 0; // both points are equal
	}

	static public GEPoint2D add(final GEPoint2D q, final GEVector2D v) {
		GEPoint2D p = new GEPoint2D();
		p.x = q.x + v.x;
		p.y = q.y + v.y;
		return p;
	}

	static public GEVector2D subtract(final GEPoint2D p1, final GEPoint2D p2) {
		GEVector2D v = new GEVector2D();
		v.x = p1.x - p2.x;
		v.y = p1.y - p2.y;

		return v;
	}

	static public GEPoint2D subtract(final GEPoint2D q, final GEVector2D v) {
		GEPoint2D p = new GEPoint2D();
		p.x = q.x - v.x;
		p.y = q.y - v.y;
		return p;
	}

	static public GEPoint2D multiply(final GEPoint2D q, double c) {
		GEPoint2D p = new GEPoint2D();
		p.x = q.x * c;
		p.y = q.y * c;
		return p;
	}

	static public GEPoint2D multiply(double c, final GEPoint2D q) {
		GEPoint2D p = new GEPoint2D();
		p.x = q.x * c;
		p.y = q.y * c;
		return p;
	}

	static public GEPoint2D divide(final GEPoint2D q, double c) {
		GEPoint2D p = new GEPoint2D();
		p.x = q.x / c;
		p.y = q.y / c;
		return p;
	}
}
