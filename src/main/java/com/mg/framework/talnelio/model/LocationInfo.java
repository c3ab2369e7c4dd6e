/*
 * Immutable holder of a place's type, name, elevation and coordinates as strings; only
 * getElevation and positionString build new text.
 */
package com.mg.framework.talnelio.model;

public class LocationInfo {
	private final String type;
	private final String lat;
	private final String lon;
	private final String elev;
	private final String name;

	public LocationInfo(final String type, final String lat, final String lon, final String elev,
			final String name) {
		this.type = type;
		this.lat = lat;
		this.lon = lon;
		this.elev = elev;
		this.name = name;
	}

	/**
	 * Appends " m" without any check, so a null elev yields "null m".
	 */
	public String getElevation() {
		return elev + " m";
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public String getName() {
		return name;

	}

	public String getType() {
		return type;
	}

	/**
	 * Example: lat "47.3" and lon "8.5" give "47.3 / 8.5".
	 */
	public String positionString() {
		return lat + " / " + lon;
	}
}
