/*
 * Keeps drawables in a map keyed by URL; adding under an existing URL replaces the earlier
 * drawable, and an unknown URL fetches null.
 */
package com.talnelio.ui;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class DrawableManager {

	HashMap<String, Drawable> drawableMap = new HashMap<String, Drawable>();

	public void add(Drawable drawable, String url) {
		drawableMap.put(url, drawable);
	}

	public int count() {
		return drawableMap.size();
	}

	public Drawable fetchDrawable(String urlString) {
		return drawableMap.get(urlString);
	}
}
