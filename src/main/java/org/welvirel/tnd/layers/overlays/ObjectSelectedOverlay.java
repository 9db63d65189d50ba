/*
 * Draws the map's current selection: a highlighted POI or saved map coordinate, or one part of a
 * computed route shown with a position marker, a green highlight of its path and a red arrow along
 * it. initOverlay must run first, since it creates the marker symbols and the six marker and path
 * layers that the selection methods fill; onDestroy takes them off the map. Every selection entry
 * point starts by clearing all six layers, so at most one selection shows at a time. Route arrows
 * are assembled in shared GELineString buffers by createPathArrow or setSegment, then capped by
 * createArrow, which rotates an arrowhead to the angle getLineArrowDir finds.
 */
package org.welvirel.tnd.layers.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.welvirel.lib.api.model.result.ResultFindShortestPath;
import com.welvirel.lib.api.model.result.ResultFindShortestPath.Leg;
import com.welvirel.lib.api.model.result.ResultFindShortestPath.Step;
import com.welvirel.lib.api.model.result.ResultFindShortestPath.Toe;
import com.welvirel.lib.model.Category;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.mapengine.GEPoint2D;
import com.elnotra.core.mapengine.Point2D;
import com.elnotra.core.mapengine.geometry.GEGeometryException;
import com.elnotra.core.mapengine.geometry.GELineString;
import com.elnotra.core.mapengine.geometry.GEPointString;

import java.util.Arrays;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.oscim.theme.styles.LineStyle;
import org.oscim.utils.LRUCache;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.mymap.MyMapCoord;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.layers.MapLayers;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.utils.DrawerPOIMarker;
import org.welvirel.tnd.view.mapstatic.Projection;

public class ObjectSelectedOverlay extends VBDOverlay {
    /**
     * Index of the only leg read from a route result, and of the fullPath entry used for routes
     * that are not transportType 6.
     */
    private static final int SECTION_DEFAULT = 0;
    /**
     * TAG - Class name
     */
    public static final String TAG = ObjectSelectedOverlay.class.getName();

    /**
     * Kept so its bitmap can serve as the base drawn under each category icon in
     * createOverlayItem.
     */
    private MarkerSymbol mMarkerSelected;
    /**
     * Red arrow line drawn over the wider white border line below; both always receive the same
     * points, so the border shows as an outline.
     */
    private PathLayer mArrowPathLayer;
    private PathLayer mArrowBorderPathLayer;
    /**
     * Green highlight of a route part's path, likewise drawn over its darker, wider border layer.
     */
    private PathLayer mHighlightPathLayer;
    private PathLayer mHighlightBorderPathLayer;
    private ItemizedLayer mPOISelectedLayer = null;
    /**
     * Holds the single marker setSegment places at the chosen route position.
     */
    private ItemizedLayer mSegmentSelectedLayer;
    protected MapLayers mMapLayers = null;
    /**
     * The cache.
     */
    LRUCache<Integer, Bitmap> mCache = new LRUCache<>(1024);

    /**
     * Instantiates a new object selected overlay.
     *
     * @param context   the context
     * @param map       the map
     * @param mapLayers the map layers
     */
    public ObjectSelectedOverlay(Context context, Map map, MapLayers mapLayers) {
        super(context, map);
        this.mMapLayers = mapLayers;
    }

    @Override
    public void initOverlay() {
        Resources resourceRes = mContext.getResources();
        // The selected pin is the POI layer's default symbol; its bottom-centre hotspot puts the
        // pin's tip on the point.
        MarkerSymbol marker = AndroidGraphics.makeMarker(resourceRes, R.drawable.marker_selected, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        mPOISelectedLayer = new ItemizedLayer(mMap, marker);
        mMarkerSelected = marker;

        marker = AndroidGraphics.makeMarker(App.res, R.drawable.route_segment_selected, MarkerSymbol.HotspotPlace.CENTER);

        mSegmentSelectedLayer = new ItemizedLayer(mMap, marker);

        // Widths 8 and 5 leave 1.5 units of white showing on each side of the red line; BUTT caps
        // make both lines end at the same point.
        mArrowBorderPathLayer = new PathLayer(mMap, new LineStyle(0xffffffff, 8, Paint.Cap.BUTT));
        mArrowPathLayer = new PathLayer(mMap, new LineStyle(0xffff0000, 5, Paint.Cap.BUTT));

        mHighlightBorderPathLayer = new PathLayer(mMap, 0xff49bc43, 8);
        mHighlightPathLayer = new PathLayer(mMap, 0xff1ce35c, 5);
        // Add order sets stacking: the highlights go in first, so the markers and arrow layers
        // added after them draw on top.
        mMap.layers().add(mHighlightBorderPathLayer);
        mMap.layers().add(mHighlightPathLayer);

        mMap.layers().add(mPOISelectedLayer);
        mMap.layers().add(mSegmentSelectedLayer);
        mMap.layers().add(mArrowBorderPathLayer);
        mMap.layers().add(mArrowPathLayer);
    }

    @Override
    public void onDestroy() {
        // Removes the six layers initOverlay added; the context is dropped too, so
        // createOverlayItem, which needs it for POIs, is not to be called afterwards.
        mMap.layers().remove(mPOISelectedLayer);
        mMap.layers().remove(mSegmentSelectedLayer);

        mMap.layers().remove(mArrowPathLayer);
        mMap.layers().remove(mArrowBorderPathLayer);

        mMap.layers().remove(mHighlightBorderPathLayer);
        mMap.layers().remove(mHighlightPathLayer);
        this.mContext = null;
    }


    /**
     * Selection layers ignore lock and visibility requests; these three overrides do nothing.
     */
    @Override
    public void lock() {

    }

    @Override
    public void unlock() {

    }

    @Override
    public void setVisible(boolean visible) {

    }

    /**
     * Creates the overlay item.
     *
     * @param item  the POI or my map coordinate
     * @param count the count
     * @return the marker item
     */
    public MarkerItem createOverlayItem(Object item, int count) {
        // Stays null for any item that is neither a POI nor a MyMapCoord, and when a MyMapCoord's
        // coordinates fail to parse.
        MarkerItem poi = null;
        if (item instanceof POI) {
            // The POI itself becomes the item's uid, which selectedMarkerItem(MarkerItem) reads
            // back.
            poi = new MarkerItem(item, ((POI) item).title, ((POI) item).description, ((POI) item).geoPoint);
            CategoryDatabase dbs = CategoryDatabase.getInstance(mContext);
            // Drawn markers are cached per category code, up to 1024 entries, so only the first
            // selection in a category draws a bitmap.
            Bitmap marker = mCache.get(((POI) item).categoryCode);
            if (marker == null) {
                // If the code has no category, marker stays null and the item gets no symbol of
                // its own.
                Category cate = dbs.getCategoryByCode(((POI) item).categoryCode);
                if (cate != null) {
                    // The drawer comes from getInstance, so base bitmap, red background, font and
                    // icon are all set again before each draw.
                    DrawerPOIMarker drawerPOIMarker = DrawerPOIMarker.getInstance(mContext);
                    drawerPOIMarker.setMarker(AndroidGraphics.getBitmap(mMarkerSelected.getBitmap()));
                    drawerPOIMarker.setBackgroundColor(0xffbb1e28);
                    // The icon is a string resource named after the code; category 305, for
                    // example, looks up cat_305 in R.string.
                    int resId = AppUtils.getResId("cat_" + cate.code, R.string.class);
                    // Codes 10001 to 10039 use App.iconFontX and every other code App.iconFont:
                    // 10020 takes iconFontX, while 10000 and 10040 fall to iconFont.
                    if (10000 < cate.code && cate.code < 10040)
                        drawerPOIMarker.setFontForMarker(App.iconFontX);
                    else
                        drawerPOIMarker.setFontForMarker(App.iconFont);
                    drawerPOIMarker.setIconFontForMarker(resId);
                    drawerPOIMarker.draw(true);

                    // Any valid bitmap the item already carries is recycled before its symbol is
                    // replaced below.
                    MarkerSymbol mk = poi.getMarker();
                    if (mk != null) {
                        AndroidBitmap bmpTemp = (AndroidBitmap) mk.getBitmap();
                        if (bmpTemp != null && bmpTemp.isValid()) {
                            bmpTemp.recycle();
                        }
                    }

                    marker = drawerPOIMarker.getMarker();
                    mCache.put(((POI) item).categoryCode, marker);
                }
            }
            if (marker != null) {
                // Each item gets its own AndroidBitmap wrapper around the cached bitmap, anchored
                // bottom-centre like the selected pin.
                AndroidBitmap markerTemp = new AndroidBitmap(marker);
                MarkerSymbol mk = new MarkerSymbol(markerTemp, MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
                poi.setMarker(mk);
            }
        } else if (item instanceof MyMapCoord) {

            try {
                MyMapCoord mmc = (MyMapCoord) item;
                // The coords string's bytes are parsed as a GEPointString from offset 0; its
                // point's y is latitude and x longitude.
                GEPointString temp = new GEPointString(mmc.coords.getBytes(), 0);
                double latitude = temp.getPoint().y;
                double longitude = temp.getPoint().x;
                GeoPoint p = new GeoPoint(latitude, longitude);
                poi = new MarkerItem(mmc, mmc.title, mmc.description, p);
            } catch (GEGeometryException e) {
                // A parse failure is only logged, leaving the result null.
                e.printStackTrace();
            }

        }

        return poi;
    }

    /**
     * Re-renders a tapped marker as the selection by rebuilding it through createOverlayItem from
     * its uid, so it carries the selected symbol.
     */
    public void selectedMarkerItem(MarkerItem item) {
        // clear old marker
        clearSelected();


        if (item != null) {
            MarkerItem poi = createOverlayItem(item.getUid(), 1);
            mPOISelectedLayer.addItem(poi);
        }
    }

    public void selectedMarkerItem(POI item) {
        // clear old marker
        clearSelected();


        if (item != null) {
            // The item passes to the MarkerItem overload, which clears again and rebuilds it from
            // its uid, the same POI, before adding it.
            MarkerItem poi = createOverlayItem(item, 1);
            selectedMarkerItem(poi);
        }
    }

    /**
     * Called first by every selection method, so a new selection never leaves the previous
     * markers, highlight or arrow on screen.
     */
    private void clearSelected() {
        mSegmentSelectedLayer.removeAllItems();
        mPOISelectedLayer.removeAllItems();
        mArrowPathLayer.clearPath();

        mArrowBorderPathLayer.clearPath();
        this.mHighlightPathLayer.clearPath();
        mHighlightBorderPathLayer.clearPath();

    }

    /**
     * section picks what to show: 0 or more a step (for transportType 6, a flattened sub-step), -2
     * the route start, -1 the route end with an arrow into it; any other negative only clears. The
     * map then recentres on the chosen point.
     */
    public void setSegment(ResultFindShortestPath directions, int section) {
        // clear old item
        clearSelected();

        // With no result only the clearing happens and the map is not redrawn.
        if (directions == null) return;
        // A null first leg likewise returns before any redraw.
        Leg leg = directions.resultScript.legs[SECTION_DEFAULT];
        if (leg == null) return;
        GeoPoint geopoint = null;


        mArrowPathLayer.clearPath();
        mArrowBorderPathLayer.clearPath();

        this.mHighlightPathLayer.clearPath();
        mHighlightBorderPathLayer.clearPath();

        if (section >= 0) {
            // For transportType 6 sections count across leg 0's steps: a step with toe entries
            // gives one section per toe, a step without them exactly one. Toe counts [3, none, 2]
            // give sections 0-2 in step 0, 3 in step 1 and 4-5 in step 2.
            if (directions.transportType == 6) {
                int sum = 0;
                int legsNum = directions.resultScript.legs[0].steps.length;
                for (int i = 0; i < legsNum; i++) {
                    Step stepi = directions.resultScript.legs[0].steps[i];
                    if (stepi.toe != null && stepi.toe.length != 0) {
                        sum += stepi.toe.length;
                        if (section < sum) {
                            // Offset of section within this step's toes: for section 4 above, sum
                            // reaches 6 at step 2, so ntoe = 2 - (6 - 4) = 0.
                            int ntoe = stepi.toe.length - (sum - section);
                            Toe toe = stepi.toe[ntoe];
                            geopoint = new GeoPoint(toe.y, toe.x);

                            // The arrow runs to the next toe's start; the last toe is clamped to
                            // itself.
                            int endi = ntoe + 1;
                            if (endi == stepi.toe.length)
                                endi = endi - 1;

                            Toe toei = stepi.toe[endi];
                            // Here fullPath holds one flat array per step of x,y pairs with x the
                            // longitude, so {105.8, 21.0} becomes GeoPoint(21.0, 105.8).
                            double[] prefulls = directions.fullPath[i];
                            GeoPoint[] fullPath = new GeoPoint[prefulls.length / 2];
                            for (int j = 0; j < fullPath.length; j++) {
                                fullPath[j] = new GeoPoint(prefulls[j * 2 + 1], prefulls[j * 2]);
                            }
                            int idx1 = toe.start, idx2 = toei.start;
                            // Equal starts would give the arrow no segment, so the end moves one
                            // point forward unless it is already the path's last point.
                            if (idx1 == idx2 && idx2 < fullPath.length - 1) idx2++;
                            createPathArrow(fullPath, idx1, idx2);

                            // The whole step's path is highlighted, not only the arrowed part.
                            mHighlightBorderPathLayer.setPoints(Arrays.asList(fullPath));
                            mHighlightPathLayer.setPoints(Arrays.asList(fullPath));
                            break;
                        }

                    } else {
                        // A step without toes is one section: it gets the marker and the highlight
                        // of its own path, but no arrow.
                        sum++;
                        if (section < sum) {
                            Step step = stepi;
                            geopoint = new GeoPoint(step.y, step.x);
                            int endi = i + 1;
                            if (endi == legsNum)
                                endi = endi - 1;

                            double[] prefulls = directions.fullPath[i];
                            GeoPoint[] fullPath = new GeoPoint[prefulls.length / 2];
                            for (int j = 0; j < fullPath.length; j++) {
                                fullPath[j] = new GeoPoint(prefulls[j * 2 + 1], prefulls[j * 2]);
                            }
                            mHighlightBorderPathLayer.setPoints(Arrays.asList(fullPath));
                            mHighlightPathLayer.setPoints(Arrays.asList(fullPath));
                            break;
                        }
                    }
                }
            } else if (section < leg.steps.length) {
                Step step = leg.steps[section];
                if (step == null) return;

                // The arrow spans this step's start index to the next step's; for the last of 5
                // steps, section 4, endi stays 4, so idx2 equals idx1 and moves one point on if
                // the path allows.
                int endi = section + 1;
                if (endi == leg.steps.length)
                    endi = endi - 1;

                Step stepi = leg.steps[endi];
                geopoint = new GeoPoint(step.y, step.x);
                double[] prefulls = directions.fullPath[SECTION_DEFAULT];
                GeoPoint[] fullPath = new GeoPoint[prefulls.length / 2];
                for (int i = 0; i < fullPath.length; i++) {
                    fullPath[i] = new GeoPoint(prefulls[i * 2 + 1], prefulls[i * 2]);
                }
                int idx1 = step.start, idx2 = stepi.start;
                if (idx1 == idx2 && idx2 < fullPath.length - 1) idx2++;
                createPathArrow(fullPath, idx1, idx2);
            }
        } else if (section == -2) {
            // start point of the route
            geopoint = directions.startPoint.geoPoint;
        } else if (section == -1) {
            // end point of the route, with an arrow on the last part of the path
            geopoint = directions.endPoint.geoPoint;
            Step step = leg.steps[leg.steps.length - 1];
            if (step == null) return;
            double[] prefulls = directions.fullPath[SECTION_DEFAULT];
            GeoPoint[] fullPath = new GeoPoint[prefulls.length / 2];
            for (int i = 0; i < fullPath.length; i++) {
                fullPath[i] = new GeoPoint(prefulls[i * 2 + 1], prefulls[i * 2]);
            }
            // The end arrow runs backwards from the path's last point: points are gathered until
            // the line measures more than dLen, 20 in the line string's own units.
            int idx2 = fullPath.length - 1;
            double currentlength = 0.0, dLen = 20;


            mArrowLsTemp.empty();
            // Create geo line
            for (int i = idx2; i >= 0; i--) {
                double x1 = fullPath[i].getLongitude();
                double y1 = fullPath[i].getLatitude();
                mArrowLsTemp.add(x1, y1);
                currentlength = mArrowLsTemp.getLength();
                if (currentlength > dLen) {
                    break;
                }
            }

            mArrowLs.empty();
            // When getPointAt finds the point at dLen, the line is trimmed to coordinates 0 to
            // refPart plus that point; otherwise every gathered point is kept. Either way it is
            // reversed so it ends at the route end.
            if (mArrowLsTemp.getPointAt(dLen, ptOut, refPart)) {
                for (int jCoord = 0; jCoord <= refPart.get(); jCoord++) {
                    double x = mArrowLsTemp.getAt(jCoord).x;
                    double y = mArrowLsTemp.getAt(jCoord).y;
                    mArrowLs.add(x, y);
                }
                double x = ptOut.x;
                double y = ptOut.y;
                mArrowLs.add(x, y);
                mArrowLs.reverse();
            } else {
                for (int jCoord = 0; jCoord < mArrowLsTemp.getNumPoints(); jCoord++) {
                    mArrowLs.add(mArrowLsTemp.getAt(jCoord).x, mArrowLsTemp.getAt(jCoord).y);
                }
                mArrowLs.reverse();
            }

            int nPts = mArrowLs.getNumPoints();

            for (int i = 0; i < nPts; i++) {
                double x = mArrowLs.getAt(i).x;
                double y = mArrowLs.getAt(i).y;
                // This addPoint takes integer microdegrees, latitude first: latitude 21.5 becomes
                // 21500000.
                mArrowBorderPathLayer.addPoint((int) (y * 1E6), (int) (x * 1E6));
                mArrowPathLayer.addPoint((int) (y * 1E6), (int) (x * 1E6));

            }
            // The arrowhead is appended after the shaft, so both layers draw it as one continuous
            // line.
            GeoPoint[] arrow = createArrow(mArrowLs);
            for (GeoPoint aGeoPoint : arrow) {
                mArrowBorderPathLayer.addPoint(aGeoPoint);
                mArrowPathLayer.addPoint(aGeoPoint);
            }

        }
        // Only a chosen point gets the marker and camera move; an unmatched section leaves the
        // view where it is.
        if (geopoint != null) {
            MarkerItem item = new MarkerItem("", "", geopoint);
            mSegmentSelectedLayer.addItem(item);
            mMap.animator().animateTo(geopoint);
        }
        mMap.updateMap(true);
    }

    /**
     * Creates the objects that represent an arrow that is drawn at the end of the path layer.
     *
     * @param geoPoints the points of the path.
     * @param idx1 index in the geopoints of one end of the path segment being drawn with an arrow.
     * @param idx2 index in the geopoints of other end of the path segment being drawn with an arrow.
     */
    public void createPathArrow(GeoPoint[] geoPoints, int idx1, int idx2) {
        // dLen caps both the lead-in before idx1 and the shaft after it. The arrow layers are only
        // appended to here, so callers clear them first, as setSegment does through clearSelected;
        // idx1 <= idx2, both valid indexes into geoPoints, gives the shaft its points.
        double currentlength = 0.0, dLen = 20;
        // The four scratch lines are shared fields, emptied so nothing from an earlier arrow
        // carries over.
        mArrowLs.empty();
        mArrowLsTemp.empty();

        mArrowPathBefore.empty();
        mArrowPathBeforeTemp.empty();

        // Lead-in: walks back from idx1 collecting points until the line is longer than dLen, so
        // the arrow starts a little before idx1.
        for (int i = idx1; i >= 0; i--) {
            double x1 = geoPoints[i].getLongitude();
            double y1 = geoPoints[i].getLatitude();
            mArrowPathBeforeTemp.add(x1, y1);
            currentlength = mArrowPathBeforeTemp.getLength();
            if (currentlength > dLen) {
                break;
            }
        }

        // When getPointAt finds the point at dLen, the lead-in keeps coordinates 0 to refPart plus
        // that point; otherwise every point from idx1 back to index 0 is used.
        if (mArrowPathBeforeTemp.getPointAt(dLen, ptOut, refPart)) {
            for (int jCoord = 0; jCoord <= refPart.get(); jCoord++) {
                double x = mArrowPathBeforeTemp.getAt(jCoord).x;
                double y = mArrowPathBeforeTemp.getAt(jCoord).y;
                mArrowPathBefore.add(x, y);
            }
            double x = ptOut.x;
            double y = ptOut.y;
            mArrowPathBefore.add(x, y);
        } else {
            for (int i = idx1; i >= 0; i--) {
                double x1 = geoPoints[i].getLongitude();
                double y1 = geoPoints[i].getLatitude();
                mArrowPathBefore.add(x1, y1);
            }
        }
        // Reversing makes the lead-in run forward, ending at idx1.
        mArrowPathBefore.reverse();

        int nPtsBefore = mArrowPathBefore.getNumPoints();
        // A one-point lead-in has no length to draw and is skipped.
        if (nPtsBefore > 1) {
            for (int i = 0; i < nPtsBefore; i++) {
                double x = mArrowPathBefore.getAt(i).x;
                double y = mArrowPathBefore.getAt(i).y;
                mArrowLs.add(x, y);
            }
        }
        // Shaft: the points from idx1 to idx2, trimmed at dLen from idx1 in the same way.
        for (int i = idx1; i <= idx2; i++) {
            double x1 = geoPoints[i].getLongitude();
            double y1 = geoPoints[i].getLatitude();
            mArrowLsTemp.add(x1, y1);
        }

        if (mArrowLsTemp.getPointAt(dLen, ptOut, refPart)) {
            for (int jCoord = 0; jCoord <= refPart.get(); jCoord++) {
                double x = mArrowLsTemp.getAt(jCoord).x;
                double y = mArrowLsTemp.getAt(jCoord).y;
                mArrowLs.add(x, y);
            }
            double x = ptOut.x;
            double y = ptOut.y;
            mArrowLs.add(x, y);
        } else {
            for (int i = idx1; i <= idx2; i++) {
                double x1 = geoPoints[i].getLongitude();
                double y1 = geoPoints[i].getLatitude();
                mArrowLs.add(x1, y1);
            }
        }

        // Lead-in and shaft go to both arrow layers as GeoPoints, x being longitude.
        int nPts = mArrowLs.getNumPoints();
        for (int i = 0; i < nPts; i++) {
            double x = mArrowLs.getAt(i).x;
            double y = mArrowLs.getAt(i).y;
            mArrowBorderPathLayer.addPoint(new GeoPoint(y, x));
            mArrowPathLayer.addPoint(new GeoPoint(y, x));

        }
        // The head sits at the shaft's last point.
        GeoPoint[] arrow = createArrow(mArrowLs);
        for (GeoPoint aGeoPoint : arrow) {
            mArrowBorderPathLayer.addPoint(aGeoPoint);
            mArrowPathLayer.addPoint(aGeoPoint);
        }
    }


    /**
     * Scratch lines shared by setSegment and createPathArrow; each use empties them first, so
     * arrow building must not overlap.
     */
    private GELineString mArrowLs = new GELineString();
    private GELineString mArrowLsTemp = new GELineString();

    private GELineString mArrowPathBefore = new GELineString();
    private GELineString mArrowPathBeforeTemp = new GELineString();

    /**
     * Outputs of getPointAt: the found point and the last coordinate index kept before it.
     */
    private Point2D ptOut = new Point2D();
    private Ref<Integer> refPart = new Ref<Integer>();

    /**
     * Creates the arrow.
     *
     * @param ls the ls
     * @return the geo point[]
     */
    private GeoPoint[] createArrow(GELineString ls) {
        // A new projection per call converts between geographic and planar coordinates, so the
        // head is built in planar units.
        Projection _geoPrj = new Projection();
        double cosTheta, sinTheta, iX, iY, cX, cY;
        Point2D[] _Arrow;
        int i;
        // Head size in planar units: length 3 × 512 × 100 = 153600 and half-width 2 × 512 × 100 =
        // 102400.
        double dbPixelLen = 512, dbScreenResolution = 100, dbArrowLen = 3, dbArrowWidth = 2;

        Point2D arrowPosition;

        double dbArrowLength = dbArrowLen * (dbPixelLen * dbScreenResolution);
        double dbArrowWidth2 = dbArrowWidth * (dbPixelLen * dbScreenResolution);

        double dbLineAngle = getLineArrowDir(ls, false);

        // Five points trace tip, one barb, tip, other barb, tip, so the head draws as a single
        // polyline; locally the tip is at the origin and the barbs trail along -x.
        _Arrow = new Point2D[5];

        _Arrow[0] = new Point2D(0, 0);
        _Arrow[1] = new Point2D(-(dbArrowLength), dbArrowWidth2);
        _Arrow[2] = new Point2D(0, 0);
        _Arrow[3] = new Point2D(-(dbArrowLength), -dbArrowWidth2);
        _Arrow[4] = new Point2D(0, 0);

        // A 2-D rotation by the line's angle turns the local +x axis onto the line's direction.
        sinTheta = Math.sin(dbLineAngle);
        cosTheta = Math.cos(dbLineAngle);

        // The tip goes on the line's end point, read as x longitude and y latitude.
        arrowPosition = ls.getEnd();
        Projection.Planar p = _geoPrj.geo2Planar(arrowPosition.x, arrowPosition.y);
        cX = p.x;
        cY = p.y;

        GeoPoint[] temp = new GeoPoint[_Arrow.length];
        for (i = 0; i < _Arrow.length; i++) {
            iX = _Arrow[i].x * cosTheta - _Arrow[i].y * sinTheta;
            iY = _Arrow[i].x * sinTheta + _Arrow[i].y * cosTheta;

            // Move to the arrow position
            _Arrow[i].x = iX + cX;
            _Arrow[i].y = iY + cY;

            // Planar coordinates are truncated to long before converting back.
            GEPoint2D pt = _geoPrj.planar2Geo((long) _Arrow[i].x, (long) _Arrow[i].y);
            temp[i] = new GeoPoint(pt.y, pt.x);
        }

        return temp;

    }

    /**
     * Distance.
     *
     * @param x1 the x1
     * @param y1 the y1
     * @param x2 the x2
     * @param y2 the y2
     * @return the double
     */
    private double distance(double x1, double y1, double x2, double y2) {
        // Plain Euclidean length in the coordinates given, with no geodesic correction.
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * Gets the line arrow dir.
     *
     * @param ls     the ls
     * @param invert the invert
     * @return the line arrow dir
     */
    private double getLineArrowDir(GELineString ls, boolean invert) {
        // Returns -1 for a null line or one with fewer than two points.
        if (ls == null)
            return -1;

        double dbCount = 0.0, dbDistance, dbDX, dbDY, dbDist_2;
        int nV, numPoints;
        numPoints = ls.getNumPoints();
        Point2D[] points = ls.getPoints();

        dbDist_2 = ls.getLength() / 2;
        // nV starts at the second-to-last point and the loop condition lets the loop run once, so
        // after nV-- the angle is always that of the final segment, whatever the half-length
        // count.
        nV = numPoints - 2;
        if (nV < 0)
            return -1;
        while (nV < numPoints - 1) {
            dbDistance = distance(points[nV].x, points[nV].y,
                    points[nV + 1].x, points[nV + 1].y);

            dbCount += dbDistance;
            nV++;
            if (dbCount >= dbDist_2) {
                break;
            }
        }
        nV--;
        // dy is negated before atan2: a last segment from (0,0) to (1,1) gives dx 1, dy -1 and an
        // angle of -π/4; invert reverses the segment's direction.
        if (!invert) {
            dbDX = points[nV + 1].x - points[nV].x;

            dbDY = -(points[nV + 1].y - points[nV].y);
        } else {
            dbDX = points[nV].x - points[nV + 1].x;

            dbDY = -(points[nV].y - points[nV + 1].y);

        }
        return Math.atan2(dbDY, dbDX);
    }

}
