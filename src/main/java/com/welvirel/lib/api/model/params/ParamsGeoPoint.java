/*
 * A latitude/longitude pair serialized as Latitude and Longitude.
 */
package com.welvirel.lib.api.model.params;

import com.google.gson.annotations.SerializedName;

import org.oscim.core.GeoPoint;

public class ParamsGeoPoint extends Params {
	@SerializedName("Latitude")
	public double latitude;
	@SerializedName("Longitude")
	public double longitude;
	/**
	 * No-argument constructor so that Gson can create instances.
	 */
	public ParamsGeoPoint() {
		
	}
	/**
	 * Copies the point's coordinates in degrees.
	 */
	public ParamsGeoPoint(GeoPoint p){
		this.latitude=p.getLatitude();
		this.longitude=p.getLongitude();
	}
	public ParamsGeoPoint(double lat,double lon){
		this.latitude=lat;
		this.longitude=lon;
	}
}
