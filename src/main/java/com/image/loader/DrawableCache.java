/*
 * Holds drawables in an unbounded in-memory HashMap; put replaces any drawable already stored
 * under the key, and get returns null for unknown keys.
 */
package com.image.loader;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class DrawableCache {

  private final HashMap<String, Drawable> cache = new HashMap<String, Drawable>();

  public void put(final Drawable d, final String key) {
    cache.put(key, d);
  }

  public Drawable get(final String key) {
    return cache.get(key);
  }
}
