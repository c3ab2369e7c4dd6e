/*
 * Holds a storm's forecast positions, bound by Simple XML from inline fcst_hour elements.
 */
package com.evveza.meteoearthbase;

import java.util.List;

import org.simpleframework.xml.ElementList;

class ForecastTrack {
	@ElementList(entry="fcst_hour", type=StormSample.class, inline=true)
	public List<StormSample> samples;
}
