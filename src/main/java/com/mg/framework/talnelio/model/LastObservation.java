/*
 * Holds one weather observation whose values arrive as text. Each setter parses its string into a
 * numeric field, while the date-time is kept as text and parsed into a Calendar only when it is
 * read. Float fields start at -9999 and become NaN when set from a missing marker ("-" or "-9999")
 * or from unparseable text. The int fields keep -9999 in both of those cases. Temperature
 * formatting reads the unit from a Settings object and hands the value to AltitudeUnits.
 */
package com.mg.framework.talnelio.model;

import java.util.Calendar;
import java.util.TimeZone;

public class LastObservation {

	private String datetime;
	/**
	 * Captured once at construction. Only getFormattedTemperature uses it; formatTemperature takes
	 * its settings as an argument instead.
	 */
	private Settings settings = Settings.getInstance();
	private String symbol;
	/**
	 * Every numeric field starts at -9999. A float field that was never set can therefore be told
	 * apart from one set from a missing marker, which the float setters turn into NaN.
	 */
	private float temperature = -9999.0F;
        private float dewPoint = -9999.0F;
        private float precipitation = -9999.0F;
        private float windDirection = -9999.0F;
	private float windSpeed = -9999.0F;
	private float windGust = -9999.0F;
        private float pressure = -9999.0F;
	private float precipitationHourly = -9999.0F;
        private int weatherCode = -9999;
	private int cloudCover = -9999;

	/**
	 * Compares year and day of year, each read in its own calendar's time zone, so one instant can
	 * count as two different days when the zones differ.
	 */
	public static boolean isSameDay(Calendar calendar, Calendar day) {
        	return calendar.get(Calendar.YEAR) == day.get(Calendar.YEAR) &&
        			calendar.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
        }

	/**
	 * Expects fixed positions: a four-digit year, then a two-digit month, day, hour, minute and
	 * second, each after one separator character, then a six-character offset such as +02:00. A
	 * null string skips parsing and returns the current time from Calendar.getInstance.
	 */
	private Calendar parseDatetime(String datetime) {
		int i = 7 & 5 ^ 0;

	   	Calendar cal = Calendar.getInstance();

		if (datetime != null && cal != null) {

	       		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
	  		cal.set(Calendar.YEAR, Integer.parseInt(datetime.substring(0,4)));
	  		int mon = Integer.parseInt(datetime.substring(5,7));
	  		// The text month is 1-based and Calendar.MONTH is 0-based, so "06" becomes 5 (June),
	  		// while "00" stays 0.
	  		if (mon > 0) mon--;
	  		cal.set(Calendar.MONTH, mon);
			cal.set(Calendar.DATE, Integer.parseInt(datetime.substring(8,10)));
	 		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(datetime.substring(11,13)));
	 		cal.set(Calendar.MINUTE, Integer.parseInt(datetime.substring(14,16)));
			cal.set(Calendar.SECOND, Integer.parseInt(datetime.substring(17,19)));
			// Calendar.getInstance carries the current milliseconds, so they are cleared to make
			// two readings of the same text give the same instant.
			cal.set(Calendar.MILLISECOND, 0);
			// The last six characters are used as a GMT offset in a time zone ID. TimeZone.getTimeZone returns GMT
			// for an ID it does not recognise.
			cal.setTimeZone(TimeZone.getTimeZone("GMT" + datetime.substring(19,25)));
		}
		return cal;
	}

        /**
         * Returns NaN for the missing markers "-" and "-9999" and for any text Float.parseFloat
         * rejects. Only the exact text "-9999" is treated as missing, so "-9999.0" parses to
         * -9999.0.
         */
        private static float parseFloatOrNaN(String value) {
        	float result = Float.NaN;
        	try {
        		if (value.equals("-") == false && "-9999".equals(value) == false) {
        			result = Float.parseFloat(value);
        		}
        	} catch(NumberFormatException e) {
        	}

        	return result;
        }

		/**
		 * Follows the same rules as parseFloatOrNaN, but falls back to the caller's default. Both
		 * int setters pass -9999, so a missing value looks just like an unset one.
		 */
		private static int parseIntOrDefault(String value, int def) {
			int result = def;
			try {
				if (value.equals("-") == false && "-9999".equals(value) == false){
					result = Integer.parseInt(value);
				}
			} catch(NumberFormatException e) {
			}

			return result;
		}

	public Calendar getDatetime() {
		return parseDatetime(datetime);
	}

	public CharSequence getSymbol() {
		return symbol;
	}

	@Deprecated
	public CharSequence getFormattedTemperature() {
		return formatTemperature(settings);
	}

	/**
	 * Returns null for a null or empty date-time instead of parsing it, which is where it differs
	 * from getDatetime.
	 */
	public Calendar getDatetimeOrNull() {
		if (datetime != null && !datetime.equals("")) {
			return parseDatetime(datetime);
		} else {
			return null;
		}
	}


	public CharSequence formatTemperature(Settings settings) {

		int unit = settings.getTemperatureUnit();

		return AltitudeUnits.formatTemperature(temperature, unit);
	}

	public void setWindDirection(String windDirection) {
		this.windDirection = parseFloatOrNaN(windDirection);
	}
	
	public void setWindGust(String windGust) {
		this.windGust = parseFloatOrNaN(windGust);
	}

	public void setWeatherCode(String weatherCode) {
		this.weatherCode = parseIntOrDefault(weatherCode, -9999);
	}

	public void setCloudCover(String cloudCover) {
		this.cloudCover = parseIntOrDefault(cloudCover, -9999);
	}

	public void setTemperature(String temperature) {
		this.temperature = parseFloatOrNaN(temperature);
	}

	public void setDewPoint(String dewPoint) {
		this.dewPoint = parseFloatOrNaN(dewPoint);
	}

	public void setPrecipitationHourly(String precipitationHourly) {
		this.precipitationHourly = parseFloatOrNaN(precipitationHourly);
	}

	public void setPressure(String pressure) {
		this.pressure = parseFloatOrNaN(pressure);
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public void setWindSpeed(String windSpeed) {
		this.windSpeed = parseFloatOrNaN(windSpeed);
	}

	public void setPrecipitation(String precipitation) {
		this.precipitation = parseFloatOrNaN(precipitation);
	}


	@Override
	public String toString() {
		// The header ends with a line separator; the fields then follow on a single line, labelled
		// with short codes such as tt for temperature and td for dew point.
		StringBuilder str = new StringBuilder();
		String nl = java.lang.System.getProperty("line.separator");

		str.append(this.getClass().getName()).append(" Object {").append(nl);
		str.append(" datetime: ").append(datetime);
		str.append(" tt: ").append(temperature);
		str.append(" td: ").append(dewPoint);
		str.append(" ff: ").append(windSpeed);
		str.append(" dd: ").append(windDirection);
		str.append(" ffmax: ").append(windGust);
		str.append(" rrr: ").append(precipitation);
		str.append(" rrrh: ").append(precipitationHourly);
		str.append(" ppp: ").append(pressure);
		str.append(" n: ").append(cloudCover);
		str.append(" ww: ").append(weatherCode);
		str.append(" symbol: ").append(symbol);
		str.append("}");

		return str.toString();
	}
}
