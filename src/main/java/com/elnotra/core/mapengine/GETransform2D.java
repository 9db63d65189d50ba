package com.elnotra.core.mapengine;

/**
 * Holds the pair of affine matrices between real (map) and viewport coordinates. Every zoom,
 * rotate and translate changes mR2V first and then rebuilds mV2R from it, so the two stay inverse.
 * If mR2V is not invertible, mV2R keeps its previous value.
 */
public class GETransform2D {

	public static final String TAG = "GETransform2D";
	
	public double mLimitRatio;
	public double mPixelPerCm;
	
	public GEAffine2D mV2R; // viewport coordinate -> real coordinate
	
	public GEAffine2D mR2V; // real coordinate -> view port coordinate
	
	public GERect2D mMapMBR; // the mbr of the map
	
	public GERect2D mDisplayRect; // the mbr of the display
	
	public byte mMapUnit;
	
	public GETransform2D() {

		mLimitRatio = 0.0;
		mPixelPerCm = 0.0;
		mMapUnit = 0;

		mV2R = new GEAffine2D();

		mR2V = new GEAffine2D();
		
		mMapMBR = new GERect2D();
		
		mDisplayRect = new GERect2D();
		
	}
	
	public void destroy() {
	}
	
	public void setViewMBR(GERect2D rcMBR) {
        mDisplayRect.copy(rcMBR); 
    }

	public void setRealMBR(GERect2D rcMBR) {
        mMapMBR.copy(rcMBR);
    }
	
	public void setMapMBR(GERect2D rcMBR) {
		setRealMBR(rcMBR);
	}
	
	/**
	 * Returns the stored rectangle itself, so changes made by the caller change this transform's
	 * display rect.
	 */
	public GERect2D getViewMBR() {
		return mDisplayRect;
	} 

	public GERect2D getRealMBR() {
		return mMapMBR;
	}
	
	public GERect2D getMapMBR() {
		return getRealMBR();
	}
	
	/**
	 * Only the four edges are copied into a new rect, so mDisplayRect is not handed to the
	 * conversion.
	 */
	public GERect2D getRealViewport() {
        GERect2D  rc = new GERect2D();
        
        rc.left = mDisplayRect.left;
        rc.top = mDisplayRect.top;
        rc.right = mDisplayRect.right;
        rc.bottom = mDisplayRect.bottom;
        
        GERect2D rcReal = convertVR2RR(rc);
        
        return rcReal;
    }
	
	/**
	 * The following function receives a real coordinate rcReal, 
		converts to view port coordinate.
		*rcReal: [in] Real coordinate rectangle.
		*Return vale: View port coordinate rectangle.
	 * @param rcReal
	 * @return
	 */
	public GERect2D convertRR2VR(GERect2D rcReal) {
		
		// Points are row vectors: x' = x*m[0][0] + y*m[1][0] + m[2][0], so row 2 of mMat holds the
		// translation. Only the two corners (left, top) and (right, bottom) are mapped.
		GERect2D r = new GERect2D();
		
		r.left = rcReal.left * mR2V.mMat[0][0]
		                + rcReal.top * mR2V.mMat[1][0]
				+ mR2V.mMat[2][0];
		
		r.top  = rcReal.left * mR2V.mMat[0][1]
		                + rcReal.top * mR2V.mMat[1][1]
				+ mR2V.mMat[2][1];
		
		r.right = rcReal.right * mR2V.mMat[0][0]
				+ rcReal.bottom * mR2V.mMat[1][0]
				+ mR2V.mMat[2][0];
		
		r.bottom = rcReal.right * mR2V.mMat[0][1]
				+ rcReal.bottom * mR2V.mMat[1][1]
				+ mR2V.mMat[2][1];
		
		// The y flip set up by zoomWindow reverses the vertical order, so top and bottom are
		// swapped back to keep top <= bottom.
		if(r.top > r.bottom) {
			double t = r.top;
			r.top = r.bottom;
			r.bottom = t;
		}

		return r;
	}
	
	/**
	 * The following function receives a view port coordinate rectnagle rcView,
		converts rcView to real coordinate.
		*rcView: [in] View port coordinate rectangle.
		*Return vale: Real coordinate rectangle
	 * @param rcView
	 * @return
	 */
	public GERect2D convertVR2RR(GERect2D rcView) {
		
		GERect2D r = new GERect2D();
		
		r.left = rcView.left * mV2R.mMat[0][0]
		                + rcView.top * mV2R.mMat[1][0]
				+ mV2R.mMat[2][0];
		
		r.top  = rcView.left * mV2R.mMat[0][1]
		                + rcView.top * mV2R.mMat[1][1]
				+ mV2R.mMat[2][1];
		
		r.right = rcView.right * mV2R.mMat[0][0]
				+ rcView.bottom * mV2R.mMat[1][0]
				+ mV2R.mMat[2][0];
		
		r.bottom = rcView.right * mV2R.mMat[0][1]
				+ rcView.bottom * mV2R.mMat[1][1]
				+ mV2R.mMat[2][1];
		
		// Same reordering as in convertRR2VR, so the result keeps top <= bottom.
		if(r.top > r.bottom) {
			double t = r.top;
			r.top = r.bottom;
			r.bottom = t;
		}
		
		return r;
	}
	

	public GEPoint2D convertVP2RP(GEPoint2D ptView) {
        
        return convertVP2RP(ptView.x, ptView.y);

    }

	public GEPoint2D convertVP2RP(double x, double y) {

		GEPoint2D q = new GEPoint2D();
		
		q.x = mV2R.mMat[0][0] * x
                +  mV2R.mMat[1][0] * y
				+  mV2R.mMat[2][0];
		
		q.y = mV2R.mMat[0][1] * x
                +  mV2R.mMat[1][1] * y
				+  mV2R.mMat[2][1];

		return q;
	}

	
	public GEPoint2D convertRP2VP(GEPoint2D ptReal) {

		return convertRP2VP(ptReal.x, ptReal.y);

	}

	public GEPoint2D convertRP2VP(double x, double y) {

		GEPoint2D q = new GEPoint2D();
        
        q.x = mR2V.mMat[0][0] * x
                + mR2V.mMat[1][0] * y
        + mR2V.mMat[2][0];
    
        q.y = mR2V.mMat[0][1] * x
                + mR2V.mMat[1][1] * y
        + mR2V.mMat[2][1];
    
        return q;
	}

	
	/**
	 * This is to assign invert matrix of mR2V to mV2R
		if mR2V is invertible. Otherwise, mV2R is left unchanged.
	 * @return
	 */
	public boolean assignInvertionMatrix() {
		
		// The inverse is built on a clone, so mR2V itself is left as it was.
		boolean bRet = mR2V.isInvertible();
        if (bRet) { // has invert matrix
            mV2R = mR2V.clone();
            mV2R.invert();
        }
        return bRet;
	}
	
	public void setScale(double scale) {
		// Scales about the display centre by the factor that takes getScale() to scale.
		double sc = scale / getScale();
		double xC = mDisplayRect.centerX();
		double yC = mDisplayRect.centerY();

		mR2V.translate(-xC, -yC);
		mR2V.scale(sc, sc);
		mR2V.translate(xC, yC);

		assignInvertionMatrix();
	}
	
	/**
	 * The following function returns the scale of map content
		according to the current display.
	 */
	public double getScale() {
        
        // Pixels per real unit along each axis. The smaller one is taken, so the whole real extent
        // fits on both axes.
        GERect2D rcView = getViewMBR();
        
        GERect2D rcReal = convertVR2RR(rcView);
       
        double z1 = mDisplayRect.width() / rcReal.width();
        
        double z2 = mDisplayRect.height() / rcReal.height();
        
        double z = z1 > z2 ? z2 : z1;
        
        return z;
    }
	
	/**
	 * The following function obtains the scale so that the map is fit 
	 * to the view port.- mMapMBR
	 * @return
	 */
	public double getScaleFit() {
        // Fit scale for the whole map. A zero map width or height makes that ratio Infinity, so
        // the min picks the other axis.
        double ratio1 = mDisplayRect.width() / mMapMBR.width();
        double ratio2 = mDisplayRect.height() / mMapMBR.height();
        double ratio = ratio1 > ratio2 ? ratio2 : ratio1;
        
        return ratio;
    }

	/**
	 * Sets the ratio of the map to the view port.
		*value: The requested ratio. It is ignored if not greater than 0.0.
		
		*Process:
			The ratio of map fit is computed. If the value is larger than 
			the ratio of map fit, the ratio of map fit is assigned to value. If 
			the value is smaller than mLimitRatio, mLimitRatio is assigned to 
			value.
			The new scale is calculated from value and the map is zoomed by 
			the factor newScale / getScale().
	 * @param value
	 */
	public void setRatio(double value) {
        // Zero or negative values are ignored. A value above the fit ratio is capped first.
        // Because of the else-if, mLimitRatio is only applied when the value did not exceed the
        // fit ratio.
        if (value > 0.0) { 
            double ratioFit = scale2Ratio(getScaleFit());
            
            if (value > ratioFit ) {
                value = ratioFit;
            } else if (value < mLimitRatio) {
                value  = mLimitRatio;
            }
        
            double newScale = ratio2Scale(value); 
            double currentScale = getScale();
            
            // Relative factor, because zoomByScale multiplies onto the current matrix. Example:
            // current 2, target 3 gives z = 1.5.
            double z = newScale / currentScale;
            
            zoomByScale(z);
 
        }

    }

	/**
	 * The follwoing function returns the ratio of map
		and screen view after a zoom.
		*return vBase: Computed base on current scale.
		*Return value ratio: The ratio between ma and screen view. 
	 * @return
	 */
	public double getRatio() {
        
        double vBase = getScale();
        
        return scale2Ratio(vBase); // ratio
    }
	
	/**
	 * The below function returns the ratio of the map and
		view port so that it fits to th view port.
		
		*Process:
			getScaleFit is called to retrieve the needed scale 
			to fit. Then, this value is converted from scale to ratio.
		*Return value:
			- Value Ratio: The ratio between ma and screen view so that it can 
			fit to the view.
		 * @return
		 */
	public double getRatioFit() {

		double vBaseFit = getScaleFit();
		return scale2Ratio(vBaseFit);

	}
	
	/**
	 * The following function makes zoom out, which is reduced area 
		of map displays.
		*Input: 
			rc: [in] The real rc requires display area.
	 * @param rc
	 */
	public void zoomWOut(GERect2D rc) {
		
		double cvx = rc.centerX();
		double cvy = rc.centerY();

        // Example: rc 200x100 on a 800x600 display gives sx 0.25, sy 0.1667, so sc = 0.1667 (the
        // smaller).
        double sx = rc.width() / mDisplayRect.width();
        double sy = rc.height() / mDisplayRect.height();
      
        double sc = sx > sy ? sy : sx;
  
        // Translating to the origin, scaling, and translating back applies the scale about rc's
        // center rather than about (0, 0).
        mR2V.translate(-cvx, -cvy);
        mR2V.scale(sc, sc);
        mR2V.translate(cvx, cvy);
        
        assignInvertionMatrix();
        
	}
	
	/**
	 * The following function zooms in, which mean the map displays area will 
	 * be reduced
		*Input: 
		- rc: [in]  The real rectangle that requires to display its content.
	 * @param rc
	 */
	public void zoomWIn (GERect2D rc) {
		
	    double cvx = rc.centerX();
		double cvy = rc.centerY();
		
		// Example: rc 200x100 on a 800x600 display gives sx 4, sy 6, so sc = 4 and rc fits in both
		// directions.
		double sx = mDisplayRect.width() / rc.width();
		double sy = mDisplayRect.height() / rc.height();
   
		double sc = sx > sy ? sy : sx;
		
		mR2V.translate(-cvx, -cvy);
		mR2V.scale(sc, sc);
		mR2V.translate(mDisplayRect.centerX(), mDisplayRect.centerY());
		
		assignInvertionMatrix();
		
	}
	
	/**
	 * The following function zooms the map out around a point.
	 * Input: 
	   *p: [in] The request point on map.
	   *scale: [in] Zoom percentage; the map is scaled by 1 - scale / 100.
	 * @param p
	 * @param scale
	 */
	public void zoomPOut(GEPoint2D p, int scale) {

		// Example: scale 25 gives factor 0.75. Scale 100 gives factor 0, which makes mR2V
		// non-invertible, so mV2R is not updated.
		double sc = (double) scale / 100.0;
		
		mR2V.translate(-p.x, -p.y);
		mR2V.scale(1.0 - sc, 1.0 - sc);
		mR2V.translate(p.x, p.y);
		assignInvertionMatrix();

	}

	public void zoomPOut(GEPoint2D p) {

		mR2V.translate(-p.x, -p.y);
		mR2V.scale(0.5, 0.5);
		mR2V.translate(p.x, p.y);
		assignInvertionMatrix();

	}

	/**
	 * The following function is similar to the above function, i.e zoomPOut. zoomPIn
	 * *Input:
		- p : [in] The point that the user requires to display around that point.
		- scale: [in] The zoom_in scale.
	 * @param p
	 * @param scale
	 */
	public void zoomPIn(GEPoint2D p, int scale) {

		// Example: scale 25 gives factor 1.25.
		double sc = (double) scale / 100.0;
	
		mR2V.translate(-p.x, -p.y);
	
		mR2V.scale(1.0 + sc, 1.0 + sc);

		mR2V.translate(p.x, p.y);
		
		assignInvertionMatrix();
	}

	public void zoomPIn(GEPoint2D p) {

		mR2V.translate(-p.x, -p.y);
		mR2V.scale(2.0, 2.0);
		mR2V.translate(p.x, p.y);
		assignInvertionMatrix();

	}
	
	/**
	 * The following function is used to display the content of map with respect to the 
		center viewport point.
		* Input parameter:
			- p : [in]  The point to move to the center of the display.
		
		*Process: 
			xCenter = mDisplayRect.left  + mDisplayRect.right;
			yCenter = mDisplayRect.top + mDisplayRect.bottom;
			Then:
			xCenter = xCenter/2.0 -p.x;
			yCenter = yCenter/2.0 -p.y;
			mR2V. translate(xCenter, yCenter);
			assignInvertionMatrix();
	 * @param p
	 */
	public void zoomCenter(GEPoint2D p) {
		
		double xCenter = (mDisplayRect.left + mDisplayRect.right);
		double yCenter = (mDisplayRect.top + mDisplayRect.bottom);
		xCenter /= 2.0;
		yCenter /= 2.0;

		// Offset from p to the display center, added to the matrix translation so that p ends up
		// at the center.
		xCenter -= p.x;
		yCenter -= p.y;
		mR2V.translate(xCenter, yCenter);

		assignInvertionMatrix();
		
	}
	
	/*
     * **************************
     * Zoom Operation
     * **************************
     */

	 /**
     * Zoom Fit: The map displays content fit with device screen
    */

	public void zoomFit() {
		zoomWindow(mMapMBR);
	}
	
	/**
	 * The following function displays the user-requires content of real rc 
		into the main view page.
	*Input: rc is the real rectangle whose content is to be displayed.
		
		*Process: 
			If rc has zero width or height, nothing is done.
	  		The function computes the scales scaleX and scaleY for x (width) and 
			y(height). The smaller of the two is used. The matrix is reset, 
			centered on rc, flipped on the y axis, scaled and then moved to 
			the center of the display.
	 */
	public void zoomWindow(GERect2D rc) {
		
		// Early return avoids dividing by zero below. The matrix is left untouched.
		if(rc.width() == 0 || rc.height() == 0) {
			return ;
		}
		// Example: display 800x600 and rc 400x100 give scaleX 2 and scaleY 6, so scale = 2.
		double scaleX = mDisplayRect.width() / rc.width();
        double scaleY = mDisplayRect.height() / rc.height();
        
        double scale = scaleX > scaleY ? scaleY : scaleX;
        
        double xC = rc.centerX();
        double yC = rc.centerY();
 
        
        // The order is required: reset, move rc's center to the origin, flip y, scale, and then
        // move to the display center. Scaling before the flip or the recentring would shift the
        // result.
        mR2V.rest();
        
        GEAffine2D mt = new GEAffine2D(1,0,0,-1,0,0);
       
        mR2V.translate(-xC, -yC);
        
        mR2V.multiply(mt);
        
        mR2V.scale(scale, scale);
        
        xC = mDisplayRect.left + mDisplayRect.right;
        yC = mDisplayRect.top + mDisplayRect.bottom;
        xC /= 2.0;
        yC /= 2.0;
        
        mR2V.translate(xC, yC);
        
        assignInvertionMatrix();
        
	}
	
	/**
	 * The following function is a kind of zoomWindow. zooms the map to the parameter
	 * scale.
		*Input:
		*scale: [in] The scale parameter, which is used to scale the map.
	 * @param scale
	 */
	public void zoomByScale(double scale) {

		// The center is taken as half the display size. This equals the display center only when
		// mDisplayRect starts at (0, 0).
		double xC = mDisplayRect.width();
		double yC = mDisplayRect.height();
		xC /= 2.0;
		yC /= 2.0;

		mR2V.translate(-xC, -yC);
		mR2V.scale(scale, scale);
		mR2V.translate(xC, yC);

		assignInvertionMatrix();

	}
	
	/**
	 * The following function rotates the view of the map  at the point p and with 
	 * the angle angle.
	 * Parameters/return values:
		*angle: [in] The rotate angle. It is rotated with this angle base on 
		the point p.
	 * @param angle
	 * @param p
	 */
	public void rotateAt(double angle, GEPoint2D p) {

		mR2V.rotateAt(angle, p);
		assignInvertionMatrix();
	}

	
	/**
	 * Translates the view by the width and height of rc.
	 * @param rc
	 */
	public void translate(GERect2D rc) {
        
        // rc's width and height are used as the x and y offsets, not as a region.
        mR2V.translate(rc.width(), rc.height());

        assignInvertionMatrix();
	}

	public void setLimitRatio(double value) {
		mLimitRatio = value;
	}
	
	public void setMapUnit(byte unit) {
		mMapUnit = unit;
	}
	
	/**
	 * The parameter is an int, so fractional pixels-per-cm values cannot be set here.
	 */
	public void setPixelPerCm(int value) {
		mPixelPerCm = value;
	}
	
	public byte getMapUnit() {
		return mMapUnit;
	}
	
	public double getPixelPerCm() {
		return mPixelPerCm;
	}
	
	public double getLimitRatio () {
		return mLimitRatio;
	}
	
	public GEAffine2D getR2VAffine() {
		
		return mR2V;
	}
	public GEAffine2D getV2RAffine( ) {
		return mV2R;
	}
	/**
	 * The following is the utility method used to convert a scale to ratio.
		*scale: [in] The scale for converting to ratio.
		*Return value: The ratio converted from scale.
	 * @param scale
	 * @return
	 */
	protected double scale2Ratio(double scale) {
    	
		// unit2Cm returns 1.0 for code 3, so unitCm is effectively the unit size in cm.
		double unitCm = unit2Cm(mMapUnit);
		double baseCm = unit2Cm((byte)0x03);
		unitCm /= baseCm;

		double val =  mPixelPerCm * unitCm;

		// Example: mPixelPerCm 40, unit factor 100, scale 2 gives 4000 / 2 + 0.5 = 2000.5.
		// ratio2Scale does not subtract the 0.5, so converting back yields 4000 / 2000.5, which is
		// about 1.9995.
		val /=  scale;
        val += 0.5;
       
       return val; 
	}
	
	/**
	 * The following is the utility method to convert the ratio to scale.
	 * *ratio: [in] The input ratio, which is used to convert to scale.
		*Return value: The scale converted from the ratio.
		*Process:
			The scale is converted from ratio by formal:
			scale = mPixelPerCm * unitInCm / (ratio*baseCm)
	 */
	protected double ratio2Scale(double ratio) {
    	
		double unitCm = unit2Cm(mMapUnit);
		double baseCm = unit2Cm((byte)0x03);
		unitCm /= baseCm;

		double val = mPixelPerCm * unitCm;

		// Dividing by a ratio of 0 gives Infinity rather than an exception.
		double scale = val / ratio;
       
		return scale;

	}

	/**
	 * The following function is used to convert mapUnit to centimet.
		*unit:  [in] The input unit, which is used to convert to centimet.
		*Return value: The centimet is converted form the unit.
	 * @param unit
	 * @return
	 */
	public double unit2Cm(byte unit) {

		double val = 1.0;
		// Any code not listed, including 0, 1 and 3, falls through to 1.0.
		switch (unit) {
		case 2:
			val = 0.1;
			break;
		case 4:
			val = 100.0;
			break;
		case 5:
			val = 100000.0;
			break;
		case 6:
			val = 2.5400308867755834;
			break;
		case 7:
			val = 20.117044623262988;
			break;
		case 8:
			val = 30.48006096012195;
			break;
		case 9:
			val = 30.480370641306997;
			break;
		case 10:
			val = 91.441111923921;
			break;
		case 11:
			val = 502.9261155814735;
			break;
		case 12:
			val = 2011.7044623262987;
			break;
		case 13:
			val = 160936.35698600675;
			break;
		case 14:
			val = 185199.99999990515;
			break;
		case 15:
			val = 1.113044675E07;
			break;
		default:
			break;
		}
		return val;

	}
	
}
