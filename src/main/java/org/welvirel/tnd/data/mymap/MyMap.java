/*
 * A user map holding a list of coordinate objects, with a JSON form and HTTP POST calls that
 * create the map or add one coordinate on the server. Each call posts the JSON through
 * ServiceControl.doPost and expects status 200. It then reads the first object of the returned
 * JSON array for IsSuccess and Value, and writes Value back as the server id. Both calls report
 * every failure as false instead of throwing.
 */
package org.welvirel.tnd.data.mymap;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.welvirel.tnd.service.ServiceControl;

public class MyMap {
	// ================== Khởi tạo thuộc tính global trên map ==================//
	public static String SAVED_POINT = "SAVED_POINT";
	
	private static final int ZOOM_LEVEL_DEFAULT = 18;

	// ================== Định nghĩa các thuộc tính của đối tượng ==================//
	public long myMapId = -1;
	public long userId = -1;
	public String title;
	public String description;
	public double lastLon;
	public double lastLat;
	public int level;
	public boolean visible = false;
	public List<MyMapCoord> coords = new ArrayList<MyMapCoord>();

	public boolean containsCoordId(Long coordId) {
		for (MyMapCoord mmc : coords)
			if (mmc.myMapCoordId == coordId)
				return true;
		return false;
	}

	public JSONObject toJSONObject() {
		JSONObject jsObj = new JSONObject();
		try {
			if (myMapId != -1)
				jsObj.put("MyMapID", myMapId);
			jsObj.put("UserID", userId);
			jsObj.put("Title", title);
			jsObj.put("Description", description);
			jsObj.put("LastPosX", lastLon);
			jsObj.put("LastPosY", lastLat);
			// The zoom sent is always the constant 18, not the level field.
			jsObj.put("ZoomLevel", ZOOM_LEVEL_DEFAULT);
		} catch (Exception e) {
		}
		return jsObj;
	}

	/**
	 * Đồng bộ tạo mới My Map lên server
	 */
	public boolean createMyMapToService() {
		boolean result = false;
		try {
			String url = "http://maps.example/POI.API/Services/MapService.svc/rest/CreateNewMymap";
			JSONObject jsParams = toJSONObject();
			HttpResponse response = ServiceControl.doPost(url, jsParams);

			StatusLine status = response.getStatusLine();
			// Any other status leaves result false and myMapId unchanged.
			if (status.getStatusCode() == 200) {
				JSONArray jsRoot = ServiceControl.convertResponseToJSON(response);
				// JSONArray.isNull is also true for an index past the end, so an empty array
				// returns false here.
				if (jsRoot == null || jsRoot.isNull(0))
					return result;
				JSONObject jsObj = jsRoot.getJSONObject(0);
				Log.e("TEST", jsObj.toString());

				result = jsObj.getBoolean("IsSuccess");
				// Value is stored even when IsSuccess is false. If either key is missing, the
				// getter throws, and the catch returns false even after result was set.
				myMapId = jsObj.getLong("Value");
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Đồng bộ với Server khi thêm POINT/LINE/AREA(POLYGON)/TEXT vào bản đồ
	 */
	public boolean addCoordToService(MyMapCoord mmc) {
		boolean result = false;
		try {
			String url = "http://maps.example/POI.API/Services/MapService.svc/rest/CreateMMCoor";
			JSONObject jsParams = mmc.toJSONObject();
			HttpResponse response = ServiceControl.doPost(url, jsParams);
			StatusLine status = response.getStatusLine();

			if (status.getStatusCode() == 200) {
				JSONArray jsRoot = ServiceControl.convertResponseToJSON(response);
				if (jsRoot == null || jsRoot.isNull(0))
					return result;

				JSONObject jsObj = jsRoot.getJSONObject(0);
				Log.e("TEST", jsObj.toString());
				result = jsObj.getBoolean("IsSuccess");
				// On success the server id is written into the passed coordinate. The coordinate
				// is not added to coords here.
				mmc.myMapCoordId = jsObj.getLong("Value");

			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}
}
