package com.elnotra.core.mapengine;

import com.elnotra.core.mapengine.geometry.GEGeometry;
import com.elnotra.core.mapengine.geometry.GEPolygonString;

/**
 * Static geometry operations on polygon strings.
 */
public class GEGeometryOperation {

	public static GEGeometry intersection(GEPolygonString pols1, GEPolygonString pols2) {
		return null;
	}
}
