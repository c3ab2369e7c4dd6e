/*
 * Writes a call-to-action asset's value into a TextView, but only when the asset's type is TEXT;
 * other types leave the view untouched. Tracking clears the text before the base setup, and
 * matching compares the view's text with the asset value only for TEXT assets.
 */
package com.yandex.mobile.ads.nativeads.binder;

import android.widget.TextView;

import com.yandex.mobile.ads.nativeads.CallToAction;
import com.yandex.mobile.ads.nativeads.model.CallToActionAsset;

import java.lang.ref.WeakReference;

public class TextAssetBinder extends ViewBinder<TextView, CallToActionAsset> {

    public TextAssetBinder(final TextView pView) {
        super(pView);
    }

    @Override
    public WeakReference<TextView> track(final TextView pView) {
        return clearAndTrack(pView);
    }

    public WeakReference<TextView> clearAndTrack(final TextView pView) {
        // Starting from empty text means a TEXT asset with a non-empty value does not match until
        // apply runs.
        pView.setText("");
        return super.track(pView);
    }

    public void bindText(final TextView pView, final CallToActionAsset pAsset) {
        // Assets of other types, such as image actions, are skipped, so the view keeps its cleared
        // text.
        if (CallToAction.Type.TEXT == pAsset.getType()) {
            pView.setText(pAsset.getValue());
        }
    }

    @Override
    public boolean matches(final TextView pView, final CallToActionAsset pAsset) {
        return matchesText(pView, pAsset);
    }

    @Override
    public void apply(final TextView pView, final CallToActionAsset pAsset) {
        bindText(pView, pAsset);
    }

    /**
     * Assets that are not TEXT always count as matching, so only a TEXT asset whose value differs
     * from the shown text gives false.
     */
    public boolean matchesText(final TextView pView, final CallToActionAsset pAsset) {
        // only text assets are compared with the view's text
        return CallToAction.Type.TEXT == pAsset.getType() ? pView.getText().toString().equals(pAsset.getValue()) : true;
    }
}
