/*
 * Gson model of a group that holds its Category array, plus a custom deserializer that maps the
 * group-level JSON keys onto the inherited CateObj fields.
 */
package com.welvirel.lib.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public class Group extends CateObj
{
    @SerializedName("Categories")
    public Category[] categories;

    public static JsonDeserializer<?> getJsonDeserializer() {
        JsonDeserializer<Group> deserializer = new GroupDeserializer();
        return deserializer;
    }

    private static class GroupDeserializer implements JsonDeserializer<Group> {
        @Override
        public Group deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {
            Group group = new Group();
            Gson gson = new Gson();
            // This new Gson has no adapters registered, so this call fills the annotated fields,
            // Categories included, without recursing into this deserializer.
            group = gson.fromJson(json, Group.class);
            JsonObject jsTemp = json.getAsJsonObject();
            // GroupCode, GroupE and GroupV overwrite code, nameE and nameV; each key must exist,
            // since JsonObject.get returns null for a missing key and the getAs call then throws.
            group.code = jsTemp.get("GroupCode").getAsInt();
            group.nameE = jsTemp.get("GroupE").getAsString();
            group.nameV = jsTemp.get("GroupV").getAsString();
            // IconUrl is already mapped by its annotation, but this line also requires the key to
            // be present.
            group.iconUrl = jsTemp.get("IconUrl").getAsString();
            return group;
        }
    }
}
