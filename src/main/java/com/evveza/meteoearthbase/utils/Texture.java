package com.evveza.meteoearthbase.utils;

/**
 * Pixels of a texture, one int per pixel, in the order the renderer reads them.
 */
public class Texture {
    public final int width;
    public final int height;
    public final int[] data;

    public Texture(int width, int height, int[] data) {
        this.width = width;
        this.height = height;
        // Kept as passed. Its length is not checked against width * height.
        this.data = data;
    }
}
