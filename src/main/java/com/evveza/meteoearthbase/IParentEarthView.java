/*
 * Declares the update and high-frequency touch callbacks a parent earth view implements.
 */
package com.evveza.meteoearthbase;

import android.view.MotionEvent;

public interface IParentEarthView {
	public abstract void update();
	public boolean onHighFrequencyTouchEvent(MotionEvent event);
}
