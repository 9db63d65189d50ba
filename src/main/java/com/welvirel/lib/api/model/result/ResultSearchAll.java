/*
 * Reply for POIApi.searchAll: a TotalCount and the com.welvirel.lib POI records under List.
 */
package com.welvirel.lib.api.model.result;

import com.google.gson.annotations.SerializedName;
import com.welvirel.lib.model.POI;

public class ResultSearchAll extends Result {
    @SerializedName("TotalCount")
    public int totalCount;

    @SerializedName("List")
    public POI[] pois;
}
