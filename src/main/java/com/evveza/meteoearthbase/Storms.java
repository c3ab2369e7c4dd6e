/*
 * The Simple XML root, collecting a storms document's inline stormdata entries as StormData
 * objects; the list is optional.
 */
package com.evveza.meteoearthbase;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
class Storms {
	@ElementList(required=false, entry="stormdata", type=StormData.class, inline=true)
	public List<StormData> stormData;
}
