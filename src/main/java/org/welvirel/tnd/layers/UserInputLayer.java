/*
 * A map layer that turns raw touches, map events and gestures into calls on an optional
 * MapEventsReceiver. onInputEvent tracks a drag: pointer-down stores the start point, a move
 * beyond 20 units on either axis marks it as moving, and pointer-up turns that into a pending
 * end-of-move stamped with the release time. onMapEvent fires moveMapHelper on the first position
 * event arriving more than 500 ms after that release, then clears the state. Tap and long-press
 * gestures are converted from screen to geo points before being forwarded.
 */
package org.welvirel.tnd.layers;

import android.util.Log;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

public class UserInputLayer extends Layer implements Map.UpdateListener, Map.InputListener, GestureListener
{
    public static final String TAG = UserInputLayer.class.getName();
    
    private MapEventsReceiver mReceiver;
    /**
     * mMovingEvent is true while a drag is past the threshold; mEndMoveEvent marks a finished drag
     * still waiting for its reload in onMapEvent.
     */
    boolean mMovingEvent = false;
    boolean mEndMoveEvent = false;
    float mStartX =  0;
    float mStartY =  0;
    float mEndX =  0;
    float mEndY =  0;
    long mStartTime = 0;
    long mEndTime = 0;
    
    public UserInputLayer(Map map, MapEventsReceiver receiver) {
        super(map);
        mReceiver = receiver;
     }
     
     public void onInputEvent(Event e, MotionEvent motionEvent) {
        if (mReceiver != null) {
           mReceiver.onInputEvent(e, motionEvent);
        }
         final int action = getAction(motionEvent);
         // 0 = down, 2 = move, 1 = up
         if (action == 0) {
             mStartX = motionEvent.getX(0);
             mStartY = motionEvent.getY(0);
         } else if (action == 2) {
             mEndX = motionEvent.getX(0);
             mEndY = motionEvent.getY(0);
             // Example: a start of (100,100) and a move to (125,105) give dx 25 > 20, so the drag
             // counts; a move to (110,115) does not.
             if (Math.abs(mEndX - mStartX) > 20 || Math.abs(mEndY - mStartY) > 20) {
                 mMovingEvent = true;
                 mEndMoveEvent = false;
             }
             // With two or more pointers, every move event asks the receiver to zoom.
             if (motionEvent.getPointerCount() > 1 && mReceiver != null) {
                 mReceiver.zoomHepler();
             }
         } else if (action == 1) {
             if (mMovingEvent) {
                 mMovingEvent = false;
                 mEndMoveEvent = true;
                 // mStartTime holds the release time, which onMapEvent measures against.
                 mStartTime = System.currentTimeMillis();
             }
         }
     }
       
     public void onMapEvent(Event e, MapPosition mapPosition) {
         if (e == Map.POSITION_EVENT) {
             if (mEndMoveEvent) {
                 mEndTime = System.currentTimeMillis();
                 // Example: a release at t with position events at t+300 and t+600; the first is
                 // ignored and keeps the flag set, and the second triggers the reload.
                 if (mEndTime - mStartTime > 500) {
                     // Reload data
                     if (mReceiver != null) {
                        mReceiver.moveMapHelper();
                     }
                     mEndTime = 0;
                     mStartTime = 0;
                     mEndMoveEvent = false;
                 }
                 
             }
         } else {
             // Position events are never forwarded; only other map events reach the receiver.
             if (mReceiver != null) {
                 mReceiver.onMapEvent(e, mapPosition);
             }
         
         }
     }
    
     public boolean onGesture(Gesture gesture, MotionEvent motionEvent)
     {
         Log.d(TAG, "onGesture");
         // With no receiver, Tap and LongPress fall through the later checks and return false.
         if (gesture instanceof Gesture.Tap) {        
             final GeoPoint p = mMap.viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY());
             if (mReceiver != null) {
                 return mReceiver.singleTapUpHelper(p);
             }
         }
         if (gesture instanceof Gesture.LongPress) {        
             final GeoPoint p = mMap.viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY());
             if (mReceiver != null) {
                 return mReceiver.longPressHelper(p);
             }
         }
         if (gesture instanceof Gesture.DoubleTap) {
             return mReceiver != null ? mReceiver.zoomHepler() : false;
         }
         return false;
     }
     
    public static int getAction(MotionEvent e)
    {
        // Masks off the pointer-index bits so only the action code remains, which is what the
        // 0/1/2 checks in onInputEvent expect.
        return e.getAction() & 0xff;
    }
    
}
