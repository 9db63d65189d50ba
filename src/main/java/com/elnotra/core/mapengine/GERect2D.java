/*
 * Axis-aligned rectangle math on the left/top/right/bottom fields inherited from Rect2D, where a
 * valid rectangle has left <= right and top <= bottom. Union and intersection work edge by edge
 * with min and max, intersection first checks isIntersect, and every containment test reduces to
 * the inclusive point test.
 */
package com.elnotra.core.mapengine;

import com.elnotra.core.basic.Basic;

public class GERect2D extends Rect2D{
	public static final String TAG = "GERect2D";
	public GERect2D (){}
	public GERect2D (double l,double t,double r,double b){
		super(l,t,r,b);
	}
	public GERect2D(Rect2D rc){
		super(rc);
	}
	/**
	 * Takes the smaller left/top and the larger right/bottom, so (0,0,2,2) with (1,1,5,3) gives
	 * (0,0,5,3); neither input changes.
	 */
	public GERect2D union(GERect2D rc){
		GERect2D rcOut=new GERect2D();
		rcOut.left=Basic.min(left,rc.left).doubleValue();
		rcOut.top=Basic.min(top,rc.top).doubleValue();
		rcOut.right=Basic.max(right,rc.right).doubleValue();
		rcOut.bottom=Basic.max(bottom,rc.bottom).doubleValue();
		return rcOut;
	}
	/**
	 * rcOut is written only on overlap; on false it keeps its earlier values.
	 */
	public boolean intersect(GERect2D rc,GERect2D rcOut){
		if(!isIntersect(rc)) return false;
		rcOut.left=Basic.max(left, rc.left).doubleValue();
		rcOut.top=Basic.max(top, rc.top).doubleValue();
		rcOut.right=Basic.min(right, rc.right).doubleValue();
		rcOut.bottom=Basic.min(bottom, rc.bottom).doubleValue();
		return true;
	}
	/**
	 * Edges are inclusive, so right 5 touching left 5 counts as intersecting and gives a
	 * zero-width result.
	 */
	public boolean isIntersect(GERect2D rc){
		if(left > rc.right) return false;
		if(rc.left >right) return false;
		if(top > rc.bottom) return false;
		if(rc.top > bottom) return false;
		return true;
	}
	public boolean isContain(double x,double y){
		if(x<left) return false;
		if(x>right) return false;
		if(y<top) return false;
		if(y>bottom) return false;
		return true;
	}
	public boolean isContain(Point2D p){
		return isContain(p.x, p.y);
	}
	public boolean isContain(GEPoint2D p){
		return isContain(p.x, p.y);
	}
	public boolean isContain(GERect2D rc){
		// Two opposite corners suffice because both rectangles are axis-aligned.
		return isContain (rc.left,rc.top) && isContain(rc.right,rc.bottom);
	}
	public boolean isWithin(GERect2D rc){
		return rc.isContain(left,top) && rc.isContain(right,bottom);
	}
	/**
	 * Zero width or height still counts as valid.
	 */
	public boolean isValid(){
		return !(left > right || top > bottom);
	}
	public boolean isEquals(GERect2D rc){
		return left==rc.left && top ==rc.top && right==rc.right && bottom==rc.bottom;
	}
	public boolean isEquals(Rect2D rc){
		return left==rc.left && top ==rc.top && right==rc.right && bottom==rc.bottom;
	}
	public boolean equals(Object obj){
		GERect2D rc=(GERect2D)obj;
		return left==rc.left && top ==rc.top && right==rc.right && bottom==rc.bottom;
	}
	public Rect2D clone(){
		GERect2D rc=new GERect2D(this);
		return rc;
	}
	public String toString(){
		return super.toString();
	}
}
