/*
 * Route request parameters that pack both endpoints into one comma-separated string and send flags
 * as integers.
 */
package com.welvirel.lib.api.model.params;

import com.google.gson.annotations.SerializedName;

import org.oscim.core.GeoPoint;

public class ParamsFindShortestPathFull extends Params {
	@SerializedName("strFindString")
	public String findString;
	@SerializedName("nTransportType")
	public int transportType;
	@SerializedName("nAlley")
	public int alley;
	@SerializedName("nTrafficJam")
	public int traffic;
	@SerializedName("nEliminatePath")
	public int eliminatepath = 0;
	/**
	 * Path and text output are requested (1) by default, and path elimination is off (0).
	 */
	@SerializedName("nGetPath")
	public int getPath = 1;
	@SerializedName("nGetText")
	public int getText = 1;
	
	/**
	 * Both points must be non-null; longitude comes before latitude, so start (21.0, 105.8) and
	 * end (10.8, 106.7) give "105.8,21.0,106.7,10.8".
	 */
	public void setPoints(GeoPoint start,GeoPoint end) {
		StringBuilder sb = new StringBuilder();
		sb.append(start.getLongitude()).append(",");
		sb.append(start.getLatitude()).append(",");
		sb.append(end.getLongitude()).append(",");
		sb.append(end.getLatitude());
		findString = sb.toString();
	}
	
}
