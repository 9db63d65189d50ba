/*
 * Loads a user's saved maps from a remote REST service and splits them into plain maps and route
 * maps, where a route map's description starts with "route_mobile". For each route map it fetches
 * three child coordinate ids and turns them into a start POI, an end POI and a Gson-deserialized
 * shortest-path route. Child records are read first from a file cache under App.folder and fetched
 * over the network only when that fails. The constructor does all of this synchronously, drops
 * route maps that fail to load, and then pushes the plain maps to the main screen overlay.
 */
package org.welvirel.tnd.data.mymap;

import android.util.Log;

import com.google.gson.Gson;
import com.welvirel.lib.api.model.result.ResultFindShortestPath;
import com.welvirel.mobile.utility.Utility;
import com.elnotra.core.ds.TArray;
import com.elnotra.core.mapengine.geometry.GEPointString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.data.poi.ServiceBackgroundTask;
import org.welvirel.tnd.screen.MainScreen;
import org.welvirel.tnd.service.ServiceControl;

public class RouteBookmarkManager {
	public static final String 	TAG = RouteBookmarkManager.class.getName();
	/** Danh sách tất cả các route có id của user xác định */
	private List<MyMap>	mRouteMyMaps = new ArrayList<MyMap>();
	/**
	 * Maps whose description does not start with "route_mobile"; these are drawn by the overlay.
	 */
	private List<MyMap>	mMyMaps = new ArrayList<MyMap>();
	private long 		mUserId= -1;

	/**
	 * Loading must finish before the overlay update at the end, because the overlay receives the
	 * filled mMyMaps list.
	 */
	public RouteBookmarkManager(long userid) {
		this.mUserId = userid;
		loadMyMapByUser(mUserId);
		for (MyMap mm : mMyMaps) {
			ServiceBackgroundTask.getInstance().LoadMyMapCoord(mm);
		}
		
		// Failed route maps are collected here and removed after the loop, because removing from
		// mRouteMyMaps inside its for-each would throw ConcurrentModificationException.
		TArray<MyMap> mmTemps = new TArray<MyMap>(10);
		for (MyMap mm : this.mRouteMyMaps) {
			if (!loadMyMapCoordByMyMap(mm))
				mmTemps.add(mm);
		}
		
		int size = mmTemps.getSize();
		for (int i = 0; i < size; i++) {
			MyMap mm = mmTemps.getAt(i);
			mRouteMyMaps.remove(mm);
		}
		
		MainScreen.getInstance().updateMyMapOverLay(mMyMaps);
	}
	
	public void updateOverlay() {
		MainScreen.getInstance().updateMyMapOverLay(mMyMaps);
	}

	/*
	 * Hàm load tất cả các bookmark của một userid xác định
	 */
	private void loadMyMapByUser(long userId) {
        // A negative id, such as the field default of -1, skips loading and leaves both lists
        // empty.
        if (userId < 0)
            return;

		try {
			String url = "https://maps.mapservice.example/POI.API/Services/VBDService.svc/rest/GetAllMymapByUId";
			JSONObject jsParams = new JSONObject();
			jsParams.put("UserId", userId);
			HttpResponse response = ServiceControl.doPost(url, jsParams);
			StatusLine status = response.getStatusLine();
			// A non-200 status leaves the lists as they were; any exception is printed and
			// swallowed.
			if (status.getStatusCode() == 200) {
				JSONArray jsArray = ServiceControl.convertResponseToJSON(response);
				if (jsArray == null || jsArray.isNull(0))
					return;

				JSONObject jsResults = jsArray.getJSONObject(0);
				parseAllMyMap(jsResults);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Hàm load danh sách tất cả các ID con của một bookmark, sau đó load các
	 * bookmark con xác định bookmark nào chứa tuyến đường.
	 */
	private boolean loadMyMapCoordByMyMap(MyMap mm) {
		if (mm == null)
			return false;

		try {
			String url = "https://maps.mapservice.example/POI.API/Services/VBDService.svc/rest/GetAllMMCoorIdByMId";
			JSONObject jsParams = new JSONObject();
			jsParams.put("MyMapID", mm.myMapId);
			HttpResponse response = ServiceControl.doPost(url, jsParams);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == 200) {
				JSONArray jsArray = ServiceControl.convertResponseToJSON(response);
				if (jsArray != null && !jsArray.isNull(0)) {
					JSONObject jsResult = jsArray.getJSONObject(0);
					if (!jsResult.getBoolean("IsSuccess"))
						return false;

					// A route map must have exactly three children; any other count marks it as
					// failed, so the constructor removes it.
					if (jsResult.getInt("TotalCount") != 3)
						return false; // Id con phải có 3
					
					if (!getAllMyMapCoordId(mm, jsArray.getJSONObject(0)))
						return false;
				}
			}
			
			// Load cả 3 ID con của Map
			if (mm instanceof RouteBookmark) {
				// Children are used in server order: index 0 is the start, 1 is the end and 2 is
				// the route. Both POIs are resolved first so they can be attached to the route.
				long mmcId = mm.coords.get(0).myMapCoordId;
				POI poiStart = getPOIFromMyMapCoordId(mm, mmcId);
				
				mmcId = mm.coords.get(1).myMapCoordId;
				POI poiEnd = getPOIFromMyMapCoordId(mm, mmcId);

				mmcId = mm.coords.get(2).myMapCoordId;
				ResultFindShortestPath route = getRouteFromMyMapCoordId(mm, mmcId, poiStart, poiEnd);
				
				((RouteBookmark)mm).route = route;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
    private JSONObject getJSONDataFormMyMapCoordId(MyMap mm, long myMapCoordId) {
    	JSONObject jsResults = null;

    	// The cache key is the md5 of the title, an underscore and the id. For example, title
    	// "Home" with id 42 hashes "Home_42". A missing or unreadable file is logged and triggers
    	// the network fetch below.
    	String fileName = mm.title+"_"+myMapCoordId;
		fileName = App.folder + Utility.md5(fileName);

		try {
			FileInputStream fis = new FileInputStream(fileName);
			try {
				String data = ServiceControl.convertStreamToString(fis);
				jsResults = new JSONObject(data);
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			jsResults = null;
		}

		if (jsResults == null) {
			try {
				String url = "https://maps.mapservice.example/POI.API/Services/VBDService.svc/rest/GetMMCoorByCId";
				JSONObject jsParams = new JSONObject();
				jsParams.put("MyMapCoorID", myMapCoordId);
				HttpResponse response = ServiceControl.doPost(url, jsParams);
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == 200) {
					JSONArray jsArray = ServiceControl.convertResponseToJSON(response);
					if (jsArray != null && !jsArray.isNull(0)) {
						jsResults = jsArray.getJSONObject(0);
						// Save json to file (jsResults)
						File file = new File(fileName);
						// Only successful responses are written to the cache, so a failed lookup
						// is retried on the next load rather than being replayed from disk.
						if (jsResults.optBoolean("IsSuccess")){
							FileOutputStream fos = new FileOutputStream(file);
							OutputStreamWriter out;
							out = new OutputStreamWriter(fos);
							out.write(jsResults.toString());
							out.close();
						}
					}
				}
			} catch (Exception e) {
            	Log.e(TAG, e.toString());
			}
		}
		// Returns null when both the cache and the network fail.
		return jsResults;
	}

	private POI getPOIFromMyMapCoordId(MyMap mm, long myMapCoordId) {
		POI poi = null;

		try {
			JSONObject jsResult = getJSONDataFormMyMapCoordId(mm, myMapCoordId);
			
			// A null result from the lookup throws NullPointerException here, which is logged, so
			// the method returns null.
			if (jsResult.getBoolean("IsSuccess")) {
				JSONObject jsPOI = jsResult.getJSONObject("Value");
				poi = parseToPOI(jsPOI);
			}
		} catch (Exception e) {
        	Log.e(TAG, e.toString());
		}

		return poi;
	}

	private ResultFindShortestPath getRouteFromMyMapCoordId(MyMap mm, long myMapCoordId, POI poiStart, POI poiEnd) {
		ResultFindShortestPath route = null;

		try {
			JSONObject jsResult = getJSONDataFormMyMapCoordId(mm, myMapCoordId);
			
			if (jsResult.getBoolean("IsSuccess")) {
				JSONObject jsRoute = jsResult.getJSONObject("Value");
				// De-serialize
				String dataJSON = jsRoute.getString("ObjectDesc");
				Gson gson = new Gson();
				route = gson.fromJson(dataJSON, ResultFindShortestPath.class);
				
				// The start and end points are overwritten with the resolved POIs, which may be
				// null. Any exception in this method is silently dropped and yields a null route.
				route.startPoint = poiStart;
				route.endPoint = poiEnd;
			}
		} catch (Exception e) {
		}

		return route;

	}

	/*
	 * Hàm gọi xoá MyMap và các file lưu tạm của nó.
	 */
	public boolean removeMyMap(MyMap myMap) {
		if (myMap == null)
			return false;

		try {
			String url = "https://maps.mapservice.example/POI.API/Services/VBDService.svc/rest/DeleteMymap";
			JSONObject jsParams = new JSONObject();
			jsParams.put("MyMapID", myMap.myMapId);
			HttpResponse response = ServiceControl.doPost(url, jsParams);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == 200) {
				JSONArray jsArray = ServiceControl.convertResponseToJSON(response);

				if (jsArray == null || jsArray.isNull(0))
					return false;

				JSONObject jsResults = jsArray.getJSONObject(0);
				boolean isSuccess = jsResults.getBoolean("IsSuccess");
				// Cache files are deleted only after the server reports success. Their names are
				// rebuilt from the current title, so they match only if the title has not changed
				// since they were written. Neither list is changed here.
				if (isSuccess) {
					for (MyMapCoord mmc: myMap.coords) {
						String fileName = myMap.title+"_"+mmc.myMapCoordId;
						fileName = App.folder + Utility.md5(fileName);
						File file = new File(fileName);
						file.delete();
					}
				}
				return isSuccess;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * Trả về : Danh sách tất cả các MyMap chứa route của user có id nằm trong
	 * tham số
	 */
	public List<MyMap> getRouteMyMap() {
		// Returns the live list, not a copy, so callers see and affect later changes.
		return mRouteMyMaps;
	}

	/*
	 * Trả về : Danh sách tất cả các MyMap của user có id nằm trong tham số
	 */
	public List<MyMap> getMyMap() {
		return mMyMaps;
	}

	/*
	 * Parsing tất cả các bookmark của user
	 */
	private void parseAllMyMap(JSONObject jsRoot) {
		try {
			// Both lists are cleared before parsing. A response without "List" therefore leaves
			// them empty.
			mRouteMyMaps.clear();
			mMyMaps.clear();
			JSONArray jsAllMyMap = jsRoot.getJSONArray("List");
			int size = jsAllMyMap.length();

			for (int i = 0; i < size; i++) {
				try {
					JSONObject jsMyMap = jsAllMyMap.getJSONObject(i);
					// Every entry is built as a RouteBookmark, so the RouteBookmark checks later
					// in this class hold for all parsed maps. Each entry is parsed in its own try,
					// so one malformed entry is logged and skipped without stopping the rest.
					RouteBookmark routeBM = new RouteBookmark();
					
					routeBM.description = jsMyMap.getString("Description");
					// The Y position is read as latitude and the X position as longitude.
					routeBM.lastLat = jsMyMap.getDouble("LastPosY");
					routeBM.lastLon = jsMyMap.getDouble("LastPosX");
					routeBM.myMapId = jsMyMap.getLong("MyMapID");
					routeBM.title = jsMyMap.getString("Title");
					routeBM.userId = jsMyMap.getLong("UserID");
					routeBM.level = jsMyMap.getInt("ZoomLevel");
					
					if (routeBM.description.startsWith("route_mobile"))  // Mô tả phải bắt đầu bằng "route_mobile"
						mRouteMyMaps.add(routeBM); // Chỉ tìm Map có chứa route 
					else
						mMyMaps.add(routeBM);
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}

		} catch (Exception e) {
		}
	}

	/*
	 * Parsing một POI
	 */
	private POI parseToPOI(JSONObject jsRoot) {
		POI poi = null;
		try {
			// Binary <-> String
			String wkt = jsRoot.getString("Coor");
			// The "Coor" string's bytes are passed to GEPointString from offset 0. The point's y
			// becomes latitude and its x becomes longitude. Any parse failure returns null.
			GEPointString ps = new GEPointString(wkt.getBytes(), 0);
			poi = new POI();
			double lat = ps.getPoint().y;
			double lon = ps.getPoint().x;
			poi.geoPoint = new GeoPoint(lat, lon);

			// Tag
			poi.title = jsRoot.getString("ObjectTitle");
			String address = jsRoot.getString("ObjectDesc");
			poi.setAddress(address);
		} catch (Exception e) {
			poi = null;
		}
		return poi;
	}

	/*
	 * Chỉ parsing danh sách tất cả các ID con của một bookmark
	 */
	private boolean getAllMyMapCoordId(MyMap mm, JSONObject jsRoot) {
		try {
			JSONArray jsAllMyMapCoordId = jsRoot.getJSONArray("List");
			int size = jsAllMyMapCoordId.length();

			if (mm instanceof RouteBookmark) {
				// Ids are appended in response order, which is the start, end and route order that
				// loadMyMapCoordByMyMap relies on. For maps that are not RouteBookmarks nothing is
				// added, yet the method still returns true.
				for (int i = 0; i < size; i++) {
					MyMapCoord mmc = new MyMapCoord();
					mmc.myMapCoordId = jsAllMyMapCoordId.getLong(i);
					mm.coords.add(mmc);
				}
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Plain maps are searched before route maps, and the first match wins. Returns null when no
	 * map has that id.
	 */
	public MyMap getMyMapById(long mmId) {
		for(MyMap mm : mMyMaps){
			if(mm.myMapId == mmId)
				return mm;
		}
		
		for(MyMap mm : mRouteMyMaps){
			if(mm.myMapId == mmId)
				return mm;
		}
		
		return null;
	}

	/**
	 * The same search order as getMyMapById, but matching any map that reports holding the given
	 * child coordinate id.
	 */
	public MyMap getMyMapByCoordId(long childCoordId) {
		for(MyMap mm : mMyMaps){
			if(mm.containsCoordId(childCoordId))
				return mm;
		}
		
		for(MyMap mm : mRouteMyMaps){
			if(mm.containsCoordId(childCoordId))
				return mm;
		}
		
		return null;
	}
}
