/*
 * Point-of-interest endpoints. Group categories, what-is-here and search-all go through
 * BaseApi.connect with a per-call map that ties the Group or POI type to that class's own
 * JsonDeserializer. Image upload skips connect: it converts the file with AppUtils.convertToJPG
 * and puts the collection, the user, the byte count and the hex-encoded file name into the URL
 * path. It then posts the raw bytes as a BaseRequest on the same NetworkVolley queue.
 */
package com.welvirel.lib.api.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonDeserializer;
import com.google.gson.reflect.TypeToken;
import com.welvirel.lib.api.base.BaseRequest;
import com.welvirel.lib.api.base.volley.NetworkVolley;
import com.welvirel.lib.api.model.params.Params;
import com.welvirel.lib.api.model.params.ParamsSearchAll;
import com.welvirel.lib.api.model.result.Result;
import com.welvirel.lib.api.model.result.ResultGroupCategories;
import com.welvirel.lib.api.model.result.ResultSearchAll;
import com.welvirel.lib.api.model.result.ResultWhatIsHere;
import com.welvirel.lib.model.Group;
import com.welvirel.lib.model.POI;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.utils.HexaEncoding;

public class POIApi extends BaseApi {
    public static final String SEARCH_ALL = "https://api.example/POI.API/Services/PoiRestService.svc/SearchAll";
    public static final String WHAT_IS_HERE = "https://api.example/POI.API/Services/PoiRestService.svc/WhatIsHere";
    public static final String GET_GROUP_CATEGORIES = "https://api.example/POI.API/Services/PoiRestService.svc/GetGroupCategories";
    public static final String UPLOAD_IMAGE = "https://api.example/POI.API/Services/PoiRestService.svc/Upload";

    POIApi(Context context) {
        super(context);

    }

    public void getGroupCategories(Response.Listener<Result> responseListener, Response.ErrorListener errorListener) {
        // The map is keyed by Group rather than Group[], which matches the element type of
        // ResultGroupCategories.groups.
        Map<Type, JsonDeserializer<?>> deserializers = new HashMap<>();
        Type groupListType = new TypeToken<Group>() {
        }
                .getType();
        deserializers.put(groupListType, Group.getJsonDeserializer());

        // No params are passed, so the POST body is an empty string.
        connect(GET_GROUP_CATEGORIES, null, ResultGroupCategories.class, responseListener, errorListener, deserializers);
    }

    /**
     * Uses the same deserializer map as searchAll. This POI is com.welvirel.lib.model.POI, the
     * type that ResultWhatIsHere.poi holds.
     */
    public void whatIsHere(Params params, Response.Listener<Result> responseListener, Response.ErrorListener errorListener) {
        //custom gson for POI
        Type typePOi = new TypeToken<POI>() {
        }.getType();
        Map<Type, JsonDeserializer<?>> deserializers = new HashMap<>();
        deserializers.put(typePOi, POI.getJsonDeserializer());

        connect(WHAT_IS_HERE, params, ResultWhatIsHere.class, responseListener, errorListener, deserializers);
    }

    public void searchAll(ParamsSearchAll params, Response.Listener<Result> responseListener, Response.ErrorListener errorListener) {
        //custom gson for POI
        Type typePOi = new TypeToken<POI>() {
        }.getType();
        Map<Type, JsonDeserializer<?>> deserializers = new HashMap<>();
        deserializers.put(typePOi, POI.getJsonDeserializer());

        connect(SEARCH_ALL, params, ResultSearchAll.class, responseListener, errorListener, deserializers);
    }

    public void uploadBitmap(String userId, String collectionName, String imagePath, Response.Listener<Result> responseListener, Response.ErrorListener errorListener) {
        File file = new File(imagePath);
        byte[] bitmapByteArr = AppUtils.convertToJPG(file);

        // The byte count goes into the path as text, so a 2048-byte image adds the segment 2048.
        String bitmapByteArrLength = bitmapByteArr.length + "";
        // getBytes() uses the default charset, so that charset decides the bytes encoded for
        // non-ASCII names.
        String fileName = HexaEncoding.data2hex(file.getName().getBytes());
        // With collection photos and user 42, the route is UPLOAD_IMAGE/photos/42/2048/ followed
        // by the encoded name. Because collectionName and userId are concatenated as they are, a
        // slash in either adds extra path segments.
        final String uploadRoute = UPLOAD_IMAGE + "/" + collectionName + "/" + userId + "/" + bitmapByteArrLength + "/" + fileName;

        // The reply is parsed as the plain Result envelope.
        Type resultClass = new TypeToken<Result>() {
        }.getType();
        // Unlike connect, the body is the raw image bytes rather than JSON, and no deserializers
        // are passed.
        BaseRequest request = new BaseRequest(Request.Method.POST,
                uploadRoute,
                bitmapByteArr,
                resultClass,
                getDefaultHeader(),
                responseListener,
                errorListener,
                null);

        NetworkVolley.getInstance(mContext).addToRequestQueue(request);
    }

}
