/*
 * Holds a named point whose coordinates are parsed from text once and can later be overwritten
 * through converted().
 */
package com.mg.framework.talnelio.model;

public class LayerPoint {
	public final String name;
	public float latitude;
	public float longitude;

	/**
	 * Float.parseFloat throws NumberFormatException on malformed text.
	 */
	public LayerPoint(final String latitude, final String longitude, final String name) {
		this.name = name;
		this.latitude = Float.parseFloat(latitude);
		this.longitude = Float.parseFloat(longitude);
	}

	public void converted(final float clatitude, final float clongitude) {
		latitude = clatitude;
		longitude = clongitude;
	}
}
