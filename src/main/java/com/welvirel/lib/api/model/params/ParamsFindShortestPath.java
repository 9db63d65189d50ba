/*
 * Parameters for a shortest-path request: waypoints, travel options and a bounding box.
 */
package com.welvirel.lib.api.model.params;

import com.google.gson.annotations.SerializedName;

public class ParamsFindShortestPath extends Params {

	/**
	 * The options use boxed types, so any left null is omitted by Gson's default serialization
	 * rather than sent as false or 0.
	 */
	@SerializedName("FindMode")public Boolean findMode;

	@SerializedName("Points")public ParamsGeoPoint[] points; 

	@SerializedName("TransportType")public Integer transportType; 

	@SerializedName("Level")public Integer level; 

	@SerializedName("TrafficAvoidance")public Boolean trafficAvoidance; 

	@SerializedName("AlleyAvoidance")public Boolean alleyAvoidance; 

	@SerializedName("BlockHouseAvoidance")public Boolean blockHouseAvoidance; 

	/**
	 * Edges of a bounding box, sent under separate JSON keys.
	 */
	@SerializedName("Left")  public Double left;  
	@SerializedName("Top")	 public Double top; 
	@SerializedName("Bottom")public Double bottom; 
	@SerializedName("Right") public Double right;
 
	
}
