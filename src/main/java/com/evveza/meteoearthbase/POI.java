/*
 * Describes a point of interest on the globe: an image or a bullet-prefixed name, with its
 * position, visibility, pivot and fade alpha. Identity is its id alone, so collections and maps
 * treat two POIs with the same id as one entry.
 */
package com.evveza.meteoearthbase;

import android.graphics.Bitmap;

public class POI {
    public enum Type {
        Name, Point, WebCam;
    };

    public final Type type;
    public String name;
    public Bitmap img;
    public float longitude;
    public float latitude;
    public boolean occludesOthers;
    public boolean isVisible;
    public final long id;
    public boolean autoPivot;
    public float pivotX;
    public float pivotY;
    public float alpha;
    public float screenZ;

    /**
     * Leaves name null, so POIRenderer gives this POI only an image tile. It sets the same display
     * defaults as the name constructor.
     */
    public POI(Type type, Bitmap img, float longitude, float latitude, long id) {
        this.type = type;
        this.img = img;
        this.longitude = longitude;
        this.latitude = latitude;
        this.id = id;
        alpha = 1.0f;
        screenZ = 0.0f;
        occludesOthers = true;
        isVisible = true;
        autoPivot = true;
    }

    public POI(String name, float longitude, float latitude, long id) {
        this.type = Type.Name;
        // The bullet prefix is what POIRenderer measures to centre the automatic pivot on the dot.
        this.name = "\u2022 " + name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.id = id;
        alpha = 1.0f;
        screenZ = 0.0f;
        occludesOthers = true;
        isVisible = true;
        autoPivot = true;
    }

    @Override
    public boolean equals(Object o) {
        // Only id is compared, so two POIs with the same id are equal whatever their other fields
        // hold.
        return o != null && o instanceof POI && ((POI) o).id == this.id;
    }

    @Override
    public int hashCode() {
        // Truncates the long id to int. Ids that differ only above bit 31 share a hash but remain
        // unequal.
        return (int) id;
    }
}
