/*
 * Reply with a Version string and a LayerManagerUrl on top of Result.
 */
package com.welvirel.lib.api.model.result;

import com.google.gson.annotations.SerializedName;

public class ResultCheckVersion extends Result {

    @SerializedName("Version")
    public String version;
    @SerializedName("LayerManagerUrl")
    public String layerManagerUrl;
}
