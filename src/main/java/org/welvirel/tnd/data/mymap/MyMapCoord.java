/*
 * One object on a user map — point, line, polygon or text — with its geometry kept as a string in
 * coords. toJSONObject builds the server payload and sets style from type. toPOI turns the object
 * back into a POI by parsing coords as a point string.
 */
package org.welvirel.tnd.data.mymap;

import com.elnotra.core.mapengine.geometry.GEGeometryException;
import com.elnotra.core.mapengine.geometry.GEPointString;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;
import org.welvirel.tnd.data.poi.POI;

public class MyMapCoord {
	// ================== Khởi tạo thuộc tính global trên map ==================//
	public static final int TYPE_POINT = 0;
	public static final int TYPE_LINE = 1;
	public static final int TYPE_POLYGON = 2;
	public static final int TYPE_TEXT = 3;

	/**
	 * Each style is a semicolon-separated string sent unchanged under the Style key.
	 */
	public static final String STYLE_POINT = ";;;;point-1.gif;";
	public static final String STYLE_LINE = "5;#ff0000;#ff0000;0.5;;";
	public static final String STYLE_POLYGON = "5;#ff0000;#00ff00;0.3;0.5;";
	public static final String STYLE_TEXT = "normal;#ff0000;20;Arial;;samplemaps";

	// ================== Định nghĩa các thuộc tính của đối tượng ==================//
	public long myMapCoordId;
	public long myMapId;
	public String title;
	public String description;
	public String style;
	public String coords;
	public int type = TYPE_POINT;

	public MyMapCoord() {

	}

	public MyMapCoord(int type) {
		this.type = type;
	}

	public JSONObject toJSONObject() {
		JSONObject jsObj = new JSONObject();
		try {
			jsObj.put("MyMapID", myMapId);
			jsObj.put("ObjectTitle", title);
			jsObj.put("ObjectDesc", description);
			jsObj.put("Coor", coords);
			// The switch overwrites any style set earlier, so after serialising the field always
			// matches type.
			switch (type) {
			case TYPE_POINT:
				style = STYLE_POINT;
				break;
			
			case TYPE_LINE:
				style = STYLE_LINE;
				break;
			
			case TYPE_POLYGON:
				style = STYLE_POLYGON;
				break;

			case TYPE_TEXT:
				style = STYLE_TEXT;
				break;

			// An unknown type gets an empty style, and the Style key is then left out of the JSON.
			default:
				style = "";
				break;
			}
			if (!style.isEmpty())
				jsObj.put("Style", style);
		} catch (Exception e) {
		}
		return jsObj;
	}
	
	public POI toPOI(){
		POI poi = null;
		try {
			poi = new POI();
			poi.title = title;
			poi.bookmarkedId = myMapCoordId;
			poi.setAddress(description);
			// coords must be text GEPointString can parse from its bytes. On a GEGeometryException
			// the trace is printed and the POI is returned with only title, id and address set.
			GEPointString geoPoint = new GEPointString(coords.getBytes(), 0);
			// GeoPoint takes latitude first, so y becomes latitude and x longitude. This matches
			// createPointCoord in RouteBookmark, which builds the point from lon then lat.
			poi.geoPoint = new GeoPoint(geoPoint.getPoint().y, geoPoint.getPoint().x);
		} catch (GEGeometryException e) {
			e.printStackTrace();
		}
		
		return poi;
	}
}
