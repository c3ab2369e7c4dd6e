/*
 * Contract for a storm view model that refreshes its state from one named storm sample.
 */
package com.evveza.meteoearth.views.storm;

import android.content.Context;

import com.evveza.meteoearthbase.TropicalStormData;

public interface StormModel {

    void update(Context context,
                String stormName,
				String stormId,
                TropicalStormData.StormSample stormSample);

}
