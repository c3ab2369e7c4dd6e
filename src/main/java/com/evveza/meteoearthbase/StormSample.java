/*
 * One position sample shared by forecast and observed tracks. lon, lat, stormtype and validtime
 * are required, and absent optional numbers keep Java's default of 0.
 */
package com.evveza.meteoearthbase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

class StormSample {
	@Attribute(required=false)
	public int hour;

	@Attribute(required=false)
	public String timestamp;

	@Element(required=false)
	public int category;

	@Element
	public double lon;

	@Element
	public double lat;

	@Element
	public String stormtype;

	@Element(required=false)
	public double tcspd;
	
	@Element(required=false)
	public double tcdir;

	@Element
	public String validtime;
	
	@Element(required=false)
	public double gust;
	
	@Element(required=false)
	public double maxwind;
}
