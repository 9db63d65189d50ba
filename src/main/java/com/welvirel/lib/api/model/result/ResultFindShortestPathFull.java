/*
 * Reply whose only added field is the raw Value string.
 */
package com.welvirel.lib.api.model.result;

import com.google.gson.annotations.SerializedName;

public class ResultFindShortestPathFull extends Result {
    @SerializedName("Value")
    public String value;
}
