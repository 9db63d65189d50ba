/*
 * Same route reply shape as ResultFindShortestPath, but without Segments, RealPlaces or
 * transportType. Gson fills PathLength, the ResultScript leg tree and the encoded FullPath
 * strings. decodeFullPath turns those strings into fullPath, and hasValue checks fullPath,
 * resultScript and legs. Here startPoint and endPoint are not transient, and Step has no dir,
 * angle or start fields.
 */
package com.welvirel.lib.api.model.result;

import com.google.gson.annotations.SerializedName;

import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.utils.PolylineEncode;

public class ResultFindShortestPathBus extends Result {
    @SerializedName("PathLength")
    public double pathLength;

    @SerializedName("ResultScript")
    public ResultScript resultScript;

    @SerializedName("FullPath")
    public String[] fullPathStr;

    /**
     * Decoded form of fullPathStr, one array per encoded string in the same order. It stays null
     * until decodeFullPath completes.
     */
    public double[][]fullPath;

    /**
     * org.welvirel.tnd POI, separate from the com.welvirel.lib POI of search replies.
     */
    public POI startPoint;
    /**
     * These are not transient, unlike in ResultFindShortestPath, so Gson treats them as ordinary
     * fields named startPoint and endPoint.
     */
    public POI endPoint;

    /**
     * Returns false until decodeFullPath has set fullPath. An empty legs array still returns true.
     */
    public boolean hasValue() {
        if(fullPath == null) {
            return false;
        } else if(resultScript == null) {
            return false;
        } else if(resultScript.legs == null) {
            return false;
        }
        return true;
    }

    public void decodeFullPath() {
        try {
            // A null fullPathStr throws here and is caught below. For example, three FullPath
            // strings give a fullPath with three rows.
            double[][] decoded = new double[fullPathStr.length][];
            int length = fullPathStr.length;
            for(int i = 0; i < length; i++) {
                // If this throws, fullPath is not replaced and keeps its earlier value.
                double[] path = PolylineEncode.decode(fullPathStr[i]);
                decoded[i] = path;
            }
            fullPath = decoded;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Totals for the whole route. legs must be non-null for hasValue to return true.
     */
    public class ResultScript {
        @SerializedName("len")
        public double len;

        @SerializedName("time")
        public double time;

        @SerializedName("price")
        public double price;

        @SerializedName("Leg")
        public Leg[] legs;
    }

    public class Leg {
        @SerializedName("startX")
        public double startX;

        @SerializedName("startY")
        public double startY;

        @SerializedName("endX")
        public double endX;

        @SerializedName("endY")
        public double endY;

        @SerializedName("time")
        public double time;

        @SerializedName("len")
        public int len;

        @SerializedName("price")
        public double price;

        @SerializedName("found")
        public boolean found;

        @SerializedName("Step")
        public Step[] steps;
    }

    /**
     * Has no dir, angle or start fields. Gson ignores those keys if a reply carries them.
     */
    public class Step {
        @SerializedName("X")
        public double x;

        @SerializedName("Y")
        public double y;

        @SerializedName("name")
        public String name;

        @SerializedName("len")
        public int len;

        @SerializedName("time")
        public double time;

        @SerializedName("type")
        public String type;

        @SerializedName("found")
        public boolean found;

        @SerializedName("des")
        public String des;

        @SerializedName("Toe")
        public Toe[] toe;
    }

    public class Toe {
        @SerializedName("X")
        public double x;

        @SerializedName("Y")
        public double y;

        @SerializedName("name")
        public String name;

        @SerializedName("dir")
        public String dir;

        @SerializedName("len")
        public int len;

        @SerializedName("angle")
        public int angle;

        @SerializedName("start")
        public int start;
    }
}
