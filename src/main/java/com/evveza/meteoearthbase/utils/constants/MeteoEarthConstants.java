/*
 * Shared enumerations for map layers and data kinds, plus two independent bit-flag sets, one for
 * data types and one for data textures. Several enums end with a Num... member whose ordinal
 * equals the count of the members before it.
 */
package com.evveza.meteoearthbase.utils.constants;

public interface MeteoEarthConstants {
    /**
     * NumLayers has ordinal 9, the number of real layers listed before it.
     */
    public enum Layers {
        Temperature,
        Precipitation,
        Wind,
        CloudSimulation,
        Isobares,
        OceanCurrent,
        NauticalData,
        TropicalStorms,
        WebCams,
        NumLayers
    }

    public enum  ClimateLayers {
        AirTemperature,
        SeaSurfaceTemperature,
        Precipitation,
        MeanSunshine,
        NumClimateLayers
    }

    public enum  PrecType {
        Rain,
        Sleet,
        Snow,
        Unused
    }

    public enum TimeDataType {
        ClimateSeaSurfaceTemperature,
        ClimateMeanMinTemperature,
        ClimateMeanMaxTemperature,
        ClimateNumDaysPrecipitation,
        ClimateAmountPrecipitation,
        ClimateNumHoursSunshine,
        NumTimeDataTypes
    }

    public enum TemperatureViewType {
        Forecast,
        MeanMin,
        MeanMax,
        MeanMinMax,
        SeaSurface
    }

    public enum ClimateDataType {
        NumDaysPrecipitation,
        AmountPrecipitation,
        NumHoursSunshine
    }

    public enum NauticalDataType {
        WaveHeight,
        NumNauticalDataTypes
    }



    // layer flags bitmask
    final int DataType_None 			    = 0x00000000;
    /**
     * Each DataType flag is a single bit, so flags combine with OR: wind needs DataType_WindU |
     * DataType_WindV = 0x3, ocean current 0x400 | 0x800 = 0xC00.
     */
    final int DataType_WindU 			    = 0x00000001;
    final int DataType_WindV 			    = 0x00000002;
    final int DataType_Temperature   	    = 0x00000004;
    final int DataType_Pressure 	  	    = 0x00000008;
    final int DataType_Precipitation	    = 0x00000010;
    final int DataType_PrecipitationType    = 0x00000020;
    final int DataType_CloudCover           = 0x00000040;
    final int DataType_ThunderStormProbability   = 0x00000080;
    final int DataType_ClimateData          = 0x00000100;
    final int DataType_NauticalData         = 0x00000200;
    final int DataType_OceanCurrentU 	     = 0x00000400;
    final int DataType_OceanCurrentV 	    = 0x00000800;

    /**
     * Texture flags form their own bit space and overlap DataType values: 0x10 means Precipitation
     * there but CloudSimulation here, so the two sets must not be mixed in one mask.
     */
    final int DataTextureType_None			= 0x00000000;
    final int DataTextureType_WindU 		= 0x00000001;
    final int DataTextureType_WindV 		= 0x00000002;
    final int DataTextureType_Temperature 	= 0x00000004;
    final int DataTextureType_Pressure 		= 0x00000008;
    final int DataTextureType_CloudSimulation   = 0x00000010;
    final int DataTextureType_Precipitation	= 0x00000020;
    final int DataTextureType_ClimateSeaSurfaceTemperature 	= 0x00000040;
    final int DataTextureType_ClimateMeanMinTemperature 	= 0x00000080;
    final int DataTextureType_ClimateMeanMaxTemperature 	= 0x00000100;
    final int DataTextureType_ClimatePrecipitationDays 		= 0x00000200;
    final int DataTextureType_ClimatePrecipitationAmount 	= 0x00000400;
    final int DataTextureType_ClimateMeanSunshine 			= 0x00000800;
    final int DataTextureType_NauticalWaveHeight 			= 0x00001000;
    /**
     * Ocean current uses a single texture bit, unlike the separate U and V data flags.
     */
    final int DataTextureType_OceanCurrent 			= 0x00002000;
}
