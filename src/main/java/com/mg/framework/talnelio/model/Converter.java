/*
 * Converts weather readings held in base units (°C, hPa, mm, knots) into the unit chosen by the
 * int constants, and formats them as English-locale strings. A missing reading is marked by the
 * -9999 sentinel or NaN. The string methods turn it into NOT_AVAILABLE, and the numeric getters
 * return NaN or pass it through. Relative humidity and windchill are built on the private e_vap
 * and windchill helpers, and windchill in turn uses getWind and the approximate pow. An unknown
 * unit code falls back to the base unit.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.util.LogUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class Converter {
    public static final int ALTI_FT = 2;
    // Altitude
    public static final int ALTI_M = 1;
    /**
     * Sentinel for a missing reading. getPressure and getWindchill test exact equality, getPrec
     * tests greater than it, and the temperature and sun methods compare the int-truncated value,
     * so -9999.5 also counts as missing there.
     */
    static final float INVALID_VALUE = -9999f;
    public static final String NOT_AVAILABLE = "-";
    // Pressure
    public static final int PRESSURE_HPA = 1;
    public static final int PRESSURE_INHG = 2;
    public static final int PRESSURE_TORR = 3;
    /**
     * Shared by every getTempString call; the English number format inserts grouping commas from
     * four digits on.
     */
    private static NumberFormat completedValueFormatter = NumberFormat.getNumberInstance(Locale.ENGLISH);
    public static final int RRR_INCH = 1;
    // Precipitation
    public static final int RRR_MM = 2;
    public static final int SUN_H = 1;
    // Sun hour
    public static final int SUN_MIN = 2;
    static final String TAG = "Converter";
    // Temperature
    public static final int TEMP_C = 1;
    public static final int TEMP_F = 2;
    public static final int WIND_BFT = 4;
    // Wind
    public static final int WIND_KMH = 1;
    public static final int WIND_KN = 2;
    public static final int WIND_MPH = 5;
    public static final int WIND_MS = 3;

    /**
     * Any code other than ALTI_FT, including unknown ones, yields "m".
     */
    @Deprecated
    public static String altitudeUnit(final int unit) {
        switch (unit) {
            case ALTI_FT:
                return "ft";
            case ALTI_M:
            default:
                return "m";
        }
    }

    /**
     * Returns 6.11·exp(a·t/(b+t)), switching a and b to the ice coefficients when iceFlag is set.
     * It returns -9999.0 for the sentinel or a temperature outside -65..0.01 (ice) or -45..100 (no
     * ice). At t = 0 the exponent is 0, so the result is exactly 6.11.
     */
    private static double e_vap(double temp, final boolean iceFlag) {
        double a = 17.62;
        double b = 243.12;

        if (temp < -9998) {
            return -9999.0;
        }

        if (iceFlag) {
            a = 22.46;
            b = 272.62;

            if ((temp < -65.0) || (temp > 0.01)) {
                return -9999.0; // invalid
            }
        } else if ((temp < -45.0) || (temp > 100)) {
            return -9999.0; // invalid
        }

        // Above 60 without ice, a base-10 form with its own constants replaces the exponential; 60
        // itself still takes the exp branch.
        if (!iceFlag && temp > 60) {
            return 6.11 * Math.pow(10.0, (7.48 * temp) / (237 + temp));
        }
        return 6.11 * Math.exp((a * temp) / (b + temp));
    }

    /**
     * For RRR_INCH, millimetres are divided by 25.4, so 12.7 becomes 0.5. The sentinel and NaN
     * come back unchanged.
     */
    public static float getPrec(float prec, final int unit) {
        if ((prec > INVALID_VALUE) && !Float.isNaN(prec)) {
            switch (unit) {
                case RRR_INCH:
                    prec *= 1 / 25.4f;
                    break;
                case RRR_MM:
                default:
                    break;
            }
        }
        return prec;
    }

    public static String getPrecProbString(final float probability) {
        // Anything above -9 prints as whole percent, e.g. 42.6 gives "43%"; -9999 and NaN give
        // NOT_AVAILABLE.
        return ((probability > -9) && !Float.isNaN(probability)) ? String.format(
                Locale.ENGLISH, "%1.0f%%", probability) : NOT_AVAILABLE;
    }

    public static String getPrecString(final float prec, final int unit) {
        String out = NOT_AVAILABLE;
        // An exact zero is caught first, so it prints "0" in every unit instead of "0.0" or
        // "0.000".
        if (prec == 0) {
            out = "0";
        } else if ((prec > INVALID_VALUE) && !Float.isNaN(prec)) {
            switch (unit) {
                case RRR_INCH:
                    final float inch = prec * (1 / 25.4f);
                    // A positive amount under 0.001 in prints as "<0.001"; for example, 0.02 mm is
                    // about 0.0008 in.
                    if ((inch > 0) && (inch < .001)) {
                        out = String.format(Locale.ENGLISH, "<%.3f", .001);
                    } else {
                        out = String.format(Locale.ENGLISH, "%.3f", inch);
                    }
                    break;
                case RRR_MM:
                default:
                    // A positive amount under 0.1 mm, e.g. 0.04, prints as "<0.1".
                    if ((prec > 0) && (prec < 0.1)) {
                        out = String.format(Locale.ENGLISH, "<%.1f", 0.1);
                    } else {
                        out = String.format(Locale.ENGLISH, "%.1f", prec);
                    }
                    break;
            }
        }
        return out;
    }

    /**
     * For 1013.25 hPa, dividing by 33.86389 gives about 29.92 inHg, and multiplying by 0.750062
     * gives 760.0 Torr.
     */
    public static float getPressure(float pressure, final int unit) {
        if ((pressure == INVALID_VALUE) || Float.isNaN(pressure)) {
            return Float.NaN;
        }
        switch (unit) {
            case PRESSURE_INHG:
                pressure /= 33.86389;
                break;
            case PRESSURE_TORR:
                pressure *= .75006168270417;
                break;
            case PRESSURE_HPA:
            default:
                break;
        }
        return pressure;
    }

    /**
     * Uses the same factors as getPressure, then formats: 1013.25 gives "1013" hPa, "29.9" inHg or
     * "760.0" Torr.
     */
    public static String getPressureString(final float pressure, final int unit) {
        String out = NOT_AVAILABLE;
        if ((pressure == INVALID_VALUE) || Float.isNaN(pressure)) {
            return NOT_AVAILABLE;
        }
        switch (unit) {
            case PRESSURE_HPA:
                out = String.format(Locale.ENGLISH, "%1.0f", pressure);
                break;
            case PRESSURE_INHG:
                out = String.format(Locale.ENGLISH, "%1.1f", pressure / 33.86389);
                break;
            case PRESSURE_TORR:
                out = String.format(Locale.ENGLISH, "%1.1f", pressure * .75006168270417);
                break;
            default:
                out = String.format(Locale.ENGLISH, "%1.0f", pressure);
        }
        return out;
    }

    /**
     * Percent is the ratio e_vap(dew)/e_vap(temp) × 100, capped at 100. Equal temp and dew give
     * 100; dew 0 with temp 20 gives 6.11/23.3, about 26.
     */
    public static double getRelHumidity(final float temp, final float dew) {
        Boolean iceFlag = false;

        double humidity = 100;
        // A dew point below -45 makes both calls use the ice coefficients, so the temperature must
        // then also lie within -65..0.01, or the result is -9999.
        if (dew < -45.0) {
            iceFlag = true;
        }
        final double e_dew = e_vap(dew, iceFlag);
        final double e_t = e_vap(temp, iceFlag);

        // A -9999 from either call is passed on as -9999, which getRelHumidityString treats as
        // missing through its >= 0 test.
        if ((e_dew < -9998) || (e_t < -9998)) {
            humidity = -9999;
        } else {
            humidity = (e_dew / e_t) * 100;
        }
        if ((100 != 0) && (humidity > 100)) {
            humidity = 100;
        }
        return humidity;
    }

    public static String getRelHumidityString(final float temp, final float dew,
                                              final boolean itemHeader) {
        final double relHumidity = getRelHumidity(temp, dew);
        // With itemHeader set, a percent sign is appended; both forms round to a whole number,
        // e.g. 26.2 gives "26%" or "26".
        return (relHumidity >= 0) ? (itemHeader ? String.format(Locale.ENGLISH, "%2.0f%%",
                relHumidity)
                : String.format(Locale.ENGLISH, "%2.0f", relHumidity)) : NOT_AVAILABLE;
    }

    public static String getSunString(final float val, final int type) {
        if ((((int) val == -9999) || Float.isNaN(val))) {
            return NOT_AVAILABLE;
        }

        // Hours and minutes share the same whole-number format; any other type code yields
        // NOT_AVAILABLE.
        if (type == SUN_H) {
            return String.format(Locale.ENGLISH, "%1.0f", val);
        }

        if (type == SUN_MIN) {
            return String.format(Locale.ENGLISH, "%1.0f", val);
        }
        return NOT_AVAILABLE;
    }

    /**
     * TEMP_F applies t·9/5+32, so 20 becomes 68 and -40 stays -40.
     */
    public static float getTemp(float temp, final int unit) {
        if (((int) temp == -9999) || Float.isNaN(temp)) {
            return Float.NaN;
        }
        switch (unit) {
            case TEMP_F:
                temp = (temp * 9f / 5f) + 32f;
                break;
            case TEMP_C:
            default:
                break;
        }

        return temp;
    }

    public static String getTempString(final float temp, final int unit) {
        String str = NOT_AVAILABLE;
        if (((int) temp == -9999) || Float.isNaN(temp)) {
            return str;
        }
        // new BigDecimal throws NumberFormatException for NaN or an infinite double; in that case
        // the catch leaves str as NOT_AVAILABLE.
        try {
            double d = getTemp(temp, unit);
            BigDecimal bigDecimal = new BigDecimal(d);
            // HALF_UP rounds halves away from zero, so 20.5 gives "21" and -0.5 gives "-1".
            BigDecimal round = bigDecimal.setScale(0, RoundingMode.HALF_UP);
            str = String.format(Locale.ENGLISH, "%s",
                    completedValueFormatter.format(round.doubleValue()));
        } catch (NumberFormatException e) {
            // we will return a standard string
        }
        return str;
    }

    /**
     * uvmax is truncated to an int. A different, non-NaN uvmin gives a range, e.g. max 7.8 and min
     * 3.2 give "3-7". A maximum of 0 or below gives NOT_AVAILABLE.
     */
    public static String getUvIndexString(final float uvmax, final float uvmin) {
        String out = NOT_AVAILABLE;
        if ((uvmax <= 0) || Float.isNaN(uvmax)) {
            return out;
        }
        out = "" + (int) uvmax;
        if ((uvmax != uvmin) && !Float.isNaN(uvmin)) {
            out = "" + (int) uvmin + '-' + (int) uvmax;
        }
        return out;
    }

    /**
     * The input is in knots, and WIND_KN passes it through unchanged: 10 kn gives 18.52 km/h,
     * about 11.5 mph or 5.2 m/s. The guard compares the int-truncated value, so -0.5 passes it.
     */
    public static float getWind(float windspeed, final int unit) {
        if (((int) windspeed < 0) || Float.isNaN(windspeed)) {
            return Float.NaN;
        }

        switch (unit) {
            case WIND_MS:
                windspeed *= .52;
                break;
            case WIND_MPH:
                windspeed *= 1.15077945;
                break;
            case WIND_KMH:
                windspeed *= 1.852;
                break;
            case WIND_BFT:
                // Beaufort bands are applied to the knot value; 12 kn falls in the <=16 band and
                // gives force 4.
                if (windspeed < 0) {
                    // Only a value between -1 and 0 reaches this branch, since it passes the
                    // truncating guard above.
                    windspeed = INVALID_VALUE;
                } else if (windspeed < 1) {
                    windspeed = 0; // F0
                } else if (windspeed <= 3) {
                    windspeed = 1; // F1
                } else if (windspeed <= 6) {
                    windspeed = 2; // F2
                } else if (windspeed <= 10) {
                    windspeed = 3; // F3
                } else if (windspeed <= 16) {
                    windspeed = 4; // F4
                } else if (windspeed <= 21) {
                    windspeed = 5; // F5
                } else if (windspeed <= 27) {
                    windspeed = 6; // F6
                } else if (windspeed <= 33) {
                    windspeed = 7; // F7
                } else if (windspeed <= 40) {
                    windspeed = 8; // F8
                } else if (windspeed <= 47) {
                    windspeed = 9; // F9
                } else if (windspeed <= 55) {
                    windspeed = 10; // F10
                } else if (windspeed <= 63) {
                    windspeed = 11; // F11
                } else if (windspeed > 63) {
                    windspeed = 12; // F12
                } else {
                    windspeed = INVALID_VALUE;
                }
                break;
            case WIND_KN:
            default:
                break;
        }
        return windspeed;
    }

    public static String getWindString(final float windspeed, final int unit) {
        String speed = NOT_AVAILABLE;

        if (((int) windspeed < 0) || Float.isNaN(windspeed)) {
            return speed;
        }

        // The converted value is printed as a whole number: 25 kn gives "46" for km/h, or force
        // "6" for WIND_BFT.
        final double val = getWind(windspeed, unit);

        return String.format(Locale.ENGLISH, "%1.0f", val);
    }

    /**
     * Blends two estimates in °C: windchill(temp, wind) and a dew-point term temp + 5·(e_vap(dew)
     * − 10)/9. Below 0 only the wind estimate is kept. From 0 up to 31 the two are mixed by
     * temp/30, and from 31 on only the dew-point term is used. Wind is in knots, and getTemp
     * converts the result to the requested unit.
     */
    public static float getWindchill(final float temp, final float wind, final float dew,
                                     final int unit) {
        double d = -9999;
        if ((temp == INVALID_VALUE) || (dew == INVALID_VALUE) || (wind == INVALID_VALUE)) {
            return Float.NaN;
        }

        // windchill returns temp itself above 10 °C or at ≤ 2 km/h, so the blend then mixes temp
        // with the dew-point term; with dew 0 that term is temp − 2.16.
        d = windchill(temp, wind);
        // Calc from dew point
        final double tHumchill = temp + ((5 * (e_vap(dew, false) - 10)) / 9);
        // Taking care of extreme situations (typically low
        // temperature)

        if (temp < 0) {
            // Nothing to do
        } else if ((temp >= 0) && (temp < 31)) {
            // At 15 °C each estimate weighs one half; at 30 the dew-point term has weight 1.
            d = ((temp / 30) * tHumchill) + (((30 - temp) / 30) * d);
        } else {
            d = tHumchill;
        }

        return getTemp((float) d, unit);
    }

    /**
     * Same calculation as getWindchill on doubles, but getTempString rounds the result to a whole
     * degree in the requested unit.
     */
    public static String getWindchillString(double temp, final double wind, final double dew,
                                            final int unit) {
        double d = -9999;
        if ((temp == -9999) || (dew == -9999) || (wind == -9999)) {
            return NOT_AVAILABLE;
        }

        d = windchill(temp, wind);
        // Calc from dew point
        final double tHumchill = temp + ((5 * (e_vap(dew, false) - 10)) / 9);
        // Taking care of extreme situations (typically low
        // temperature)

        if (temp < 0) {
            // Nothing to do
        } else if ((temp >= 0) && (temp < 31)) {
            d = ((temp / 30) * tHumchill) + (((30 - temp) / 30) * d);
        } else {
            d = tHumchill;
        }

        return getTempString((float) d, unit);
    }

    /**
     * Approximates a^b by scaling the high 32 bits of a's IEEE 754 bit pattern about a fixed
     * offset and zeroing the low 32 bits. For example, b = 1 returns a with its low 32 bits
     * cleared.
     */
    public static double pow(final double a, final double b) {
        // Fast approximation working on the high 32 bits of the double
        int tmp = (int) (Double.doubleToLongBits(a) >> 32);
        final int tmp2 = (int) (b * (tmp - 1072632447) + 1072632447);
        return Double.longBitsToDouble(((long) tmp2) << 32);
    }

    @Deprecated
    public static String precUnit(final int unit) {
        switch (unit) {
            case RRR_INCH:
                return "in";
            case RRR_MM:
                return "mm";
            default:
                return "mm";
        }
    }

    public static String pressureUnit(final int unit) {
        switch (unit) {
            case PRESSURE_HPA:
                return "hPa";
            case PRESSURE_INHG:
                return "inHg";
            case PRESSURE_TORR:
                return "Torr";
            default:
                return "hPa";
        }
    }

    /**
     * Clamps an index into 0..values-1, e.g. 7 with 5 values gives 4 and -3 gives 0. For values of
     * 0 it returns 0, which is still no valid index into an empty list.
     */
    public static int safeBound(int i, final int values) {
        if (values == 0) {
            return 0;
        }
        if (i >= values) {
            i = values - 1;
        } else if (i < 0) {
            i = 0;
        }
        return i;
    }

    public static String tempUnit(final int unit) {
        switch (unit) {
            case TEMP_C:
                return"\u00B0C";
            case TEMP_F:
                return"\u00B0F";
            default:
                return"\u00B0C";
        }
    }

    /**
     * Runs getWindchill in °C for -30..49 °C and winds 0..105 kn in steps of 5 with dew point 0,
     * logging "Error!" for each pair whose result exceeds the air temperature.
     */
    public static void testUnit() {
        int temp, wind;
        for (temp = -30; temp < 50; ++temp) {
            for (wind = 0; wind < 110; wind += 5) {
                if (getWindchill(temp, wind, 0, TEMP_C) > temp) {
                    LogUtil.logVerbose(TAG, "Error!");
                }
            }
        }
    }

    @Deprecated
    public static String windUnit(final int unit) {
        switch (unit) {
            case WIND_KMH:
                return "km/h";
            case WIND_MS:
                return "m/s";
            case WIND_KN:
                return "kn";
            case WIND_MPH:
                return "mpH";
            case WIND_BFT:
                return "Bft";
            default:
                return "kn";
        }
    }

    /**
     * w is in knots and goes through getWind to km/h first. For example, t = -10 at 10 kn (18.52
     * km/h) gives roughly -17.5 with exact powers; the approximate pow shifts this slightly.
     */
    private static double windchill(final double t, final double w) {
        final double w_kmh = getWind((float) w, WIND_KMH);
        // check amplitude
        if ((w_kmh <= 2) || (t > 10)) {
            return t;
        }
        // Canada / USA
        return 13.12 + (0.6215 * t) - (11.37 * pow(w_kmh, 0.16)) + (0.3965 * t * pow(w_kmh, 0.16));
    }
}
