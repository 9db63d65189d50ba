/*
 * Route reply filled by Gson: PathLength, the Segments and RealPlaces arrays, a ResultScript tree
 * of legs, steps and Toe entries, and FullPath as encoded strings. The encoded strings are only
 * usable after decodeFullPath turns each one into a coordinate array in fullPath. hasValue then
 * reports whether fullPath and the leg list are both present. startPoint and endPoint are
 * transient, so Gson never fills them.
 */
package com.welvirel.lib.api.model.result;

import com.google.gson.annotations.SerializedName;

import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.utils.PolylineEncode;

public class ResultFindShortestPath extends Result {
    @SerializedName("PathLength")
    public double pathLength;

    @SerializedName("Segments")
    public int[] segments;

    @SerializedName("RealPlaces")
    public double[] realPalces;

    @SerializedName("ResultScript")
    public ResultScript resultScript;

    @SerializedName("FullPath")
    public String[] fullPathStr;

    /**
     * Has no SerializedName key. decodeFullPath fills it with one decoded array per FullPath
     * string, in the same index order, and the rows may differ in length.
     */
    public double[][]fullPath;

    public int transportType;

    /**
     * This POI is the org.welvirel.tnd type, not the com.welvirel.lib POI used by search replies.
     */
    public transient POI startPoint;
    /**
     * Gson skips transient fields, so this and startPoint stay null after a reply is parsed and
     * have to be assigned in code.
     */
    public transient POI endPoint;

    /**
     * Checks fullPath first, then resultScript, then legs. An empty legs array still counts as a
     * value, but a reply whose FullPath was never decoded returns false.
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
            // The array is sized from fullPathStr. A null FullPath throws a NullPointerException
            // here, which the catch below handles. An empty FullPath gives an empty but non-null
            // fullPath, which passes the first check in hasValue.
            double[][] decoded = new double[fullPathStr.length][];
            int length = fullPathStr.length;
            for(int i = 0; i < length; i++) {
                // If a decode throws, fullPath is not replaced and keeps its earlier value.
                double[] path = PolylineEncode.decode(fullPathStr[i]);
                decoded[i] = path;
            }
            fullPath = decoded;
        }catch (Exception e) {
            // The failure is only printed, so callers learn of it only through hasValue or
            // fullPath.
            e.printStackTrace();
        }
    }

    /**
     * Route totals plus the Leg array. hasValue requires legs to be non-null.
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
     * Each step can hold its own Toe array under the Toe key.
     */
    public class Step {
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

        @SerializedName("time")
        public double time;

        @SerializedName("type")
        public String type;

        @SerializedName("angle")
        public int angle;

        @SerializedName("found")
        public boolean found;

        @SerializedName("des")
        public String des;

        @SerializedName("start")
        public int start;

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
