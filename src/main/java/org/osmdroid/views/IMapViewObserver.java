package org.osmdroid.views;

import java.util.Calendar;

import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;

/**
 * The MapView observer informs listeners about mapview related events
 *
 */
public interface IMapViewObserver {
	/**
	 * This method notifies the observer that a new MapGroups overlay
	 * has been created.
	 * @param group The specified MapGroup
	 * @param param Specifies the parameter
	 * @param renderedFrames Specifies the number rendered frames
	 */
	void newOverlay(MapGroup group, MapParameterDescriptor param, int renderedFrames);
	/**
	 * This method notifies the observer that a new map frame has been
	 * @param param Specifies the parameter
	 * @param timestamp The timestamp of the previously displayed frame
	 * @param frame Specifies the frame number
	 */
	void newFrame(MapParameterDescriptor param, Calendar timestamp, int frame);
	/**
	 * Advises the user to step to the specified argument (there was a click on the map x,y area)
	 * @param gotoBundle
	 */
	void onGoto(String gotoBundle);
	/**
	 * The specified map group is recommended for display
	 * @param group
	 */
	void showMenu(MapGroup group);
}
