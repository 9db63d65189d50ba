/*
 * Gson model of a category that adds a group code, an ID string, a count and nested SubCategory
 * entries to the CateObj fields.
 */
package com.welvirel.lib.model;

import com.google.gson.annotations.SerializedName;

public class Category extends CateObj
{
    @SerializedName("GroupCode")
    public int groupCode;

    @SerializedName("CategoryID")
    public String categoryId;

    @SerializedName("Count")
    public int count;

    @SerializedName("SubCategories")
    SubCategory[] subCategories;
}
