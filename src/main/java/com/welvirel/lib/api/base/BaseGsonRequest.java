/*
 * A Volley JSON request that sends a string body and decodes the response text into the target
 * type with a Gson instance built for this request, optionally with custom deserializers keyed by
 * Type. The two constructors differ only in how the target is given: a generic Type or a plain
 * Class, and each sets exactly one of the two target fields. Volley calls getHeaders while
 * sending, then parseNetworkResponse off the main thread; a successful result reaches the listener
 * through JsonRequest's delivery.
 */
package com.welvirel.lib.api.base;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

public class BaseGsonRequest<T> extends JsonRequest<T> {
	private Gson mGson;

	private final Type mTypeObject;
	private final Class<?> mClazz;
	private final Map<String, String> mHeaders;

	public BaseGsonRequest(int method, String url, String requestBody, Type clazz, Map<String, String> headers,
			Response.Listener<T> listener, Response.ErrorListener errorListener,Map<Type, JsonDeserializer<?>> deserializer) {
		super(method, url, requestBody, listener, errorListener);
		// Exactly one target is non-null; parseNetworkResponse prefers mClazz and falls back to
		// mTypeObject.
		this.mTypeObject = clazz;this.mClazz = null;
		this.mHeaders = headers;
		GsonBuilder gsonBuilder = new GsonBuilder();
		// A null map yields a plain Gson with no custom adapters.
		if(deserializer != null)
		for (Map.Entry<Type, JsonDeserializer<?>> entry : deserializer.entrySet()) {
			gsonBuilder.registerTypeAdapter(entry.getKey(), entry.getValue());
		}
		mGson = gsonBuilder.create();
	}

	public BaseGsonRequest(int method, String url, String requestBody, Class<?> clazz, Map<String, String> headers,
			Response.Listener<T> listener, Response.ErrorListener errorListener,Map<Type, JsonDeserializer<?>> deserializer) {
		super(method, url, requestBody, listener, errorListener);
		this.mTypeObject = null;		 this.mClazz = clazz;
		this.mHeaders = headers;
		GsonBuilder gsonBuilder = new GsonBuilder();
		if(deserializer != null)
		for (Map.Entry<Type, JsonDeserializer<?>> entry : deserializer.entrySet()) {
			gsonBuilder.registerTypeAdapter(entry.getKey(), entry.getValue());
		}
		mGson = gsonBuilder.create();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Supplied headers replace Volley's defaults entirely rather than being merged with them.
		return (mHeaders != null) ? mHeaders : super.getHeaders();
	}

	@Override
	public byte[] getBody() {
		return super.getBody();
	}
	@Override
	public Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the response headers, so the decoded text follows the
			// server's declared encoding.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// The cache entry is derived from the response headers, so Volley's caching follows
			// the server's cache directives.
			return Response.success(mGson.fromJson(json, mClazz==null?mTypeObject:mClazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Encoding and JSON syntax failures both become a ParseError, which Volley routes to
			// the error listener.
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}
}
