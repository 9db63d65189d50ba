/*
 * Tracks the device location and shows it on the map through two overlays, one from
 * LocationOverlay and one drawing a rotated icon. The constructor already requests updates from
 * the best enabled fine-accuracy provider, so onLocationChanged moves both overlays even in OFF
 * mode. Recentering and the OnLocationListener callback happen only in SHOW or SNAP. setMode works
 * asynchronously: it cancels pending tasks and queues a MyLocationTask, which acquires or releases
 * the wake and Wi-Fi locks, adds or removes the overlays, toggles map panning and jumps to the
 * best cached fix. The task sets the status icon to searching, then to found or off.
 */
package org.welvirel.tnd.layers.overlays.location;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.utils.async.AsyncTaskEx;
import org.welvirel.tnd.utils.async.AsyncTaskThreadPool;

import java.util.List;

public class LocationHandler implements LocationListener {

    public static final String TAG = LocationHandler.class.getName();

    public enum Mode {
        OFF, SHOW, SNAP
    }

    private final static boolean debug = false;

    /**
     * Minimum distance in meters between location updates.
     */
    private final static float MIN_ACCURACY = 10f;

    /**
     * Minimum time in milliseconds between location updates.
     */
    private final static long MIN_TIME = 10;

    /**
     * Minimum zoom level to set when moving to a new GPS position.
     */
    private final static int SHOW_LOCATION_ZOOM = 14;

    private final LocationManager mLocationManager;
    private final LocationOverlay mLocationOverlay;
    private final LocationIconOverlay mLocationIconOverlay;
    /**
     * Set by setCenterOnFirstFix; cleared by the next fix handled outside OFF mode, or at the end
     * of any mode change that completes.
     */
    private boolean mSetCenter;
    /**
     * Written only at the end of MyLocationTask, so getMode keeps returning the previous mode
     * until that task finishes.
     */
    private Mode mMode = Mode.OFF;

    private Map mMap;
    
    /**
     * Both locks are held while the mode is not OFF and are released through releaseWakeLock.
     */
    PowerManager.WakeLock mWakeLock;
	WifiManager.WifiLock mWifiLock;    
    ImageView mLocationIcon;
    

    protected Context mContext;
    
    /**
     * Single pool used for mode changes; setMode cancels its earlier tasks before queuing a new
     * one.
     */
    AsyncTaskThreadPool mAsyncTaskThreadPool = new AsyncTaskThreadPool(1, 2, 10);


    public LocationHandler(Context context, Map map, Compass np) {
        mContext = context;
        mMap = map;

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both overlays share the Compass passed in, which the icon renderer reads for its
        // rotation angle.
        mLocationOverlay = new LocationOverlay(mMap, np);
        mLocationIconOverlay = new LocationIconOverlay(mMap, np);
        
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);	
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mContext.getPackageName());
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PeriodUpdateWifiLock");

		// mLocationIcon stays null if the activity lacks this view, and MyLocationTask sets its
		// image in onPreExecute and onPostExecute, so the view must exist before setMode is
		// called.
		View myLocationView = ((Activity) mContext).findViewById(R.id.main_view_my_location);
		if(myLocationView != null) {
			mLocationIcon = (ImageView)myLocationView.findViewById(R.id.icon_location);
		}	
		// Request updates from the best enabled provider with fine accuracy
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String provider = mLocationManager.getBestProvider(criteria, true);
        // This registration has no Looper argument, so it is tied to the calling thread's looper;
        // disableShowMyLocation removes it together with any later registration.
        if(provider != null) {
			mLocationManager.requestLocationUpdates(
					provider, MIN_TIME, MIN_ACCURACY, this);
        }
    }

    /**
     * A completed mode change clears this flag, so call it after setMode's task has finished for
     * it to affect the next fix.
     */
    public void setCenterOnFirstFix() {
        mSetCenter = true;
    }

    public boolean isFirstCenter() {
        return mSetCenter;
    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * Returns the location overlay.
     */
    public LocationOverlay getOverlay() {
        return mLocationOverlay;
    }
    
    /**
	 * 释放lock
	 */
	public void releaseWakeLock() {
		// The isHeld checks ensure a lock is released only while it is held.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}
    
    public boolean setMode(Mode mode) {
    	// Only the most recent request is meant to finish; the requested mode travels as the
    	// task's single parameter.
    	mAsyncTaskThreadPool.cancelAllTasks(true);
    	mAsyncTaskThreadPool.executeAsyncTask(new MyLocationTask(), mode);
    	return true;
    }
    
    class MyLocationTask extends AsyncTaskEx<Object, Void, Boolean> {
        
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs before doInBackground, so the icon shows searching while the switch is in
			// progress.
			mLocationIcon.setImageResource(R.drawable.location_searching);
		}
		
		public Boolean doInBackground(Object... params) {
			Mode mode = (Mode) params[0];
            // Compares against the outer handler's current mode; a repeated request returns true
            // and only refreshes the icon.
            if (mMode == mode)
                return true;

            // Switching off releases both locks, stops updates and removes the overlays; panning
            // is restored if the map had been locked by SNAP.
            if (mode == Mode.OFF) {
            	releaseWakeLock();
                disableShowMyLocation();
                if (mMode == Mode.SNAP)
                    mMap.getEventLayer().enableMove(true);
            } else {
            	// PowerManager wake locks are reference counted by default, so the isHeld checks
            	// keep each lock acquired only once however often the mode changes.
            	if (mWakeLock.isHeld()) {

    			} else{ 
    				mWakeLock.acquire();
    			}
    			if (mWifiLock.isHeld()) {}
    			else{ 
    				mWifiLock.acquire();
    			}
            }

            // Overlays are added only when coming from OFF; if no provider has a cached fix, the
            // locks are released and false leaves mMode unchanged, so the icon shows off.
            if (mMode == Mode.OFF) {
                if (enableShowMyLocation() == false) {
                    releaseWakeLock();
                    return false;
                }
            }

            // SNAP disables dragging because the map follows each fix; every other mode re-enables
            // it.
            if ((mode != Mode.SNAP)) {
                // enable 'move map'
                mMap.getEventLayer().enableMove(true);
            } else {
                mMap.getEventLayer().enableMove(false);
            }

            MapPosition pos;
            Location lastFix = gotoLastKnownPosition();

            // Runs for every completed change, including a switch to OFF, and raises the zoom
            // without ever lowering it: zoom 10 becomes 14, zoom 16 stays.
            if (lastFix != null) {
                pos = new MapPosition();
                mMap.getMapPosition(pos);

                if (pos.zoomLevel < SHOW_LOCATION_ZOOM)
                    pos.setZoomLevel(SHOW_LOCATION_ZOOM);

                pos.setPosition(lastFix.getLatitude(), lastFix.getLongitude());
                mMap.setMapPosition(pos);
                mMap.updateMap(true);
            }

            mSetCenter = false;
            mMode = mode;
            return true;
        }
		
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A cancelled task always shows the off icon, whatever it returned.
			boolean done = result;
            if (isCancelled()) {
            	done = false;
            }
            if (done) {
                mLocationIcon.setImageResource(R.drawable.location_found);
            } else {
                mLocationIcon.setImageResource(R.drawable.location_off);
            }
		}
    }

    /**
     * Enable display of the users current location
     */
    private boolean enableShowMyLocation() {
        // This registration delivers updates on the main looper; with no provider, nothing is
        // registered but a cached fix can still succeed.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String provider = mLocationManager.getBestProvider(criteria, true);
        if (provider != null) {
            mLocationManager.requestLocationUpdates(
                    provider, MIN_TIME, MIN_ACCURACY, this, Looper.getMainLooper());
        }

        Location lastFix = gotoLastKnownPosition();

        // Returning before the overlays are enabled leaves the map unchanged when no cached fix
        // exists.
        if (lastFix == null) {
            return false;
        }

        mLocationOverlay.setEnabled(true);
        mLocationOverlay.setPosition(lastFix.getLatitude(), lastFix.getLongitude(),
                lastFix.getAccuracy());
        mMap.layers().add(mLocationOverlay);
        
        mLocationIconOverlay.setEnabled(true);
        mLocationIconOverlay.setPosition(lastFix.getLatitude(), lastFix.getLongitude(),
        		lastFix.getAccuracy());
        mMap.layers().add(mLocationIconOverlay);
        
        mMap.updateMap(true);
        return true;
    }

    private boolean disableShowMyLocation() {
        // Stops every update registered for this listener, including the constructor's, so
        // overlays stop moving while OFF after this.
        mLocationManager.removeUpdates(this);
        mLocationIconOverlay.setEnabled(false);
        mLocationOverlay.setEnabled(false);
        mMap.layers().remove(mLocationOverlay);
        mMap.layers().remove(mLocationIconOverlay);
        mMap.updateMap(true);
        return true;

    }

    /**
     * Current location of the user.
     */
    public POI getMyLocation() {
        return mLocationOverlay.getPosition();
    }

    /**
     * Find the most accurate recent last known location.
     *
     * @return the last know location or null if it hasn't been cached
     */
    public Location gotoLastKnownPosition() {
        Location lastLocation = null;
        // The first cached fix is taken; a later one replaces it only if it is both more accurate
        // and newer. For example, a fix with 5 m at time 100 is kept over one with 30 m at time
        // 200, so the result can depend on the provider order.
        long lastTime = Long.MIN_VALUE;
        float lastAccu = Float.MAX_VALUE;

        List<String> providers = mLocationManager.getProviders(true);
        for (String provider : providers) {

            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null)
                continue;

            long curTime = l.getTime();
            float curAccu = l.getAccuracy();
            // Zero or negative accuracy counts as the worst possible accuracy.
            if (curAccu <= 0f)
                curAccu = Float.MAX_VALUE;

            // select only recent positions with better accuracy
            if (lastLocation == null
                    || (curAccu < lastAccu && curTime > lastTime)) {
                lastLocation = l;
                lastTime = curTime;
                lastAccu = curAccu;
            }
        }

        return lastLocation;
    }
    
    /**
     * Receives fixes only while the mode is SHOW or SNAP.
     */
    public interface OnLocationListener {
    	public void onLocationChanged(Location location);
    }
    
    private OnLocationListener mOnLocationListener = null;
    public void setOnLocationListener(OnLocationListener listener) {
    	mOnLocationListener = listener;
    }

    @Override
	public void onLocationChanged(Location location) {
		Log.d(TAG,"onLocationChanged");
		double lat = location.getLatitude();
        double lon = location.getLongitude();

        // In OFF the overlays still follow the fix, but there is no recentering and no listener
        // callback.
        if (mMode == Mode.OFF) {
        	mLocationOverlay.setPosition(lat, lon, location.getAccuracy());
        	mLocationIconOverlay.setPosition(lat, lon, location.getAccuracy());
        } else {
        	mLocationOverlay.setPosition(lat, lon, location.getAccuracy());
        	mLocationIconOverlay.setPosition(lat, lon, location.getAccuracy());
            // The map is moved only when the fix falls outside the current bounding box; zoom and
            // bearing are kept because the current position is reused. The flag is cleared even
            // when no move was needed.
            if (mSetCenter || mMode == Mode.SNAP) {
                mSetCenter = false;
                BoundingBox bb = mMap.getBoundingBox(0);
                if (!bb.contains(new GeoPoint(lat, lon))) {
                    MapPosition pos = mMap.getMapPosition();
                    pos.setPosition(lat, lon);
                    mMap.setMapPosition(pos);
                }
            }
            if (mOnLocationListener != null)
                mOnLocationListener.onLocationChanged(location);
        }
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(TAG,"onProviderEnabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG,"onStatusChanged");
	}
}
