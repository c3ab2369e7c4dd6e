package org.osmdroid.util;

import android.content.Context;
import android.content.Intent;

/**
 * This class is used to pass information about the map view to other
 * applications (for example another map view in the same application
 * or external)
 *
 */
public class MapViewIntent {
	
	/**
	 * Specifies no additional radar layers
	 * @see #isLayerSet(int)
	 */
	public static final int Layer_None = 0; 
	/**
	 * Specifies that the temperature layer should be displayed
	 * @see #isLayerSet(int)
	 */
	public static final int Layer_Temperature = 1; 
	/**
	 * Specifies that the precipitation (rain and snow) layer should be displayed
	 * @see #isLayerSet(int)
	 */
	public static final int Layer_Precipitation = 2; 
	/**
	 * Specifies that the wind layer should be displayed
	 * @see #isLayerSet(int)
	 */
	public static final int Layer_Wind = 4; 
	/**
	 * Specifies that the cloud cover layer should be displayed
	 * @see #isLayerSet(int)
	 */
	public static final int Layer_Clouds = 8; 
	/**
	 * Specifies that the barometric pressure layer should be displayed
	 * @see #isLayerSet(int)
	 */
	public static final int Layer_Pressure = 16;
	/**
	 * Specifies that the tropical storms layer should be displayed
	 * @see #isLayerSet(int)
	 */
	public static final int Layer_TropicalStorms = 32;
	
	
	
	/**
	 * All extra keys share this prefix so they cannot collide with other extras on the same
	 * Intent.
	 */
	private static final String MapViewIntentType = "org.osmdroid.util.MapViewIntent";
	private static final String MapViewIntentShowMapViewAction = MapViewIntentType + ".ShowMapView";
	private static final String MapViewIntentUseTargetViewRect = MapViewIntentType + ".useTargetViewRect";
	private static final String MapViewIntentLongitude = MapViewIntentType + ".longitude";
	private static final String MapViewIntentLatitude = MapViewIntentType + ".latitude";
	private static final String MapViewIntentWidth = MapViewIntentType + ".width";
	private static final String MapViewIntentHeight = MapViewIntentType + ".height";
	private static final String MapViewIntentLayerFlags = MapViewIntentType + ".layerFlags";
	
	/**
	 * Centers the map on the specified longitude/latitude and sizes the zoomlevel
	 * so that the resulting map will contain the area specified by width and height
	 * in degrees.
	 * @param longitude Newme map's longitude coordinate
	 * @param latitude Newme map's latitude coordinate
	 * @param width Specifies the area as a longitude delta
	 * @param height Specifies the area as a latitude delta
	 */
	public MapViewIntent(float longitude, float latitude, float width, float height, int layerFlags) {
		// Width and height are degree spans around the center, used to pick the zoom level.
		this.useTargetViewRect = true;
		this.longitude = longitude;
		this.latitude = latitude;
		this.width = width;
		this.height = height;
		this.layerFlags = layerFlags;
	}
	
	/**
	 * Layers-only form: the view rectangle fields are zeroed and useTargetViewRect is false, so
	 * receivers keep their current position.
	 */
	public MapViewIntent(int layerFlags) {
		this.useTargetViewRect = false;
		this.longitude = 0.0f;
		this.latitude = 0.0f;
		this.width = 0.0f;
		this.height = 0.0f;
		this.layerFlags = layerFlags;		
	}
	 
	/**
	 * This method tries to build a MapViewIntent by evaluating the given intent
	 * and the included extras.
	 * If the intent is not a valid MapViewIntent null is returned.
	 * @param intent The Intent to evaluate
	 * @return A new MapViewIntent instance or null
	 */
	public static MapViewIntent tryCreateFromIntent(Intent intent) {
		// Both the action and the type must match; intents that match neither, or only one, yield
		// null.
		if (MapViewIntent.MapViewIntentShowMapViewAction.equals(intent.getAction()) &&
				MapViewIntent.MapViewIntentType.equals(intent.getType())) {
			// A missing flag defaults to true, so an intent without it is read as a view rectangle
			// request.
			boolean useTargetViewRect = intent.getBooleanExtra(MapViewIntentUseTargetViewRect, true);

			int layerFlags = intent.getIntExtra(MapViewIntentLayerFlags, 0);
			
			if (useTargetViewRect) {
				float longitude = intent.getFloatExtra(MapViewIntentLongitude, 0.0f);
				float latitude = intent.getFloatExtra(MapViewIntentLatitude, 0.0f);
				// Missing size defaults to 180 by 90 degrees around the center, which together
				// with a 0,0 default center frames the whole globe.
				float width = intent.getFloatExtra(MapViewIntentWidth, 180.0f);
				float height = intent.getFloatExtra(MapViewIntentHeight, 90.0f);
				return new MapViewIntent(longitude, latitude, width, height, layerFlags);
			} else {
				return new MapViewIntent(layerFlags);
			}
		}
		return null;
	}
	
	/**
	 * Constructs the Intent required to start the execution of this intent
	 * by an activity (handling the ViewMap intent action) in the specified
	 * package.
	 * This allows you to execute this map view intent in a known package.
	 * @param targetPkg
	 * @param targetClass
	 * @return the intent addressed to the given target class
	 */
	public Intent createIntent(String targetPkg, String targetClass) {
		Intent intent = new Intent(MapViewIntentShowMapViewAction);
		intent.setClassName(targetPkg, targetClass);//this will open the target activity, if it's present
		// NEW_TASK permits starting from a non-activity context; CLEAR_TOP reuses an existing
		// instance of the target activity instead of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	            | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType(MapViewIntentType);
		intent.putExtra(MapViewIntentUseTargetViewRect, this.useTargetViewRect);
		intent.putExtra(MapViewIntentLongitude, this.longitude);
		intent.putExtra(MapViewIntentLatitude, this.latitude);
		intent.putExtra(MapViewIntentWidth, this.width);
		intent.putExtra(MapViewIntentHeight, this.height);
		intent.putExtra(MapViewIntentLayerFlags, this.layerFlags);
		
		return intent;
	}
	
	/**
	 * Builds an intent with the specified package name using the packages launch intent
	 * as the base intent, enhancing it with our required informations.
	 * @param context
	 * @param targetPkg
	 */
	public Intent createLaunchIntent(Context context, String targetPkg) {
		// getLaunchIntentForPackage returns null when the package has no launch activity, and
		// this method then returns null as well.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(targetPkg);
		if (intent == null) {
			return null;
		}
		intent.setAction(MapViewIntentShowMapViewAction);
		intent.setType(MapViewIntentType);
		// These extras must stay in step with the keys read back in tryCreateFromIntent.
		intent.putExtra(MapViewIntentUseTargetViewRect, this.useTargetViewRect);
		intent.putExtra(MapViewIntentLongitude, this.longitude);
		intent.putExtra(MapViewIntentLatitude, this.latitude);
		intent.putExtra(MapViewIntentWidth, this.width);
		intent.putExtra(MapViewIntentHeight, this.height);
		intent.putExtra(MapViewIntentLayerFlags, this.layerFlags);
		return intent;
	}
	

		

	/**
	 * Specifies the center longitude of that map
	 */
	public final float longitude;
	/**
	 * Specifies the center latitude of that map
	 */
	public final float latitude;
	/**
	 * Specifies the map's coverage in longitude dimension 
	 */
	public final float width;
	/**
	 * Specifies the map's coverage in latitude dimension
	 */
	public final float height;
	/**
	 * specifies if the view rectangle should be used
	 */
	public final boolean useTargetViewRect;	
	/**
	 * Specifies the union of layers to be shown
	 */
	private final int layerFlags;
	

	/**
	 * Returns if the given layer should be shown.
	 * @param layer
	 */
	public boolean isLayerSet(int layer) {
		// True only when every bit of layer is set; for flags 6 (precipitation and wind), layer 2
		// gives true and layer 3 gives false. Passing Layer_None always gives true.
		return ((layerFlags & layer) == layer);
	}
}
