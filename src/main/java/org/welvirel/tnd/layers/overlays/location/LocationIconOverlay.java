/*
 * Reuses LocationOverlay's position state but replaces its renderer with one that draws a location
 * icon as a billboard symbol. setPosition converts latitude and longitude to Mercator coordinates,
 * stores the accuracy and starts a loop that keeps requesting map redraws. On each redraw the
 * renderer places the point relative to the map centre, wraps it across the world seam and checks
 * it against the viewport. It then draws the icon, rotated by the compass heading plus the map
 * bearing, into a shared bitmap and pushes that bitmap as a symbol. The icon variant depends on
 * whether the accuracy is under 50.
 */
package org.welvirel.tnd.layers.overlays.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.MercatorProjection;
import org.oscim.core.PointF;
import org.oscim.core.Tile;
import org.oscim.map.Map;
import org.oscim.renderer.BucketRenderer;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.SymbolBucket;
import org.oscim.renderer.bucket.SymbolItem;
import org.oscim.utils.geom.GeometryUtils;
import org.welvirel.tnd.app.R;

public class LocationIconOverlay extends LocationOverlay {

    /**
     * Centres the symbol on the location point.
     */
    private final PointF mOffsetCenter = new PointF(0.5f, 0.5f);
    private final float[] mBox = new float[8];
    private int mExtents = 100;
    
    public LocationIconOverlay(Map map, Compass np) {
        super(map, np);
        // Replaces the renderer created by the superclass; setPosition casts mRenderer, so it must
        // remain a LocationIconRenderer.
        mRenderer = new LocationIconRenderer();
    }

    public void setPosition(double latitude, double longitude, double accuracy) {

        mLocation.x = MercatorProjection.longitudeToX(longitude);
        mLocation.y = MercatorProjection.latitudeToY(latitude);
        mAccuracy = accuracy;

        ((LocationIconRenderer) mRenderer).animate(true);
    }
    
    /**
     * A single instance is shared by all overlays, and each getInstance call swaps in a new
     * transparent bitmap and recycles the previous one, so a bitmap taken from getBackground is
     * only valid until the next frame.
     */
    private static class DrawerIconLocation {
    	private static DrawerIconLocation instance = null;
		private Canvas mCanvas;
		private Bitmap[] mBackground;
		private Matrix mMatrix;
		private float mAngle;
		private int mWidth;
		private int mHeight;
		private double mAccuracy;
		private Bitmap[] mIconLocation= new Bitmap[2];
		/**
		 * The context is used only on the first call; later calls ignore it.
		 */
		public static final synchronized DrawerIconLocation getInstance(Context context) {
			if(instance == null){
				instance = new DrawerIconLocation(context);
			}
			instance.reset();
			return instance;
		}
		private DrawerIconLocation(Context context){
			mIconLocation[0] =  BitmapFactory.decodeResource(context.getResources(),R.drawable.my_location_normal);	
			mIconLocation[1] =  BitmapFactory.decodeResource(context.getResources(),R.drawable.my_location_selected);	
			// The drawing canvas takes the size of the normal icon.
			mWidth = mIconLocation[0].getWidth();
			mHeight = mIconLocation[0].getHeight(); 
			mBackground = new Bitmap[1];
			mBackground[0] = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);		  
			mCanvas = new Canvas(mBackground[0]);         
			mMatrix = new Matrix(); 
		}
		private void reset() {
	        Bitmap oldBmp = mBackground[0];
		    mBackground[0] = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		    mCanvas = new Canvas(mBackground[0]);         
		    if (oldBmp != null && !oldBmp.isRecycled()) {
		    	oldBmp.recycle();
		    }
	    }
		public void setAngle(float angle){
			mAngle = angle;
		}
		public void setAccuracy(double accuracy) {
			mAccuracy = accuracy;
		}
		public Bitmap getBackground() {
			return mBackground[0];
		}
		/**
		 * Rotates about the bitmap centre; accuracy below 50 uses the normal icon, so 12 gives the
		 * normal icon and 50 gives the selected one.
		 */
		public void draw() {
			mCanvas.save();
			mMatrix.reset();
            mMatrix.setRotate(mAngle, mWidth/2, mHeight/2);
            
            Bitmap bmp;
			if (mAccuracy < 50.0) {
				bmp = mIconLocation[0];
			} else {
				bmp = mIconLocation[1];
			}
			mCanvas.drawBitmap(bmp, mMatrix, null);
			
            mCanvas.restore();
		}
    }

    public class LocationIconRenderer extends BucketRenderer {

        private static final long ANIME_RATE = 50;

        private boolean mRunAnim;

        private final SymbolBucket mSymbolBucket = new SymbolBucket();

        /**
         * The early return keeps just one runnable alive although setPosition calls this on every
         * fix; the runnable reposts itself with a delay of at most ANIME_RATE ms and requests a
         * redraw while mRunAnim stays true.
         */
        private void animate(boolean enable) {
            if (mRunAnim == enable)
                return;

            mRunAnim = enable;

            if (enable) {
                Runnable action = new Runnable() {
                    private long lastRun;

                    @Override
                    public void run() {
                        if (mRunAnim) {
                            long diff = SystemClock.elapsedRealtime() - lastRun;

                            LocationIconOverlay.this.mMap.postDelayed(this, Math.min(ANIME_RATE, diff));
                            LocationIconOverlay.this.mMap.updateMap(true);
                        }
                    }
                };
                LocationIconOverlay.this.mMap.postDelayed(action, ANIME_RATE);
            }

        }

        @Override
        public void update(GLViewport v) {
            super.update(v);

            
            // A disabled overlay is marked not ready, so nothing is drawn.
            if (!isEnabled()) {
                setReady(false);
                return;
            }

            double mx = v.pos.x;
            double my = v.pos.y;
            // Converts Mercator offsets into pixels at the current scale.
            double scale = Tile.SIZE * v.pos.scale;

            setReady(true);

            mMap.viewport().getMapExtents(mBox, mExtents);

            // flip is half the world width in pixels; an x beyond it is moved to the nearer copy
            // of the world, so x = 1.6 * flip becomes -0.4 * flip.
            long flip = ((long) (Tile.SIZE * v.pos.scale)) >> 1;

            boolean inside = true;

            // position relative to the map center
            float x = (float) ((mLocation.x - mx) * scale);
            float y = (float) ((mLocation.y - my) * scale);

            if (x > flip)
                x -= (flip << 1);
            else if (x < -flip)
                x += (flip << 1);

            // check overlap with view port
            if (!GeometryUtils.pointInPoly(x, y, mBox, 8, 0))
                return;

            buckets.clear();

            if (!inside) {
                compile();
                return;
            }
            
            mMapPosition.copy(v.pos);
            mMapPosition.bearing = -mMapPosition.bearing;
            
			float angle = 0;
			if (mCompass != null) {
				// The map bearing is added to the heading; in C3D the bearing is set to minus the
				// heading, so the icon stays upright, while with bearing 0 a heading of 30 turns
				// it 30 degrees.
				angle = mCompass.getRotation() + v.pos.bearing;
			}
			if (mCompass == null) {
				// Without a compass there is no context to load the icons from.
				compile();
				return;
			}
			// getInstance replaces the shared bitmap, so a new one is drawn every frame.
			DrawerIconLocation drawer = DrawerIconLocation.getInstance(mCompass.getContext());
			drawer.setAngle(angle);
			drawer.setAccuracy(mAccuracy);
			drawer.draw();

            SymbolItem it = SymbolItem.pool.get();
            it.billboard = true;
            it.x = x;
            it.y = y;
            it.offset = mOffsetCenter;
            

            try {
            	// If wrapping fails, the exception is printed and the symbol is still pushed.
            	it.bitmap = new AndroidBitmap(drawer.getBackground());
            } catch (Exception e) {
            	e.printStackTrace();
            }
            mSymbolBucket.pushSymbol(it);

            // The bucket is prepared and compiled so that this frame's symbol is drawn.
            buckets.set(mSymbolBucket);
            buckets.prepare();

            compile();
        }
    }
}
