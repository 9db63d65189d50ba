/*
 * Contract for turning service JSON into POI objects: one object into a new or existing POI, or an
 * array into a list with a Searcher passed along.
 */
package org.welvirel.tnd.data.poi;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welvirel.tnd.searcher.Searcher;

public interface POIParser {
	
	public POI parseToPOI( JSONObject jsObject );
	
	public void parseToPOI( JSONObject jsObject, POI poi_out );
	
	public List<POI> parseToPOIs( JSONArray jsArray, Searcher searcher );

}
