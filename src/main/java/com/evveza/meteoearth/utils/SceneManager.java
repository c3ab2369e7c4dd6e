/*
 * Animates a view rectangle from a source to a destination, optionally via an intermediate
 * rectangle, with the horizontal axis wrapping every 360 units as longitude does.
 * startSmoothViewTransition copies the rectangles and resets progress and speed. Each later
 * getUpdatedViewRect call advances progress by the frame time and returns the interpolated
 * rectangle. A transition must be started first, since the source and destination are null until
 * then.
 */
package com.evveza.meteoearth.utils;

import android.graphics.RectF;

import com.evveza.meteoearthbase.utils.FloatRef;

public class SceneManager implements Cloneable {
    RectF animViewRectSrc, animViewRectDst, animViewRectIntermediate;
    float animViewRectProgress, animViewRectSpeed = 0.0f, animViewRectSpeedMax = 3.0f, animViewRectSpeedFactor;

    private RectF InterpolateRectHorizontalWrapped(float t, RectF rectSrc, RectF rectDst) {
        float xDstCenter = rectDst.centerX(), xSrcCenter = rectSrc.centerX();
        float dXleft = rectDst.left - rectSrc.left;
        float dXright = rectDst.right - rectSrc.right;

        // Takes the shorter way around the wrap: centres at 170 and -170 differ by -340, so 360 is
        // added and the rect moves +20 across the seam. Edges are not normalised and may pass
        // ±180.
        if (xDstCenter - xSrcCenter > 180.0f) {
            dXleft -= 360.0f;
            dXright -= 360.0f;
        } else if (xDstCenter - xSrcCenter < -180.0f) {
            dXleft += 360.0f;
            dXright += 360.0f;
        }

        return new RectF(rectSrc.left + dXleft * t,
                rectSrc.top + (rectDst.top - rectSrc.top) * t,
                rectSrc.right + dXright * t,
                rectSrc.bottom + (rectDst.bottom - rectSrc.bottom) * t);
    }

    private float smoothLerp(float t) {
        // The polynomial 6t^5 - 15t^4 + 10t^3 maps 0 to 0, 0.5 to 0.5 and 1 to 1, with flat slopes
        // at both ends.
        return t * t * t * (t * (6.0f * t - 15.0f) + 10.0f);
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the RectF objects until either
     * side starts a new transition, which allocates fresh ones.
     */
    public SceneManager getClone() throws CloneNotSupportedException {
        return (SceneManager) clone();
    }

    public RectF getUpdatedViewRect(float _deltaTime, FloatRef _animProgress) {
        // Speed eases toward a target that shrinks as progress grows; at the first frame with dt
        // 0.1 the target is 3, speed becomes 1.5 and progress becomes 0.15.
        animViewRectSpeed += ((animViewRectSpeedMax * (1.0f - animViewRectProgress)) - animViewRectSpeed) * Math.min(_deltaTime * 5.0f, 1.0f);
        animViewRectProgress += animViewRectSpeed * animViewRectSpeedFactor * _deltaTime;
        if (animViewRectProgress > 1.0f)
            animViewRectProgress = 1.0f;
        if (_animProgress != null) {
            _animProgress.setValue(animViewRectProgress);
        }

        if (animViewRectIntermediate == null) {
            return InterpolateRectHorizontalWrapped(animViewRectProgress, animViewRectSrc, animViewRectDst);
        }
        // The midpoint of the smoothed curve splits the two legs, and each half is rescaled to
        // 0..1; the single-leg path above uses raw progress.
        float t = smoothLerp(animViewRectProgress);
        RectF interpolatedViewRect = (t < 0.5f) ?
                InterpolateRectHorizontalWrapped(t * 2.0f, animViewRectSrc, animViewRectIntermediate) :
                InterpolateRectHorizontalWrapped(t * 2.0f - 1.0f, animViewRectIntermediate, animViewRectDst);
        return interpolatedViewRect;
    }

    public void startSmoothViewTransition(RectF _srcRect, RectF _dstRect) {
        startSmoothViewTransition(_srcRect, _dstRect, null);
    }

    public void startSmoothViewTransition(RectF _srcRect, RectF _dstRect, RectF _intermediateRect) {
        // Set up animation parameters for smooth transition
        animViewRectSrc = new RectF(_srcRect);
        animViewRectDst = new RectF(_dstRect);
        animViewRectIntermediate = (_intermediateRect == null) ? null : new RectF(_intermediateRect);
        animViewRectProgress = 0.0f;
        animViewRectSpeed = 0.0f;
        // The 0.3 factor gives the two-leg trip more time.
        animViewRectSpeedFactor = (_intermediateRect == null) ? 1.0f : 0.3f;
    }
}
