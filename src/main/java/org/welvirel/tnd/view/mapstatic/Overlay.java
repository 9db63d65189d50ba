package org.welvirel.tnd.view.mapstatic;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * Base for layers drawn on MapStaticView. Overlays start visible with selection enabled.
 */
public abstract class Overlay {
	
	public static final String TAG = "Overlay";
	private MapStaticView mMapView;
	private boolean mVisible;
	private boolean mEnableSelected = true;
	protected Rect mRectClipBound;
	
	public Overlay(MapStaticView mapView)
	{
		mMapView = mapView;
		mVisible = true;
	}
	
	/**
	 * The main method to render the overlay. childs should override it but must 
	 * call super.onDraw(canvas) to get region need to be rendered.  
	 * @param canvas The {@link Canvas} to draw the graphic. 
	 */
	public void onDraw(Canvas canvas) {		
		//Get Region Need To Be Render
		mRectClipBound = canvas.getClipBounds();
	}
	
	// /////////////////Touch Event////////////////////////:
	public boolean onSingleTapUp(MotionEvent event) {
		// Returning false leaves the event unconsumed, so other handlers may take it. Subclasses
		// return true to consume.
		return false;
	}
	
	public boolean onLongPress(MotionEvent event) {
		return false;
	}
	
	public boolean onTouchUp(MotionEvent event) {
		return false;
	}
	
	public boolean onTouchMove(MotionEvent event) {
		return false;
	}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
		return false;
	}
		
	/**
	 * Called when hardware back key is pressed.
	 * @return	Returns true if this overlay is used back key,
	 * 			false otherwise.
	 */	
	public boolean onBackPress() {
		return false;
	}	
	
	public void setVisible(boolean visible) {
		mVisible = visible;
	}
	
	public void enableSelected(boolean enable){
		mEnableSelected = enable;
	}
	
	/**
	 * Returns the flag set by enableSelected. It is true until disabled.
	 */
	public boolean isSelected()
	{
		return mEnableSelected;
	}
	
	public boolean isVisible() {
		return mVisible;
	}
	
	protected MapStaticView getMapStaticView() {
		return mMapView;
	}
	
	public abstract String getClassName();
	
}
