/*
 * Callback contract that UserInputLayer drives: it forwards raw input and non-position map events,
 * asks for a reload after a drag, asks for zoom, and passes tap and long-press geo points.
 */
package org.welvirel.tnd.layers;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;

public interface MapEventsReceiver
{
   void onInputEvent(Event e, MotionEvent motionEvent);

   boolean onMapEvent(Event e, MapPosition mapPosition);

   boolean moveMapHelper();

   boolean zoomHepler();

   boolean singleTapUpHelper(GeoPoint p);

   boolean longPressHelper(GeoPoint p);

   boolean doubleTapUpHelper(GeoPoint p);
   
}
