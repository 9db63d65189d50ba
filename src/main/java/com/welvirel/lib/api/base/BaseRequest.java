/*
 * A raw Volley request that sends a byte-array body and decodes the response text with a Gson
 * instance built per request, with optional custom deserializers keyed by Type. The three
 * constructors all end in the same field setup and differ only in HTTP method and in whether the
 * target is a generic Type or a Class. Volley reads getHeaders and getBody while sending, runs
 * parseNetworkResponse off the main thread, then passes the result to deliverResponse, which
 * forwards it to the listener. The legacy post hooks are routed to getBody so every method variant
 * sends the same bytes.
 */
package com.welvirel.lib.api.base;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Map;

public class BaseRequest<T> extends Request<T> {
	protected static final String PROTOCOL_CHARSET = "utf-8";
	private Gson mGson;
	private final byte[] mRequestBody;
	private final Type mTypeObject;
	private final Class<?> mClazz;
	private final Response.Listener<T> mListener;
	private final Map<String, String> mHeaders;

	public BaseRequest(String url,byte[] requestBody,  Type clazz, Map<String, String> headers,
			Response.Listener<T> listener, Response.ErrorListener errorListener,Map<Type, JsonDeserializer<?>> deserializer) {
		// With DEPRECATED_GET_OR_POST, Volley sends a POST when getPostBody returns non-null and a
		// GET otherwise, so a null requestBody makes this a GET.
		this(Method.DEPRECATED_GET_OR_POST, url, requestBody, clazz, headers, listener, errorListener,deserializer);
	}
	public BaseRequest(int method, String url,byte[] requestBody,  Type clazz, Map<String, String> headers,
			Response.Listener<T> listener, Response.ErrorListener errorListener,Map<Type, JsonDeserializer<?>> deserializer) {
		super(method, url, errorListener);
		this.mListener = listener;
		this.mRequestBody = requestBody;
		this.mTypeObject = clazz;
		// Only one target is set; parseNetworkResponse uses mClazz when it is non-null and
		// mTypeObject otherwise.
		this.mClazz = null;
		this.mHeaders = headers;
		GsonBuilder gsonBuilder = new GsonBuilder();
		// A null map yields a plain Gson with no custom adapters.
		if(deserializer != null)
		for (Map.Entry<Type, JsonDeserializer<?>> entry : deserializer.entrySet()) {
			gsonBuilder.registerTypeAdapter(entry.getKey(), entry.getValue());
		}
		mGson = gsonBuilder.create();
	}

	public BaseRequest(int method, String url, byte[] requestBody, Class<?> clazz, Map<String, String> headers,
			Response.Listener<T> listener, Response.ErrorListener errorListener,Map<Type, JsonDeserializer<?>> deserializer) {
		super(method, url, errorListener);

		this.mListener = listener;
		this.mRequestBody = requestBody;
		this.mTypeObject = null;		
		this.mClazz = clazz;
		this.mHeaders = headers;
		GsonBuilder gsonBuilder = new GsonBuilder();
		if(deserializer != null)
		for (Map.Entry<Type, JsonDeserializer<?>> entry : deserializer.entrySet()) {
			gsonBuilder.registerTypeAdapter(entry.getKey(), entry.getValue());
		}
		mGson = gsonBuilder.create();
	}

	@Override
	protected void deliverResponse(T response) {
		// Called by Volley with the object produced by parseNetworkResponse.
		mListener.onResponse(response);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			// The cache entry is derived from the response headers, so Volley's caching follows
			// the server's cache directives.
			return Response.success(mGson.fromJson(json, mClazz==null?mTypeObject:mClazz),HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Both encoding and JSON syntax failures are reported to the error listener as a
			// ParseError.
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}
	@Override
	public String getPostBodyContentType() {
		// Keeps the legacy content type equal to getBodyContentType, which is Volley's
		// form-encoded default unless a subclass overrides it.
		return getBodyContentType();
	}

	@Override
	public byte[] getPostBody() {
		return getBody();
	}
	
	@Override
	public byte[] getBody() {
		// The bytes are returned as given; null means no body is sent.
		return mRequestBody;
		 
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Supplied headers replace Volley's defaults instead of being merged with them.
		return (mHeaders != null) ? mHeaders : super.getHeaders();
	}
}
