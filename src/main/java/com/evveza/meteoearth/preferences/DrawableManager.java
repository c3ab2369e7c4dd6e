/*
 * Caches Drawables in a HashMap keyed by URL string; fetchDrawable returns null for a URL that was
 * never added, and adding the same URL again replaces the earlier entry.
 */
package com.evveza.meteoearth.preferences;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class DrawableManager {
	HashMap<String, Drawable> drawableMap;

	public DrawableManager() {
		drawableMap = new HashMap<String, Drawable>();
	}

	public Drawable fetchDrawable(String urlString) {
		return drawableMap.get(urlString);
	}

	public void add(Drawable drawable, String urlString ){
		
		drawableMap.put(urlString, drawable);
	}
	
	public int count(){
		return drawableMap.size();
	}
}
