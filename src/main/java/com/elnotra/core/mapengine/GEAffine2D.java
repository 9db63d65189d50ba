/*
 * Holds a 2D affine transform as a 3x3 matrix used with row vectors: a point (x, y, 1) multiplies
 * it from the left, so row 2 holds the translation and the third column stays 0, 0, 1 for matrices
 * built by the constructors and initialize. translate, scale, shear and the rotations each build a
 * step matrix and call multiply, which sets this = this × step, so every step applies after the
 * transform already held. transformPoint maps points through the result, and invert, clone and
 * toArray derive other forms of it.
 */
package com.elnotra.core.mapengine;

public class GEAffine2D { 
	public static final String TAG = "GEAffine2D";
	/**
	 * Public, so callers can read or change entries directly; mMat[i][j] is row i, column j.
	 */
	public double[][] mMat;
	protected final static int N = 3;
	public static final int SIZE = 8 * 3 * 3;
	
	/*================= Method constructor ============================*/

	public GEAffine2D() {
		super();
		mMat = new double[N][];
		for (int i=0; i<N; i++){
			mMat[i] = new double[N];
		}
		
		// Starts as the identity.
		for (int i=0; i<N; i++){
			for (int j=0; j<N;j++){
				if (i!=j)
					mMat[i][j] = (double)0;
				else
					mMat[i][j] = (double)1;
			}
		}
	}
	
	/**
	 * Copies all nine entries into new arrays, so later changes to either matrix leave the other
	 * alone.
	 */
	public GEAffine2D(final GEAffine2D mt) {
		super();
		mMat = new double[N][];
		for (int i=0; i<N; i++){
			mMat[i] = new double[N];
		}
		
		this.mMat[0][0] = mt.mMat[0][0];
		this.mMat[0][1] = mt.mMat[0][1];
		this.mMat[0][2] = mt.mMat[0][2];
				
		this.mMat[1][0] = mt.mMat[1][0];
		this.mMat[1][1] = mt.mMat[1][1];
		this.mMat[1][2] = mt.mMat[1][2];

		this.mMat[2][0] = mt.mMat[2][0];
		this.mMat[2][1] = mt.mMat[2][1];
		this.mMat[2][2] = mt.mMat[2][2];
	}
	
	/**
	 * A point maps to (x*m11 + y*m21 + dx, x*m12 + y*m22 + dy), with the third column fixed at 0,
	 * 0, 1.
	 */
	public GEAffine2D(final double m11, final double m12,
					  final double m21, final double m22,
					  final double dx, final double dy) {
		super();
		mMat = new double[N][];
		for (int i=0; i<N; i++){
			mMat[i] = new double[N];
		}
		
		this.mMat[0][0] = m11;
		this.mMat[0][1] = m12;
		this.mMat[0][2] = (double)0;
				
		this.mMat[1][0] = m21;
		this.mMat[1][1] = m22;
		this.mMat[1][2] = (double)0;

		this.mMat[2][0] = dx;
		this.mMat[2][1] = dy;
		this.mMat[2][2] = (double)1;
	}
	
	/*================= Method ============================*/
	public void initialize(final double m11, final double m12,
			               final double m21, final double m22,
			               final double dx,  final double dy){
		this.mMat[0][0] = m11;
		this.mMat[0][1] = m12;
		this.mMat[0][2] = (double)0;
				
		this.mMat[1][0] = m21;
		this.mMat[1][1] = m22;
		this.mMat[1][2] = (double)0;

		this.mMat[2][0] = dx;
		this.mMat[2][1] = dy;
		this.mMat[2][2] = (double)1;
	}
	
	/**
	 * Reads arr[0..5] in the order toArray writes them (m11, m12, m21, m22, dx, dy); arr needs at
	 * least six entries, and the third column is reset to 0, 0, 1.
	 */
	public void initialize(final double[] arr) {
		this.mMat[0][0] = arr[0];
		this.mMat[0][1] = arr[1];
		this.mMat[0][2] = (double)0;
				
		this.mMat[1][0] = arr[2];
		this.mMat[1][1] = arr[3];
		this.mMat[1][2] = (double)0;

		this.mMat[2][0] = arr[4];
		this.mMat[2][1] = arr[5];
		this.mMat[2][2] = (double)1;		
	}

	/**
	 * Appends a shift, e.g. an identity followed by translate(5, -2) maps (1, 1) to (6, -1).
	 */
	public void translate(final double offsetX, final double offsetY) {
		final GEAffine2D mt = new GEAffine2D(1, 0, 0, 1, offsetX, offsetY);
		this.multiply(mt);
	}

     
    /**
     * Keeps p fixed: x gains shearX*(y - p.y) and y gains shearY*(x - p.x), so points on the
     * horizontal line through p keep their x.
     */
    public void shear(final double shearX, final double shearY, final GEPoint2D p) {
    	final GEAffine2D mt = new GEAffine2D(1, shearY, shearX, 1, -p.y*shearX, -p.x*shearY);
    	this.multiply(mt);
    } 
    
    public void scale(final double scaleX, final double scaleY) {
    	final GEAffine2D mt = new GEAffine2D(scaleX, 0, 0, scaleY, 0, 0);
    	this.multiply(mt);
    }
    
    /**
     * Moving p to the origin, scaling and moving back keeps p fixed; e.g. scale(2, 2, (1, 1)) maps
     * (2, 2) to (3, 3). mt is reused through initialize between the steps.
     */
    public void scale(final double scaleX, final double scaleY, final GEPoint2D p) {
    	final GEAffine2D mt = new GEAffine2D(1, 0, 0, 1, -p.x, -p.y);
    	this.multiply(mt);
    	
    	mt.initialize(scaleX, 0, 0, scaleY, 0, 0);
    	this.multiply(mt);

    	mt.initialize(1, 0, 0, 1, p.x, p.y);
    	this.multiply(mt);
    }
    
    /**
     * angle is in degrees; the step maps (x, y) to (x cos - y sin, x sin + y cos), so rotate(90)
     * sends (1, 0) to about (0, 1), as cos of 90° comes out as a tiny nonzero value.
     */
    public void rotate(final double angle) {
    	final double rad  =  Math.toRadians(angle);
    	final double cosv =  Math.cos(rad);
    	final double sinv =  Math.sin(rad);

    	final GEAffine2D mt = new GEAffine2D(cosv, sinv, -sinv, cosv, 0, 0);
    	this.multiply(mt);
    }
    
    public void rotateAt(final double angle, final GEPoint2D p) {
    	final double rad  =  Math.toRadians(angle);
    	final double cosv =  Math.cos(rad);
    	final double sinv =  Math.sin(rad);

    	// The translation row folds moving p to the origin, rotating and moving back into one
    	// matrix; e.g. rotateAt(90, (1, 1)) maps (2, 1) to (1, 2) and leaves (1, 1) in place.
    	final GEAffine2D mt = new GEAffine2D(cosv, sinv, -sinv, cosv, p.x*(1.0 - cosv) + p.y * sinv, p.y*(1.0 - cosv) - p.x*sinv);
    	this.multiply(mt);
    }

	/**
	 * Resets to the identity, the same values the no-argument constructor sets.
	 */
	public void rest() {
		for (int i=0; i<N; i++){
			for (int j=0; j<N;j++){
				if (i!=j)
					mMat[i][j] = (double)0;
				else
					mMat[i][j] = (double)1;
			}
		}
	}
	
	/**
	 * All nine results are computed before any entry is written, since each reads old values of
	 * its whole row of this and all of mt, which may be this object itself.
	 */
	public void multiply(final GEAffine2D mt) {
		final double a00 = mMat[0][0]* mt.mMat[0][0] + mMat[0][1]* mt.mMat[1][0] + mMat[0][2]* mt.mMat[2][0];
		final double a01 = mMat[0][0]* mt.mMat[0][1] + mMat[0][1]* mt.mMat[1][1] + mMat[0][2]* mt.mMat[2][1];
		final double a02 = mMat[0][0]* mt.mMat[0][2] + mMat[0][1]* mt.mMat[1][2] + mMat[0][2]* mt.mMat[2][2];
		
		final double a10 = mMat[1][0]* mt.mMat[0][0] + mMat[1][1]* mt.mMat[1][0] + mMat[1][2]* mt.mMat[2][0];
		final double a11 = mMat[1][0]* mt.mMat[0][1] + mMat[1][1]* mt.mMat[1][1] + mMat[1][2]* mt.mMat[2][1];
		final double a12 = mMat[1][0]* mt.mMat[0][2] + mMat[1][1]* mt.mMat[1][2] + mMat[1][2]* mt.mMat[2][2];
		
		final double a20 = mMat[2][0]* mt.mMat[0][0] + mMat[2][1]* mt.mMat[1][0] + mMat[2][2]* mt.mMat[2][0];
		final double a21 = mMat[2][0]* mt.mMat[0][1] + mMat[2][1]* mt.mMat[1][1] + mMat[2][2]* mt.mMat[2][1];
		final double a22 = mMat[2][0]* mt.mMat[0][2] + mMat[2][1]* mt.mMat[1][2] + mMat[2][2]* mt.mMat[2][2];
		
		mMat[0][0] = a00;   
		mMat[0][1] = a01;
		mMat[0][2] = a02;
		
		mMat[1][0] = a10;   
		mMat[1][1] = a11;
		mMat[1][2] = a12;
		
		mMat[2][0] = a20;   
		mMat[2][1] = a21;
		mMat[2][2] = a22;
	}
	

	/**
	 * Replaces the matrix with its inverse through the adjugate: every cofactor is taken from the
	 * old entries, then signed and divided by the determinant. Only an exact zero determinant
	 * counts as singular, and then the matrix is left unchanged. E.g. the translation (1, 0, 0, 1,
	 * 5, -2) inverts to (1, 0, 0, 1, -5, 2).
	 */
	public boolean invert() {
		boolean z = true;
		final double dbDet  =  determinant();
		
		if (dbDet != 0.0) {
			final double a00 = mMat[1][1]* mMat[2][2] - mMat[1][2]* mMat[2][1];
			final double a01 = mMat[0][1]* mMat[2][2] - mMat[0][2]* mMat[2][1];
	        final double a02 = mMat[0][1]* mMat[1][2] - mMat[0][2]* mMat[1][1];
	        
	        final double a10 = mMat[1][0]* mMat[2][2] - mMat[1][2]* mMat[2][0];
	        final double a11 = mMat[0][0]* mMat[2][2] - mMat[0][2]* mMat[2][0];
	        final double a12 = mMat[0][0]* mMat[1][2] - mMat[0][2]* mMat[1][0];
	        
	        final double a20 = mMat[1][0]* mMat[2][1] - mMat[1][1]* mMat[2][0];
	        final double a21 = mMat[0][0]* mMat[2][1] - mMat[0][1]* mMat[2][0];
	        final double a22 = mMat[0][0]* mMat[1][1] - mMat[0][1]* mMat[1][0];
	        
	        mMat[0][0] = a00 / dbDet;    
	        mMat[0][1] = -a01/ dbDet;
	        mMat[0][2] = a02 / dbDet;
	        
	        mMat[1][0] = -a10/ dbDet;    
	        mMat[1][1] = a11 / dbDet;
	        mMat[1][2] = -a12/ dbDet;

	        mMat[2][0] = a20 / dbDet;    
	        mMat[2][1] = -a21/ dbDet;
	        mMat[2][2] = a22 / dbDet;
	        
	        z = true;
		}
		else {
			z = false;
		}
		return z;
	}
	
	/**
	 * Translation part, read from row 2.
	 */
	public double offsetX() { 
		return mMat[2][0]; 
		
	}
	public double offsetY() { 
		return mMat[2][1]; 
	}
			
	/**
	 * Same exact-zero test as invert, so it predicts invert's result.
	 */
	public boolean isInvertible() { 
		return (this.determinant() != (double)0); 	
	}
	
	/**
	 * Uses exact equality, so a transform that only rounds back to the identity, such as
	 * rotate(360) with its tiny nonzero sine, reports false.
	 */
	public boolean isIdentity() {
		boolean bRet = true;
		for (int i=0; i<N; i++){
			for (int j=0; j<N;j++){
				if (i!=j)
					bRet &= (mMat[i][j] == (double)0);
				else
					bRet &= (mMat[i][j] == (double)1); 
			}
		}
		return bRet;
	}

	/**
	 * Returns a new point and leaves p unchanged.
	 */
	public GEPoint2D transformPoint(final GEPoint2D p) {
    	final GEPoint2D pt = new GEPoint2D();
    	pt.x = p.x* mMat[0][0] + p.y*mMat[1][0] + mMat[2][0];
    	pt.y = p.x* mMat[0][1] + p.y*mMat[1][1] + mMat[2][1];
    	
    	return pt;
    }
	
	/**
	 * The float inputs are widened to double before the same mapping.
	 */
	public GEPoint2D transformPoint(final float x, final float y) {
    	final GEPoint2D pt = new GEPoint2D();
    	pt.x = x* mMat[0][0] + y*mMat[1][0] + mMat[2][0];
    	pt.y = x* mMat[0][1] + y*mMat[1][1] + mMat[2][1];
    	
    	return pt;
    }
	
	/**
	 * Deep copy through the copy constructor.
	 */
	@Override
	public GEAffine2D clone(){
		final GEAffine2D mt = new GEAffine2D(this);
		return mt;
	}

	/**
	 * Drops the third column, which is 0, 0, 1 for matrices built through the constructors and
	 * initialize.
	 */
	public double[] toArray(){
		final double[] arr = new double[6];

		arr[0] = mMat[0][0];
		arr[1] = mMat[0][1];
		
		arr[2] = mMat[1][0];
		arr[3] = mMat[1][1];
		
		arr[4] = mMat[2][0];
		arr[5] = mMat[2][1];

		return arr;
	}

	/**
	 * Cofactor expansion down the first column of the full matrix; with the third column 0, 0, 1
	 * it reduces to m11*m22 - m12*m21.
	 */
	private double determinant() {
		return (mMat[0][0]* mMat[1][1]* mMat[2][2] - mMat[0][0]* mMat[1][2]* mMat[2][1])
		      -(mMat[1][0]* mMat[0][1]* mMat[2][2] - mMat[1][0]* mMat[0][2]* mMat[2][1])
		      +(mMat[2][0]* mMat[0][1]* mMat[1][2] - mMat[2][0]* mMat[0][2]* mMat[1][1]);

	}
}
