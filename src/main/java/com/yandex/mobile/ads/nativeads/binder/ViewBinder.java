/*
 * Base for the binders. It holds a weak reference to one view, prepares that view through track at
 * construction, and leaves matching and applying data to subclasses.
 */
package com.yandex.mobile.ads.nativeads.binder;

import android.view.View;

import java.lang.ref.WeakReference;

public abstract class ViewBinder<V extends View, T> {

    private final WeakReference<V> viewRef;

    public ViewBinder(final V pView) {
        // track runs during construction, before subclass fields are assigned, so overrides must
        // not rely on them. A null view leaves viewRef null, and getView then returns null.
        this.viewRef = pView != null ? track(pView) : null;
    }

    protected WeakReference<V> track(final V pView) {
        final WeakReference<V> result = new WeakReference<V>(pView);
        // Each tracked view starts hidden, unselected and without click or touch listeners;
        // nothing here makes it visible again.
        pView.setVisibility(View.GONE);
        pView.setOnClickListener(null);
        pView.setOnTouchListener(null);
        pView.setSelected(false);
        return result;
    }

    public abstract boolean matches(V pView, T pData);

    public V getView() {
        return viewRef != null ? viewRef.get() : null;
    }

    public abstract void apply(V pView, T pData);
}
