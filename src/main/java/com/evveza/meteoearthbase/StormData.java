/*
 * One storm advisory as bound by Simple XML. The name, basin and advdate attributes are required.
 * The cone_10 element stays raw text, and the tracks bind to ForecastTrack and ObsTrack.
 */
package com.evveza.meteoearthbase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

class StormData {
	@Attribute()
	public String name;
	
	@Attribute()
	public String basin;
	
	@Attribute()
	public String advdate;
	
	@Attribute(required=false)
	public String stormnum;
	
	@Attribute(required=false)
	public String advisnum;
	
	@Element(name="cone_10", required=false)
	public String cone10;
	
	@Element(name="fcst_track", required=false)
	public ForecastTrack fcstTrack;
	
	@Element(name="obs_track", required=false)
	public ObsTrack obsTrack;
}
