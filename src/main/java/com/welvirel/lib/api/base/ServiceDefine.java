/*
 * Shared constants for the map service: endpoint base URLs, a status code and two boolean
 * switches, all fixed at compile time.
 */
package com.welvirel.lib.api.base;

public class ServiceDefine {
	public static final boolean LOCAL=false;
 
	/**
	 * Standard HTTP success code, for comparing response statuses.
	 */
	public static final int STATUS_OK = 200;
	public static final boolean IMAGE_RES = false;
	
	//URL SERVICE
	public static final String URL_AUTHEN_API ="https://maps.mapservice.example/POI.VDMS/Service/AuthenticationService.svc/rest/";
	/**
	 * The base URLs end with a slash, so an endpoint path can be appended directly.
	 */
	public static final String URL_LOCATION_API =
					"http://maps.mapservice.example/POI.VDMS/Service/LocationSearchService.svc/rest/"; 
	
	public static final String URL_POI_API =
			 "http://maps.mapservice.example/POI.API/Services/PoiRestService.svc/";
	
	public static final String URL_VBD_API =
			 "http://maps.mapservice.example/POI.API/Services/VBDService.svc/rest/";
	/**
	 * A complete URL that already carries its query string, so nothing should be appended to it.
	 */
	public static final String URL_VERSION = "http://images.mapservice.example/Images/Version.ashx?Provider=Developer&Lang=VN";
	
	public static final String URL_LAYER_MANAGER = "http://mobile.mapservice.example/LayerManager_Mobile.json"; 
 
}
