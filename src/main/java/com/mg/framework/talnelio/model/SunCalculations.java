/*
 * Computes sunrise or sunset for a day and a position with a fixed-coefficient approximation. It
 * returns a GMT calendar on the date's year, month and day. When the sun does not rise or set that
 * day, getSunTime throws SunCalculationException with message "sun" or "nosun". isDayLightAtDate2
 * maps these to true and false, and otherwise tests the date against both times through
 * isDayLightAtDate.
 */
package com.mg.framework.talnelio.model;

import com.mg.framework.talnelio.util.LogUtil;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SunCalculations {

    /**
     * riseOrSet 0 selects sunrise and any other value selects sunset; a null date returns null.
     */
    public static Calendar getSunTime(Calendar date, float longitude, float latitude, int riseOrSet) throws SunCalculationException {
        Calendar sunTime = null;

        if (date == null) {
            sunTime = null;
        } else {
            // Clamping keeps cos(lat) in the hour-angle divisor from reaching zero.
            if (latitude <= -90)
                latitude = -89.9f;
            if (latitude >= 90)
                latitude = 89.9f;
            // offset of the local time zone in hours, always zero here
            double localOffset = 0;
            localOffset = localOffset / (1000 * 60 * 60);


            // Only the day of year enters the calculation; the time of day in date is ignored.
            int doy = date.get(Calendar.DAY_OF_YEAR);
            double radDeg = 0.0174533;
            String type = "sunset";

            switch (riseOrSet) {
                case 0:
                    type = "sunrise";
                    break;
                default:
                    type = "sunset";
                    break;
            }


            // convert longitude and latitude to radians
            double lngHour = longitude * radDeg;
            double lat = radDeg * latitude;


            // local offset as an angle (15 degrees per hour)
            double zOffset = 0.261799 * localOffset;


            // calculate an approximate time
            double t = 0;
            if (type.indexOf("rise") != -1) {
                t = doy + ((1.5708 - lngHour) / 6.28319);
            } else {
                t = doy + ((4.71239 - lngHour) / 6.28319);
            }


            // then calculate the Sun's mean anomaly
            double mean = (0.017202 * t) - 0.0574039;


            // and the Sun's true longitude
            double lon = (Math.sin(2 * mean) * 0.000349066) + 4.93289d + ((0.0334405 * Math.sin(mean)) + mean);


            if (6.28319 == 0.0d) {
                sunTime = null;
            } else {
                // bring the longitude into [0, 2*pi)
                while (lon < 0.0d) {
                    lon = lon + 6.28319;
                }
                while (lon >= 6.28319) {
                    lon = lon - 6.28319;
                }

                // l is the fractional part of lon / 1.5708. When it is exactly zero, lon is nudged
                // by a tiny amount before the sin/cos quotient below.
                double l = (((lon / 1.5708 - (double) ((int) (lon / 1.5708)))));
                if (l == 0.0d) {
                    lon = (lon + 0.00000484814);
                }

                double right = Math.atan2(((Math.sin(lon) / Math.cos(lon)) * 0.91746), 1.0d);


                if (lon > 4.71239) {
                    right = (right + 6.28319);
                } else if (lon > 1.5708) {
                    right = (right + 3.14159);
                }


                // calculate the Sun's declination
                double sinDec = Math.sin(lon) * 0.39782;
                // atan2(x / sqrt(1 - x*x), 1) equals asin(x), so dec is the arcsine of sinDec. The
                // hour angle below uses the same form.
                double dec = Math.atan2(sinDec / Math.sqrt((-sinDec * sinDec) + 1), 1);


                // calculate the Sun's local hour angle
                double cosH = ((-0.0145439 - (Math.sin(dec) * Math.sin(lat))) / (Math.cos(dec) * Math.cos(lat)));


                // A cosH outside [-1, 1] means there is no rise or set this day. Below -1 throws
                // "sun", and above 1 throws "nosun".
                if (Math.abs(cosH) > 1.0d) {
                    if (cosH < -1.0d) {
                        throw new SunCalculationException("sun");
                    } else if (cosH > 1.0d) {
                        throw new SunCalculationException("nosun");
                    }
                    sunTime = null;
                } else {
                    double h = 0.0;
                    if (type.indexOf("rise") != -1) {
                        h = (1.5708 - Math.atan2((cosH / Math.sqrt((-cosH * cosH) + 1)), 1));
                        // For sunrise, the angle is mirrored as 6.28319 - h.
                        h = 6.28319 - h;
                    } else {
                        h = (1.5708 - Math.atan2((cosH / Math.sqrt((-cosH * cosH) + 1)), 1));
                    }

                    // calulate local mean time of rising/setting 
                    double lTmo = h + right - (0.0172028 * t) - 1.73364 - lngHour + zOffset;


                    // calulate local time of rising/setting
                    double lT = 0.0;
                    if (6.28319 == 0.0d) {
                        sunTime = null;
                    } else {
                        while (lTmo < 0) {
                            lTmo = (lTmo + 6.28319);
                        }
                        while (lTmo >= 6.28319) {
                            lTmo = (lTmo - 6.28319);
                        }

                        // lT is read as hours: its whole part is the hour, and its fraction times
                        // 60, plus 0.5 and truncated, is the rounded minute. Example: lT = 5.76
                        // gives hour 5 and minute 46 (45.6 + 0.5 = 46.1).
                        lT = (lTmo * 3.81972);
                        int min = (int) lT;

                        // Day fields are read in date's own zone but set in a GMT calendar, so the
                        // result falls on that calendar day in GMT.
                        int mday = date.get(Calendar.DATE);
                        int mon = date.get(Calendar.MONTH);
                        int year = date.get(Calendar.YEAR);

                        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                        gc.set(year, mon, mday, min, (int) ((lT - min) * 60 + 0.5d), 0);
                        sunTime = gc;
                    }
                }
            }
        }
        return sunTime;
    }

    /**
     * A null date gives null sun times, so isDayLightAtDate returns false. A null exception
     * message is logged and gives true, and any other message gives false.
     */
    public static boolean isDayLightAtDate2(Calendar date, float longitude, float latitude) {
        try {
            Calendar sunrise = getSunTime(date, longitude, latitude, 0);
            Calendar sunset = getSunTime(date, longitude, latitude, 1);

            return isDayLightAtDate(date, sunrise, sunset);

        } catch (SunCalculationException ex) {
            try {
                if (ex.getMessage().equals("sun")) {
                    return true;
                } else if (ex.getMessage().equals("nosun")) {
                    return false;
                }
            } catch (NullPointerException nullp) {
                LogUtil.logError("SunCalculations", ex + " in isDayLightAtDate(Calendar, float, float)");
                return true;
            }
        }
        return false;
    }

    /**
     * The same rule for sun times already known: false when either is missing. A sunset before the
     * sunrise belongs to the next day.
     */
    public static boolean isDayLightAtDate(Calendar date, Calendar sunrise, Calendar sunset) {
        if (sunrise != null && sunset != null) {
            long time = date.getTimeInMillis();
            long rise = sunrise.getTimeInMillis();
            long set = sunset.getTimeInMillis();
            // Bounds are exclusive, so a time equal to sunrise or sunset is not daylight. Example:
            // rise 06:00, set 18:00 and time 12:00 give true.
            if (rise < set) {
                return time > rise && time < set;
            } else if (time >= set) {
                // When sunset comes before sunrise, from sunset on it is moved one day later.
                // Example: with rise 20:00 and set 04:00, 22:00 gives true and 10:00 gives false.
                set += 24 * 60 * 60 * 1000;
                return time > rise && time < set;
            }
            // A time before the earlier sunset counts as daylight, such as 02:00 in the example
            // above.
            return true;
        }
        return false;
    }

    public static class SunCalculationException extends Exception {

        public SunCalculationException(String message) {
            super(message);
        }
    }
}
