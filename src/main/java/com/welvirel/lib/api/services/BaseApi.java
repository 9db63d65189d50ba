/*
 * Shared request plumbing for the service classes. connect serializes Params with a Gson built
 * from this instance's builder, then wraps the JSON, the result class, the default headers and any
 * deserializers in a POST BaseGsonRequest. The request then goes on the NetworkVolley singleton
 * queue. Adapters added through registerTypeParams only take effect for later connect calls,
 * because the builder is rebuilt into a new Gson on each call.
 */
package com.welvirel.lib.api.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.TypeAdapterFactory;
import com.welvirel.lib.api.base.BaseGsonRequest;
import com.welvirel.lib.api.base.volley.NetworkVolley;
import com.welvirel.lib.api.model.params.Params;
import com.welvirel.lib.api.model.result.Result;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.welvirel.tnd.app.Settings;

public class BaseApi {
    /**
     * Static, so every service instance sends the same value through getDefaultHeader, and
     * changing it affects all of them.
     */
    public static String token = "Basic YOUR_API_TOKEN";
    protected Context mContext;
    /**
     * One map per instance that is reused. getDefaultHeader overwrites the Authorization entry on
     * each call and returns this same map, so any other entry put into it is sent as well.
     */
    protected Map<String, String> mHeader = new HashMap<>();
    protected GsonBuilder mGsonBuilderParams;

    public BaseApi(Context context) {
        this.mContext = context;
        mGsonBuilderParams = new GsonBuilder();
    }

    protected Map<String, String> getDefaultHeader(){
        mHeader.put("Authorization", token);
        return mHeader;
    }

    /**
     * Builds a new map on each call with Settings.token as the Authorization value. connect does
     * not use it and always sends getDefaultHeader.
     */
    protected Map<String, String> getUserTokenHeader() {
        Map<String, String> headerUserToken = new HashMap<>();
        headerUserToken.put("Authorization", Settings.token);
        return headerUserToken;
    }

    public GsonBuilder getGsonBuilderParams() {
        return mGsonBuilderParams;
    }

    /**
     * registerTypeAdapter matches only this exact type. The Class overload below uses
     * registerTypeHierarchyAdapter, which also covers subclasses.
     */
    public void registerTypeParams(Type type, Object object) {
        mGsonBuilderParams.registerTypeAdapter(type, object);
    }

    public void registerTypeParams(Class<?> clazz, Object object) {
        mGsonBuilderParams.registerTypeHierarchyAdapter(clazz, object);
    }

    public void registerTypeParams(TypeAdapterFactory typeAdapterFactory) {
        mGsonBuilderParams.registerTypeAdapterFactory(typeAdapterFactory);
    }

    public Context getContext() {
        return mContext;
    }

    //deserializers: Nếu result class có 1 vài trường thuộc class Generic thì phải đăng ký GsonJsonDeserializer cho từng type
    protected void connect(String route,
                        Params params,
                        Class<?> resultClass,
                        Response.Listener<Result> responseListener,
                        Response.ErrorListener errorListener,
                        Map<Type, JsonDeserializer<?>> deserializers) {
        //dùng default gsonBuilder
        Gson g = getGsonBuilderParams().create();
        // With null params the POST body is an empty string, not the JSON literal null.
        String jsParams = "";
        if(params != null) {
            jsParams = g.toJson(params);
        }

        BaseGsonRequest request = new BaseGsonRequest(Request.Method.POST,
                route,
                jsParams,
                resultClass,
                getDefaultHeader(),
                responseListener,
                errorListener,
                deserializers);

        // connect returns as soon as the request is queued, and the outcome reaches the listeners
        // later.
        NetworkVolley.getInstance(mContext).addToRequestQueue(request);
    }
}
