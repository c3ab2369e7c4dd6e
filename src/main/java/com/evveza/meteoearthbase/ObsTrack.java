/*
 * Holds a storm's observed positions, bound by Simple XML from inline position elements.
 */
package com.evveza.meteoearthbase;

import java.util.List;

import org.simpleframework.xml.ElementList;

class ObsTrack {
	@ElementList(entry="position", type=StormSample.class, inline=true)
	public List<StormSample> samples;
}
