package org.osmdroid.views.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws from a reference bitmap according to a "source" Rect
 * as specified in the constructor, and then draws the result into the destination
 * specified by the bounds.
 */
public class ReferenceDrawable extends Drawable {

    //--- class fields

    static final String TAG = "ReferenceDrawable";

    //--- private fields

    private Bitmap reference;
    private Rect src;
    private Rect at;
	private Paint mPaint;

    //--- methods
    
    public ReferenceDrawable(Bitmap ref, Rect source) {
        reference = ref;
        // Copies source so later changes to the caller's Rect do not shift which part of the
        // bitmap is drawn.
        src = new Rect(source);
        // Empty until setBounds(Rect) is called, so draw targets a zero-size area and every size
        // getter returns 0.
        at  = new Rect();
        mPaint = new Paint();
        mPaint.setDither(false);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(reference, src, at, mPaint);
    }
    
    /**
     * Intrinsic and minimum sizes follow the destination rect, not the source region or the
     * bitmap.
     */
    @Override
    public int getIntrinsicHeight() {
        return at.height();
    }

    @Override
    public int getIntrinsicWidth() {
        return at.width();
    }

    @Override
    public int getMinimumHeight() {
        return at.height();
    }

    @Override
    public int getMinimumWidth() {
        return at.width();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the bitmap and setAlpha may leave pixels partly
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    	mPaint.setAlpha(alpha);
    }

    @Override
    public void setBounds(Rect bounds) {
        // Replaces only this class's destination rect; because Drawable.setBounds(int,int,int,int)
        // is not overridden, bounds set that way never reach draw or the size getters.
        at = new Rect(bounds);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    	mPaint.setColorFilter(cf);
    }

}
