/*
 * Stands a horizontal SeekBar upright without reimplementing its drawing. Measuring and sizing
 * hand the superclass swapped width and height, and onDraw turns the canvas so the lying bar
 * appears vertical. Touches skip the superclass and are turned into progress here from the y
 * coordinate. A copy of the listener is kept so this class can send the start, change and stop
 * callbacks itself.
 */
package com.evveza.meteoearth.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the bottom is its minimum and the top its maximum.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * The same listener the superclass holds, kept here so onTouchEvent and setProgressFromUser
     * can call it.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // the bar is laid out lying down and drawn turned by 90 degrees
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures with the specs swapped and its result is swapped back, so the
        // parent sees a tall, narrow view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // After rotating by -90 and shifting by -height, a point (x, y) of the lying bar lands at
        // (y, height - x). The bar's start, x = 0, is therefore drawn at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // the lying bar lays out its thumb from its own size: redo it for the new progress
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setPressed(true);
                // fall through: the touched point sets the progress
            case MotionEvent.ACTION_MOVE:
                // Example: height 200 with 10 px padding at top and bottom gives a range of 180. A
                // touch at y = 100 is 90 px above the track's bottom, so with max 100 progress
                // becomes round(100 * 90 / 180) = 50.
                int range = getHeight() - getPaddingTop() - getPaddingBottom();
                float fromBottom = getHeight() - getPaddingBottom() - event.getY();
                int progress = range > 0 ? Math.round(getMax() * fromBottom / range) : 0;
                // Touches in the padding or outside the view give values below 0 or above max, so
                // they are clamped.
                setProgressFromUser(Math.max(0, Math.min(getMax(), progress)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                // Returning true keeps the rest of the gesture coming to this view.
                return true;
        }
    }

    private void setProgressFromUser(int progress) {
        // Nothing is set or reported while the finger moves within one step, so the listener hears
        // only real changes, each marked as coming from the user.
        if (progress != getProgress()) {
            setProgress(progress);
            if (listener != null) {
                listener.onProgressChanged(this, progress, true);
            }
        }
    }
}
