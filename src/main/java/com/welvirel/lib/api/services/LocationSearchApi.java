/*
 * Route-search endpoints. Each method posts its Params through BaseApi.connect and names the class
 * Gson should build for the reply.
 */
package com.welvirel.lib.api.services;

import android.content.Context;

import com.android.volley.Response;
import com.welvirel.lib.api.model.params.Params;
import com.welvirel.lib.api.model.result.Result;
import com.welvirel.lib.api.model.result.ResultFindShortestPath;
import com.welvirel.lib.api.model.result.ResultFindShortestPathFull;

public class LocationSearchApi extends BaseApi {
    public static final String FIND_SHORTEST_PATH = "https://api.example/POI.VDMS/Service/LocationSearchService.svc/rest/FindShortestPath";
    public static final String GET_SHORTEST_PATH_Full = "https://api.example/POI.API/Services/VBDService.svc/rest/GetShortestPathFull";

    LocationSearchApi(Context context) {
        super(context);
    }

    /**
     * The reply keeps FullPath encoded. Cast it to ResultFindShortestPath and call decodeFullPath
     * before using hasValue or reading fullPath.
     */
    public void findShortestPath(Params params, Response.Listener<Result> responseListener, Response.ErrorListener errorListener) {
        connect(FIND_SHORTEST_PATH, params, ResultFindShortestPath.class, responseListener, errorListener, null);
    }

    /**
     * The reply is parsed as ResultFindShortestPathFull, whose only added field is the Value
     * string, and no custom deserializers are passed.
     */
    public void findShortestPathFull(Params params, Response.Listener<Result> responseListener, Response.ErrorListener errorListener) {
        connect(GET_SHORTEST_PATH_Full, params, ResultFindShortestPathFull.class, responseListener, errorListener, null);
    }
}
