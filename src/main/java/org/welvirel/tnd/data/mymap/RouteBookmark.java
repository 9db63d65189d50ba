/*
 * A MyMap built from a shortest-path result. generateCoords turns the route into a start point, an
 * end point and a line, each tagged with this map's id. createTitleDefault makes a "start -> end"
 * label. myMapId is copied when the coordinates are made, so it must be set before generateCoords
 * for them to carry the server id.
 */
package org.welvirel.tnd.data.mymap;

import com.google.gson.Gson;
import com.welvirel.lib.api.model.result.ResultFindShortestPath;
import com.elnotra.core.mapengine.geometry.GELineString;
import com.elnotra.core.mapengine.geometry.GEPointString;

import org.welvirel.tnd.data.poi.POI;

public class RouteBookmark extends MyMap {

	public static final String ROUTE_MOBILE = "route_mobile";

	public ResultFindShortestPath route;

	public String createTitleDefault() {
		String title = "";
		if (route == null)
			return title;

		if (route.startPoint != null) {
			// A point with an empty title falls back to its address, e.g. start "Home" and an
			// untitled end at "12 Main St" give "Home -> 12 Main St". A null point contributes
			// nothing, but the arrow is always added.
			if (!route.startPoint.title.isEmpty()) {
				title += route.startPoint.title;
			} else
				title += route.startPoint.getAddress();

		}
		title += " -> ";
		if (route.endPoint != null) {
			if (!route.endPoint.title.isEmpty()) {
				title += route.endPoint.title;
			} else
				title += route.endPoint.getAddress();
		}
		return title;
	}

	/**
	 * Tạo các point, line... lên mymap từ một route
	 */
	public void generateCoords() {
		if (route != null) {
			MyMapCoord coordStart = createPointCoord(route.startPoint);
			MyMapCoord coordEnd = createPointCoord(route.endPoint);
			MyMapCoord coordLine = createLineCoord(route);
			// Appends without clearing, so calling this twice leaves six coordinates.
			coords.add(coordStart);
			coords.add(coordEnd);
			coords.add(coordLine);
		}
	}

	private MyMapCoord createPointCoord(POI poi) {
		MyMapCoord mmc = new MyMapCoord(MyMapCoord.TYPE_POINT);
		double lat = poi.geoPoint.getLatitude();
		double lon = poi.geoPoint.getLongitude();
		GEPointString ps = new GEPointString(lon, lat);

		mmc.myMapId = myMapId;
		mmc.title = poi.title;
		mmc.description = poi.getAddress();
		mmc.coords = ps.toString();
		return mmc;
	}

	private MyMapCoord createLineCoord(ResultFindShortestPath route) {
		MyMapCoord mmc = new MyMapCoord(MyMapCoord.TYPE_LINE);
		mmc.myMapId = myMapId;
		Gson gson = new Gson();
		// The whole route is kept as JSON in the line's description.
		mmc.description = gson.toJson(route);
		mmc.title = createTitleDefault();
		double[] path = route.fullPath[0];
		// The line keeps only two points: the first and last pairs of the first fullPath array, so
		// [a,b,c,d,e,f] gives (a,b) and (e,f). The array needs at least one pair.
		GELineString ls = new GELineString(path.length / 2);
		ls.add(path[0], path[1]);
		ls.add(path[path.length - 2], path[path.length - 1]);
		mmc.coords = ls.toString();
		return mmc;
	}
}
