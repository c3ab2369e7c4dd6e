/*
 * Turns multi-finger pinches into zoom on the shared EarthViewState, keeping the map point under
 * the fingers' centroid in place. onTouchEvent tracks each pointer by id in two maps and turns the
 * average change in pairwise finger distance into a target in pinchScale. It also times the gap
 * between moves. update runs per frame and moves the view scale toward that target in slices sized
 * by frame time over that gap. Adding or lifting a finger resets every scale field to the current
 * view scale, so a shifted centroid doesn't read as a zoom.
 */
package com.evveza.meteoearth.utils.gesture;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.evveza.meteoearth.utils.EarthViewState;

import java.util.Hashtable;

public class PinchZoomHandler
{
	private EarthViewState map;
	private float centerX, centerY;
	private Hashtable<Integer, MotionEvent.PointerCoords> previousPointers = new Hashtable<Integer, MotionEvent.PointerCoords>();
	private Hashtable<Integer, MotionEvent.PointerCoords> currentPointers = new Hashtable<Integer, MotionEvent.PointerCoords>();
	private float startScale = 1, targetScale = 1;
	/**
	 * -1 means unset; the first touch event fills it from the view scale.
	 */
	private float pinchScale = -1;
	private long lastEventTime = 0;
	public float inertiaDuration = 0;
	private float inertiaRemaining = 0;


	public PinchZoomHandler(EarthViewState viewState)
	{
		map = viewState;
		lastEventTime = SystemClock.uptimeMillis();
	}

	private void applyScale(float newViewScale)
	{
		// Apply pinch zoom
		float preViewScale = map.viewScale;
		map.viewScale = newViewScale;
		map.viewScale = Math.min(map.viewScale, map.maxScale);
		map.viewScale = Math.max(map.viewScale, map.minScale);
		// After clamping to [minScale, maxScale], scaleDiff equals 1/new - 1/old. Multiplying the
		// centroid by it shifts the offsets so the point under the centroid stays put, with y
		// measured up from the bottom edge. Example: zooming from 2 to 4 at centerX 400 gives
		// scaleDiff -0.25, so offsetX falls by 100.
		float scaleDiff = (preViewScale - map.viewScale) / (preViewScale * map.viewScale);
		float offsetX = centerX * scaleDiff;
		float offsetY = -(map.resolutionY - centerY) * scaleDiff;

		map.viewOffsetX += offsetX;
		map.viewOffsetY += offsetY;
		map.stopViewAnimation();
	}

	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		if (pinchScale < 0)
			pinchScale = map.viewScale;
		
		switch (motionEvent.getActionMasked())
		{
		case MotionEvent.ACTION_POINTER_DOWN:
			// When pointers are added, cancel out any transient scale changes from the centroid change
		case MotionEvent.ACTION_DOWN:
		{
			int index = motionEvent.getActionIndex();
			MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
			// The same coords object goes into both maps, so the new pointer counts as unmoved
			// until the next move.
			motionEvent.getPointerCoords(index, pc);
			Integer pid = motionEvent.getPointerId(index);
			previousPointers.put(pid, pc);
			currentPointers.put(pid, pc);

			targetScale = startScale = pinchScale = map.viewScale;
			lastEventTime = motionEvent.getEventTime();
		}
		return true;

		case MotionEvent.ACTION_MOVE:
		{
			// Calculate centroid
			int numPointers = motionEvent.getPointerCount();
			// The centroid is kept in fields for applyScale, which runs later from update.
			centerX = centerY = 0;
			for (int i = 0; i < numPointers; i++)
			{
				Integer pid = motionEvent.getPointerId(i);
				MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
				motionEvent.getPointerCoords(i, pc);
				centerX += pc.x;
				centerY += pc.y;
				
				currentPointers.put(pid, pc);
			}
			centerX /= numPointers;
			centerY /= numPointers;

			// Calculate dx, dy between all combinations of pointers and other pointers
			int pointerCount = 0;
			float avgScaleChange = 0;
			Integer[] prevPointerIds = previousPointers.keySet().toArray(new Integer[previousPointers.size()]);
			int prevPointerCount = prevPointerIds.length;
			// Each pair of pointers seen both before and now adds its distance ratio minus one.
			// Pairs 0.1 px or closer add nothing but still count in the divisor. Example: two
			// fingers 100 px apart moving to 110 px give 0.1, so pinchScale grows by 10%.
			for (int i = 0; i < prevPointerCount - 1; i++)
			{
				MotionEvent.PointerCoords prevPC0 = previousPointers.get(prevPointerIds[i]);
				MotionEvent.PointerCoords currPC0 = currentPointers.get(prevPointerIds[i]);
				if (prevPC0 == null || currPC0 == null)
					continue;
				for (int j = i + 1; j < prevPointerCount; j++)
				{
					MotionEvent.PointerCoords prevPC1 = previousPointers.get(prevPointerIds[j]);
					MotionEvent.PointerCoords currPC1 = currentPointers.get(prevPointerIds[j]);
					if (prevPC1 == null || currPC1 == null)
						continue;
					float prevDX = prevPC1.x - prevPC0.x, prevDY = prevPC1.y - prevPC0.y;
					float currDX = currPC1.x - currPC0.x, currDY = currPC1.y - currPC0.y;

					// Calculate scale diff of this pair and sum up
                    float lmag = (float) Math.sqrt(prevDX * prevDX + prevDY * prevDY);
                    float rmag = (float) Math.sqrt(currDX * currDX + currDY * currDY);
					if (Math.abs(lmag) > 0.1 && Math.abs(rmag) > 0.1)
						avgScaleChange += (rmag / lmag) - 1.f;
					pointerCount++;
				}
			}

			// This move's positions become the baseline for the next move, and the emptied map
			// refills on that move.
			previousPointers = currentPointers;
			currentPointers = new Hashtable<Integer, MotionEvent.PointerCoords>(prevPointerCount);

			// Calculate average scale change
			avgScaleChange = pointerCount > 0 ? avgScaleChange * (1.f / pointerCount) : avgScaleChange;

			// Set new target scale
			startScale = targetScale;
			pinchScale *= (1.f + avgScaleChange);
			
			long eventTime = motionEvent.getEventTime();
			// Gap between moves in seconds: update spreads the scale change over this long, and
			// inertiaRemaining is the unspent share.
			inertiaDuration = (eventTime - lastEventTime) * .001f;
			inertiaRemaining = 1;
			lastEventTime = eventTime;
		}
		return true;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		{
			int index = motionEvent.getActionIndex();
			int pointerId = motionEvent.getPointerId(index);
			previousPointers.remove(pointerId);
			currentPointers.remove(pointerId);

			targetScale = startScale = pinchScale = map.viewScale;
			lastEventTime = motionEvent.getEventTime();
		}
		return true;

		}

		return false;
	}
	
	public void update(float timeDelta)
	{
		synchronized(this)
		{
			// Smooth out touch input
			float moveFraction = inertiaDuration > 0 ? (timeDelta / inertiaDuration) : 0;
			if (moveFraction > inertiaRemaining)
			{
				moveFraction = inertiaRemaining;
				inertiaRemaining = 0;
			}
			else
				inertiaRemaining -= moveFraction;

			if (moveFraction != 0)
			{
				float scaleChange = (pinchScale - startScale) * moveFraction;
				if (scaleChange != 0)
					applyScale(targetScale = map.viewScale + scaleChange);
			}
		}
	}
}
