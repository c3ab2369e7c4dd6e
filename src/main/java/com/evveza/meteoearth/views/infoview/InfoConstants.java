/*
 * Lists the layers the info view can describe; LayerModel maps each one to a data type flag for
 * its color table.
 */
package com.evveza.meteoearth.views.infoview;

class InfoConstants {
    public static enum InfoLayers {
        BasicInfo,
        Temperature,
        Precipitation,
        Wind,
        CloudSimulation,
        Pressure,
        TropicalStorms,
        ClimatePrecipitationNumDays,
        ClimatePrecipitationAmount,
        ClimateMeanDailySunshine
    }
}
