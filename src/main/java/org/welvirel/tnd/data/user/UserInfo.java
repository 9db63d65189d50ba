/*
 * Fills a user profile from a JSON response and can write a saved location back out in the same
 * format. parser runs only when the response's IsSuccess flag is true: it copies the plain fields
 * from the Value object, then scans a Properties array for home, work and frequent-route entries.
 * Location and route values are strings split on ';' or '|', where the last part is an encoded
 * geometry and the address parts come before it. parsePOILocation and parseFrequentlyRoute decode
 * those strings, and toProperty writes a POI back in the layout parsePOILocation reads. loadMyMap
 * builds its manager from userId, so it gives a meaningful result only after parser has set that
 * field.
 */
package org.welvirel.tnd.data.user;

import android.text.TextUtils;
import android.util.Log;

import com.elnotra.core.basic.Ref;
import com.elnotra.core.mapengine.geometry.GELineString;
import com.elnotra.core.mapengine.geometry.GEPointString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;
import org.welvirel.tnd.data.mymap.RouteBookmarkManager;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.utils.AppUtils;

public class UserInfo {
    public static final String TAG = UserInfo.class.getName();
    public int userId;
    public String userNodeId = "";
    public String userName = "";
    public String email = "";
    public String fullName = "";
    public int gender;
    public String birthday = "";
    public String phone = "";
    public String job = "";

    public POI homeLocation = null;
    public POI workLocation = null;
    /**
     * Route points in line-string order, each built with latitude from y and longitude from x.
     * Stays null until a FrequentlyRoute property decodes.
     */
    public GeoPoint[] frequentlyRoute = null;
    /**
     * Comma-joined address parts of the frequent route, leaving out the last two parts of its
     * value.
     */
    public String addressRoute = "";
    public RouteBookmarkManager myMapManager;

    /**
     * The manager takes the userId value at the moment of this call, so a later parse does not
     * update it.
     */
    public void loadMyMap() {
        myMapManager = new RouteBookmarkManager(userId);
    }

    public static final String BIRTHDAY_PATTERN = "MM/dd/yyyy";

    /**
     * Returns true only when IsSuccess is true and every read, including the Properties loop,
     * completes. Any exception, such as a missing IsSuccess, Value or UserId, gives false. Fields
     * assigned before the failure keep their new values. Keys that are absent or JSON null leave
     * the field as it was, because isNull is true in both cases.
     */
    public boolean parser(JSONObject jsObject) {
        boolean result = false;
        try {
            boolean isSuccess = jsObject.getBoolean("IsSuccess");
            if (isSuccess) {
                JSONObject jsonObject = jsObject.getJSONObject("Value");
                userId = jsonObject.getInt("UserId");
                if (!jsonObject.isNull("UserName"))
                    userName = jsonObject.getString("UserName").trim();

                if (!jsonObject.isNull("UserNodeId"))
                    userNodeId = jsonObject.getString("UserNodeId").trim();

                if (!jsonObject.isNull("UserName"))
                    userName = jsonObject.getString("UserName").trim();

                if (!jsonObject.isNull("Email"))
                    email = jsonObject.getString("Email").trim();

                String firstName = "";
                String lastName = "";
                if (!jsonObject.isNull("FirstName"))
                    firstName = jsonObject.getString("FirstName").trim();

                // The trim drops the joining space when either part is empty; for example, "" + "
                // " + "An" becomes "An".
                fullName = lastName + " " + firstName;
                fullName = fullName.trim();

                if (!jsonObject.isNull("Gender"))
                    gender = jsonObject.getInt("Gender");

                if (!jsonObject.isNull("Birthday")) {
                    birthday = jsonObject.getString("Birthday").trim();
                    birthday = AppUtils.convertJsonTimeToTime(birthday,
                            BIRTHDAY_PATTERN);
                }

                if (!jsonObject.isNull("Job"))
                    job = jsonObject.getString("Job").trim();

                if (!jsonObject.isNull("PhoneNo"))
                    phone = jsonObject.getString("PhoneNo").trim();


                // Entries without a Name are skipped, and names other than the three handled here
                // are ignored. A later entry with the same name overwrites the earlier result.
                if (!jsonObject.isNull("Properties")){
                    JSONArray jsProperties = jsonObject.getJSONArray("Properties");
                    String name;
                    int size = jsProperties.length();
                    for (int i=0; i<size; i++){
                        JSONObject jsProp = jsProperties.getJSONObject(i);
                        if (!jsProp.isNull("Name")){
                            name = jsProp.getString("Name").trim();
                            if (name.equals("HomeLocation")){
                                String value = jsProp.getString("Value");
                                homeLocation = parsePOILocation(value);
                                homeLocation.title = jsProp.getString("DisplayName");
                                homeLocation.description = jsProp.getString("Name");
                                // Home gets -2 in all three code fields, and work below gets -1.
                                // The title comes from DisplayName and the description from the
                                // property's Name.
                                homeLocation.groupCode = -2;
                                homeLocation.categoryCode = -2;
                                homeLocation.subcategoryCode = -2;

                            }else if (name.equals("WorkLocation")){
                                String value = jsProp.getString("Value");
                                workLocation = parsePOILocation(value);
                                workLocation.title = jsProp.getString("DisplayName");
                                workLocation.description = jsProp.getString("Name");
                                workLocation.groupCode = -1;
                                workLocation.categoryCode = -1;
                                workLocation.subcategoryCode = -1;
                            }else if (name.equals("FrequentlyRoute")){
                                String value = jsProp.getString("Value");
                                // parseFrequentlyRoute returns both of its results through these
                                // holders, which are read back right after the call.
                                Ref<String> refAddress = new Ref<String>();
                                Ref<GeoPoint[]> refRoute = new Ref<>();
                                parseFrequentlyRoute(value, refRoute, refAddress);
                                addressRoute = refAddress.get();
                                frequentlyRoute = refRoute.get();

                            }
                        }
                    }
                }

                result = true;
            } else {
                result = false;
            }

        } catch (Exception e) {

        }
        return result;
    }

    // Value holds address parts followed by the encoded point, separated by '|' or ';'
    POI parsePOILocation(String value){
        POI poi = new POI();
        try{
            // Both separators become ';' so that one split handles either one.
            value = value.replace('|', ';');
            String [] arr = value.split(";");
            int idx = arr.length;

            // Parts are read from the end: first the point, then province, district, ward, street
            // and number. Six parts fill every field. With "D1;P1;<point>", only district and
            // province are set, and ward, street and number are left untouched.
            if (--idx > -1){
                // The part's bytes are decoded from offset 0, with x taken as longitude and y as
                // latitude.
                GEPointString ps = new GEPointString(arr[idx].getBytes(), 0);
                double lon = ps.getPoint().x;
                double lat = ps.getPoint().y;
                poi.geoPoint = new GeoPoint(lat, lon);
            }

            if (--idx > -1)
                poi.province = arr[idx];

            if (--idx > -1)
                poi.district = arr[idx];

            if (--idx > -1)
                poi.ward = arr[idx];

            if (--idx > -1)
                poi.street = arr[idx];

            if (--idx > -1)
                poi.number = arr[idx];
        }catch (Exception e){
            Log.e(TAG, "parsePOILocation - " + e.toString());
            poi = null;
        }
        return poi;
    }

    // The property parsePOILocation reads back: address parts, then the point
    public JSONObject toProperty(String name, POI poi) throws JSONException {
        // The point is built from longitude then latitude, which matches parsePOILocation reading
        // x as longitude and y as latitude.
        String point = new GEPointString(poi.geoPoint.getLongitude(), poi.geoPoint.getLatitude()).toString();
        // Fields run from number to province with the point last, so parsePOILocation's backward
        // walk restores each one.
        String value = TextUtils.join(";", new String[]{poi.number, poi.street, poi.ward, poi.district, poi.province, point});
        return new JSONObject().put("Name", name).put("DisplayName", poi.title).put("Value", value);
    }

    /**
     * Uses the same separator rules as parsePOILocation. The last part is decoded as a line string
     * into refRoute, and the earlier parts are joined into address.
     */
    void parseFrequentlyRoute(String value, Ref<GeoPoint[]> refRoute, Ref<String> address){
        try{
            value = value.replace('|', ';');
            String [] arr = value.split(";");
            int idx = arr.length;

            if (--idx > -1){
                GELineString ls = new GELineString(arr[idx].getBytes(), 0);
                int size = ls.getNumPoints();
                GeoPoint [] route = new GeoPoint[size];
                for (int i=0; i<size; i++)
                    route[i] = new GeoPoint(ls.getAt(i).y, ls.getAt(i).x);

                refRoute.set(route);
            }

            StringBuilder temp = new StringBuilder();
            // Only the parts before the last two are joined, so the part just before the geometry
            // is skipped. For example, "a;b;c;<line>" gives "a,b", and fewer than three parts give
            // "".
            for (int i=0; i<arr.length-2; i++){
                temp.append(arr[i]);
                temp.append(",");
            }
            // Cuts off the trailing comma the loop leaves behind.
            address.set(temp.length() > 0 ? temp.subSequence(0, temp.length()-1).toString() : "");


        }catch (Exception e){
            // If decoding the geometry throws, neither holder is set by this call.
            Log.e(TAG, "parseFrequentlyRoute - " + e.toString());
        }
    }

}
