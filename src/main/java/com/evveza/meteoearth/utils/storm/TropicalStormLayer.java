/*
 * Keeps tropical storm drawings on the globe in step with the EarthController's storm data, the
 * layer toggle and the overlay date. Each update drops the vectors of a replaced data set and
 * builds or removes every storm's five vectors when the layer is switched. Then, if the overlay
 * time has moved more than 55 s, it moves each storm's position dot, refreshes one StormListModel
 * per storm and fades the vectors of past samples. Vectors are found by keys built from the storm
 * name, so building, fading and removing all go through stormVectorKeys. updatePending tells
 * callers the markers changed until they clear it.
 */
package com.evveza.meteoearth.utils.storm;

import android.content.Context;

import com.evveza.meteoearth.views.storm.StormListModel;
import com.evveza.meteoearthbase.EarthController;
import com.evveza.meteoearthbase.TropicalStormData;
import com.evveza.meteoearthbase.VectorManager;
import com.evveza.meteoearthbase.utils.Display;
import com.evveza.meteoearthbase.utils.constants.MeteoEarthConstants;

import java.util.Date;

public class TropicalStormLayer implements Cloneable
{
	private boolean layerActive = false;
	private TropicalStormData tropicalStormData;
	private StormListModel[] stormMarkers;
	private Date currentDate = new Date();
	/**
	 * Overlay time of the last position refresh, in ms; setting it to 0 lets the next update
	 * through the 55 s check.
	 */
	private long lastTime = 0;
	private boolean updatePending = false;
    private Context context;
	
	private void updateStormPositions(float timeDelta, EarthController controller)
	{
		// Expects tropicalStormData, its storms and stormMarkers to be set and of equal length, as
		// update ensures before calling.
		int numStorms = tropicalStormData.storms.length;
		
		// For each storm...
		for (int i = 0; i < numStorms; i++)
		{
			TropicalStormData.Storm currentStorm = tropicalStormData.storms[i];
			VectorManager.Vector stormVector = controller.vectorMgr.vectorForKey(currentStorm.name);
			TropicalStormData.StormSample nextSample = currentStorm.stormSampleForDateTime(currentDate);
			stormMarkers[i].update(context, currentStorm.name, currentStorm.basin, nextSample);
			
			// Update particle position
			if (stormVector != null)
				stormVector.setPointAtIndex(0, (float)nextSample.longitude, (float)nextSample.latitude, 1.f);
			
			// Vectors of a storm whose current sample is already in the past aim for 30% opacity;
			// others aim for full opacity.
			float alpha = nextSample.date.before(currentDate) ? .3f : 1.f;
			String[] keys = stormVectorKeys(currentStorm);
			for (String key : keys)
			{
				VectorManager.Vector v = controller.vectorMgr.vectorForKey(key);
				if (v == null)
					continue;
				// Each call closes min(5 × timeDelta, 1) of the gap, for example 8% at 16 ms.
				// While any vector is more than 0.01 off, lastTime is cleared so the next update
				// runs again and the fade finishes.
				float fade = alpha - v.alpha;
				v.alpha += Math.min(timeDelta * 5, 1) * fade;
				if (Math.abs(fade) > .01f)
					this.lastTime = 0;
			}
		}
	}
	
	private void renderStorm(boolean showLayer, EarthController controller, TropicalStormData.Storm currentStorm)
	{
		// Vectors are built by position in this array: 1 observed track, 2 cone fill, 3 cone
		// border, 4 forecast track, 0 position dot.
		String[] keys = stormVectorKeys(currentStorm);
		
		// All of a storm's vectors are removed before they are rebuilt, which keeps repeated
		// renders from piling up. Each key is checked on its own, so this happens whether or not
		// a particle exists.
		for (String key : keys)
			if (controller.vectorMgr.vectorForKey(key) != null)
				controller.vectorMgr.removeVectorForKey(key);
		if (!showLayer)
			return;
		
		// Display.getPixels(context, 1) gives the pixel size of one unit, and the pixel-scaled
		// widths below are multiples of it.
		float oneDpPixel = Display.getPixels(context, 1);
		float obsLineWidth = 5 * oneDpPixel;
		float forecastLineWidth = 4 * oneDpPixel;
		float positionDotSize = 30 * oneDpPixel;

		// Create observed track vector
		if (currentStorm.obsTrack != null)
		{
			VectorManager.Vector obsTrack = controller.vectorMgr.createVectorForKey(keys[1], VectorManager.VectorType.VT_Spline, VectorManager.VectorShapeType.VST_Circle, VectorManager.VectorScaleType.VSCT_Pixels);
			obsTrack.width = obsLineWidth;
			obsTrack.colorR = .5f;
			obsTrack.colorG = .5f;
			obsTrack.colorB = .5f;
			obsTrack.colorBorderR = .5f;
			obsTrack.colorBorderG = .5f;
			obsTrack.colorBorderB = .5f;
			int numPoints = currentStorm.obsTrack.length;
			obsTrack.setNumPoints(numPoints);
			for (int j = 0; j < numPoints; j++)
			{
				TropicalStormData.StormSample sample = currentStorm.obsTrack[j];
				obsTrack.setPointAtIndex(j, (float)sample.longitude, (float)sample.latitude, 1.f);
			}
		}
		
		// Create cone 10% probability
		if (currentStorm.cone10 != null)
		{
			// The fill is scaled in degrees, unlike the pixel-scaled lines.
			VectorManager.Vector cone = controller.vectorMgr.createVectorForKey(keys[2], VectorManager.VectorType.VT_Polygon, VectorManager.VectorShapeType.VST_Circle, VectorManager.VectorScaleType.VSCT_Degrees);
			cone.width = 1;
			cone.borderWidth = 1;
			cone.colorR = 0; cone.colorG = 0; cone.colorB = 0; cone.colorA = .2f;
			cone.colorBorderR = 0; cone.colorBorderG = 0; cone.colorBorderB = 0; cone.colorBorderA = .2f;
			int numPoints = currentStorm.cone10.length;
			cone.setNumPoints(numPoints);
			for (int j = 0; j < numPoints; j++)
			{
				TropicalStormData.ConeVertex vertex = currentStorm.cone10[j];
				cone.setPointAtIndex(j, (float)vertex.lon, (float)vertex.lat, 1.f);
			}
			
			// Cone border, closed back to the first vertex
			cone = controller.vectorMgr.createVectorForKey(keys[3], VectorManager.VectorType.VT_Line, VectorManager.VectorShapeType.VST_Square, VectorManager.VectorScaleType.VSCT_Pixels);
			cone.width = 2 * oneDpPixel;
			cone.borderWidth = 0;
			cone.colorR = 1; cone.colorG = 1; cone.colorB = 1; cone.colorA = .5f;
			cone.colorBorderR = 1; cone.colorBorderG = 1; cone.colorBorderB = 1; cone.colorBorderA = .5f;
			numPoints = currentStorm.cone10.length;
			if (numPoints > 0)
			{
				cone.setNumPoints(numPoints + 1);
				for (int j = 0; j < numPoints; j++)
				{
					TropicalStormData.ConeVertex vertex = currentStorm.cone10[j];
					cone.setPointAtIndex(j, (float)vertex.lon, (float)vertex.lat, 1.f);
				}
				TropicalStormData.ConeVertex firstVertex = currentStorm.cone10[0];
				cone.setPointAtIndex(numPoints, (float)firstVertex.lon, (float)firstVertex.lat, 1.f);
			}
			else
				cone.setNumPoints(0);
		}
		
		// Create forecast track vector
		if (currentStorm.fcstTrack != null)
		{
			VectorManager.Vector fcstTrack = controller.vectorMgr.createVectorForKey(keys[4], VectorManager.VectorType.VT_Spline, VectorManager.VectorShapeType.VST_Circle, VectorManager.VectorScaleType.VSCT_Pixels);
			fcstTrack.width = forecastLineWidth;
			fcstTrack.colorR = 0;
			fcstTrack.colorG = 0;
			fcstTrack.colorB = .5f;
            fcstTrack.colorA = 1f;
			fcstTrack.colorBorderR = 1f;
			fcstTrack.colorBorderG = 1f;
			fcstTrack.colorBorderB = 1f;
            fcstTrack.colorBorderB = 1f;
			int numPoints = currentStorm.fcstTrack.length;
			fcstTrack.setNumPoints(numPoints);
			for (int j = 0; j < numPoints; j++)
			{
				TropicalStormData.StormSample sample = currentStorm.fcstTrack[j];
				fcstTrack.setPointAtIndex(j, (float)sample.longitude, (float)sample.latitude, 1.f);
			}
		}
		
		// Create particle vector
		if (currentStorm.fcstTrack != null && currentStorm.fcstTrack.length > 0)
        {
            VectorManager.Vector particle = controller.vectorMgr.createVectorForKey(keys[0], VectorManager.VectorType.VT_Dot, VectorManager.VectorShapeType.VST_Circle, VectorManager.VectorScaleType.VSCT_Pixels);
            particle.width = positionDotSize;
            particle.colorA = .3f;
            TropicalStormData.StormSample sample = currentStorm.fcstTrack[0];
            particle.setNumPoints(1);
            particle.setPointAtIndex(0, (float)sample.longitude, (float)sample.latitude, 1.f);
        }
	}
	
	private void renderStorms(boolean showLayer, EarthController controller, TropicalStormData stormData)
	{ 
		// Without storms there is nothing to draw or remove.
		if (stormData == null || stormData.storms == null)
			return;
		
		int numStorms = stormData.storms.length;
		for (int i = 0; i < numStorms; i++)
			renderStorm(showLayer, controller, stormData.storms[i]);
	}
	
	private String[] stormVectorKeys(TropicalStormData.Storm storm)
	{
		// Order matters: renderStorm picks each vector by its index in this array.
		String[] keys = {
				storm.name,
				storm.name + "_obs",
				storm.name + "_fcstC",
				storm.name + "_fcstCB",
				storm.name + "_fcstS" };
		return keys;
	}
	
	public TropicalStormLayer(Context context)
	{
        // Keeps the application context rather than the one passed in, so the layer doesn't hold a
        // single screen's context.
        this.context = context.getApplicationContext();
	}
	
	public TropicalStormLayer copy() throws CloneNotSupportedException
	{
		// Object.clone makes a shallow copy, so the copy shares the storm data, marker array and
		// Date with this layer.
		return (TropicalStormLayer) this.clone();
	}
	
	public void update(float timeDelta, Date overlayDate, EarthController controller)
	{
		if (controller == null)
			return;

		// Clear out old data and disable layer if the controller's storm data has changed
		if (controller.tropicalStormData != tropicalStormData && tropicalStormData != null)
		{
			renderStorms(false, controller, tropicalStormData);
			tropicalStormData = null;
			layerActive = false;
		}
		
		// Set new model data reference and release old data
		tropicalStormData = controller.tropicalStormData;
		
		// If no new data, don't do anything yet
		if (tropicalStormData == null || tropicalStormData.storms == null)
			return;

		// Allocate one marker per storm
		int numStorms = tropicalStormData.storms.length;
		// Markers are reallocated only when the storm count changes; data refreshes of equal size
		// reuse the existing ones.
		if (stormMarkers == null || stormMarkers.length != numStorms)
		{
			stormMarkers = new StormListModel[numStorms];
			for (int j = 0; j < numStorms; j++)
				stormMarkers[j] = new StormListModel();
		}

		// Add layer to map if showing
		boolean showLayer = controller.isLayerActive(MeteoEarthConstants.Layers.TropicalStorms);
		// Switching the layer builds or removes all vectors once, and clearing lastTime forces the
		// position refresh below.
		if (layerActive != showLayer)
		{
			layerActive = showLayer;
			renderStorms(layerActive, controller, tropicalStormData);
			lastTime = 0;
		}

		// Location of particle updated when date changes
		if (!layerActive)
			return;
		long newTime = overlayDate.getTime();

		// currentDate follows the overlay date on every call, even when the refresh is skipped.
		currentDate.setTime(newTime);
		if (Math.abs(newTime - lastTime) <= 55000L)
			return;
		
		lastTime = newTime;
		// Set whenever the markers are refreshed, and stays set until clearUpdatePending.
		updatePending = true;
		
		updateStormPositions(timeDelta, controller);
	}
	
	/**
	 * isLoaded is true once markers exist, even for zero storms; hasData also needs at least one
	 * storm.
	 */
	public boolean hasData() { return stormMarkers != null && stormMarkers.length > 0; }
	public boolean isLoaded() { return stormMarkers != null; }
	public StormListModel[] getStormMarkers() { return stormMarkers; }
	public boolean isUpdatePending() { return updatePending; }
	public void clearUpdatePending() { updatePending = false; }
}
