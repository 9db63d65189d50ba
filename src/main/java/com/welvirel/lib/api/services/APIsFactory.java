/*
 * Maps an integer type constant to a new service object bound to the given Context. Each call
 * builds a fresh instance, so nothing is shared between calls except BaseApi's static token.
 */
package com.welvirel.lib.api.services;

import android.content.Context;
import android.support.annotation.NonNull;

public class APIsFactory {
    public static final int TYPE_TRACKER_API = 0;
    public static final int TYPE_POI_API = 1;
    public static final int TYPE_LOCATION_SEARCH_API = 2;
    public static final int TYPE_AUTHEN_API = 3;

    public static BaseApi create(int type, @NonNull Context context) {
        switch (type) {
            case TYPE_POI_API:
                return new POIApi(context);
            case TYPE_LOCATION_SEARCH_API:
                return new LocationSearchApi(context);
            case TYPE_AUTHEN_API:
                return new AuthenApi(context);
            // The tracker type falls through to return null, as any unlisted value does, so
            // callers must check for null.
            case TYPE_TRACKER_API:
                break;
        }
        return null;
    }
}
