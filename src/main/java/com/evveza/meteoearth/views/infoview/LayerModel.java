/*
 * Holds what the info view needs to draw one layer's legend: resource ids for its name and text,
 * plus the color lookup shader, value range, table size and height level read from the earth view.
 * The constructor passes ref holders to GetDataColorLUT, which fills in min, max, width and height
 * as out values. It then copies them into final fields, so the model is a snapshot taken at
 * construction and does not follow later changes in the earth view.
 */
package com.evveza.meteoearth.views.infoview;

import android.graphics.BitmapShader;

import com.evveza.meteoearth.views.EarthView;
import com.evveza.meteoearthbase.utils.FloatRef;
import com.evveza.meteoearthbase.utils.IntRef;

class LayerModel{

    public final InfoConstants.InfoLayers infoLayer;
    public final int layerNameResourceId;
    public final int layerTextResourceId;
    public final BitmapShader layerColorLUT;
    final float minValue;
    final float maxValue;
    final int colorLUTWidth;
    final int colorLUTHeight;
    final float heightLevel;

    public LayerModel(InfoConstants.InfoLayers infoLayer, int layerNameResourceId, int layerTextResourceId, EarthView earthView) {
        FloatRef minval = new FloatRef();
        FloatRef maxval = new FloatRef();
        IntRef w = new IntRef();
        IntRef h = new IntRef();
        this.infoLayer = infoLayer;
        this.layerNameResourceId = layerNameResourceId;
        this.layerTextResourceId = layerTextResourceId;

        // getDataType reads infoLayer, so infoLayer must be assigned before this call.
        layerColorLUT = earthView.GetDataColorLUT(getDataType(), minval, maxval, w, h);
        this.minValue = minval.getValue();
        this.maxValue = maxval.getValue();
        this.colorLUTWidth = w.getValue();
        this.colorLUTHeight = h.getValue();
        this.heightLevel = earthView.mvp.heightLevel;
    }

    // data type flag passed to the earth view for the color lookup table
    private int getDataType()
    {
        switch(infoLayer)
        {
            case Temperature:
                return 4;
            case Precipitation:
                return 16;
            case Wind:
                return 1;
            case CloudSimulation:
                return 64;
            case Pressure:
                return 8;
            // The three climate layers share one flag and so get the same lookup request.
            case ClimatePrecipitationAmount:
            case ClimatePrecipitationNumDays:
            case ClimateMeanDailySunshine:
                return 256;
            // BasicInfo, TropicalStorms and any layer not listed fall through to 0.
            case BasicInfo:
            default:
                return 0;
        }
    }

}
