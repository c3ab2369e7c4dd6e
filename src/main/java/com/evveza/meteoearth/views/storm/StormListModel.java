/*
 * Turns one tropical storm sample into the display fields of a list row: position, name, a
 * localized storm-type label and a localized wind, gust and movement speed line. update is the
 * entry point; it calls descriptionForStorm and metricsForStorm, which read string resources
 * through the given Context. The wind unit comes from the shared Settings instance, while the
 * speed unit can instead follow the device locale's country.
 */
package com.evveza.meteoearth.views.storm;

import android.content.Context;

import com.evveza.meteoearthbase.TropicalStormData;
import com.mg.framework.talnelio.model.Converter;
import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.R;

import java.util.Locale;

public class StormListModel implements StormModel {

	private enum UnitLocale {Imperial, Metric}

	/**
	 * Public display fields, written only by update; until the first update they hold zero and
	 * null.
	 */
	public double latitude, longitude;
    public String Name;
    public String Description;
    public String Metrics;

    /**
     * "TD" gives the depression label, "HU" builds a category line, and any other type falls back
     * to the tropical storm label. A null stormtype throws at equals.
     */
    private String descriptionForStorm(Context context, String stormId, TropicalStormData.StormSample stormSample) {
        String stormtype = stormSample.stormtype;
        String result;

        if ( ! stormtype.equals("HU")) {
            if (stormtype.equals("TD")) {
                result = context.getString(R.string.TropicalDepression);
            } else {
                result = context.getString(R.string.TropicalStorm);
            }
        } else {
            String localHurricane = context.getString(R.string.Hurricane);

            // A null stormId keeps the hurricane word, while an empty one would make charAt(0)
            // throw. Only the first letter counts: 'W' gives typhoon, 'P', 'A', 'B' or 'S' give
            // cyclone, and anything else keeps hurricane.
            if (stormId != null) {
                switch (stormId.charAt(0)) {
                case 'W':
                    localHurricane = context.getString(R.string.Typhoon);
                    break;

                case 'P':
                case 'A':
                case 'B':
                case 'S':
                    localHurricane = context.getString(R.string.Cyclone);
                    break;

                default:
                    break;
                }
            }

            result = context.getString(R.string.HurricaneCategory, stormSample.category, localHurricane);
        }

        return result;
    }

    private static UnitLocale getDefaultUnits() {
        return getFrom(Locale.getDefault());
    }

    /**
     * Only the country codes US, LR and MM map to Imperial; every other code, an empty one
     * included, gives Metric.
     */
    private static UnitLocale getFrom(Locale locale) {
        String country = locale.getCountry();

        if ("US".equals(country)) {
            return UnitLocale.Imperial;
        }

        if ("LR".equals(country)) {
            return UnitLocale.Imperial;
        }

        if ("MM".equals(country)) {
            return UnitLocale.Imperial;
        }

        return UnitLocale.Metric;
    }

    String metricsForStorm(Context context, TropicalStormData.StormSample stormSample) {
        int windUnit = Settings.getInstance().getWindUnit();
        int speedUnit = windUnit;

        // unit 4 lets the locale's measurement system decide the speed unit
        if (speedUnit == 4) {
            if (getDefaultUnits() == UnitLocale.Metric)
                speedUnit = 1;
            else
                speedUnit = 5;
        }

        // Wind and gust use the raw setting even when it is 4, and only speed goes through the
        // locale step, so a setting of 4 in a metric locale converts speed with unit 1 but wind
        // and gust with 4. Each value is rounded to a whole number.
        int wind = Math.round( Converter.getWind((float) stormSample.wind , windUnit) );
        int gust = Math.round( Converter.getWind((float) stormSample.gust , windUnit) );
        int speed = Math.round( Converter.getWind((float) stormSample.speed , speedUnit) );

        String windSym = Converter.windUnit(windUnit);
        String speedSym = Converter.windUnit(speedUnit);

        return context.getString(R.string.WindGustSpeed, wind, windSym, gust, windSym, speed, speedSym);
    }

    /**
     * Overwrites all five fields from one sample, and rebuilds the label and metrics on every
     * call, so a settings or locale change shows on the next update.
     */
    @Override
    public void update(Context context, String stormName, String stormId, TropicalStormData.StormSample stormSample) {
        this.longitude = stormSample.longitude;
        this.latitude = stormSample.latitude;
        this.Name = stormName;
        this.Description = descriptionForStorm(context, stormId, stormSample);
        this.Metrics = metricsForStorm(context, stormSample);
    }
}
