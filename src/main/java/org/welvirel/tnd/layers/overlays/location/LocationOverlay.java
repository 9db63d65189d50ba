package org.welvirel.tnd.layers.overlays.location;

import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.renderer.LocationRenderer;
import org.welvirel.tnd.data.poi.POI;

/**
 * Holds the user's last position and shows its accuracy circle; LocationIconOverlay draws the icon
 * over it. The position is kept in Mercator units in [0, 1].
 */
public class LocationOverlay extends Layer {

    protected final Point mLocation = new Point();
    protected double mAccuracy;
    protected Compass mCompass;

    public LocationOverlay(Map map, Compass compass) {
        super(map);
        mCompass = compass;
        mRenderer = new LocationRenderer(map, this);
    }

    /**
     * accuracy is in meters.
     */
    public void setPosition(double latitude, double longitude, double accuracy) {
        mLocation.x = MercatorProjection.longitudeToX(longitude);
        mLocation.y = MercatorProjection.latitudeToY(latitude);
        mAccuracy = accuracy;
        ((LocationRenderer) mRenderer).setLocation(mLocation.x, mLocation.y,
                accuracy / MercatorProjection.groundResolutionWithScale(latitude, 1));
    }

    /**
     * null until a fix has been set: the position still holds its start, the Mercator origin.
     */
    public POI getPosition() {
        if (mLocation.x == 0 && mLocation.y == 0)
            return null;
        POI poi = new POI();
        poi.title = "My Location";
        poi.geoPoint = new GeoPoint(MercatorProjection.toLatitude(mLocation.y),
                MercatorProjection.toLongitude(mLocation.x));
        return poi;
    }
}
