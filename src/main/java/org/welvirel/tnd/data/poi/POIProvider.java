/*
 * Contract for fetching POIs: text search with paging, favourites, nearby points by category
 * codes, full details for a POI carrying a node id, and a POI template per category.
 */
package org.welvirel.tnd.data.poi;

import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * 
 * POIProvider.java
 *
 * A PointOfInterest provider interface.
 * 
 */

public interface POIProvider
{
    List<POI> searchPOI( String statement, int groupCode, boolean extent, int page, int limit );

    List<POI> getPOIsFavorite( int page, int limit );
    
    List<POI>  getPOIsNearby( GeoPoint geoPoint, int[] categoryCodes );
    
    POI getPOIDetail( POI poiWithNodeId );
    
    POI getPOITemplate( int category );    
}
