/*
 * Binds a bitmap image asset to an ImageView. The provider supplies the bitmap for an asset, apply
 * places it in the view, and matches reports whether the view already shows that same image.
 * Tracking a view first clears its drawable and then runs the base setup, which hides the view and
 * drops its listeners.
 */
package com.yandex.mobile.ads.nativeads.binder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.yandex.mobile.ads.nativeads.ImageProvider;
import com.yandex.mobile.ads.nativeads.model.ImageAsset;
import com.yandex.mobile.ads.util.image.ImageComparatorFactory;

import java.lang.ref.WeakReference;

public class ImageAssetBinder extends ViewBinder<ImageView, ImageAsset> {

    private final ImageProvider imageProvider;
    /**
     * Each binder creates its own factory, which picks a comparator for the kind of drawable the
     * view currently holds.
     */
    private final ImageComparatorFactory transitioner;

    public ImageAssetBinder(final ImageView pView, final ImageProvider pImageProvider) {
        super(pView);
        this.imageProvider = pImageProvider;
        this.transitioner = new ImageComparatorFactory();
    }

    @Override
    public WeakReference<ImageView> track(final ImageView pView) {
        return clearAndTrack(pView);
    }

    public WeakReference<ImageView> clearAndTrack(final ImageView pView) {
        // Clearing first means matches returns false until apply sets a bitmap, because
        // matchesImage needs a non-null drawable.
        pView.setImageDrawable(null);
        return super.track(pView);
    }

    public void bindImage(final ImageView pView, final ImageAsset pAsset) {
        final Bitmap bitmap = imageProvider.getBitmap(pAsset);
        // When the provider has no bitmap for the asset, the view keeps what it shows, which is
        // nothing after tracking.
        if (null != bitmap) {
            pView.setImageBitmap(bitmap);
        }
    }

    @Override
    public boolean matches(final ImageView pView, final ImageAsset pAsset) {
        return matchesImage(pView, pAsset);
    }

    @Override
    public void apply(final ImageView pView, final ImageAsset pAsset) {
        bindImage(pView, pAsset);
    }

    public boolean matchesImage(final ImageView pView, final ImageAsset pAsset) {
        final Drawable drawable = pView.getDrawable();
        final Bitmap bitmap = imageProvider.getBitmap(pAsset);
        // Both sides must exist, so a view with no drawable or an asset with no bitmap never
        // matches.
        return drawable != null && bitmap != null
                && transitioner.getComparator(drawable).isSameImage(drawable, bitmap);
    }
}
