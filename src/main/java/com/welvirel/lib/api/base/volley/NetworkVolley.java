/*
 * Holds one process-wide Volley RequestQueue. The first getInstance call creates it, and later
 * calls ignore the context they pass. Each request's URL is rewritten through ServerUrl.map by the
 * HurlStack before it connects.
 */
package com.welvirel.lib.api.base.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import org.welvirel.tnd.service.ServerUrl;

/**
 * The one Volley request queue of the app, built on the application context. Every URL goes
 * through {@link ServerUrl}.
 */
public class NetworkVolley {
    private static NetworkVolley mInstance;
    private RequestQueue mRequestQueue;

    private NetworkVolley(Context context) {
        // Taking the application context keeps the long-lived queue from holding on to the passed
        // activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(),
                new HurlStack(new HurlStack.UrlRewriter() {
                    @Override
                    public String rewriteUrl(String originalUrl) {
                        return ServerUrl.map(originalUrl);
                    }
                }));
    }

    /**
     * Synchronized so that two threads making the first call at the same time still build one
     * queue.
     */
    public static synchronized NetworkVolley getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkVolley(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
