/*
 * Binds a rating given as text to a view that is both a View and a Rating. The text is parsed to a
 * float and written through setRating, and tracking resets the rating to 0 before the base setup
 * runs.
 */
package com.yandex.mobile.ads.nativeads.binder;

import android.view.View;

import com.yandex.mobile.ads.nativeads.Rating;

import java.lang.ref.WeakReference;

public class RatingBinder<V extends View & Rating> extends ViewBinder<V, String> {

    public RatingBinder(final View pView) {
        // The cast is unchecked, so callers must pass a view that implements Rating.
        super((V) pView);
    }

    @Override
    public WeakReference<V> track(final V pView) {
        pView.setRating(0f);
        return super.track(pView);
    }

    public void bindRating(final V pView, final String pRating) {
        try {
            final float ratingValue = Float.parseFloat(pRating);
            // Negative values are raised to 0, so "-2.5" binds as 0 and "4.5" binds as 4.5. A
            // string that is not a number leaves the current rating unchanged.
            pView.setRating((float) Math.max(ratingValue, 0));
        } catch (final NumberFormatException e) {
            final String template = "Could not parse rating value. Rating value is %s";
            final String message = String.format(template, pRating);
        }
    }

    public boolean isBindable() {
        return true;
    }

    @Override
    public boolean matches(final V pView, final String pRating) {
        // Returns true for every view and rating; the view's current rating is never compared.
        return isBindable();
    }

    @Override
    public void apply(final V pView, final String pRating) {
        bindRating(pView, pRating);
    }
}
