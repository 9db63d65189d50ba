/*
 * Runs POI searches by keyword and category, lists bookmarked or nearby POIs, and looks up the
 * address at a map point, each on a background AsyncTask. search() passes the current field values
 * to SearchTask, whose result flows through updateUI into mPois and the main listener.
 * searchGeoInfo() runs GeoInfoByPointTask, whose single POI goes through updateUIX to a second
 * listener instead. The setters only store values, so they must be called before search() to take
 * effect, and getInstance resets the type to TYPE_SEARCH_ALL each time.
 */
package org.welvirel.tnd.searcher;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.data.poi.VBDPOIProvider;
import org.welvirel.tnd.screen.MainScreen;
import org.welvirel.tnd.service.ServiceControl;

public class POISearcher extends Searcher {
    public static final String TAG = POISearcher.class.getName();
    public static final int TYPE_SEARCH_ALL = 0;
    public static final int TYPE_POI_FAVORITE = 1;
    public static final int TYPE_POI_NEARBY = 2;
    public static final int NUMBER_OF_POIS_PER_PAGE = 10;

    private static final POISearcher instance = new POISearcher();

    protected int mCategoryCode;
    protected String mKeyword;
    protected List<POI> mPois = new ArrayList<POI>();
    protected int mPage;
    protected boolean mSearchByMyLocation = false;
    protected boolean mResetPOIs = false;
    protected int[] mCategories = null;
    protected GeoPoint mGeoPoint = null;
    protected int mSearchType = TYPE_SEARCH_ALL;
    protected SearchTask mSearchTask = null;
    /**
     * A separate listener for address lookups, so a point lookup never passes through updateUI and
     * never clears or extends mPois.
     */
    private Searcher.UpdateUIListener mUpdateUIListenerX = null;

    public static final synchronized POISearcher getInstance() {
        instance.setSearchType(TYPE_SEARCH_ALL);
        return instance;
    }

    private POISearcher() {
    }

    public void resetPOIs() {
        mResetPOIs = true;
    }

    public List<POI> getPOIs() {
        return mPois;
    }

    public void setParameter(String keyword, int categoryCode) {
        mKeyword = keyword;
        mCategoryCode = categoryCode;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public void searchByMyLocation(boolean flag) {
        mSearchByMyLocation = flag;
    }

    public void setSearchType(int type) {
        mSearchType = type;
    }

    public void setCategories(int[] cates) {
        mCategories = cates;
    }

    public void setGeoPoint(GeoPoint gp) {
        mGeoPoint = gp;
    }

    public void searchGeoInfo() {
        GeoInfoByPointTask geoTask = new GeoInfoByPointTask();
        // The lookup task is not stored, so cancel() cannot stop it, and overlapping calls each
        // deliver their own result. mGeoPoint must be set first: a null point throws inside the
        // task's try block, and null is delivered.
        geoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mGeoPoint);
    }

    /**
     * A cancelled AsyncTask skips onPostExecute, so after cancel() neither mPois nor the listener
     * changes for that request.
     */
    public void cancel() {
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
    }

    @Override
    public void search() {
        totalPOIs = 0;
        // A later page is dropped while a load runs; page 0 cancels the running load and restarts.
        if (mSearchTask != null) {
            if (mPage != 0) {
                return;
            }
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
        mSearchTask = new SearchTask();
        // The values are read at call time, so setters called while the task runs do not affect
        // it. The order must match the casts in doInBackground.
        mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSearchType, mKeyword, mCategoryCode, mPage, mSearchByMyLocation, mGeoPoint, mCategories);
    }

    @Override
    public void updateUI(Object obj) {
        // Page 0 or a pending resetPOIs() starts a fresh list; any other page appends to the
        // current one.
        if (mResetPOIs || mPage == 0) {
            clear();
            mResetPOIs = false;
        }
        List<POI> searchResults = (List<POI>) obj;
        if (searchResults != null && searchResults.size() > 0) {
            mPois.addAll(searchResults);
            MainScreen.getInstance().sendNotifyDataChanged();
            super.updateUI(obj);
        } else {
            super.updateUI(null);
        }

    }

    public void setUpdateUIListenerX(Searcher.UpdateUIListener listener) {
        mUpdateUIListenerX = listener;
    }

    public void updateUIX(Object obj) {
        if (mUpdateUIListenerX != null) {
            mUpdateUIListenerX.updateUIWithData(this, obj);
        }
    }

    public void clear() {
        mPois.clear();
        MainScreen.getInstance().sendNotifyDataChanged();
        App.imageLoader.clearCache();
    }

    class SearchTask extends AsyncTask<Object, Void, List<POI>> {
        @Override
        protected List<POI> doInBackground(Object... params) {
            List<POI> searchResults = null;
            int type = (Integer) params[0];
            String keyword = (String) params[1];
            int categoryCode = (Integer) params[2];
            int page = (Integer) params[3];
            boolean byLocation = (Boolean) params[4];
            GeoPoint gp = (GeoPoint) params[5];
            int[] cates = (int[]) params[6];

            VBDPOIProvider vbdPOIProvider = VBDPOIProvider.getInstance();

            // Falls back to Settings.tokenDefault when no user token is set, so an Authorization
            // header is installed for every search type.
            String token = Settings.tokenDefault;
            if (!Settings.token.isEmpty())
                token = Settings.token;
            List<Header> headers = new ArrayList<Header>();
            BasicHeader header = new BasicHeader("Authorization", token);
            headers.add(header);
            ServiceControl.setHeaders(headers);

            if (type == TYPE_SEARCH_ALL) {
                searchResults = vbdPOIProvider.searchPOI(keyword, categoryCode, byLocation, page, NUMBER_OF_POIS_PER_PAGE);
            } else if (type == TYPE_POI_FAVORITE) {
                searchResults = vbdPOIProvider.getPOIsFavorite(page, NUMBER_OF_POIS_PER_PAGE);
            } else if (type == TYPE_POI_NEARBY) {
                // A nearby search ignores keyword, category and page, and uses only the point and
                // category list.
                searchResults = vbdPOIProvider.getPOIsNearby(gp, cates);
            }
            // Discards the results of a task that was cancelled while its request ran.
            if (isCancelled())
                searchResults = null;
            return searchResults;
        }

        @Override
        protected void onPostExecute(List<POI> searchResults) {
            updateUI(searchResults);
            mSearchTask = null;
        }
    }

    class GeoInfoByPointTask extends AsyncTask<Object, Void, POI> {
        @Override
        protected POI doInBackground(Object... params) {
            POI poi = null;
            try {
                GeoPoint gp = (GeoPoint) params[0];
                String url = "http://maps.poiservice.example/POI.VDMS/Service/LocationSearchService.svc/rest/GetGeoObjectByPoint";
                JSONObject jsParams = new JSONObject();
                // The service takes longitude as X and latitude as Y.
                jsParams.put("X", gp.getLongitude());
                jsParams.put("Y", gp.getLatitude());

                HttpResponse httpResponse = ServiceControl.doPost(url, jsParams);

                StatusLine statusLine = httpResponse.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    JSONArray jsRoot = ServiceControl.convertResponseToJSON(httpResponse);
                    if (jsRoot != null) {
                        poi = parseData(jsRoot);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return poi;
        }

        private POI parseData(JSONArray jsRoot) {
            POI poi = null;
            try {
                poi = new POI();
                // Only the first match is used. An empty array makes getJSONObject throw, and the
                // catch turns that into a null POI.
                JSONObject jsObj = jsRoot.getJSONObject(0);// get first object
                if (jsObj != null) {
                    // optString yields an empty string for a missing field, so a partial address
                    // still produces a POI.
                    poi.province = jsObj.optString("szProvince");
                    poi.district = jsObj.optString("szDistrict");
                    poi.ward = jsObj.optString("szWard");
                    poi.street = jsObj.optString("szStreet");
                    poi.number = "";
                    poi.title = poi.getAddress();
                } else {
                    poi.title = "Error";
                }

            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                poi = null;
            }
            return poi;
        }


        @Override
        protected void onPostExecute(POI result) {
            // Delivered to the address listener, not the list listener; a failed lookup arrives as
            // null.
            updateUIX(result);
        }
    }
}
