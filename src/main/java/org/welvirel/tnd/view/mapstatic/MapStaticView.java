/*
 * Shows a tile map as an Android view: for the current level and center it works out which square
 * tiles cover the screen, draws them into an off-screen bitmap, and then paints that bitmap
 * through a zoom matrix, followed by the overlays and a logo. Each tile is looked up first in a
 * memory LRU cache, then in a file named by an MD5 hash, and otherwise fetched by a background
 * thread that fills both caches and asks the UI thread to redraw. Touch events reach the overlays
 * first, then pinch, tap, scroll and fling detectors that change mCenter or mLevel or start the
 * scroller and zoomer, which computeScroll advances frame by frame. Pixel-to-geographic
 * conversions go through Projection and the per-level GETransform2D, so setTransformManager and a
 * nonzero setImageSize are needed before the first draw or touch.
 */
package org.welvirel.tnd.view.mapstatic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TBTreeX;
import com.elnotra.core.mapengine.GEPoint2D;
import com.elnotra.core.mapengine.GERect2D;
import com.elnotra.core.mapengine.GETransform2D;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.welvirel.tnd.app.R;
import org.welvirel.tnd.service.ServerUrl;

/**
 * Bound to an Activity: download threads post their redraw through Activity.runOnUiThread on the
 * cast view context.
 */
public class MapStaticView extends View {
	public final static String TAG = MapStaticView.class.getName();
	
	/**
	 * Bit flags for drawLogo's pos argument; each corner value is the OR of two edges, which is
	 * why drawLogo tests corners before single edges.
	 */
	public static final int POS_CENTER			= 1;
	public static final int POS_LEFT			= 2;
	public static final int POS_TOP				= 4;
	public static final int POS_LEFT_TOP		= 2 | 4;
	public static final int POS_RIGHT			= 8;
	public static final int POS_RIGHT_TOP		= 8 | 4;
	public static final int POS_BOTTOM			= 16;
	public static final int POS_LEFT_BOTTOM		= 2 | 16;
	public static final int POS_RIGHT_BOTTOM	= 8 | 16;
	/*---------------------------------------------------*/
	private static final int TIME_SCROLL_IN_SCREEN = 1000;
	/**
	 * Millisecond durations given to OverScroller.startScroll: the short one when the target is
	 * within one view width and height of the start, the long one otherwise.
	 */
	private static final int TIME_SCROLL_OVER_SCREEN = 3000;
	protected static final int MAX_CACHE_SIZE = 1024 * 1024 * 4;
	/**
	 * Number of download slots in mLoadImageThread; a request made while every slot holds a live
	 * thread starts nothing, and the tile stays blank until a later draw pass asks again.
	 */
	protected static final int NUM_THREAD_DOWNLOAD = 4;
	
	private MapController 				mMapController;
	/**
	 * Index into mTransformManager.transforms and scales; the gesture and zoom paths clamp it to
	 * 0..transforms.length - 1, setLevel stores it as given.
	 */
	private int							mLevel;
	private String 						mUrlImage;
	private int							mImageSize;		// kich thuoc mot tile trong tile-map
	/**
	 * Set by updateView and onSizeChanged; drawBackground rebuilds mBackground only while this is
	 * set, and clears it first.
	 */
	private boolean 					mRedraw;	
	private Bitmap 						mNoImage = null;
	private Bitmap						mLogoImage = null;
	/**
	 * View-sized RGB_565 bitmap holding the last tile mosaic; onDraw paints it through mMatrix, so
	 * a zoom scales the old tiles without loading new ones.
	 */
	private Bitmap 						mBackground = null;	
	/**
	 * Canvas clip after onDraw applies the density scale, in density-independent units; null until
	 * the first draw, and onDoubleTap reads it.
	 */
	private Rect						mRectClipBound; 
	private int							mWidth;
	private int							mHeight;
	private Canvas						mCanvasBkg;
	private File						mCacheDir;
	/**
	 * True while a pinch or animated zoom runs; onDraw then neither rebuilds tiles nor draws
	 * overlays, showing only the scaled bitmap.
	 */
	private boolean 					mIsZoom;	
	private float						mScaleDensity;
	private Projection 					mProjection = new Projection();
	private TransformManager			mTransformManager;	
	/**
	 * Geographic center with x as longitude and y as latitude; setCenter(GEPoint2D) swaps the
	 * reference, setCenter(lon, lat) writes into the current object.
	 */
	private GEPoint2D					mCenter = new GEPoint2D();
	/**
	 * Tile bitmaps keyed by full tile URL, while files on disk use an MD5-based name.
	 */
	private LruCache<String, Bitmap>	mCache;
	private ArrayList<Overlay>			mOverlays;
	/**
	 * Lookup by Overlay.getClassName() for getOverlay; mOverlays keeps insertion order for drawing
	 * and event dispatch.
	 */
	private TBTreeX<String, Overlay>	mOverlayNameToOverlay;
	/*---------------------------------------------------*/
	private ScaleGestureDetector		mScaleGestureDetector;
	private GestureDetectorCompat		mGestureDetector;
	private Zoomer						mZoomer;
	private OverScroller				mScroller;
	/**
	 * Last scroller position read by computeScroll; each frame moves the map by the change from
	 * it, so every scroll or fling start resets both to 0.
	 */
	private int 						mLastFlingX;
	private int 						mLastFlingY;
	/**
	 * Marks a zoom animation started by onDoubleTap or ZoomOut, so computeScroll resets the matrix
	 * and mIsZoom once the zoomer stops.
	 */
	private boolean						mZoomDoubleTap = false;
	/**
	 * Set by onLock; while true the gesture detectors get no events.
	 */
	private boolean						mLocked = false;
	/**
	 * Download slots reused by downloadWebImage once their thread has finished.
	 */
	private Thread[] 					mLoadImageThread = new Thread[NUM_THREAD_DOWNLOAD];
	/*---------------------------------------------------*/
	private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		// Spans captured in onScaleBegin; every ratio during the gesture is measured against them,
		// not against the previous event.
		protected float lastSpanX;
		protected float lastSpanY;
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			lastSpanX = detector.getCurrentSpanX();
			lastSpanY = detector.getCurrentSpanY();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float spanX = detector.getCurrentSpanX();
			float spanY = detector.getCurrentSpanY();
			float fx = detector.getFocusX();
			float fy = detector.getFocusY();
			String msg = String.format("fx: %f, fy: %f", fx, fy);
			Log.i(TAG, msg);		
			msg = String.format("sx: %f, sy: %f", spanX, spanY);
			Log.i(TAG, msg);			
			msg = String.format("old sx: %f, old sy: %f", lastSpanX, lastSpanY);
			Log.i(TAG, msg);
			
			// For example, a span that grows from 200 to 300 gives 1.5. The ratio of the combined
			// x and y spans is used, so both axes scale alike.
			mIsZoom = true;			
			// This level is worked out only to test the range; mLevel itself changes in
			// onScaleEnd.
			int minLevel = 0;
			int maxLevel = mTransformManager.transforms.length - 1;
			int level = mLevel;
			float scale = (float)(Math.hypot(spanX, spanY) / Math.hypot(lastSpanX, lastSpanY));
			if (scale < 1)	level -= 1; // zoom out
			else if(scale > 1) level += 1; // zoom in
			
			// Only a preview: the matrix scales the cached background about the view middle, not
			// the pinch focus. Returning false when the next level is out of range makes the
			// detector keep accumulating movement instead of reporting it as handled.
			if( (level <= maxLevel && level >= minLevel)){
				int w = mWidth/2, h = mHeight/2;
				mMatrix.reset();
				mMatrix.postScale(scale, scale, w, h);				
				return true;
			}
			return false;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			float spanX = detector.getCurrentSpanX();
			float spanY = detector.getCurrentSpanY();
			float fx = detector.getFocusX();
			float fy = detector.getFocusY();
			String msg = String.format("fx: %f, fy: %f", fx, fy);
			Log.i(TAG, msg);
			float scale = (float)(Math.hypot(spanX, spanY) / Math.hypot(lastSpanX, lastSpanY));
			int scale_int = mTransformManager.scales[mLevel];
			int level = mLevel, minLevel = 0;
			int maxLevel = mTransformManager.transforms.length - 1;
			
			// Divides the current level's scale number by the pinch ratio, e.g. scales[mLevel]
			// 20000 with a pinch of 2.0 gives 10000.
			scale_int = (int)(scale_int / scale);
			// first level whose scale is below the pinched scale; otherwise keep the current level
			for(int i = minLevel; i < maxLevel; i++){
				// The scan stops before maxLevel. For example, with scales {40000, 20000, 10000,
				// 5000}, mLevel 1 and a pinch of 0.4, scale_int is 50000 and index 0 matches; with
				// a pinch of 2.0 it is 10000, nothing smaller lies below index 3, and level stays
				// 1.
				if( scale_int > mTransformManager.scales[i]){
					level = i;
					break;
				}
			}
			// If the scan lands on the current level or finds nothing, the level still moves one
			// step in the pinch direction, clamped to the valid range.
			if( mLevel != level )
				mLevel = level;
			else{
				if (scale < 1)	level -= 1; // zoom out
				else if(scale > 1) level += 1; // zoom in				
				
				if( level < minLevel)	level = minLevel;
				if( level > maxLevel)	level = maxLevel;
				if( level != mLevel )
					mLevel = level;
			}
			
			// Clearing mIsZoom and the matrix before updateView makes the next onDraw rebuild
			// tiles at the new level instead of the scaled preview.
			mIsZoom = false;
			mMatrix.reset();
			updateView();
		}

	};
	/**
	 * Applied to mBackground in onDraw; it is the identity except during a zoom, when it holds a
	 * scale about a point.
	 */
	private Matrix mMatrix;
	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener(){
		// Stops any running fling or scroll so the finger takes over; returning true lets the
		// detector go on to report scrolls, flings and taps.
		@Override
		public boolean onDown(MotionEvent e) {
			
			mScroller.forceFinished(true);
			ViewCompat.postInvalidateOnAnimation(MapStaticView.this);
			return true;
		}
		// Offers the tap to overlays in insertion order; the first one returning true ends the
		// search, and its answer is returned.
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean res = onOverlaySingleTapUp(e);
			Log.d("Tap", "Up X= " + e.getX() + ", Y= " + e.getY());
			return res;
		}			
		@Override
		public void onLongPress(MotionEvent e) {
			Log.d("Tap", "Long X= " + e.getX() + ", Y= " + e.getY());
			onOverlayLongPress(e);
		}
		// Zooms in one level toward the tapped point, animated by mZoomer, and does nothing at the
		// top level.
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Maps the tap into onDraw's density-scaled space by dividing by density and adding
			// the clip origin. For example, with density 2, a 1080-wide view and clip left 270, a
			// tap at x 540 gives 540 / 2 + 270 = 540, the middle.
			int xView = (int) (e.getX() / mScaleDensity + mRectClipBound.left);   
			int yView = (int) (e.getY() / mScaleDensity + mRectClipBound.top);   
			GEPoint2D ptRCenter = convertPx2RP(xView, yView);
			// Read before mLevel changes, and ptRCenter above was also converted at the old level,
			// so it is the point under the finger.
			float currScale = getScale();
			int maxLevel = mTransformManager.transforms.length - 1;
			int level = mLevel ;

			level += 1; // zoom in
			
			if( level > maxLevel )	level = maxLevel;
			if( level != mLevel ){
				mLevel = level;
				float endScale = getScale();
				// The zoomer runs toward the old-to-new scale ratio, e.g. 10000 / 5000 = 2.0, and
				// computeScroll feeds its current value into mMatrix.
				float scale = currScale / endScale;
				mZoomDoubleTap = true;
				mZoomer.forceFinished(true);
				mZoomer.startZoom(scale);
				setCenter(ptRCenter);
				return true;
			}
			return false;
		}				
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {

			// Pans by re-centering on the point lying the scroll distance from the middle, divided
			// by density into drawing units; a positive distanceX (finger moving left) moves the
			// center right.
			int xView = mWidth/2 + (int)(distanceX/mScaleDensity);
			int yView = mHeight/2 + (int)(distanceY/mScaleDensity);

			GEPoint2D ptRCenter = convertPx2RP(xView, yView);
			setCenter(ptRCenter);
			return true;
		}			
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {	
			Log.d("Tap", "Fling X= " + e1.getX() + ", Y= " + e1.getY() + "& X= " + e2.getX() + ", Y= " + e2.getY());
			// Velocities are negated because the scroller position serves as the center's offset,
			// which moves opposite to the finger.
			fling(-velocityX, -velocityY);
			return true;
		}	
	};
	
	public MapStaticView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// In the layout editor every setup step is skipped, so detectors, caches and controller
		// stay null there.
		if (isInEditMode())
			return;
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mScaleDensity = metrics.density;
		
		mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
		mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
		mScroller = new OverScroller(context);
		mZoomer = new Zoomer(context);
		mMatrix = new Matrix();
		mOverlays = new ArrayList<Overlay>();
		
		mOverlayNameToOverlay = new TBTreeX<String,Overlay>(
			new ICompare<String>() {
				@Override
				public int compare(String val1, String val2) {
					return val1.compareTo(val2);
				}
			}
		);
		
		// Tile files go under the app's folder on mounted external storage, otherwise under the
		// internal cache dir; mkdirs creates the folder when it is absent.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
			mCacheDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getApplicationInfo().packageName + "/cache/"); 
        }else {
            mCacheDir = context.getCacheDir();
        }
        if(!mCacheDir.exists()) {
        	mCacheDir.mkdirs();
        }		
		mMapController = new MapController(this);
		
		// The memory budget is a quarter of the VM's maximum heap in kilobytes, matching sizeOf; a
		// 256 MB heap gives 262144 / 4 = 65536 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 4;
	    mCache = new LruCache<String, Bitmap>(cacheSize) {
	        @Override
	        protected int sizeOf(String key, Bitmap value) {
	            // The cache size will be measured in kilobytes rather than
	            // number of items.
	            return value.getByteCount() / 1024;
	        }
	        // Evicted or replaced bitmaps are recycled at once, so a bitmap taken from mCache is
	        // unusable once a later put pushes it out.
	        @Override
	        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue){
	        	synchronized (this){
		        	if(oldValue != null && !oldValue.isRecycled()){
		        		Log.d(TAG, "entryRemoved");
		        		oldValue.recycle();
		        	}
	        	}
	        }
	    };		
	}
	
	public MapStaticView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapStaticView(Context context) {
		this(context, null, 0);
	}
	/**
	 * Replaces the tile file folder; unlike the constructor's default folder, this one is not
	 * created here.
	 */
	public void setFolderCache(File cache){
		mCacheDir = cache;
	}
	public void setImageSize(int imageSize){
		mImageSize = imageSize;
	}
	public void setURLImage(String url){
		mUrlImage = url;
	}
	/**
	 * Keeps the given object itself, so later setCenter(lon, lat) calls write into the caller's
	 * point.
	 */
	public void setCenter(GEPoint2D pt){
		mCenter = pt;
		updateView();
	}
	public void setCenter(double lon, double lat){
		mCenter.x = lon;
		mCenter.y = lat;
		updateView();
	}
	/**
	 * Stores the index without clamping or redrawing; updateView has to follow for it to show.
	 */
	public void setLevel(int level){
		mLevel = level;
	}
	public void setTransformManager(TransformManager transformManager){
		mTransformManager = transformManager;
	}
	public TransformManager getTransformManager(){
		return mTransformManager;
	}
	/**
	 * Later overlays draw on top but are offered touch events last, since both loops walk
	 * mOverlays in order.
	 */
	public void addOverlay(Overlay o){
		mOverlays.add(o);
		mOverlayNameToOverlay.insert(o.getClassName(), o);
	}

	public void updateView() {
		mRedraw = true;
		ViewCompat.postInvalidateOnAnimation(this);
	}
	/**
	 * While locked, onTouchEvent still gives up and move events to overlays but skips the gesture
	 * detectors.
	 */
	public void onLock(boolean lock){
		mLocked = lock;
	}
	public GETransform2D getTransform(){
		return mTransformManager.transforms[mLevel];
	}
	public Projection getProjection(){
		return mProjection;
	}
	public GEPoint2D getCenter(){
		return mCenter;
	}
	public Rect getBoundRect(){
		return mRectClipBound;
	}
	/**
	 * Builds the geographic rectangle seen by the view: the center's pixel position plus and minus
	 * half the view size in drawing units, e.g. 360 by 640 for a 1080 by 1920 view at density 3.
	 */
	public GERect2D getRealViewPort(){
		int w = (int)(mWidth / mScaleDensity);
		int h = (int)(mHeight / mScaleDensity);
		Point c = convertRP2Px(mCenter);
		int l = c.x - w / 2;
		int t = c.y - h / 2;
		int r = c.x + w / 2;
		int b = c.y + h / 2;
		GERect2D rcMbr = new GERect2D();
		GEPoint2D rLeftTop = convertPx2RP(l, t);
		GEPoint2D rRightBottom = convertPx2RP(r, b);
		rcMbr.setRect(rLeftTop, rRightBottom);
		return rcMbr;
	}
	public int getScale(){
		return mTransformManager.scales[mLevel];
	}
	public int getLevel(){
		return mLevel;
	}
	public int getImageSize(){
		return mImageSize;
	}
	public int getViewWidth(){
		return mWidth;
	}
	public int getViewHeight(){
		return mHeight;
	}
	public float getScaleDensity(){
		return mScaleDensity;
	}
	public MapController getMapController(){
		return mMapController;
	}
	/**
	 * Returns null when no overlay was added under that class name.
	 */
	public Overlay getOverlay(String name){
		Ref<Overlay> refOverlay = new Ref<Overlay>();
		return (mOverlayNameToOverlay.getAtKey(name, refOverlay)) ? refOverlay.get() : null;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Overlays see up and move events before any gesture handling; a move claimed by an
		// overlay returns at once so the map does not pan underneath it, while up events always
		// continue to the detectors.
		if( event.getAction() == MotionEvent.ACTION_UP ){
			Log.d("Tap", "Up2 X= " + event.getX()/mScaleDensity + ", Y= " + event.getY()/mScaleDensity);	
			onOverlayTouchUp(event);
		}else if( event.getAction() == MotionEvent.ACTION_MOVE ){
			Log.d("Tap", "Move2 X= " + event.getX()/mScaleDensity + ", Y= " + event.getY()/mScaleDensity);			
			if(onOverlayTouchMove(event))
				return true;
		}
		
		if(mLocked)
			return false;
		
        // Both detectors are fed every event, the scale detector first, so a pinch is tracked even
        // when the gesture detector also reports.
        boolean res = mScaleGestureDetector.onTouchEvent(event);
        
        if (mGestureDetector.onTouchEvent(event) || res) {
            res = true;
        }
        
        // The base View handles the event only when neither detector used it.
        if (!res && super.onTouchEvent(event)) {
            res = true;
        }
        return res;
	}
	/**
	 * Same first-true-wins dispatch as the other onOverlay helpers: walk mOverlays in order and
	 * stop at the first overlay returning true.
	 */
	private boolean onOverlayTouchMove(MotionEvent event){
		boolean res = false;
		for (Overlay o : mOverlays){
			res = o.onTouchMove(event);
			if(res)
				break;
		}
		return res;
	}
	private boolean onOverlayTouchUp(MotionEvent event){
		boolean res = false;
		for (Overlay o : mOverlays){
			res = o.onTouchUp(event);
			if(res)
				break;
		}
		return res;		
	}
	private boolean onOverlayScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
		boolean res = false;
		for (Overlay o : mOverlays){
			res = o.onScroll(e1, e2, distanceX, distanceY);
			if(res)
				break;
		}
		return res;
	}
	private boolean onOverlaySingleTapUp(MotionEvent event){
		boolean res = false;
		for (Overlay o : mOverlays){
			res = o.onSingleTapUp(event);
			if(res)
				break;
		}
		return res;
	}
	private boolean onOverlayLongPress(MotionEvent event){
		boolean res = false;
		for (Overlay o : mOverlays){
			res = o.onLongPress(event);
			if(res)
				break;
		}
		return res;
	}
	
	/**
	 * Advances the scroll and zoom animations once per frame and asks for another frame while
	 * either is still running.
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
		boolean needsInvalidate = false;
		if (mScroller.computeScrollOffset()) {
			int currX = mScroller.getCurrX();
			int currY = mScroller.getCurrY();
			// Moves the center by the scroller's step since the last frame; a step from 100 to 130
			// re-centers on the point 30 raw pixels right of the middle.
			int dx = currX - mLastFlingX;
			int dy = currY - mLastFlingY;
			int xView = mWidth / 2 + dx;
			int yView = mHeight / 2 + dy;
			GEPoint2D ptRCenter = convertPx2RP(xView, yView);
			setCenter(ptRCenter);
			mLastFlingY = currY;
			mLastFlingX = currX;
			needsInvalidate = true;
		}

		// The background is scaled about the center's pixel position, which convertRP2Px always
		// places at the view middle.
		if(mZoomer.computeZoom()){
			float scale = mZoomer.getCurrZoom(); 
			Point cView = convertRP2Px(mCenter);
			mIsZoom = true;
			mMatrix.reset();
			mMatrix.postScale(scale, scale, cView.x, cView.y);
			needsInvalidate = true;
		}else if(mZoomDoubleTap){
			mZoomDoubleTap = false;
			mIsZoom = false;
			mMatrix.reset();
		}
		
		if(needsInvalidate)
			ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {		
		// Recycles and rebuilds the size-dependent bitmaps, replacing the background and its
		// canvas together so drawBackground never draws into a recycled bitmap; mRedraw forces a
		// full tile pass at the new size.
		if(mBackground != null)
			mBackground.recycle();
		if(mNoImage != null)
			mNoImage.recycle();
		if(mLogoImage != null)
			mLogoImage.recycle();
		mWidth = w;
		mHeight = h;
		mNoImage = BitmapFactory.decodeResource(getResources(), R.drawable.image_white);
		mLogoImage = BitmapFactory.decodeResource(getResources(), R.drawable.logo_elnotra);
		mBackground = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		mCanvasBkg = new Canvas(mBackground);
		mMatrix.reset();
		mRedraw = true;
	}
	/**
	 * Asks only for its padding: under an exact spec it takes the spec size, otherwise the larger
	 * of the padding and the suggested minimum.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), 
				resolveSize(
						getPaddingLeft() + getPaddingRight(), widthMeasureSpec)),
				Math.max(getSuggestedMinimumHeight(), 
						resolveSize(
								getPaddingTop() + getPaddingBottom(), heightMeasureSpec)));
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Scales by density about the view middle, so tiles and overlays are drawn in
		// density-independent units with the center fixed; the logo comes after restore, in raw
		// pixels.
		int dx = mWidth / 2;
		int dy = mHeight / 2;
		canvas.translate(dx, dy);
		canvas.scale(mScaleDensity, mScaleDensity);
		canvas.translate(-dx, -dy);		
		
		// Kept for onDoubleTap, which maps touch points into this scaled space.
		mRectClipBound = canvas.getClipBounds();		
		// Skipped during a zoom so the scaled preview keeps the old tiles.
		if(!mIsZoom){
			drawBackground();
		}
		canvas.drawBitmap(mBackground, mMatrix, null);
		
		if(!mIsZoom){
			Overlay o;
			for (int i = 0; i < mOverlays.size(); i++){
				o = mOverlays.get(i);				
				if(o != null){
					// Each overlay is drawn holding its own monitor, which other threads can take
					// to keep an overlay from being drawn mid-change.
					synchronized (o) {						
						o.onDraw(canvas);
					}
				}
			}
		}
		canvas.restore();
		drawLogo(canvas, MapStaticView.POS_BOTTOM);
	}
	
	/**
	 * Flags are tested center first, then corners, then edges, so POS_RIGHT_BOTTOM (24) matches
	 * its corner before POS_RIGHT or POS_BOTTOM. For POS_BOTTOM on a 1080 by 1920 view with a 200
	 * by 60 logo, x = 540 - 100 = 440 and y = 1920 - 60 - 5 = 1855.
	 */
	protected void drawLogo(Canvas canvas, int pos) { 
		float x = 0f; float y = 0f;
	    int paddingLeft = 0, paddingTop = 0, paddingRight = 0, paddingBottom = 5;
	    int w = getWidth();
	    int h = getHeight();
	    
	    if((pos & POS_CENTER) == POS_CENTER){
	    	x = (int)w / 2;
	    	y = (int) h / 2;
	    	x -= (mLogoImage.getWidth()/2);
	    	y -= (mLogoImage.getHeight()/2);
	    }
	    else if((pos & POS_LEFT_TOP) == POS_LEFT_TOP){
	    	 x = 0; y = 0;	        
	    } else if((pos & POS_RIGHT_TOP) == POS_RIGHT_TOP){
	    	 x = w;
	    	 y = 0;
	    	 x -= mLogoImage.getWidth();	        	
	    } else if((pos & POS_LEFT_BOTTOM) == POS_LEFT_BOTTOM){
	    	 x = 0; y = h;
	    	 y -= mLogoImage.getHeight();	
	    } else if((pos & POS_RIGHT_BOTTOM) == POS_RIGHT_BOTTOM){
	    	 x = w; y = h;
	    	 x -= mLogoImage.getWidth();	        
	    	 y -= mLogoImage.getHeight();	        
	    } else if((pos & POS_LEFT) == POS_LEFT){
	    	x = 0;
	        y = (int) h / 2;
	        y -= (mLogoImage.getHeight()/2);
	    } else if((pos & POS_RIGHT) == POS_RIGHT){	    	
	        x = w;
	        y = (int) h / 2;
	        x -= mLogoImage.getWidth();	                
	        y -= (mLogoImage.getHeight()/2);	                
	    } else if((pos & POS_TOP) == POS_TOP){	    	
	        x = (int) w / 2;
	        y = 0;	        
	        x -= (mLogoImage.getWidth()/2);	                
	    } else if((pos & POS_BOTTOM) == POS_BOTTOM){
	        x = (int) w / 2;
	        y = h;
	        x -= (mLogoImage.getWidth()/2);	                
	        y -= mLogoImage.getHeight();	                
	    }	     	    
	    
	    x += paddingLeft;
	    y += paddingTop;
	    x -= paddingRight;
	    y -= paddingBottom;
	    
	    canvas.drawBitmap(mLogoImage, x, y, null); 
	}
	
	protected void drawBackground() {
		if (mRedraw){
			mRedraw = false;			
			Log.d(TAG, "drawBackground");
			mCanvasBkg.drawColor(Color.WHITE);	
			
			GETransform2D transform = getTransform();
			Projection projection = getProjection();
	
			// The tile range runs from the tile under the first raw pixel to the tile under the
			// last one.
			GEPoint2D ptRLeftTop = convertPx2RP(0,0);
			GEPoint2D ptRRightBottom = convertPx2RP(mWidth - 1, mHeight - 1);
			TileCoords lt = getTileCoords(ptRLeftTop);
			TileCoords rb = getTileCoords(ptRRightBottom);		
			TileCoords c = getTileCoords(mCenter);
			Projection.Planar center = projection.geo2Planar(mCenter);	
			// vCenter becomes the center's offset inside its own tile; with 256-pixel tiles and
			// the center at view position 1000, c is tile 3 and the offset is 1000 - 768 = 232.
			GEPoint2D vCenter = transform.convertRP2VP(center.x, center.y);
			vCenter.x -= c.x * mImageSize;
			vCenter.y -= c.y * mImageSize;
			
			// detect tiles to draw in view, from the first tile in the top left corner
			// to the last one in the bottom right
			long l = lt.x;
			long t = lt.y;
			long r = rb.x;
			long b = rb.y;			
			Canvas canvas = mCanvasBkg;			
			int scale = getScale(); 
			for( long tileX = l; tileX <= r; tileX++ ){
				for( long tileY = t; tileY <= b; tileY++){
					try {
						// May return the placeholder while a download runs, and the download's
						// finish() calls updateView so the pass repeats; an exception on one tile
						// is logged and the rest still draw.
						Bitmap bmpTemp = loadWebImage(scale, tileX, tileY);
						int w = bmpTemp.getWidth();
						int h = bmpTemp.getHeight();
						Bitmap bmp = bmpTemp;
						// a 1x1 image is stretched over the whole tile
						if( w == 1 && h == 1 ){
							bmp = Bitmap.createScaledBitmap(bmpTemp, mImageSize, mImageSize, false);							
						}
						// Places a tile by its index distance from the center tile, shifted so the
						// center's offset lands mid-view: with 256-pixel tiles, width 1080 and
						// offset 232, tile c.x + 1 goes at 256 + 540 - 232 = 564.
						int leftPadding = (int)(((tileX - c.x) * (mImageSize)) + this.getWidth()/2 - vCenter.x);
						int topPadding = (int)(((tileY - c.y) * (mImageSize)) + this.getHeight()/2 - vCenter.y);
						canvas.drawBitmap(bmp, leftPadding, topPadding, null);
					}catch(Exception ex){
						Log.e(TAG + " " + "MapView - drawBackground", ex.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Synchronized on the view, so only one caller at a time checks and fills the memory and file
	 * caches.
	 */
	protected synchronized Bitmap loadWebImage(final int scale, final long tileX, final long tileY) {
		String temp = String.format("%d_%d_%d.png", scale, tileX, tileY);
		// url format
		String url = mUrlImage + "&Ratio=" + scale + "&X=" + tileX + "&Y=" + tileY;
		// The file name is the MD5 hex of scale_x_y.png, or the plain name if MD5 throws; the
		// memory cache uses the full URL as key instead.
		String fileName = temp;
        try {
			fileName= md5(temp);
		} catch (Exception e) {}
        Bitmap bmp = mCache.get(url);
        if(bmp == null){
        	File file= new File(mCacheDir, fileName);
    		if(file.exists()){
    			bmp = decodeFile(file);
    			if(bmp != null){
    				mCache.put(url, bmp);
    				return bmp;
    			}
    		}			
    		// A miss in both caches starts a download and returns mNoImage, which is not cached,
    		// so the tile is looked up again on the next pass.
    		bmp = create(url, file);
        	if(bmp != mNoImage)
        		mCache.put(url, bmp);
        }
        return bmp;
	}
	/**
	 * Returns null when the file cannot be opened or read, and BitmapFactory also yields null for
	 * undecodable data; the caller then downloads again.
	 */
	protected Bitmap decodeFile(File f) {
		Bitmap bitmap;   
        try {
            FileInputStream fis = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
	}
	protected Bitmap create(final String url, final File cache) {
		downloadWebImage(url, cache);
		return mNoImage;
	}

	/**
	 * Takes the first slot that is empty or whose thread has ended and starts a new thread there;
	 * with every slot busy, nothing starts.
	 */
	protected void downloadWebImage(String url, final File cache) {
		LoadImageThread loadImg;
		for (int i = 0; i < NUM_THREAD_DOWNLOAD; i++){
			if(mLoadImageThread[i] == null || !mLoadImageThread[i].isAlive()){
				loadImg = new LoadImageThread();
				loadImg.setParameter(url, cache);
				mLoadImageThread[i] = loadImg;
				mLoadImageThread[i].start();
				break;
			}
		}
	}

	/**
	 * Fetches one tile URL off the UI thread into mCache and the cache file; setParameter has to
	 * be called before start.
	 */
	class LoadImageThread extends Thread {
		private String url;
		private File cache;

		public void setParameter(String url, File cache){
			this.url = url;
			this.cache = cache;
		}

		@Override
		public void run() {
			HttpURLConnection connection = null;
			BufferedInputStream in = null;
			FileOutputStream file = null;
			try {
				// The stored URL goes through ServerUrl.map before it is opened.
				URL m = new URL(ServerUrl.map(url));
				URLConnection conn = m.openConnection();
				connection = (HttpURLConnection) conn;

				int res = connection.getResponseCode();
				// A 404 stores the blank resource image under the URL, so loadWebImage finds it in
				// memory and stops asking; nothing is written to disk.
				if(res == 404){
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.image_white);
					mCache.put(url, bmp);
					connection.disconnect();
					finish();
					return;
				}
				// The whole body is read into memory first, so the same bytes are decoded and also
				// written unchanged to the cache file.
				if(res == 200){
					InputStream is = connection.getInputStream();
					in = new BufferedInputStream(is);
					ByteArrayOutputStream out = new ByteArrayOutputStream(30 * 1024);
					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					
					out.flush();
					out.close();
					in.close();
					is.close();
					buffer = out.toByteArray();
					Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
					
					// Puts only when absent, so a bitmap already cached for this URL is neither
					// replaced nor recycled by entryRemoved.
					synchronized (mCache) {
						if (mCache.get(url) == null) {
							mCache.put(url, bmp);
						}
					}
					if (cache != null) {
						file = new FileOutputStream(cache);
						file.write(buffer);
						file.flush();
						file.close();
					}
				}
				connection.disconnect();
			} catch (Exception e) {
			} finally {
				try { if (in != null) in.close(); } catch (Exception e) {}
				try { if (file != null) file.close(); } catch (Exception e) {}
				if (connection != null) connection.disconnect();
			}
			// Every path ends in finish, the 404 path earlier, so a redraw follows each download
			// attempt whether it succeeded or not.
			finish();
		}

		/**
		 * Posts updateView through the Activity behind the view's context; a context that is not
		 * an Activity makes the cast throw.
		 */
		private void finish() {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override						
				public void run() {
					updateView();
				}
			});
		}
	}
	/* Conversion.of.Pixel.Position.to.Tile.Coordinates */
	/**
	 * metersToPixels
	 * Converts a distance in meters to pixels at the current zoom level 
	 */
	public float metersToPixels(float meters) {
		// Treats the world as 2^level tiles across; level 3 with 256-pixel tiles gives 2048 pixels
		// for the whole circumference constant, so 1000 meters is about 0.051 pixels.
		int tiles = 1 << mLevel;
		double cirumference = mImageSize * tiles;
		double cirumferenceInMeters = 40075160;
		return (float) (meters * cirumference / cirumferenceInMeters);
	}
	/**
	 * Converts each corner through convertPx2RP in raw pixels, with no reordering, so the result's
	 * left and top come from the view's left-top corner.
	 */
	public GERect2D convertVR2RR(Rect rcView){
		return convertVR2RR(rcView.left, rcView.top, rcView.right, rcView.bottom);
	}
	public GERect2D convertVR2RR(int l, int t, int r, int b){
		GEPoint2D lt = convertPx2RP(l,t);
		GEPoint2D rb = convertPx2RP(r,b);
		return new GERect2D(lt.x, lt.y, rb.x, rb.y);
	}
	public Rect convertRR2VR(GERect2D rcReal){
		return convertRR2VR(rcReal.left, rcReal.top, rcReal.right, rcReal.bottom);
	}
	/**
	 * Corner-by-corner conversion through convertRP2Px, keeping the given order.
	 */
	public Rect convertRR2VR(double x1, double y1, double x2, double y2) {
		Point lt = convertRP2Px(x1, y1);
		Point rb = convertRP2Px(x2, y2);
		return new Rect(lt.x, lt.y, rb.x, rb.y);
	}
	
	/**
	 * using for convert view port to geo position convert.
	 * @param xView
	 * @param yView
	 * @return
	 */
	public GEPoint2D convertPx2RP(int xView, int yView){
		// Works relative to the center: the pixel's offset from the view middle is multiplied by
		// the diagonal entries of the view-to-real affine, cast to long, added to the center's
		// planar position and projected back, so the middle pixel maps to mCenter.
		GETransform2D transform = getTransform();
		Projection projection = getProjection(); 
		Projection.Planar c = projection.geo2Planar(mCenter);
		
		GEPoint2D pt = new GEPoint2D();
		pt.x = transform.getV2RAffine().mMat[0][0] * (xView - mWidth / 2); 
		pt.y = transform.getV2RAffine().mMat[1][1] * (yView - mHeight / 2);
		c.x += (long) pt.x;
		c.y += (long) pt.y;
		return projection.planar2Geo(c);
      }

	public GEPoint2D convertPx2RP(Point ptView){
		return convertPx2RP(ptView.x, ptView.y);
      }

	/**
	 * The point and the center pass through the same projection and transform, and their
	 * difference is shifted to the view middle, so mCenter always lands at mWidth / 2, mHeight /
	 * 2.
	 */
	public Point convertRP2Px(double xReal, double yReal){
		GETransform2D transform = getTransform();
		Projection projection = getProjection();
		Projection.Planar ce = projection.geo2Planar(mCenter);
		Projection.Planar in = projection.geo2Planar(xReal, yReal);
		
		Point res = new Point();
		GEPoint2D c = transform.convertRP2VP(ce.x, ce.y);
		GEPoint2D i = transform.convertRP2VP(in.x, in.y);
		res.x = (int) (i.x - c.x + mWidth/2);
		res.y = (int) (i.y - c.y + mHeight/2);
		return res;
      }
	
	public Point convertRP2Px(GEPoint2D ptReal) {
		return convertRP2Px(ptReal.x, ptReal.y);
	}
	
	protected TileCoords getTileCoords(double xReal, double yReal){
		TileCoords tile = new TileCoords();

		GETransform2D transform = getTransform();
		Projection projection = getProjection();
		Projection.Planar pl = projection.geo2Planar(xReal, yReal);
		GEPoint2D ptView = transform.convertRP2VP(pl.x, pl.y);
		long x = (long)ptView.x;
		long y = (long)ptView.y;
		// Long division rounds toward zero: view position 1000 with 256-pixel tiles gives tile 3.
		// mImageSize must be nonzero here.
		tile.x =  x / mImageSize;
		tile.y =  y / mImageSize;
	 	return tile;		
	}
	
	protected TileCoords getTileCoords(GEPoint2D ptReal){
		return getTileCoords(ptReal.x, ptReal.y);		
	}	
	
  /**
   * Tile column and row at the current level.
   */
  public static class TileCoords {
  	public long x = 0;
  	public long y = 0;
  }		
  
	/**
	 * Names a file under cacheRoot by the MD5 of the given string.
	 */
	public static File buildCacheImagePathCache(File cacheRoot, String url) throws NoSuchAlgorithmException{
		return new File(cacheRoot, md5(url));		
	}
	/**
	 * MD5
	 * 
	 * convert string to string md5
	 * 
	 * @param str
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	protected static String md5(String str) throws NoSuchAlgorithmException {
		// Each digest byte is written with Integer.toHexString and no padding, so 0x0A adds "a"
		// and names vary in length; any change here renames every cache file. The string is
		// encoded with the platform default charset.
		MessageDigest md;
		md = MessageDigest.getInstance("MD5");
		md.update(str.getBytes());
		byte[] digest = md.digest();
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			res.append(Integer.toHexString(0xFF & digest[i]));
		}
		return res.toString();
	}
	
	/* Conversion.of.Pixel.Position.to.Tile.Coordinates.end */
	
	public void ZoomOut() {
		// Read before mLevel changes, so the zoomer ratio compares the old and new scale numbers,
		// as in onDoubleTap.
		float currScale = getScale();
		int minLevel = 0;
		int level = mLevel ;

		level -= 1; // zoom out
		// Steps one level down, clamped at 0; at level 0 nothing happens.
		if( level <= minLevel )	level = minLevel;
		if( level != mLevel ){
			mLevel = level;
			float endScale = getScale();
			float scale = currScale / endScale;
			mZoomDoubleTap = true;
			mZoomer.forceFinished(true);
			mZoomer.startZoom(scale);
			int xView = mWidth/2;   
			int yView = mHeight/2;   
			GEPoint2D ptRCenter = convertPx2RP(xView, yView);
			setCenter(ptRCenter);
		}
	}
	/**
	 * Animates so the geographic point ends at view pixel x, y: the scroller runs from 0,0 to dx,
	 * dy and computeScroll moves the center by each step.
	 */
	public void scrollToPoint(double lon, double lat, int x, int y) {		
		Point vScroll = convertRP2Px(lon, lat);
		Point vPoint = new Point();
		vPoint.x = x;
		vPoint.y = y;
		// With the point at pixel 700 and a target of 540, dx is 160, within the view width, so
		// the short duration applies.
		int dx = vScroll.x - vPoint.x;
		int dy = vScroll.y - vPoint.y;
		int time;
		if(Math.abs(dx) <= mWidth && Math.abs(dy) <= mHeight)
			time = TIME_SCROLL_IN_SCREEN;
		else
			time = TIME_SCROLL_OVER_SCREEN;
		Log.d(TAG	, "dx:" + dx + ", dy:" + dy + ", time:" + time);
		mScroller.forceFinished(true);
		mScroller.startScroll(0, 0, dx, dy, time);
		mLastFlingX = 0;
		mLastFlingY = 0;
		ViewCompat.postInvalidateOnAnimation(this);
	}
	public void scrollToCenter(double lon, double lat) {		
		Point vScroll = convertRP2Px(lon, lat);
		Point vCenter = convertRP2Px(mCenter);
		int dx = vScroll.x - vCenter.x;
		int dy = vScroll.y - vCenter.y;
		
		// Animates only when the target lies within one screen beyond any edge, -width to 2 *
		// width; farther targets jump straight there through setCenter.
		if(vScroll.x >= -mWidth && vScroll.y >= -mHeight 
			&& vScroll.x <= mWidth*2 && vScroll.y <= mHeight*2){
		
			int time;
			if(Math.abs(dx) <= mWidth && Math.abs(dy) <= mHeight)
				time = TIME_SCROLL_IN_SCREEN;
			else
				time = TIME_SCROLL_OVER_SCREEN;
			Log.d(TAG	, "dx:" + dx + ", dy:" + dy + ", time:" + time);
			mScroller.forceFinished(true);
			mScroller.startScroll(0, 0, dx, dy, time);
			mLastFlingX = 0;
			mLastFlingY = 0;
			ViewCompat.postInvalidateOnAnimation(this);
		}else{
			setCenter(lon, lat);
		}
	}
	
	public void scroll(GEPoint2D ptReal) {
		scrollToCenter(ptReal.x, ptReal.y);
	}
	
	public void fling(float velocityX, float velocityY) {
		// Fling bounds come from the pixel positions of the Web Mercator world corners, at ±180
		// longitude and ±85.05112878 latitude.
		Point lt = convertRP2Px(-180.0, -85.05112878);
		Point rb = convertRP2Px(180.0, 85.05112878);
		// Min and max are taken per axis because latitude may grow up or down in pixels; the
		// bounds are shifted by half the view because the scroller's 0,0 stands for the current
		// center.
		int minX = (lt.x < rb.x) ? lt.x : rb.x;
		int minY = (lt.y < rb.y) ? lt.y : rb.y;
		int maxX = (lt.x > rb.x) ? lt.x : rb.x;
		int maxY = (lt.y > rb.y) ? lt.y : rb.y;
		// Divided by density to match the drawing units that computeScroll's offsets are applied
		// in.
		float vx = velocityX / mScaleDensity, vy = velocityY / mScaleDensity;
		mScroller.forceFinished(true);
	    mScroller.fling(0, 0,
                (int) vx, (int) vy, //initialVelocityX, initialVelocityY
                minX - mWidth / 2, maxX - mWidth / 2,
                minY - mHeight / 2, maxY - mHeight / 2);
	    mLastFlingX = 0;
	    mLastFlingY = 0;				
		ViewCompat.postInvalidateOnAnimation(this);
	}
	/**
	 * Lets overlays take the back key in order; false means none did, so the caller can handle it.
	 */
	public boolean onBackPress(){
		boolean res = false;
		for (Overlay o : mOverlays){
			res = o.onBackPress();
			if(res)
				break;
		}
		return res;
	}
	
}
