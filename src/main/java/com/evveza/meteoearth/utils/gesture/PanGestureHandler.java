/*
 * Turns one- or more-finger drags into pan offsets on the shared EarthViewState, plus a release
 * velocity for momentum. onTouchEvent records the centroid of the touching pointers and the time
 * between move events. update runs once per frame and spreads each move over the frames that fit
 * in that interval, adding the result to the view offset. Both methods lock the handler, so touch
 * input and frame updates don't interleave.
 */
package com.evveza.meteoearth.utils.gesture;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.evveza.meteoearth.utils.EarthViewState;

public class PanGestureHandler
{
	private EarthViewState map;
	public float refreshTimer = 0;
	private float flingVelocityX = 0.f;
	private float flingVelocityY = 0.f;
	
	private MotionEvent.PointerCoords startCoords = new MotionEvent.PointerCoords();
	private MotionEvent.PointerCoords lastCoords = new MotionEvent.PointerCoords();
	private MotionEvent.PointerCoords currentCoords = new MotionEvent.PointerCoords();
	private long lastEventTime = 0;
	public float deltaTime = 0;
	public float inertiaTime = 0;
	private float inertiaFactor = 0;
	/** Share of the fling momentum handed on at the next release; the view lowers it after a tap. */
	public float momentumDamping = 1;
	
	
	public PanGestureHandler(EarthViewState viewState)
	{
		map = viewState;
		lastEventTime = SystemClock.uptimeMillis();
	}
	
	/**
	 * Averages the pointer positions, skipping the pointer at exceptIndex; -1 keeps them all. At
	 * least one pointer must remain, or the division by a zero count gives NaN.
	 */
	private MotionEvent.PointerCoords centroidExcept(MotionEvent motionEvent, int exceptIndex)
	{
		int pc = 0;
		int count = motionEvent.getPointerCount();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		for (int i = 0; i < count; i++)
		{
			if (i == exceptIndex)
				continue;
			coords.x += motionEvent.getX(i);
			coords.y += motionEvent.getY(i);
			pc++;
		}
		coords.x /= pc;
		coords.y /= pc;
		
		return coords;
	}
	
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		synchronized(this)
		{
			switch (motionEvent.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				{
					map.panVelocityX = 0;
					map.panVelocityY = 0;
					flingVelocityX = 0;
					flingVelocityY = 0;
					// A new finger zeroes any momentum and restarts from the new centroid, so
					// adding a finger doesn't jump the map. All three coordinate fields share this
					// one object.
					MotionEvent.PointerCoords coords = centroidExcept(motionEvent, -1);
					startCoords = coords;
					lastCoords = coords;
					currentCoords = coords;
					lastEventTime = motionEvent.getEventTime();
				}
				return true;
					
				case MotionEvent.ACTION_MOVE:
				{
					// startCoords and lastCoords now share one object. When update advances
					// lastCoords it also moves startCoords, so each frame takes a fraction of the
					// distance still left.
					startCoords = lastCoords;
					currentCoords = centroidExcept(motionEvent, -1);
					long eventTime = motionEvent.getEventTime();
					// Move interval in seconds: update spreads the step over this long, and a
					// fling survives for two intervals.
					deltaTime = (eventTime - lastEventTime) * .001f;
					inertiaTime = deltaTime * 2;
					inertiaFactor = 1;
					lastEventTime = eventTime;
				}
				return true;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				{
					// Leaves out the lifted pointer unless it is the only one, so the remaining
					// fingers' centroid becomes the new start and the map doesn't jump.
					int pointerIndex = motionEvent.getPointerCount() == 1 ? MotionEvent.INVALID_POINTER_ID : motionEvent.getActionIndex();
					MotionEvent.PointerCoords coords = centroidExcept(motionEvent, pointerIndex);
					lastCoords = coords;
					startCoords = coords;
					currentCoords = coords;
					lastEventTime = motionEvent.getEventTime();
					if (motionEvent.getPointerCount() == 1)
					{
						// Only the last finger's release starts momentum; momentumDamping is reset
						// so it applies to one release only.
						map.panVelocityX = flingVelocityX * momentumDamping;
						map.panVelocityY = flingVelocityY * momentumDamping;
						momentumDamping = 1;
					}
				}
				return true;
			}
			return false;
		}
	}

	public void update(float timeDelta)
	{
		synchronized(this)
		{
			// Smooth out touch input
			float moveFraction = deltaTime > 0 ? (timeDelta / deltaTime) : 0;
			boolean lastUpdate = true;
			// Example: moves 32 ms apart with 16 ms frames give 0.5 per frame. A 10 px step moves
			// 5 px, then 2.5 px, because start advances in between; the rest carries into the next
			// move. Once inertiaFactor is spent, the fraction clamps to 0 and lastUpdate is false,
			// so the fling velocity holds only until inertiaTime runs out.
			if (moveFraction > inertiaFactor)
			{
				lastUpdate = inertiaFactor == 1;
				moveFraction = inertiaFactor;
				inertiaFactor = 0;
			}
			else
				inertiaFactor -= moveFraction;
			
			float diffX = (currentCoords.x - startCoords.x) * moveFraction;
			float diffY = (currentCoords.y - startCoords.y) * moveFraction;

			// Fling and animation timers
			if (lastUpdate)
			{
				flingVelocityX = diffX / timeDelta;
				flingVelocityY = diffY / timeDelta;
			}
			else if (inertiaTime <= 0)
			{
				flingVelocityX = 0;
				flingVelocityY = 0;
			}
			inertiaTime -= timeDelta;
			refreshTimer -= timeDelta;
			
			// Update pan offset
			if (moveFraction != 0)
			{
				lastCoords.x += diffX;
				lastCoords.y += diffY;
				// Screen pixels are divided by the zoom so the map follows the finger; only x is
				// scaled by latitudeCompensation.
				map.viewOffsetX += (diffX / map.viewScale) * map.latitudeCompensation;
				map.viewOffsetY += diffY / map.viewScale;

				// Nothing here raises refreshTimer; while it is positive, panning leaves a running
				// view animation alone.
				if (refreshTimer <= 0)
					map.stopViewAnimation();
			}
		}
	}
}
