// Stand-in for org.oscim.android.MapActivity of the older VTM fork the app was written for; no
// package serves it. An Activity that keeps the registered MapView and forwards its lifecycle,
// loading the map's position on resume and saving it on pause.
package org.oscim.android;

import android.app.Activity;

import org.oscim.map.Map;

public class MapActivity extends Activity {
    protected MapView mMapView;
    protected Map mMap;
    protected MapPreferences mPrefs;

    public void registerMapView(MapView mapView) {
        mMapView = mapView;
        mMap = mapView.map();
        mPrefs = new MapPreferences(MapActivity.class.getName(), this);
    }

    /** null until a MapView is registered */
    public Map map() {
        return mMap;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
            mPrefs.load(mMap);
        }
    }

    @Override
    protected void onPause() {
        if (mMapView != null) {
            mPrefs.save(mMap);
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mMapView != null)
            mMapView.onDestroy();
        super.onDestroy();
    }
}
