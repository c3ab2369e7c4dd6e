/*
 * Animates a rectangle from a start to an end rectangle, optionally through a middle one, with
 * horizontal edges that wrap every 360 units. advance drives progress with a damped spring and
 * returns the interpolated rectangle; reset must run first to supply the rectangles.
 */
package com.evveza.meteoearth.utils;

import android.graphics.RectF;

import com.evveza.meteoearthbase.utils.FloatRef;

public class ViewTransform implements Cloneable {	
	RectF startRect;	
	RectF endRect;	
	RectF midRect;	
	float progress;
	float rateScale;

	float velocity = 0.0f; // rate of change of progress
	float stiffness = 3.0f;

	private RectF interpolateRect(float t, RectF rect1, RectF rect2){
		float w1 = rect2.centerX() - rect1.centerX();
		float dleft = rect2.left - rect1.left;
		float dright = rect2.right - rect1.right;
		// For centers 170 and -170, w1 is -340, so 360 is added and the rectangle moves 20 units
		// east across the seam instead of 340 west.
		if (w1 > 180.0f) {
			// left/right edges wrap around discontinuity
			dleft -= 360.0f;
			dright -= 360.0f;
		} else if (w1 < -180.0f) {
			// left/right edges wrap around discontinuity
			dleft  += 360.0f;
			dright += 360.0f;
		}
		return new RectF(rect1.left + dleft * t, rect1.top + (rect2.top - rect1.top) * t,
				rect1.right + dright * t, rect1.bottom + (rect2.bottom - rect1.bottom) * t);
	};

	private float smoothStep(float t) {
		return t*t*t*(t*(t*6.0f - 15.0f) + 10.0f);
	}

	public RectF advance(float dt, FloatRef progressRef){

		// Velocity eases toward stiffness times the remaining distance; the blend factor caps at 1
		// once dt reaches 0.2.
		velocity += (stiffness * (1.0f-progress) - velocity) * Math.min(5.0f*dt, 1.0f);

		progress += velocity * rateScale * dt;
		if (progress>1.0f) {
			progress = 1.0f;
		}

		if (progressRef!=null) {
			progressRef.setValue(progress);
		}

		if (midRect==null) {
			return interpolateRect(progress, startRect, endRect);
		} else {
			float t = smoothStep(progress);
			if (t<0.5f){
				return interpolateRect(t*2.0f, startRect, midRect);
			} else {
				return interpolateRect(t*2.0f-1.0f, midRect, endRect);
			}
		}
	}

	public void reset(RectF startRect, RectF endRect, RectF midRext){
		this.startRect = new RectF(startRect);
		this.endRect = new RectF(endRect);
		this.midRect = (midRext == null) ? null : new RectF(midRext);
		progress = 0.0f;
		velocity = 0.0f;
		// A middle waypoint slows progress to 0.3 of the normal rate.
		rateScale = (midRext==null) ? 1.0f : 0.3f;
	}

	public ViewTransform copy() throws CloneNotSupportedException {
		return (ViewTransform)clone();
	}
}
