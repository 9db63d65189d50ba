/*
 * Gson-mapped base fields shared by the category types: a numeric code, two name strings, an icon
 * URL and a parent code.
 */
package com.welvirel.lib.model;

import com.google.gson.annotations.SerializedName;

public class CateObj
{
    @SerializedName("Code")
    public int code;
    @SerializedName("NameE")
    public String nameE;
    @SerializedName("NameV")
    public String nameV;
    public String nameSearchV;
    public String nameSearchE;
    /**
     * Stays -1 unless the JSON has a codeParent key.
     */
    public int codeParent = -1;
    @SerializedName("IconUrl")
    public String iconUrl;
}
