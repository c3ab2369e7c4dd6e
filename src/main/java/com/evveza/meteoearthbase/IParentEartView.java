package com.evveza.meteoearthbase;

import android.view.MotionEvent;
import android.view.View;

/**
 * The interface an parent view has to implement in order to be a parent of a child.
 */
public interface IParentEartView {

    /**
     * Adds the given EarthView to the parent object.
     * @param newView The EarthView to add.
     */
    public void addChildView(View newView);

    /**
     * Tell the parent object to update/redraw itself and it's child views.
     */
    public void update();

    /**
     * Pass a high frequency touch event to the parent object
     *
     * @param motionEvent The MotionEvent
     */
    public boolean onHighFrequencyTouchEvent(MotionEvent motionEvent);

}
