/*
 * Posts JSON requests to a remote POI REST service and hands the replies to VBDPOIParser. Each
 * public method builds a request body and sends it with ServiceControl.doPost. A reply is parsed
 * only when the HTTP status is 200 and the first element of the converted array is not null; every
 * other outcome, and any exception, returns null. searchPOI reads the bounding box and zoom level
 * from the running map activity. It keeps the box from page 0 in mBoundingBox so that later pages
 * query the same area. A static shared instance is exposed through getInstance.
 */
package org.welvirel.tnd.data.poi;

import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.map.ViewController;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.searcher.POIFavoriteSearcher;
import org.welvirel.tnd.searcher.POISearcher;
import org.welvirel.tnd.service.ServiceControl;

/**
 * 
 * Implement doPost with request parameters :
 * - url
 * - JSON object
 * 
 */
public class VBDPOIProvider implements POIProvider {
    public static final String TAG = VBDPOIProvider.class.getName();
    private static final VBDPOIProvider instance = new VBDPOIProvider();
    
    /**
     * Sent unchanged as SortOrder in every searchPOI request.
     */
    private static final int SORT_ORDER = 2;
    /**
     * Holds the map area of the current search; searchPOI replaces it on page 0 or while it is
     * still null, and reuses it for later pages.
     */
    private BoundingBox mBoundingBox = null;

    /**
     * Property: get VBDPOIProvider instance
     * 
     * @return a VBDPOIProvider instance
     */
    public final static synchronized VBDPOIProvider getInstance() {
        return instance;
    }

    /**
     * Function: get POI template
     * 
     * @param categoryCode
     * @return a POI object
     */
    @Override
    public POI getPOITemplate(int categoryCode) {
        try {
            String url =
                    "http://maps.poi-service.example/POI.API/Services/PoiRestService.svc/GetPoiTemplate";
            
            JSONObject jsParams = new JSONObject();
            // The body carries only the category code; the first reply element is parsed as a
            // single POI, bare or wrapped in "Value".
            jsParams.put("CategoryCode", categoryCode);
            
            HttpResponse response = ServiceControl.doPost(url, jsParams);
            StatusLine status = response.getStatusLine();
            // Any status other than 200 skips the body and falls through to null.
            if (status.getStatusCode() == 200) {
                JSONArray result = ServiceControl.convertResponseToJSON(response);
                // isNull(0) is true for an empty array or a JSON null first element, so both give
                // null instead of an exception.
                if (result != null && !result.isNull(0)) {
                    JSONObject jsValue = result.getJSONObject(0);

                    POIParser parser = VBDPOIParser.getInstance();
                    return parser.parseToPOI(jsValue);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Function: get POI nearby
     * 
     * @param geoPoint
     * @param categoryCode
     * @return List of POI object
     */
    @Override
    public List<POI> getPOIsNearby(GeoPoint geoPoint, int[] categoryCode) {
        try {
            String url =
                    "http://maps.poi-service.example/POI.API/Services/PoiRestService.svc/GetPoisByCategories";
            
            // The query area is a single WKT point with X (longitude) first, e.g. lat 21.03 and
            // lon 105.85 give "POINT (105.85 21.03)".
            String wktBound = "POINT (" + geoPoint.getLongitude()+ " " + geoPoint.getLatitude() + ")";
            JSONObject json = new JSONObject();
            JSONArray jArray = new JSONArray();
            for (int i = 0; i < categoryCode.length; i++) {
                jArray.put(categoryCode[i]);
            }
            json.put("CategoryCodes", jArray);
            json.put("Skip", 0);
            // Asks for ten results per category: three codes give Take 30, and an empty array
            // gives Take 0.
            json.put("Take", categoryCode.length * 10);
            json.put("WktBoundaryPolygon", wktBound);
            
            HttpResponse response = ServiceControl.doPost(url, json);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() == 200) {
                JSONArray result = ServiceControl.convertResponseToJSON(response);
                if (result != null && !result.isNull(0)) {
                    POIParser parser = VBDPOIParser.getInstance();
                    // POISearcher is passed so it receives the reply's TotalCount.
                    return parser.parseToPOIs(result, POISearcher.getInstance());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Function: get favorite POI(s)
     * 
     * @param page
     * @param numPerPage
     * @return List of POI object
     */
    @Override
    public List<POI> getPOIsFavorite(int page, int numPerPage) {
        try {
            String url = "http://maps.poi-service.example/POI.API/Services/PoiRestService.svc/GetPoisBookmarked";
            JSONObject params = new JSONObject();
            // page is zero-based: page 2 with 20 per page sends Skip 40 and Take 20.
            params.put("Skip", (page * numPerPage));
            params.put("Take", numPerPage);
            
            HttpResponse response = ServiceControl.doPost(url, params);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() == 200) {
                JSONArray result = ServiceControl.convertResponseToJSON(response);
                if (result != null && !result.isNull(0)) {
                    POIParser parser = VBDPOIParser.getInstance();
                    // Passing the favorites searcher makes the parser flag every result as
                    // bookmarked.
                    return parser.parseToPOIs(result, POIFavoriteSearcher.getInstance());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Function: get POI(s) 
     * 
     * @param keyword
     * @param categoryCode
     * @param byLocation
     * @param page
     * @param numPerPage
     * @return List of POI object
     */
    @Override
    public List<POI> searchPOI(String keyword, int categoryCode, boolean byLocation, int page, int numPerPage) {
        try {
            String url =
                    "http://maps.poi-service.example/POI.API/Services/PoiRestService.svc/SearchAll";
            
            MapPosition mapPosition = new MapPosition();
            // Needs App.activity and its map to exist; a null here throws and the method returns
            // null.
            ViewController v = App.activity.map().viewport();
            
            // Keep the first page's bounding box for the following pages
            if (page == 0 || mBoundingBox == null) {
                mBoundingBox = App.activity.map().getBoundingBox(0);
            }

            // Only the zoom level of this position is used, so the zoom comes from the live map
            // even when the box is reused from page 0.
            v.getMapPosition(mapPosition);

            JSONObject jsUserLocation = new JSONObject();
            // Mapping sent to the service: Left is min longitude, Top is min latitude, Right is
            // max longitude, Bottom is max latitude.
            double l = mBoundingBox.getMinLongitude();
            double t = mBoundingBox.getMinLatitude();
            double r = mBoundingBox.getMaxLongitude();
            double b = mBoundingBox.getMaxLatitude();
            int zoomLevel = mapPosition.zoomLevel;

            jsUserLocation.put("Left", l);
            jsUserLocation.put("Top", t);
            jsUserLocation.put("Right", r);
            jsUserLocation.put("Bottom", b);
            jsUserLocation.put("Level", zoomLevel);
            // UserCoord is the centre of the box: longitudes 105.8 to 106.0 and latitudes 21.0 to
            // 21.1 give X 105.9 and Y 21.05.
            double lon = ((l + r) / 2);
            double lat = ((t + b) / 2);
            if (byLocation) {//TODO: need get location of device!!!
                JSONObject jsUserCoord = new JSONObject();
                jsUserCoord.put("X", lon);
                jsUserCoord.put("Y", lat);
                jsUserCoord.put("Z", zoomLevel);
                jsUserLocation.put("UserCoord", jsUserCoord);
            }

            JSONObject jsParams = new JSONObject();
            // The category filter is sent only for positive codes; zero or negative leaves it out
            // of the request.
            if (categoryCode > 0) {
                jsParams.put("CategoryCode", categoryCode);
            }
            jsParams.put("CurrentUserLocation", jsUserLocation);
            jsParams.put("Keyword", keyword);
            // Same zero-based paging as the favorites request.
            jsParams.put("Skip", (page * numPerPage));
            jsParams.put("SortOrder", SORT_ORDER);
            jsParams.put("Take", numPerPage);
            Log.e(TAG, jsParams.toString());

            HttpResponse response = ServiceControl.doPost(url, jsParams);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() == 200) {
                JSONArray result = ServiceControl.convertResponseToJSON(response);
                if (result != null && !result.isNull(0)) {
                    POIParser parser = VBDPOIParser.getInstance();
                    return parser.parseToPOIs(result, POISearcher.getInstance());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Function: get POI detail 
     * 
     * @param poi
     * @return POI object
     */
    @Override
    public POI getPOIDetail(POI poi) {
        try {
            String url = "http://maps.poi-service.example/POI.API/Services/PoiRestService.svc/GetPoiById";
            JSONObject jsParams = new JSONObject();
            // The lookup uses the category code and node id of the given POI; the result is a new
            // POI and the argument is not updated.
            jsParams.put("CategoryCode", poi.categoryCode);
            jsParams.put("PoiId", poi.nodeId);

            HttpResponse response = ServiceControl.doPost(url, jsParams);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() == 200) {
                JSONArray result = ServiceControl.convertResponseToJSON(response);
                if (result != null && !result.isNull(0)) {
                    JSONObject jsObject = result.getJSONObject(0);
                    // A reply without IsSuccess is parsed directly; one with IsSuccess is parsed
                    // only when that flag is true, so {"IsSuccess":false} yields null.
                    if (!jsObject.has("IsSuccess")) {
                        POIParser parser = VBDPOIParser.getInstance();
                        return parser.parseToPOI(jsObject);
                    }
                    else {
                        boolean IsSuccess = jsObject.optBoolean("IsSuccess");
                        if (IsSuccess) {
                            POIParser parser = VBDPOIParser.getInstance();
                            return parser.parseToPOI(jsObject);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
