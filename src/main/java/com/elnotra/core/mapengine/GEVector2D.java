package com.elnotra.core.mapengine;

/**
 * Vector arithmetic on top of GEPoint2D's x and y. The instance methods mutate this vector; the
 * static ones return a new vector.
 */
public class GEVector2D extends GEPoint2D{
	
	public static final String TAG = "GEVector2D";
	
	public GEVector2D() {
	
	}
	
	public GEVector2D(final GEVector2D v) {
		super(v.x, v.y);
	}
	
	public GEVector2D(double x, double y) {
		super(x, y);
	}
	
	public void destroy() {
	}
	
	/*
	 * Assign following (x, y) to the vector.
	 */
	public void setVector(double x, double y) {
		this.x = x;
		this.y = y;
	}
	
	/*
	 * Assign v to the current one.
	 */
	public void setVector(final GEVector2D v) {
		x = v.x;
		y = v.y;
	}
	
	/*
	 * Make negative current vector.
	 */
	public void negative() {
		x = -x;
		y = -y;
	}
	
	/*
	 * Compute the perpendicular vector of the vector v.
	 * The result vector is result of the rotation of 90 degree 
	 */
	public void perp(final GEVector2D v) {
		// v.x is saved first because v may be this vector itself. Example: (1, 0) becomes (0, 1),
		// a counterclockwise rotation.
		double vx = v.x;
		x = -v.y;
		y = vx;
	}
	
	/*
	 * Addtion.
	 */
	@Override
	public void add(final GEVector2D v) {
		x += v.x;
		y += v.y;
	}
	
	/*
	 * Subtraction.
	 */
	@Override
	public void subtract(final GEVector2D v) {
		x -= v.x;
		y -= v.y;
	}
	
	/*
	 * Scale.
	 */
	@Override
	public void multiply(double c) {
		x *= c;
		y *= c;
	}
	
	/*
	 * Dot product.
	 */
	public double multiply(final GEVector2D v) {
		return (x * v.x + y * v.y);
	}
	
	/*
	 * Divide.
	 */
	@Override
	public void divide(double c) {
		// Dividing by 0 yields infinities or NaN, not an exception.
		x /= c;
		y /= c;
	}
	
	/*
	 * Perp dot.
	 */
	public double perpProduct(final GEVector2D v) {
		// Positive when v lies counterclockwise from this vector. Example: (1, 0) and (0, 1) give
		// 1.
		return (x * v.y - y * v.x);
	}
	
	/*
	 * Compute and assign norm vector from current vector.
	 * Norm = this / this.length();
	 */
	public void normalize() {
		double ln = Math.sqrt(x * x + y * y);
		// A zero vector is left as (0, 0) instead of becoming NaN.
		if (ln != 0) {
			x /= ln;
			y /= ln;
		}
	}
	
	/*
	 * Get length.
	 */
	public double length() {
		return Math.sqrt(x * x + y * y);
	}
	
	/*
	 * The square of length.
	 */
	public double length2() {
		return (x * x + y * y);
	}
	
	/*
	 * The square of length.
	 */
	public static double length2(final GEVector2D v) {
		return (v.x * v.x + v.y * v.y);
	}
	
	/*
	 * The length.
	 */
	public static double length(final GEVector2D v) {
		return Math.sqrt(v.x * v.x + v.y * v.y);
	}
	
	/*
	 * Get the angle between two vector. The result radian.
	 * The result is in range of [0, PI].
	 */
	public static double alpha(final GEVector2D v, final GEVector2D w) {
		// If either vector has zero length, L is 0 and the result is NaN.
		double L = v.length() * w.length();
		double V = v.multiply(w);
		return Math.acos(V / L);
	}
	
	public static GEVector2D multiply(double c, final GEVector2D v) {
		// Works on a copy, so v is left unchanged.
		GEVector2D w = new GEVector2D(v);
		w.multiply(c);
		return w;
	}
	
	public static GEVector2D multiply(final GEVector2D v, double c) {
		GEVector2D w = new GEVector2D(v);
		w.multiply(c);
		return w;
	}
	
	public static GEVector2D divide(final GEVector2D v, double c) {
		GEVector2D w = new GEVector2D(v);
		w.divide(c);
		return w;
	}
	
	public static GEVector2D add(final GEVector2D v, final GEVector2D w) {
		GEVector2D u = new GEVector2D(v);
		u.add(w);
		return u;
	}
	
	public static GEVector2D subtract(final GEVector2D v, final GEVector2D w) {
		GEVector2D u = new GEVector2D(v);
		u.subtract(w);
		return u;
	}
	
}
