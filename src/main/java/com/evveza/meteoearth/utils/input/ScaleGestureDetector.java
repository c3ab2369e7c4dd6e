/*
 * Turns changes in the spacing of two or more pointers into zooming of the shared map view. Each
 * move event compares the distance between every pair of pointers known in both the previous and
 * current event. It multiplies a target scale by one plus the average relative change, and records
 * the gesture center and the time since the last move. update, called each frame with its
 * duration, applies that frame's share of the gap between start and target scale through zoom.
 * zoom clamps to the view's scale limits and shifts the view offset relative to the gesture
 * center. Down and up events reset start and target to the view's current scale.
 */
package com.evveza.meteoearth.utils.input;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

import com.evveza.meteoearth.utils.MapViewProperties;

import java.util.Hashtable;

public class ScaleGestureDetector
{
    private static final String TAG = "ScaleGestureDetector";
    
    private MapViewProperties mvp = null;
    
    /**
     * Positions by pointer id from the previous move event and from the event being processed.
     * After each move, the current map becomes the last one.
     */
    private Hashtable<Integer, PointerCoords> lastPointerLocations    = new Hashtable<Integer, PointerCoords>();
    private Hashtable<Integer, PointerCoords> currentPointerLocations = new Hashtable<Integer, PointerCoords>();
    
    /**
     * Average position of all pointers in the latest move; zoom shifts the offset relative to it.
     */
    private float centerX = 0;
    private float centerY = 0;
    
    /**
     * srcScale is the scale at the start of the pending move, and srcScaleUpdated is the unclamped
     * scale the latest update asked for. targetScale is where the gesture aims; its initial -1
     * marks a target not yet taken from the view.
     */
    private float srcScale        = 1;
    private float srcScaleUpdated = 1;
    private float targetScale     = -1;
    private long lastScaleEventTime = 0;
    
    /**
     * Seconds between the latest move and the one before. scaleEventRelativeScaleDelta is the
     * share of that move not yet applied, going from 1 down to 0.
     */
    public float scaleEventTimeDelta            = 0;
    private float scaleEventRelativeScaleDelta = 0;
    
    public ScaleGestureDetector(MapViewProperties mvp)
    {
        this.mvp = mvp;
        this.lastScaleEventTime = SystemClock.uptimeMillis();
    }
    
    /**
     * Clamps the new scale to the view's limits, then shifts the offset by the center times
     * zoomAdjustFactor, which equals 1/new − 1/old of the clamped scales. Example: going from
     * scale 1 to 2 with centerX 100 gives −0.5 and moves viewOffsetX by −50. Y uses the center's
     * distance from the bottom edge with the opposite sign.
     */
    private void zoom(float viewScale)
    {
        float oldViewScale = mvp.viewScale;
        mvp.viewScale = viewScale;
        mvp.viewScale = Math.min(mvp.viewScale, mvp.maxScale);
        mvp.viewScale = Math.max(mvp.viewScale, mvp.minScale);

        float zoomAdjustFactor = (oldViewScale-mvp.viewScale) / (mvp.viewScale*oldViewScale);
        float centerXOffsetDelta = centerX*zoomAdjustFactor;
        float centerYOffsetDelta = -(mvp.resolutionY - centerY)*zoomAdjustFactor;
        
        mvp.viewOffsetX += centerXOffsetDelta;
        mvp.viewOffsetY += centerYOffsetDelta;
        
        mvp.stopViewRectAnimation();
    }
    
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = true;
        
        // The first event after construction takes the target from the view's scale.
        if (targetScale < 0)
            targetScale = mvp.viewScale;
        
        int actionId = event.getActionMasked();
        switch (actionId)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                final int actionIndex = event.getActionIndex();
                PointerCoords coords  = new PointerCoords();
                // The same coordinates go into both maps, so the new pointer's first pair change
                // is measured from its down position.
                event.getPointerCoords(actionIndex, coords);
                
                Integer id = event.getPointerId(actionIndex);
                lastPointerLocations.put(id, coords);
                currentPointerLocations.put(id, coords);
                // Start and target are reset to the current scale, so any unused share of the
                // previous move gives a zero step in update.
                srcScaleUpdated = mvp.viewScale;
                srcScale        = srcScaleUpdated;
                targetScale     = srcScale;
                lastScaleEventTime = event.getEventTime();
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
                final int actionIndex = event.getActionIndex();
                Integer id = event.getPointerId(actionIndex);
                // The lifted pointer leaves both maps and drops out of later pair comparisons.
                lastPointerLocations.remove(id);
                currentPointerLocations.remove(id);
                srcScaleUpdated = mvp.viewScale;
                srcScale        = srcScaleUpdated;
                targetScale     = srcScale;
                lastScaleEventTime = event.getEventTime();
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                int eventCount   = event.getPointerCount();
                centerX          = 0;
                centerY          = 0;

                // Copy the current pointer locations and compute new center.
                for (int ii=0; ii<eventCount; ++ii)
                {
                    Integer id = event.getPointerId(ii);
                    PointerCoords coords = new PointerCoords();
                    event.getPointerCoords(ii, coords);                     
                    centerX += coords.x;
                    centerY += coords.y;
                    
                    currentPointerLocations.put(id, coords);
                }
                centerX /= eventCount;
                centerY /= eventCount;
                
                // Compute scale from the average change between all pairs of pointers.
                float scaleDiff = 0;
                int diffCount = 0;
                // Pairs are formed from the previous event's ids. A pair is skipped when either
                // pointer lacks a position in either event.
                Integer[] lastKeys = lastPointerLocations.keySet().toArray(new Integer[lastPointerLocations.size()]);
                for (int s=0, e=lastKeys.length; s<e-1; ++s)
                {
                    PointerCoords p1 = lastPointerLocations.get(lastKeys[s]);
                    PointerCoords p2 = currentPointerLocations.get(lastKeys[s]);
                    
                    if ((p1 == null) || (p2 == null))
                        continue;
                    
                    for (int s2=s+1; s2<e; ++s2)
                    {
                        PointerCoords b1 = lastPointerLocations.get(lastKeys[s2]);
                        PointerCoords b2 = currentPointerLocations.get(lastKeys[s2]);
                        
                        if ((b1 == null) || (b2 == null))
                            continue;
                        
                        float dx1 = b1.x-p1.x;
                        float dy1 = b1.y-p1.y;
                        
                        float dx2 = b2.x-p2.x;
                        float dy2 = b2.y-p2.y;
                        
                        float dist1 = (float)Math.sqrt(dx1*dx1+dy1*dy1);
                        float dist2 = (float)Math.sqrt(dx2*dx2+dy2*dy2);
                        
                        // Pairs under 0.1 apart add nothing to the sum but are still counted,
                        // pulling the average toward zero. Example: one pair going from 100 to 110
                        // apart gives 0.1, so the target grows by 10%.
                        if ((Math.abs(dist1) > .1f) && 
                            (Math.abs(dist2) > .1f))
                        {
                            float sd = (dist2/dist1)-1;
                            scaleDiff += sd;
                        }
                        ++diffCount;
                    }
                }
                
                // This event's positions become the last ones, and a fresh map collects the next
                // event's positions.
                lastPointerLocations = currentPointerLocations;
                currentPointerLocations = new Hashtable<Integer, PointerCoords>(lastKeys.length);
                
                // Use average.
                if (diffCount > 0)
                    scaleDiff *= (1.0f/diffCount);
                
                // Steps for this move start from the scale the last update reached.
                srcScale    = srcScaleUpdated;
                targetScale *= (1+scaleDiff);
                
                final long eventTime  = event.getEventTime();
                scaleEventTimeDelta         = (eventTime-lastScaleEventTime)*0.001f;
                scaleEventRelativeScaleDelta = 1;
                lastScaleEventTime = eventTime;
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
        // Share of the latest move this frame covers, capped at the share still unused. srcScale
        // only changes on events, so the steps add up to targetScale − srcScale. For example, with
        // src 1, target 1.2, a 0.032 s move and 0.016 s frames, two frames each add 0.1.
        float fractionOfEventUpdate = (scaleEventTimeDelta > 0) ? timeDelta/scaleEventTimeDelta : 0;
        if (fractionOfEventUpdate > scaleEventRelativeScaleDelta)
        {
            fractionOfEventUpdate = scaleEventRelativeScaleDelta; 
            scaleEventRelativeScaleDelta = 0;
        }
        else
        {
            scaleEventRelativeScaleDelta -= fractionOfEventUpdate;
        }
        
        if (fractionOfEventUpdate == 0)
            return;
        
        float scaleDelta = (targetScale-srcScale)*fractionOfEventUpdate;
        if (scaleDelta == 0)
            return;
        
        // The step is added to the view's actual scale. It is stored before zoom clamps, so
        // srcScaleUpdated can lie outside the scale limits.
        srcScaleUpdated = mvp.viewScale + scaleDelta;
        zoom(srcScaleUpdated);
    }
}
