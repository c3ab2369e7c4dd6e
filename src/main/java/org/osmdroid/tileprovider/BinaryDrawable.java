/*
 * Carries a raw byte array inside a BitmapDrawable that has no bitmap; getData returns the same
 * array passed in.
 */
package org.osmdroid.tileprovider;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

public class BinaryDrawable extends BitmapDrawable {

    private byte[] mData;

    public BinaryDrawable(byte[] data) {
        super((Resources) null);
        mData = data;

    }

    public byte[] getData() {
        return mData;
    }
}
