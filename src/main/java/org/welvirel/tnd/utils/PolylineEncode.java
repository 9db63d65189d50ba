/*
 * Converts a flat array of coordinates to and from the encoded polyline text format, scaled by a
 * precision factor that defaults to 1e6. Arrays interleave longitude and latitude as [lng0, lat0,
 * lng1, lat1, ...]. Each pair is stored as its difference from the previous pair, latitude first,
 * with each value zigzag-folded and split into 5-bit chunks offset by 63. decode returns the same
 * layout that encode takes.
 */
package org.welvirel.tnd.utils;

import java.util.ArrayList;
import java.util.List;

public class PolylineEncode {
	
    public static double[] decode(String encodePoints) throws Exception {
        return decode(encodePoints, 1e6);
    }

    /**
     * Empty input throws. Input that ends inside a latitude, or inside a longitude's chunks, drops
     * that trailing pair.
     */
    public static double[] decode(String encodePoints, double COORDINATE_PRECISION) throws Exception {
        if (encodePoints.isEmpty())
            throw new Exception("encodePoints is empty");

        
        char[] polylineChars = encodePoints.toCharArray();
        int index = 0;

        int currentLat = 0;
        int currentLng = 0;
        int next5bits;
        int sum;
        int shifter;

        List<Double> pts = new ArrayList<Double>(); 
        while (index < polylineChars.length) {
            // calculate next latitude
            sum = 0;
            shifter = 0;
            do {
                // Each character minus 63 gives 5 data bits, plus bit 0x20 when more chunks
                // follow; for "a@", 34 gives 2 and continues, then 1 shifted by 5 makes the sum
                // 34.
                next5bits = (int) polylineChars[index++] - 63;
                sum |= (next5bits & 31) << shifter;
                shifter += 5;
            } while (next5bits >= 32 && index < polylineChars.length);

            if (index >= polylineChars.length)
                break;

            // A set low bit marks a negative value, and ~(sum >> 1) undoes the encoder's
            // inversion: a sum of 34 gives +17 and a sum of 1 gives -1.
            currentLat += (sum & 1) == 1 ? ~(sum >> 1) : (sum >> 1);

            // calculate next longitude
            sum = 0;
            shifter = 0;
            do {
                next5bits = (int) polylineChars[index++] - 63;
                sum |= (next5bits & 31) << shifter;
                shifter += 5;
            } while (next5bits >= 32 && index < polylineChars.length);

            if (index >= polylineChars.length && next5bits >= 32) {
                break;
            }

            currentLng += (sum & 1) == 1 ? ~(sum >> 1) : (sum >> 1);
            
            pts.add(currentLng/COORDINATE_PRECISION);
            pts.add(currentLat/COORDINATE_PRECISION);
        }
        
        int size = pts.size();
        double[] temp = new double[size];
        for(int i = 0;i < size;i++){
        	temp[i] = pts.get(i);
        }
        return temp;
    }

    public static String encode(double[] points) throws Exception {
        return encode(points, 1e6);
    }

    public static String encode(double[] points, final double COORDINATE_PRECISION) throws Exception {
        StringBuilder str = new StringBuilder();
        int lastLat = 0;
        int lastLon = 0;
        
        Encode encode = new Encode() {
			
			@Override
			public void encodeDiff(int diff) {
				// Zigzag fold puts the sign in the low bit: a diff of 17 becomes 34, and a diff of
				// -1 becomes ~(-2) = 1.
				int shifted = diff << 1;
		        if (diff < 0) {
		            shifted = ~shifted;
		        }

		        int rem = shifted;

		        // Emits the low 5 bits first, each with the continuation bit, so 34 becomes 'a'
		        // (97) and then '@' (64).
		        while (rem >= 0x20) {
		            str.append((char) ((0x20 | (rem & 0x1f)) + 63));

		            rem >>= 5;
		        }

		        str.append((char) (rem + 63));
			}
		};
        

        // The array must have an even length; an empty array gives an empty string.
        for (int i = 0; i < points.length; i += 2) {
            int lat = (int) Math.round(points[i + 1] * COORDINATE_PRECISION);
            int lon = (int) Math.round(points[i + 0] * COORDINATE_PRECISION);
            encode.encodeDiff(lat - lastLat);
            encode.encodeDiff(lon - lastLon);
            
            lastLat = lat;
            lastLon = lon;
        }

        return str.toString();
    }

    interface Encode {		
		void encodeDiff(int value);
	}
    
}
