/*
 * Captures, at construction, everything a row needs: the type, text resources, and the colour
 * table with its value range and bitmap size. EarthView.GetDataColorLUT fills the range and size
 * through FloatRef and IntRef out-parameters, and spectrumScale is copied from the settings'
 * heightLevel. The fields are final, so a changed layer needs a new LayerInfo.
 */
package com.evveza.meteoearth.views.infoview;

import android.graphics.BitmapShader;

import com.evveza.meteoearth.views.EarthView;
import com.evveza.meteoearthbase.utils.FloatRef;
import com.evveza.meteoearthbase.utils.IntRef;

class LayerInfo {
    public final InfoTypes.InfoType infoType;
    public final int nameResId;
    public final int textResId;
    public final BitmapShader colorLut;


    protected final float minValue;
    protected final float maxValue;
    protected final int dataWidth;
    protected final int dataHeight;
    protected final float spectrumScale;

    public LayerInfo(InfoTypes.InfoType infoType,
                     int nameResId, int textResId, EarthView earthView) {
        FloatRef minValueRef = new FloatRef();
        FloatRef maxValueRef = new FloatRef();

        IntRef dataWidthRef = new IntRef();
        IntRef dataHeightRef = new IntRef();

        this.infoType = infoType;
        this.nameResId = nameResId;
        this.textResId = textResId;

        // getDataType reads infoType, so infoType must be assigned above this call.
        colorLut = earthView.GetDataColorLUT(getDataType(), minValueRef, maxValueRef, dataWidthRef, dataHeightRef);

        minValue = minValueRef.getValue();
        maxValue = maxValueRef.getValue();
        dataWidth = dataWidthRef.getValue();
        dataHeight = dataHeightRef.getValue();
        spectrumScale = earthView.settings.heightLevel;
    }

    // data type flag passed to the earth view's color lookup
    private int getDataType() {
        // Maps each type to the flag passed to GetDataColorLUT. TropicalStorms and BasicInfo keep
        // 0, and the three climate rain-day, rain-amount and sunshine types share 256.
        int dataType = 0;
        switch (infoType) {
            case Temperature:
                dataType = 4;
                break;
            case Precipitation:
                dataType = 16;
                break;
            case Wind:
                dataType = 1;
                break;
            case CloudSimulation:
                dataType = 64;
                break;
            case Pressure:
                dataType = 8;
                break;
            case TropicalStorms:
                break;
            case Current:
                dataType = 1024;
                break;
            case ClimatePrecipitationNumDays:
            case ClimatePrecipitationAmount:
                dataType = 256;
                break;
            case ClimateMeanDailySunshine:
                dataType = 256;
                break;
        }

        return dataType;
    }
}
