/*
 * Turns JSON records from the POI web service into POI objects. The one-argument parseToPOI builds
 * a new POI from a record. It reads fields from a nested "Value" object when one exists, otherwise
 * from the record itself, and finishes with trim and parseContent. The two-argument overload
 * merges a record into an existing POI and overwrites only fields that carry a non-empty or
 * positive value. parseToPOIs reads the first element of a response array, runs each entry of its
 * "List" through parseToPOI, and reports "TotalCount" to the given searcher. Exceptions are logged
 * rather than thrown; the building methods then return null.
 */
package org.welvirel.tnd.data.poi;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;
import org.welvirel.tnd.searcher.POIFavoriteSearcher;
import org.welvirel.tnd.searcher.Searcher;

public class VBDPOIParser implements POIParser {
    public static final String TAG = VBDPOIParser.class.getName();
    /**
     * Shared instance created when the class loads; the private constructor leaves getInstance as
     * the only way to obtain one.
     */
    private static final POIParser instance = new VBDPOIParser();

    /**
     * Property: get VBDPOIParser instance
     * 
     * @return a POIParser instance
     */
    public final static synchronized POIParser getInstance() {
        return instance;
    }

    private VBDPOIParser() {
    }

    /**
     * Function: parse up to POI object
     * 
     * @param jsObject POI in Json
     * @return POI object
     */
    @Override
    public POI parseToPOI(JSONObject jsObject) {
        POI poi;

        try {
            // optJSONObject gives null when "Value" is missing or is not an object, so both
            // {"Value": {...}} and bare records are accepted.
            JSONObject jsPoi = jsObject.optJSONObject("Value");
            if (jsPoi == null) {
                jsPoi = jsObject;
            }
            poi = new POI();
            // optString yields an empty string for a missing key, so absent text fields become ""
            // rather than null.
            poi.nodeId = jsPoi.optString("NodeId");
            poi.title = jsPoi.optString("Title");
            poi.description = jsPoi.optString("Description");
            poi.number = jsPoi.optString("Number");
            poi.street = jsPoi.optString("Street");
            poi.ward = jsPoi.optString("Ward");
            poi.district = jsPoi.optString("District");
            poi.province = jsPoi.optString("Province");
            poi.phone = jsPoi.optString("Phone");

            // Translate to latitude & longitude
            double lon = jsPoi.optDouble("Longitude");
            double lat = jsPoi.optDouble("Latitude");
            // optDouble yields NaN for a missing or non-numeric coordinate, and that value goes to
            // GeoPoint unchanged; note the latitude-first argument order.
            poi.geoPoint = new GeoPoint(lat, lon);

            // optInt yields 0 for a missing code.
            poi.groupCode = jsPoi.optInt("GroupCode");
            poi.categoryCode = jsPoi.optInt("CategoryCode");
            poi.subcategoryCode = jsPoi.optInt("SubCategoryCode");
            // A missing distance comes back as NaN and stays NaN after the float cast; rating
            // behaves the same way.
            poi.distanceToUser = (float) jsPoi.optDouble("DistanceToUser");
            poi.content = jsPoi.opt("AdditionalProperties");
            // if content isNull then set = null
            if (JSONObject.NULL.equals(poi.content)) {
                poi.content = null;
            }
            poi.hasMenus = jsPoi.optBoolean("HasMenu");
            poi.menuName = jsPoi.optString("MenuName");
            // Menus and photos stay null when the key is absent or not an array; otherwise they
            // become string arrays.
            poi.menus = parseJSArray(jsPoi.optJSONArray("Menus"));
            poi.isOpenNow = jsPoi.optBoolean("IsOpenNow");
            poi.rating = (float) jsPoi.optDouble("Rating");
            poi.ratingCount = jsPoi.optInt("RatingCount");
            poi.photos = parseJSArray(jsPoi.optJSONArray("Photos"));
            // opt returns null only for a missing key, so logo keeps its default when the key is
            // absent and otherwise holds the value's text.
            if (jsPoi.opt("Logo") != null) {
                poi.logo = jsPoi.optString("Logo");
            }
            // catch path
            if (poi.photos != null && poi.photos.length > 0) {
                for (int i = 0; i < poi.photos.length; i++) {
                    if (poi.photos[i].startsWith("/")) {
                    	poi.photos[i] = poi.photos[i];
                    }
                }
                // The first photo doubles as the thumbnail; with a null or empty photo array,
                // thumbnailPath keeps its default.
                poi.thumbnailPath = poi.photos[0];
            }

            poi.userName = jsPoi.optString("UserName");
            // trim and parseContent run only after every field has been assigned, so they see the
            // finished values.
            poi.trim();
            poi.parseContent();

            return poi;
        } catch (Exception ex) {
            // Any failure, including one from GeoPoint, trim or parseContent, ends here and the
            // method returns null, which parseToPOIs treats as an entry to skip.
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Each element is copied as text through optString, so numbers become their string form; an
     * empty JSON array gives an empty String array.
     */
    private String[] parseJSArray(JSONArray jsArray) {
        if (jsArray == null) {
            return null;
        }

        try {
            String[] arr = new String[jsArray.length()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = jsArray.optString(i);
            }

            return arr;
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }

        return null;
    }

    /**
     * Merges a partial record into poi. Text fields change only when non-empty, coordinates only
     * when both are non-zero, codes only when positive, and distance only when greater than zero.
     * For example, {"Title":"Cafe","GroupCode":0} replaces the title but keeps groupCode. On an
     * exception, fields assigned before the failure stay changed.
     */
    @Override
    public void parseToPOI(JSONObject jsObject, POI poi) {
        try {
            JSONObject jsPoi = jsObject.optJSONObject("Value");
            if (jsPoi == null) {
                jsPoi = jsObject;
            }
            
            String tmp = jsPoi.optString("NodeId");
            if (tmp != null && !tmp.isEmpty()) {
                poi.nodeId = tmp;
            }
            
            tmp = jsPoi.optString("Title");
            if (tmp != null && !tmp.isEmpty()) {
                poi.title = tmp;
            }
            
            tmp = jsPoi.optString("Description");
            if (tmp != null && !tmp.isEmpty()) {
                poi.description = tmp;
            }
            
            tmp = jsPoi.optString("Number");
            if (tmp != null && !tmp.isEmpty()) {
                poi.number = tmp;
            }
            
            tmp = jsPoi.optString("Street");
            if (tmp != null && !tmp.isEmpty()) {
                poi.street = tmp;
            }
            
            tmp = jsPoi.optString("Ward");
            if (tmp != null && !tmp.isEmpty()) {
                poi.ward = tmp;
            }
            
            tmp = jsPoi.optString("District");
            if (tmp != null && !tmp.isEmpty()) {
                poi.district = tmp;
            }
            
            tmp = jsPoi.optString("Province");
            if (tmp != null && !tmp.isEmpty()) {
                poi.province = tmp;
            }
            
            tmp = jsPoi.optString("Phone");
            if (tmp != null && !tmp.isEmpty()) {
                poi.phone = tmp;
            }
            
            // Translate to latitude & longitude
            double lon = jsPoi.optDouble("Longitude", 0);
            double lat = jsPoi.optDouble("Latitude", 0);
            // Zero stands for "not supplied", so a point with latitude or longitude exactly 0 is
            // never applied; lon 105.8 with lat 0 leaves geoPoint untouched.
            if (lon != 0 && lat != 0) {
                poi.geoPoint = new GeoPoint(lat, lon);
            }
            
            // The -1 default and the > 0 test together ignore missing, zero and negative codes
            // alike.
            int temp = jsPoi.optInt("GroupCode", -1);
            if (temp > 0) {
                poi.groupCode = temp;
            }
            
            temp = jsPoi.optInt("CategoryCode", -1);
            if (temp > 0) {
                poi.categoryCode = temp;
            }
            
            temp = jsPoi.optInt("SubCategoryCode", -1);
            if (temp > 0) {
                poi.subcategoryCode = temp;
            }
            
            // A distance of exactly 0 is treated like a missing one and ignored.
            double dtmp = jsPoi.optDouble("DistanceToUser", -1);
            if (dtmp > 0) {
                poi.distanceToUser = (float) dtmp;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }
    
    /**
     * Function: parse up to Arraylist of POI object
     * 
     * @param jsDatas Array of POI in Json
     * @param searcher POISearcher object
     * @return Arraylist of POI object
     */
    @Override
    public List<POI> parseToPOIs(JSONArray jsDatas, Searcher searcher) {
        try {
            // Expects [{"TotalCount": n, "List": [...]}]; getJSONObject and getJSONArray throw if
            // the first element or "List" is missing, which leads to the catch and a null result.
            JSONObject jsData = jsDatas.getJSONObject(0);
            JSONArray jsList = jsData.getJSONArray("List");
            if (searcher != null) {
                // The searcher's total comes from TotalCount, or 0 when absent, independently of
                // how many entries List holds.
                searcher.totalPOIs = jsData.optInt("TotalCount");
            }

            int size = jsList.length();
            ArrayList<POI> list = new ArrayList<POI>(size);
            for (int i = 0; i < size; i++) {
                Object obj = jsList.get(i);
                // JSONObject.NULL equals null, so explicit null entries are skipped; any other
                // non-object entry fails the cast below and aborts the whole parse.
                if (!obj.equals(null)) {
                    JSONObject jsPoi = (JSONObject) jsList.get(i);
                    POI poi = parseToPOI(jsPoi);
                    if (poi == null) {
                        continue;
                    }
                    // Every result parsed for the favorites searcher is marked bookmarked.
                    if (searcher instanceof POIFavoriteSearcher) {
                        poi.isBookmarked = true;
                    }
                    list.add(poi);
                }
            }

            return list;
        } catch (Exception e) {
            // On failure the caller gets null, not a partially filled list.
            e.printStackTrace();
        }
        return null;
    }
}
