/*
 * Gson model of a place record with status, contact, rating, photo, menu and approval fields, plus
 * four inner types for the address, category, coordinates and extra properties. The custom
 * deserializer parses the same flat JSON object four times: once into POI and once each into
 * Address, Category and GeoPoint. Those three objects therefore take their keys from the top level
 * of the record, not from nested JSON objects. AdditionalProperties is the only part read from a
 * nested JSON array.
 */
package com.welvirel.lib.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public class POI
{
    @SerializedName("Status")
    public int status;

    @SerializedName("OriginalPoiId")
    public String originalPoiId;

    @SerializedName("Phone")
    public String phone;

    @SerializedName("Fax")
    public String fax;

    @SerializedName("Logo")
    public String logo;

    @SerializedName("Purpose")
    public String purpose;

    @SerializedName("ActivityStatus")
    public int activityStatus;

    @SerializedName("Description")
    public String description;

    @SerializedName("UpdateTime")
    public String updateTime;

    @SerializedName("CreatedTime")
    public String createdTime;

    @SerializedName("Photos")
    public String[] photos;

    @SerializedName("Rating")
    public double rating;

    @SerializedName("IsOpenNow")
    public boolean isOpenNow;

    @SerializedName("UserName")
    public String userName;

    @SerializedName("RatingCount")
    public int ratingCount;

    @SerializedName("DistanceToUser")
    public double distanceToUser;

    @SerializedName("Menus")
    public String[] menus;

    @SerializedName("UpdatedUsername")
    public String updatedUsername;

    @SerializedName("HasMenu")
    public boolean hasMenu;

    @SerializedName("ApprovedTime")
    public String approvedTime;

    @SerializedName("ApprovedUser")
    public String approvedUser;

    @SerializedName("Priority")
    public int priority;

    @SerializedName("MenuName")
    public String menuName;

    /**
     * Gson expects a JSON array of numbers here, and each number must fit in a byte.
     */
    @SerializedName("BinaryShape")
    public byte[] binaryShape;

    @SerializedName("ElnotraId")
    public String elnotraId;

    @SerializedName("Title")
    public String title;

    @SerializedName("NodeId")
    public String nodeId;

    @SerializedName("IsBookmarked")
    public boolean isBookmarked;

    @SerializedName("IsAuthor")
    public boolean isAuthor;

    /**
     * This field has no annotation, so the first pass could only fill it from a lowercase address
     * key, and the deserializer then replaces it from the top-level keys.
     */
    public Address address;

    public Category category;

    public GeoPoint geoPoint;

    /**
     * The first pass fills this directly from the nested AdditionalProperties array.
     */
    @SerializedName("AdditionalProperties")
    public AdditionalProperty[] addProperties;

    /**
     * The deserializer fills these fields from the Street, Building and other address keys at the
     * top level of the record.
     */
    public class Address
    {
        @SerializedName("Street")
        public String street;

        @SerializedName("Building")
        public String building;

        @SerializedName("Floor")
        public String floor;

        @SerializedName("Room")
        public String room;

        @SerializedName("Number")
        public String number;

        @SerializedName("Ward")
        public String ward;

        @SerializedName("District")
        public String district;

        @SerializedName("Province")
        public String province;
    }

    /**
     * Distinct from com.welvirel.lib.model.Category; inside POI this name refers to this inner class.
     */
    public class Category
    {
        /**
         * The deserializer reads these keys from the top level of the record, next to the POI
         * fields.
         */
        @SerializedName("CategoryCode")
        public int categoryCode;

        @SerializedName("GroupCode")
        public int groupCode;

        @SerializedName("CategoryName")
        public String categoryName;

        @SerializedName("SubCategoryCode")
        public int subCategoryCode;
    }

    /**
     * Longitude and Latitude default to 0.0 when absent, so a missing coordinate looks the same as
     * a zero coordinate.
     */
    public class GeoPoint
    {
        @SerializedName("Longitude")
        public double longitude;

        @SerializedName("Latitude")
        public double latitude;

        @SerializedName("LocationId")
        public String locationId;

        @SerializedName("Loc")
        public String loc;

    }

    /**
     * Only the first pass builds these, one for each element of the AdditionalProperties array.
     */
    public class AdditionalProperty
    {
        @SerializedName("Guid")
        public String guid;

        @SerializedName("Name")
        public String name;

        @SerializedName("DisplayName")
        public String displayName;

        @SerializedName("Value")
        public String value;

        @SerializedName("BoolValue")
        public boolean boolValue;

        @SerializedName("Type")
        public int type;
    }

    public static JsonDeserializer<?> getJsonDeserializer() {
        JsonDeserializer<POI> deserializer = new POIDeserializer();
        return deserializer;
    }

    private static class POIDeserializer implements JsonDeserializer<POI> {
        @Override
        public POI deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {
            POI poi = new POI();
            // No adapters are registered on this Gson, so parsing POI.class here does not call
            // back into this deserializer.
            Gson gson = new Gson();
            poi = gson.fromJson(json, POI.class);
            // Each type takes only its own keys from the same object and ignores the rest; for
            // example, {"Street":"A","Latitude":1.5} gives address.street "A" and
            // geoPoint.latitude 1.5.
            poi.address = gson.fromJson(json, Address.class);
            poi.category = gson.fromJson(json, Category.class);
            poi.geoPoint = gson.fromJson(json, GeoPoint.class);
            return poi;
        }
    }
}
