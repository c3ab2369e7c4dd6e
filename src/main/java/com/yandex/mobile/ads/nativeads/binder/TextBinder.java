/*
 * Binds a plain string to a TextView. Tracking clears the text and then runs the base setup, apply
 * sets the string, and matches compares the shown text with it.
 */
package com.yandex.mobile.ads.nativeads.binder;

import android.widget.TextView;

import java.lang.ref.WeakReference;

public class TextBinder extends ViewBinder<TextView, String> {
    public TextBinder(final TextView pView) {
        super(pView);
    }

    @Override
    public WeakReference<TextView> track(final TextView pView) {
        return clearAndTrack(pView);
    }

    public WeakReference<TextView> clearAndTrack(final TextView pView) {
        pView.setText("");
        return super.track(pView);
    }

    public void bindText(final TextView pView, final String pText) {
        pView.setText(pText);
    }

    @Override
    public boolean matches(final TextView pView, final String pText) {
        return matchesText(pView, pText);
    }

    @Override
    public void apply(final TextView pView, final String pText) {
        bindText(pView, pText);
    }

    public boolean matchesText(final TextView pView, final String pText) {
        // A null string never matches. After tracking, the string "" matches and "Title" does not.
        return pView.getText().toString().equals(pText);
    }
}
