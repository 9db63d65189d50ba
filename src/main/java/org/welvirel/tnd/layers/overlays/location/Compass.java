/*
 * Turns device sensor readings into a compass heading in degrees and can drive the map bearing and
 * an on-screen arrow with it. It uses the rotation-vector sensor when one is reported and
 * otherwise pairs accelerometer and magnetometer readings. Each event goes through getOrientation
 * to get a raw azimuth, which onSensorChanged wraps and smooths into mCurRotation. Only in C3D
 * mode is that heading pushed to the map and animated on the arrow. setMode registers sensors only
 * when leaving OFF, and the initial mode is C2D, so enable() must be called directly to start
 * receiving events.
 */
package org.welvirel.tnd.layers.overlays.location;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import org.oscim.core.MapPosition;
import org.oscim.map.Map;
import org.welvirel.tnd.app.R;

public class Compass implements SensorEventListener {

    public static final String TAG = Compass.class.getName();

    /**
     * OFF has no sensors registered; C2D keeps tracking mCurRotation without touching the map; C3D
     * also rotates the map and arrow.
     */
    public enum Mode {
        OFF, C2D, C3D
    }

    private final ImageView mArrowView;
    private final SensorManager mSensorManager;

    private Context mContext;
    private Map mMap;

    /**
     * Smoothed heading in degrees, kept within [-180, 180]; read through getRotation by the
     * location icon renderer.
     */
    private float mCurRotation;
    private float mCurTilt;

    private final float[] mRotationV = new float[3];

    private Mode mMode = Mode.C2D;

    float[] mGravity = null;
    float[] mGeomagnetic = null;

    // For VECTOR_SENSOR:
    static final int SENSOR_TYPE = 11; // Sensor.TYPE_ROTATION_VECTOR
    /**
     * Static scratch buffers and flag shared by every Compass instance; the 16-element matrices
     * are the 4x4 form that getRotationMatrixFromVector and remapCoordinateSystem accept, and
     * mValues receives azimuth, pitch and roll in radians.
     */
    private static float[] mRotationMatrix = new float[16];
    private static float[] mRemappedMatrix = new float[16];
    private static float[] mValues = new float[3];
    private static float[] mTruncatedRotationVector = new float[4];
    /**
     * Never reset once set, so after one rejected vector every later rotation-vector event on any
     * instance takes the truncated path.
     */
    private static boolean mTruncateVector = false;
    
    public Compass(Context context, Map map) {
        mContext = context;
        mMap = map;

        // The context must be an Activity whose layout holds R.id.compass, because adjustArrow
        // animates this view.
        mArrowView = (ImageView) ((Activity) context).findViewById(R.id.compass);
        
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
    
    public Context getContext() {
    	return mContext;
    }

    public synchronized float getRotation() {
        return mCurRotation;
    }

    public synchronized float getTilt() {
        return mCurTilt;
    }

    /**
     * Clears only the stored angles; the map bearing and the arrow keep their last state, and the
     * next event smooths from 0.
     */
    public void reset() {
        mCurRotation = 0;
        mCurTilt = 0;
    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * Switching between C2D and C3D keeps the current sensor registration; only transitions into
     * or out of OFF register or unregister.
     */
    public void setMode(Mode mode) {
        if (mMode == mode)
            return;

        if (mode == Mode.OFF) {
            disable();
        } else if (mMode == Mode.OFF) {
            enable();
        }

        mMode = mode;
    }

	public void enable() {
		// A rotation-vector sensor is requested with a 16000 microsecond sampling period, about 62
		// events per second.
		if(GpsTestUtil.isRotationVectorSensorSupported(mContext)) {
			Log.d(TAG, "Test 1");
			Sensor rotationVectorSensor = mSensorManager.getDefaultSensor(SENSOR_TYPE);
			// sampling period in microseconds
			mSensorManager.registerListener(this,
                    rotationVectorSensor,
                    16000);

		} else {
			Log.d(TAG, "Test 2");
			// Fallback path: each of the two sensors is registered only if present, and a heading
			// is produced only after both have delivered a reading.
			Sensor sensor =
			mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) {
			  mSensorManager.registerListener(this, sensor,
			  SensorManager.SENSOR_DELAY_GAME);
			}

			sensor =
			 mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (sensor != null) {
			  mSensorManager.registerListener(this, sensor,
			  SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

    public void disable() {
        // Removes every sensor registered to this listener and turns the map back to north-up.
        mSensorManager.unregisterListener(this);
        if (mMap != null)
            mMap.viewport().setRotation(0);
    }

    public void adjustArrow(float fromDegrees, float toDegrees){

        // Angles are negated so the arrow turns against the heading; for example, moving from 10
        // to 20 degrees rotates the arrow from -10 to -20 around its centre in 100 ms, and
        // fillAfter keeps it at -20 until the next animation.
        RotateAnimation an = new RotateAnimation(-1 * fromDegrees, -1 * toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, // pivot at the center of the view
                Animation.RELATIVE_TO_SELF, 0.5f);
        an.setDuration(100);
        an.setRepeatCount(0); //no repeat
        an.setFillAfter(true);

        mArrowView.startAnimation(an);

    }

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
     * Computes the rotation matrix from the first four elements of the vector.
     * @param vector the rotation vector
     */
    private void getRotationMatrixFromTruncatedVector(float[] vector) {
        // The input must hold at least four values; only the first four are passed on.
        System.arraycopy(vector, 0, mTruncatedRotationVector, 0, 4);
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, mTruncatedRotationVector);

    }
    
    /**
     * Returns the orientation in degrees based on updated sensor values.
     */
    private double getOrientation(SensorEvent event) {
        // Stays 0 for other sensor types, while one of the two fallback readings is still missing,
        // or when getRotationMatrix fails, so the caller receives 0 in those cases.
        double orientation = 0.0;
        
        // Get orientation based on the sensor type.
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
        case Sensor.TYPE_MAGNETIC_FIELD:
        	if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        		// Keeps a reference to the event's array rather than copying it.
        		mGravity = event.values;
        	}
        	if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
        		mGeomagnetic = event.values;
        	}
        	if(mGravity != null && mGeomagnetic != null) {
        		float R[] = new float[9];
        		float I[] = new float[9];
        		// getRotationMatrix returns false when the readings cannot produce a matrix,
        		// leaving the result at 0.
        		boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
        		if(success) {
        		     SensorManager.getOrientation(R, mValues);
        		  // The azimuth from getOrientation lies in [-pi, pi] radians, so this yields
        		  // [-180, 180] degrees.
        		  orientation = Math.toDegrees(mValues[0]);
        		 }           
        	}
            break;
        case SENSOR_TYPE:	// TYPE_ROTATION_VECTOR
            if (!mTruncateVector) {
                try {
                    SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
                } catch (IllegalArgumentException e) {
                    // If the vector is rejected, truncate it from now on and
                    // compute the matrix again.
                    Log.e(TAG, "Samsung device error? Will truncate vectors - " + e);
                    mTruncateVector = true;
                    getRotationMatrixFromTruncatedVector(event.values);
                }
            } else {
                getRotationMatrixFromTruncatedVector(event.values);
            }

            // Remap the matrix based on current device/activity rotation.
            int rot = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
            switch (rot) {
            // Remapping makes the azimuth relative to the top of the screen rather than the
            // device's natural orientation; ROTATION_0 needs no remap.
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(mRotationMatrix,
                        SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRemappedMatrix);
                SensorManager.getOrientation(mRemappedMatrix, mValues);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(mRotationMatrix,
                        SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mRemappedMatrix);
                SensorManager.getOrientation(mRemappedMatrix, mValues);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(mRotationMatrix,
                        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mRemappedMatrix);
                SensorManager.getOrientation(mRemappedMatrix, mValues);
                break;
            default: // ROTATION_0
                SensorManager.getOrientation(mRotationMatrix, mValues);
                break;
            }            
            orientation = Math.toDegrees(mValues[0]);   
            break;
        default:
            break;
        }      
        return orientation;
    }

	public void onSensorChanged(SensorEvent event) {
		// The raw heading for this event; it is 0 whenever getOrientation had nothing to compute.
		float rotation = (float) getOrientation(event);

        // wrap the change into [-180, 180]
        float change = rotation - mCurRotation;

        // Takes the shorter way round: from 170 to -170 the raw change is -340 and becomes +20.
        if (change > 180)
            change -= 360;
        else if (change < -180)
            change += 360;

        // smooth the rotation change
        change *= 0.05;
        rotation = mCurRotation + change;

        // Rewraps the smoothed value, so 179.5 plus 1 becomes -179.5.
        if (rotation > 180)
            rotation -= 360;
        else if (rotation < -180)
            rotation += 360;

        // Tilt follows mRotationV[1] with a 20% low-pass step per event.
        float tilt = mRotationV[1];
        mCurTilt += 0.2f * (tilt - mCurTilt);

        // Only C3D touches the map: changes of 0.01 degrees or less skip the bearing and arrow
        // update, but the position is still written back.
        if (mMode == Mode.C3D) {
            MapPosition pos = mMap.getMapPosition();
            if (Math.abs(change) > 0.01){
                pos.setBearing(-rotation);
                // Called before mCurRotation is overwritten, so the animation starts from the
                // previous heading.
                adjustArrow(mCurRotation, rotation);
            }

            mMap.setMapPosition(pos);
        }
        
        mCurRotation = rotation;
	}
}
