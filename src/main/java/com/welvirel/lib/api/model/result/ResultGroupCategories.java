/*
 * Reply with a TotalCount and the Group records under List. POIApi parses it with Group's own
 * deserializer.
 */
package com.welvirel.lib.api.model.result;

import com.google.gson.annotations.SerializedName;
import com.welvirel.lib.model.Group;

public class ResultGroupCategories extends Result {
    @SerializedName("TotalCount")
    public int totalCount;

    @SerializedName("List")
    public Group[] groups;
}
