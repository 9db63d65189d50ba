/*
 * Reply for POIApi.whatIsHere, holding a single POI under the Value key.
 */
package com.welvirel.lib.api.model.result;

import com.google.gson.annotations.SerializedName;
import com.welvirel.lib.model.POI;

public class ResultWhatIsHere extends Result {
    @SerializedName("Value")
    public POI poi;
}
