/*
 * Shows a locked static map centred on a point of interest, with a marker on it. A single
 * instance, created when the class loads, reads a JSON matrix from the app's assets and turns it
 * into a TransformManager holding the image size, a default centre, column and row counts per
 * scale, and pairs of affine transforms; every view configured here shares it. The usual order is
 * setView and setPOI, then initMapStaticView, then loadMapView. loadMapView starts a task that
 * hides the map behind the loading view, centres it on the poi (or on the matrix centre when there
 * is none), adds a marker, and shows the map again 500 ms later. loadMapfor configures and fills
 * any given view at once, without the task or the stored view and poi.
 */
package org.welvirel.tnd.screen.group.addpoi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.welvirel.mobile.utility.FileIO;
import com.elnotra.core.mapengine.GETransform2D;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.VBDFileIO;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.view.mapstatic.MapStaticView;
import org.welvirel.tnd.view.mapstatic.MarkerOverlay;
import org.welvirel.tnd.view.mapstatic.TransformManager;

public class MapStaticShower {

    /**
     * Every view configured here is shown at this fixed level.
     */
    private static final int MAP_LEVEL_VIEW = 18;

    /**
     * Created eagerly, so App.activity must already be set when the class is first used: the
     * constructor reads the asset through it.
     */
    private static final MapStaticShower instance = new MapStaticShower();
    private MapStaticView mMapStaticView = null;
    private String mImageURL = URL_IMAGE_256_BY_RATIO;
    private static final String MATRIX_256_NAME = "matrix_256.json";
    private static final String URL_IMAGE_256_BY_RATIO =
            "http://maptiles.example/ImageFeeder/ImageLoader.ashx?TYPE=FULLMAP_MOBILE";

    private JSONObject mMatrixJson;
    private TransformManager mTransformManager;

    private POI mNewPOI = null;
    private LoadMapStaticTask mLoadMapStaticTask;
    private Handler mHandler = new Handler();
    private View mLoadingView;

    /**
     * Neither return value is checked. If the asset is missing or malformed, mTransformManager
     * stays null, and initMapStaticView and loadMapfor cannot configure a view.
     */
    private MapStaticShower() {
        readDefaultConfig(App.activity);
        parseTransformManager(mMatrixJson);
    }

    public static final synchronized MapStaticShower getInstance() {
        return instance;
    }

    public void setView(MapStaticView mapStaticView, View viewLoading) {
        this.mMapStaticView = mapStaticView;
        this.mLoadingView = viewLoading;
    }

    public void setPOI(POI poi) {
        this.mNewPOI = poi;
    }

    public void initMapStaticView() {
        mImageURL = URL_IMAGE_256_BY_RATIO;
        mMapStaticView.setURLImage(mImageURL);
        mMapStaticView.setImageSize(mTransformManager.imageSize);
        mMapStaticView.setLevel(MAP_LEVEL_VIEW);
        mMapStaticView.setTransformManager(mTransformManager);
        mMapStaticView.onLock(true);
    }

    /**
     * Works on the view that is passed in, not on mMapStaticView. The poi and its geoPoint must be
     * non-null; setCenter takes longitude first, then latitude.
     */
    public void loadMapfor(MapStaticView mapStaticView, POI POI) {
        mImageURL = URL_IMAGE_256_BY_RATIO;
        mapStaticView.setURLImage(mImageURL);
        mapStaticView.setImageSize(mTransformManager.imageSize);
        mapStaticView.setLevel(MAP_LEVEL_VIEW);
        mapStaticView.setTransformManager(mTransformManager);
        mapStaticView.onLock(true);
        mapStaticView.setCenter(POI.geoPoint.getLongitude(), POI.geoPoint.getLatitude());
        MarkerOverlay markerOverlay = new MarkerOverlay(mapStaticView);
        markerOverlay.updateOverlay(POI);
        mapStaticView.addOverlay(markerOverlay);
        mapStaticView.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels any pending task so that only the latest request updates the view; a cancelled
     * AsyncTask does not run onPostExecute.
     */
    public void loadMapView() {
        if (mLoadMapStaticTask != null) {
            mLoadMapStaticTask.cancel(true);
            mLoadMapStaticTask = null;
        }
        mLoadMapStaticTask = new LoadMapStaticTask();
        // The thread-pool executor keeps this task from queuing behind other AsyncTasks on the
        // default serial executor.
        mLoadMapStaticTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mNewPOI);
    }

    /**
     * doInBackground only passes the poi through. The real work happens on the UI thread in
     * onPreExecute and onPostExecute, so the task just splits the hide and the refill into
     * separate UI turns.
     */
    private class LoadMapStaticTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMapStaticView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cleared first, so a later loadMapView does not cancel a task that has already
            // finished.
            mLoadMapStaticTask = null;
            try {

                POI POI = (POI) result;

                // With no poi, the map falls back to CenterX and CenterY from the matrix asset,
                // passed in the same x-then-y order as longitude and latitude below.
                if (POI == null) {
                    mMapStaticView.setCenter(mTransformManager.centerX, mTransformManager.centerY);
                } else {
                    GeoPoint geoPoint = POI.geoPoint;
                    mMapStaticView.setCenter(geoPoint.getLongitude(), geoPoint.getLatitude());
                    MarkerOverlay markerOverlay = new MarkerOverlay(mMapStaticView);
                    markerOverlay.updateOverlay(POI);
                    mMapStaticView.addOverlay(markerOverlay);
                }
            } catch (Exception ee) {
                // Any failure is only logged; the delayed swap below still runs, so the loading
                // view is never left showing.
                Log.e("MapStaticShower", "Failed to centre the static map or add its marker", ee);
            }
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    mMapStaticView.setVisibility(View.VISIBLE);
                    mLoadingView.setVisibility(View.GONE);
                }
            }, 500);
        }
    }

    /**
     * Reads the whole asset into a byte array and parses it as UTF-8 JSON. On any exception it
     * sets mMatrixJson to null and returns false.
     */
    private boolean readDefaultConfig(Context context) {
        FileIO fileIO = new VBDFileIO(context);
        try {
            String jstr;
            String strName = MATRIX_256_NAME;
            InputStream inputStream = fileIO.readAsset(strName);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            jstr = new String(buffer, "UTF-8");
            mMatrixJson = new JSONObject(jstr);

            return true;
        } catch (Exception e) {
            mMatrixJson = null;
            return false;
        }

    }

    /**
     * Expects a RENDER object with ImageSize, CenterX and CenterY as numeric strings, parallel
     * SCALE, COLS and ROWS arrays, and parallel R2V and V2R arrays whose objects hold R2VChild and
     * V2RChild number lists. Only JSONException is caught; a value that fails to parse as a number
     * propagates out of the constructor.
     */
    private boolean parseTransformManager(JSONObject json) {
        try {
            if (json == null)
                return false;

            TransformManager transformManager = new TransformManager();

            double[] arr2;

            // Six-slot buffers are reused for every transform, so each R2VChild list may hold at
            // most six values. Each buffer feeds one affine initialisation per direction.
            arr2 = new double[6];
            double[] arrTransf2;
            arrTransf2 = new double[6];

            JSONObject jObj = json.getJSONObject("RENDER");

            String tmp = jObj.getString("ImageSize");
            transformManager.imageSize = Integer.parseInt(tmp);
            transformManager.centerX = Double.parseDouble(jObj.getString("CenterX"));
            transformManager.centerY = Double.parseDouble(jObj.getString("CenterY"));
            JSONArray arrSCALE = jObj.getJSONArray("SCALE");
            JSONArray arrCOLS = jObj.getJSONArray("COLS");
            JSONArray arrROWS = jObj.getJSONArray("ROWS");
            // The count comes from SCALE. For example, three scales give scales, cols and rows of
            // length 3, filled by the same index i, so COLS and ROWS need at least as many entries
            // as SCALE.
            int count = arrSCALE.length();
            transformManager.scales = new int[count];
            transformManager.cols = new int[count];
            transformManager.rows = new int[count];
            int i;
            for (i = 0; i < count; i++) {
                String tmpA = arrSCALE.get(i).toString();
                transformManager.scales[i] = Integer.parseInt(tmpA);
                String tmpB = arrCOLS.get(i).toString();
                transformManager.cols[i] = Integer.parseInt(tmpB);
                String tmpC = arrROWS.get(i).toString();
                transformManager.rows[i] = Integer.parseInt(tmpC);
            }
            JSONArray arrSetParamR2V = jObj.getJSONArray("R2V");
            JSONArray arrSetParamV2R = jObj.getJSONArray("V2R");
            // The count comes from R2V, so V2R needs at least as many objects, and each V2RChild
            // list needs at least as many values as its matching R2VChild list.
            count = arrSetParamR2V.length();

            transformManager.transforms = new GETransform2D[count];
            for (i = 0; i < count; i++) {

                JSONObject jObjSetParamR2V = arrSetParamR2V.getJSONObject(i);
                JSONObject jObjSetParamV2R = arrSetParamV2R.getJSONObject(i);

                JSONArray arrParamR2VMobi = jObjSetParamR2V.getJSONArray("R2VChild");
                JSONArray arrParamV2RMobi = jObjSetParamV2R.getJSONArray("V2RChild");

                int countChild = arrParamR2VMobi.length();

                transformManager.transforms[i] = new GETransform2D();
                for (int j = 0; j < countChild; j++) {
                    String tmpR2V = arrParamR2VMobi.get(j).toString();
                    arr2[j] = Double.parseDouble(tmpR2V);
                    String tmpV2R = arrParamV2RMobi.get(j).toString();
                    arrTransf2[j] = Double.parseDouble(tmpV2R);
                }
                transformManager.transforms[i].getR2VAffine().initialize(arr2);
                transformManager.transforms[i].getV2RAffine().initialize(arrTransf2);
            }
            // Assigned only after the whole parse succeeds, so a parse failure leaves the field
            // unset.
            mTransformManager = transformManager;
            return true;
        } catch (JSONException je) {
            return false;

        }
    }
}
