/*
 * Requests a route between two POIs from the location search API and maps turn-direction codes to
 * icons. search() builds shortest-path parameters from the transport type, the alley flag and the
 * two endpoints. The Volley callbacks decode the JSON route and hand it to updateUI, which
 * notifies the listener and then keeps the route, with its endpoints, for getRoute().
 * reSearch(false) turns search() into a no-op until reSearch(true) is called; updateUI sets the
 * flag back to true after every result.
 */
package org.welvirel.tnd.searcher;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.welvirel.lib.api.model.params.ParamsFindShortestPathFull;
import com.welvirel.lib.api.model.result.Result;
import com.welvirel.lib.api.model.result.ResultFindShortestPath;
import com.welvirel.lib.api.model.result.ResultFindShortestPathFull;
import com.welvirel.lib.api.services.APIsFactory;
import com.welvirel.lib.api.services.LocationSearchApi;
import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TBTreeX;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;

public class RouteSearcher extends Searcher {
    public static final int TRANSPORT_WALK = 0;
    public static final int TRANSPORT_MOTOR = 1;
    public static final int TRANSPORT_CAR = 2;
    public static final int TRANSPORT_TRUCK = 3;
    public static final int TRANSPORT_PRIORITY = 5;
    public static final int TRANSPORT_BUS = 6;

    public static final String TAG = RouteSearcher.class.getName();

    private static final RouteSearcher instance = new RouteSearcher();

    private ResultFindShortestPath mRoute;
    private int mTransportType = TRANSPORT_MOTOR;
    private POI mPoiStart;
    private POI mPoiEnd;
    private boolean mAlleyAvoidance = false;
    /**
     * Keys are the codes "0" to "7" from driectionNames, each mapped to one direction drawable.
     */
    private TBTreeX<String, Integer> btxDirection2Image;
    /**
     * A reused out-parameter for tree lookups, shared by every getDirectionImage call.
     */
    private Ref<Integer> mRefImage = new Ref<Integer>();
    private boolean mResearch = true;

    public static final synchronized RouteSearcher getInstance() {
        return instance;
    }


    private RouteSearcher() {
        initDirectionImages();
    }

    private void initDirectionImages() {
/*        ###0 - vào cua / tiếp tục 1
        ###1 – rẽ trái  2
        ###2 - rẽ phải  3
        ###3 - tiếp tục theo  4
        ###4 - tại nút giao  5
        ###5 - rẽ vào  6
        ###6 - tại  7 đường
        ###7 – vượt qua  8*/

        btxDirection2Image = new TBTreeX<String, Integer>(new ICompare<String>() {
            @Override
            public int compare(String val1, String val2) {
                if (val1 == null || val2 == null) {
                    return 1;
                } else {
                    return val1.compareTo(val2);
                }
            }
        });

        // Insertion order pairs the array entries with the drawables: index 0 gets the head icon,
        // 1 turn left, 2 turn right, and so on through 7, pass over. Reordering either list
        // changes which icon each code gets.
        int idx = 0;
        btxDirection2Image.insert(driectionNames[idx++], R.drawable.ic_direction_head);
        btxDirection2Image.insert(driectionNames[idx++], R.drawable.ic_direction_turn_left);
        btxDirection2Image.insert(driectionNames[idx++], R.drawable.ic_direction_turn_right);
        btxDirection2Image.insert(driectionNames[idx++], R.drawable.ic_direction_continue_to_follow);
        btxDirection2Image.insert(driectionNames[idx++], R.drawable.ic_direction_at_the_roundabout);
        btxDirection2Image.insert(driectionNames[idx++], R.drawable.ic_direction_turn_to);
        btxDirection2Image.insert(driectionNames[idx++], R.drawable.ic_direction_at);
        btxDirection2Image.insert(driectionNames[idx++], R.drawable.ic_direction_pass_over);
    }

    String[] driectionNames = new String[]{"0", "1", "2", "3", "4", "5", "6", "7"};

    /**
     * Returns the drawable id for a code, for example ic_direction_turn_left for "1". An unknown
     * code such as "9" gives 0, because getAtKey then reports false.
     */
    public int getDirectionImage(String direction) {
        boolean jj = btxDirection2Image.getAtKey(direction,mRefImage);
        return jj?mRefImage.get():0;
    }

    public void reSearch(boolean bValue) {
        mResearch = bValue;
    }

    public ResultFindShortestPath getRoute() {
        return mRoute;
    }

    public void setTransportType(int transportType) {
        mTransportType = transportType;
    }

    public int getTransportType() {
        return mTransportType;
    }

    public void setPOIStart(POI poiStart) {
        mPoiStart = poiStart;
    }

    public void setPOIEnd(POI poiEnd) {
        mPoiEnd = poiEnd;
    }

    public boolean getAlleyAvoidance() {
        return mAlleyAvoidance;
    }

    public void setAlleyAvoidance(boolean flag) {
        mAlleyAvoidance = flag;
    }

    @Override
    public void search() {
        onFindStreet();
    }

    /**
     * Both endpoints must be set beforehand; their geoPoints become the request's start and end.
     */
    private void onFindStreet() {
        if (mResearch) {
            LocationSearchApi api = (LocationSearchApi) APIsFactory.create(2, App.activity);
            ParamsFindShortestPathFull params = new ParamsFindShortestPathFull();
            // The API takes the avoidance flag as 1 or 0.
            params.alley = mAlleyAvoidance ? 1 : 0;
            params.transportType = mTransportType;
            params.setPoints(mPoiStart.geoPoint, mPoiEnd.geoPoint);
            api.findShortestPathFull(params, new Response.Listener<Result>() {
                @Override
                public void onResponse(Result result) {
                    ResultFindShortestPathFull res = (ResultFindShortestPathFull) result;
                    // On success the route arrives as a JSON string in value, and Gson maps it
                    // onto ResultFindShortestPath. decodeFullPath runs before any listener sees
                    // the result. mTransportType is read when the reply arrives, so a change made
                    // in the meantime is the value that gets stamped.
                    if (res.isSuccess) {
                        Log.e("TEST", res.value);
                        ResultFindShortestPath resultFSP = new Gson().fromJson(res.value, ResultFindShortestPath.class);
                        resultFSP.decodeFullPath();
                        resultFSP.transportType = mTransportType;
                        updateUI(resultFSP);
                    } else {
                        // An unsuccessful reply and a network error both reach the listener as
                        // null, and mRoute keeps the previous route.
                        updateUI(null);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "onFindStreet - " + error.getMessage());
                    updateUI(null);
                }
            });
        }
    }

    @Override
    public void updateUI(Object obj) {
        // The listener runs before mRoute is replaced, so getRoute() called inside the callback
        // still returns the previous route.
        super.updateUI(obj);
        // Re-enables searching after every result, including failures.
        mResearch = true;
        if (obj != null) {
            mRoute = (ResultFindShortestPath) obj;
            mRoute.startPoint = mPoiStart;
            mRoute.endPoint = mPoiEnd;


        }
    }
}
