/*
 * Kinds of layer the info panel describes; LayerInfo and InfoSpectrumView branch on them for data
 * type, ticks and labels.
 */
package com.evveza.meteoearth.views.infoview;

class InfoTypes {
    public enum InfoType {
        BasicInfo,
        Temperature,
        Precipitation,
        Wind,
        CloudSimulation,
        Pressure,
        TropicalStorms,
        Current,
        ClimatePrecipitationNumDays,
        ClimatePrecipitationAmount,
        ClimateMeanDailySunshine
    }
}
