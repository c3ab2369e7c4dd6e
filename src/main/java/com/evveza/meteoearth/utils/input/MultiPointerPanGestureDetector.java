/*
 * Turns one- or many-finger drags into panning of the shared map view, using the average position
 * of all pointers as the pan focus. onTouchEvent records each new focus as a target, together with
 * the time since the previous move. update is called with a frame time and moves the view toward
 * that target by a frame's share, so motion is spread over frames at the rate events arrived. When
 * the last finger lifts, the velocity measured in the latest updates is copied into the view
 * properties' pan velocity. Both methods are synchronized on the detector because they read and
 * write the same focus and timing fields.
 */
package com.evveza.meteoearth.utils.input;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

import com.evveza.meteoearth.utils.MapViewProperties;

public class MultiPointerPanGestureDetector
{
    private static final String TAG = "MultiPointerPanGestureDetector";
    
    private MapViewProperties mvp = null;
    
    /**
     * Focus speed in screen units per second, taken from the latest update that applied a move
     * step.
     */
    private float lastVelocityX = 0;
    private float lastVelocityY = 0;
    
    /**
     * srcFocusCoords is where the pending move starts, srcFocusCoordsUpdated is the focus update
     * has reached, and targetFocusCoords is the latest move's focus. After any touch event, source
     * and updated focus are the same object.
     */
    private PointerCoords srcFocusCoords          = new PointerCoords(); 
    private PointerCoords srcFocusCoordsUpdated   = new PointerCoords();
    private PointerCoords targetFocusCoords       = new PointerCoords();
    private long lastMotionEventTime              = 0;
    public float motionEventTimeDelta             = 0;
    /**
     * Share of the latest move still to be applied. It is 1 when a move arrives and drops to 0 as
     * update spends it.
     */
    private float motionEventRelativePositionDelta= 0;
    
    /**
     * Seconds until a stale velocity is zeroed, set to twice the latest move interval. If no move
     * arrives in that time, lastVelocity falls to 0 and a lift passes no pan velocity.
     */
    public float velocityResetTimeRemaining       = 0;
    /**
     * Each update decrements this. Panning stops the view rectangle animation only once the value
     * is zero or below, so a positive value set elsewhere lets an animation run briefly during a
     * pan.
     */
    public float ViewRectAnimStopDelay            = 0;
    
    public MultiPointerPanGestureDetector(MapViewProperties mvp)
    {
        this.mvp = mvp;
        this.lastMotionEventTime = SystemClock.uptimeMillis();
    }
    
    /**
     * Averages all pointer positions except the one at eventIndexToExclude; -1 includes every
     * pointer. Callers exclude one only while more than one is down, so the divisor is at least 1.
     */
    private PointerCoords GetEventFocusCoords(MotionEvent event, int eventIndexToExclude)
    {
        int eventCount = event.getPointerCount();
        int numPoints  = 0;
        PointerCoords coords = new PointerCoords();
        for (int ii=0; ii<eventCount; ++ii)
        {
            if (ii != eventIndexToExclude)
            {
                coords.x += event.getX(ii);
                coords.y += event.getY(ii);
                ++numPoints;
            }
        }
        coords.x /= numPoints;
        coords.y /= numPoints;
        return coords;
    }
    
    public synchronized boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = true;
        
        int actionId = event.getActionMasked();
        switch (actionId)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // A new finger cancels any pan velocity. Source, updated and target then all point
                // at the new focus, so leftover update steps add nothing until the next move.
                mvp.panVelocityX = 0;
                mvp.panVelocityY = 0;
                lastVelocityX    = 0;
                lastVelocityY    = 0;
                
                PointerCoords coords = GetEventFocusCoords(event, -1);
                srcFocusCoordsUpdated = coords;
                srcFocusCoords        = coords;
                targetFocusCoords     = coords;
                lastMotionEventTime = event.getEventTime();
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                // The lifting pointer is still reported in this event, so it is left out of the
                // average while others remain.
                int eventIndexToExclude = (event.getPointerCount() ==  1) ? -1 : event.getActionIndex();
                PointerCoords coords = GetEventFocusCoords(event, eventIndexToExclude);
                srcFocusCoordsUpdated = coords;
                srcFocusCoords        = coords;
                targetFocusCoords     = coords;
                lastMotionEventTime = event.getEventTime();
                // Only the final lift hands the measured velocity to the view properties.
                if (event.getPointerCount() == 1)
                {
                    mvp.panVelocityX = lastVelocityX;
                    mvp.panVelocityY = lastVelocityY;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                // The move starts from wherever update has brought the focus, so any unapplied
                // part of the previous move is folded into this one.
                srcFocusCoords        = srcFocusCoordsUpdated;
                targetFocusCoords     = GetEventFocusCoords(event, -1);
                final long eventTime  = event.getEventTime();
                // Event times are milliseconds; the interval is kept in seconds to match update's
                // timeDelta, e.g. 32 ms becomes 0.032.
                motionEventTimeDelta  = (eventTime-lastMotionEventTime)*0.001f;
                velocityResetTimeRemaining = 2*motionEventTimeDelta;
                motionEventRelativePositionDelta = 1;
                lastMotionEventTime = eventTime;
            }
            break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
    
    public synchronized void update(float timeDelta)
    {
        boolean isLastMotionEventUpdate = false;
        // Share of the move's interval this frame covers, capped at what remains. Example: a 0.032
        // s move and 0.016 s frames give 0.5 with 0.5 left, then 0.5 with 0 left, then 0 on later
        // frames.
        float fractionOfMotionEventUsed = (motionEventTimeDelta > 0) ? timeDelta/motionEventTimeDelta : 0;
        if (fractionOfMotionEventUsed > motionEventRelativePositionDelta)
        {
            // A frame that covers a whole fresh move at once still counts as a velocity sample; a
            // frame spending only a leftover below 1 does not.
            isLastMotionEventUpdate = (motionEventRelativePositionDelta == 1) ? true : false;
            fractionOfMotionEventUsed = motionEventRelativePositionDelta; 
            motionEventRelativePositionDelta = 0;
        }
        else
        {
            isLastMotionEventUpdate = true;
            motionEventRelativePositionDelta -= fractionOfMotionEventUsed;
        }
        
        // The gap is measured from the source focus, which is the same object advanced below, so
        // the gap shrinks as steps are applied.
        float deltaX = (targetFocusCoords.x-srcFocusCoords.x)*fractionOfMotionEventUsed; 
        float deltaY = (targetFocusCoords.y-srcFocusCoords.y)*fractionOfMotionEventUsed; 
        
        if (isLastMotionEventUpdate)
        {
            // For example, a 4-unit step over 0.016 s gives 250 units per second.
            lastVelocityX = deltaX/timeDelta;
            lastVelocityY = deltaY/timeDelta;
        }
        else
        {
            // Frames with no new step keep the old velocity until the reset timer runs out, so a
            // short pause between move events does not cancel it.
            if (velocityResetTimeRemaining <= 0)
            {
                lastVelocityX = 0;
                lastVelocityY = 0;
            }
        }
        velocityResetTimeRemaining -= timeDelta;
        
        ViewRectAnimStopDelay -= timeDelta;
        
        if (fractionOfMotionEventUsed != 0)
        {
            srcFocusCoordsUpdated.x += deltaX;
            srcFocusCoordsUpdated.y += deltaY;
            // Dividing by viewScale makes the offset change smaller at larger scales; only X is
            // further multiplied by scrollFactor3D.
            mvp.viewOffsetX += (deltaX/mvp.viewScale)*mvp.scrollFactor3D;
            mvp.viewOffsetY += deltaY/mvp.viewScale;
            
            if (ViewRectAnimStopDelay <= 0)
                mvp.stopViewRectAnimation();
        }
    }
}
