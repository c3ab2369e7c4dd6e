/*
 * Converts raw weather readings into display values, text and unit labels chosen by an int metric
 * code. The convert methods check for a sentinel or NaN before applying a fixed factor per code.
 * Every format method returns "-" for such input and otherwise formats the converted value with a
 * fixed pattern. Speeds pass through unchanged for WIND_KN, the Beaufort code routes through
 * toBeaufort, and no instance state exists.
 */
package com.mg.framework.talnelio.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class AltitudeUnits {

	private static final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
	
	
	/**
	 * Maps a value to a band from 0 to 12 by upper-inclusive thresholds, so 5.0 falls in 3 < v ≤ 6
	 * and yields 2, and exactly 63.0 still yields 11. Negative input returns -9999, and NaN fails
	 * every comparison and so also keeps the initial -9999.
	 */
	private static double toBeaufort(float p_fMs) {
		double nResult = -9999;

		if (p_fMs < 0) {

			// 9999 = Errorcode
			nResult = -9999;

		} else if (p_fMs < 1.0f) {

			nResult = 0;

		} else if (p_fMs <= 3.0f) {

			nResult = 1;

		} else if (p_fMs <= 6.0f) {

			nResult = 2;

		} else if (p_fMs <= 10.0f) {

			nResult = 3;

		} else if (p_fMs <= 16.0f) {

			nResult = 4;

		} else if (p_fMs <= 21.0f) {

			nResult = 5;

		} else if (p_fMs <= 27.0f) {

			nResult = 6;

		} else if (p_fMs <= 33.0f) {

			nResult = 7;

		} else if (p_fMs <= 40.0f) {

			nResult = 8;

		} else if (p_fMs <= 47.0f) {

			nResult = 9;

		} else if (p_fMs <= 55.0f) {

			nResult = 10;

		} else if (p_fMs <= 63.0f) {

			nResult = 11;

		} else if (p_fMs > 63.0f) {

			nResult = 12;
		}

		return nResult;
	}

	public static String formatPressure(float value, int metric) {
		String sResult="-";

		// Both the sentinel and NaN give "-". Otherwise 1013.25 prints "1013" for hPa, 1013.25 /
		// 33.86389 ≈ 29.92 prints "29.9" for inHg, and 1013.25 × 0.75006 ≈ 760.0 prints "760.0"
		// for Torr.
		if (value != Converter.INVALID_VALUE && !Float.isNaN(value)) {
			switch (metric) {
			// default sits above the first case, so any unknown code falls through into it;
			// pressureUnit, temperatureUnit, windSpeedUnit and precipitationUnit repeat this
			// layout.
			default:
			case Converter.PRESSURE_HPA:
				sResult = String.format(Locale.ENGLISH,"%1.0f", value);
				break;
			case Converter.PRESSURE_INHG:
				sResult = String.format(Locale.ENGLISH,"%1.1f", (value / 33.86389));
				break;
			case Converter.PRESSURE_TORR:
				sResult = String.format(Locale.ENGLISH,"%1.1f", (value * 0.75006168270417));
				break;
			}
		}

		return sResult;
	}

	public static String pressureUnit(int metric) {
		String sMetric = "hPa";
		switch (metric) {
		default:
		case Converter.PRESSURE_HPA:
			sMetric = "hPa";
			break;
		case Converter.PRESSURE_INHG:
			sMetric = "inHg";
			break;
		case Converter.PRESSURE_TORR:
			sMetric = "Torr";
			break;
		}
		return sMetric;
	}

	public static String temperatureUnit(int metric) {
		String sMetric = "°C";
		switch (metric) {
		default:
		case Converter.TEMP_C:
			sMetric = "°C";
			break;
		case Converter.TEMP_F:
			sMetric = "°F";
			break;
		}
		return sMetric;
	}

	@Deprecated
	public static String windSpeedUnit(int metric) {
		String sMetric = "kn";

		switch (metric) {
		default:
		case Converter.WIND_KN:
			sMetric = "kn";
			break;
		case Converter.WIND_KMH:
			sMetric = "km/h";
			break;
		case Converter.WIND_BFT:
			sMetric = "Bft";
			break;
		case Converter.WIND_MS:
			sMetric = "m/s";
			break;
		case Converter.WIND_MPH:
			sMetric = "mpH";
			break;
		}

		return sMetric;
	}

	@Deprecated
	public static String windSpeedUnitShort(int metric) {
		String sMetric = "kn";

		switch (metric) {
		// Reads the literal codes 1 to 3 that convertSpeedAlt also uses; any other code gives an
		// empty label so only the number shows.
		default:
			sMetric = ""; // no symbol, just number
			break;
		case 1:
			sMetric = "m/s";
			break;
		case 2:
			sMetric = "kn";
			break;
		case 3:
			sMetric = "mpH";
			break;
		}

		return sMetric;
	}

	@Deprecated
	public static String precipitationUnit(int metric) {
		String sMetric = "mm";

		switch (metric) {
		default:
		case Converter.RRR_MM:
			sMetric = "mm";
			break;
		case Converter.RRR_INCH:
			sMetric = "in";
			break;
		}

		return sMetric;
	}

	@Deprecated
	public static String altitudeUnit(int metric) {
		String sMetric = "meters";

		switch (metric) {
		// Every code except ALTI_FT yields "m".
		default:
			sMetric = "m";
			break;
		case Converter.ALTI_FT:
			sMetric = "ft";
			break;
		}

		return sMetric;
	}

	public static float convertTemperature(float temperature, int metric) {
		
		float result;

		// The int cast truncates toward zero, so any value above -10000 and at most -9999 counts
		// as the sentinel and becomes NaN.
		if ((int)temperature == -9999 || Float.isNaN(temperature))
			result =  Float.NaN;
		else {
			switch (metric) {
	
			default:
				result = temperature;
				break;
			case Converter.TEMP_F:
				// 9t/5 + 32, so 20 becomes 68; every other code returns the input unchanged.
				result = ((float) 9 * temperature) / (float) 5 + 32;
				break;
			}
		}
			
		return result;
	}

	public static String formatTemperature(float temperature, int metric) {
		String sResult = "-";

		if ((int)temperature == -9999 || Float.isNaN(temperature))
			return sResult;
		else {
			try {
				double value = convertTemperature(temperature, metric);
				// HALF_UP rounds ties away from zero: 37.5 with TEMP_F converts to 99.5 and shows
				// "100", while -0.5 shows "-1". An infinite input makes the BigDecimal constructor
				// throw NumberFormatException, which leaves "-".
				BigDecimal b = new BigDecimal(value).setScale(0, RoundingMode.HALF_UP);
				sResult = String.format(Locale.ENGLISH, "%s", numberFormat.format(b.doubleValue()));
				
			} catch (NumberFormatException ex) {
				// -- use default sResult. -//
			}
		}

		return sResult;
	}

	public static float convertSpeed(float speed, int metric) {
		
		float result;

		// The cast truncates toward zero, so only speeds of -1 or below are rejected; a value such
		// as -0.5 still reaches the switch.
		if ((int)speed < 0  || Float.isNaN(speed))
			result = Float.NaN;
		else {
			switch (metric) {

			default:
			case Converter.WIND_KN:
				result = speed;
				break;
			case Converter.WIND_KMH:
				result = (float) (speed * 1.852);
				break;
			case Converter.WIND_BFT:
				result = (float) toBeaufort(speed);
				break;
			case Converter.WIND_MS:
				result = (float) (speed * 0.52);
				break;
			case Converter.WIND_MPH:
				result = (float) (speed * 1.15077945);
				break;
			}
		}
		
		return result;
	}

	public static String formatSpeed(float speed, int metric) {
		String sResult = "-";

		if ((int)speed < 0  || Float.isNaN(speed))
			return sResult;
		else {
			
			double value = convertSpeed(speed, metric);
			// "%1.0f" rounds half up, so 10 with WIND_KMH becomes 18.52 and prints "19".
			sResult = String.format(Locale.ENGLISH, "%1.0f", value);
		}
		
		return sResult;
	}
	
	/**
	 * Converts a speed to the provided metric and returns the result as float.
	 * @param speed
	 * @param metric
	 * @return float
	 */
	public static float convertSpeedAlt(float speed, int metric) {
		
		float result;

		if ((int)speed < 0  || Float.isNaN(speed))
			result = Float.NaN;
		else {
			switch (metric) {

			default:
			case 2:
				result = speed;
				break;
			case 1:
				result = (float) (speed * 0.52);
				break;
			case 3:
				result = (float) (speed * 1.15);
				break;
			}
		}
		
		return result;
	}
	
	public static String formatSpeedDecimal(float speed, int metric) {
		String sResult = "-";

		if ((int)speed < 0  || Float.isNaN(speed))
			return sResult;
		else {
			
			double value = convertSpeedAlt(speed, metric);
			// "#.##" keeps at most two decimals and drops trailing zeros, so 10 with code 1
			// becomes 5.2 and prints "5.2"; unlike the other formatters this uses the default
			// locale's decimal separator.
			sResult = new DecimalFormat("#.##").format(value);
		}
		
		return sResult;
	}

	public static String formatPrecipitation(float precipitation, int metric) {
		String sResult = "0";

		// Zero is tested first, so it prints "0" for every unit code; the sentinel test covers
		// anything at or below INVALID_VALUE.
		if (precipitation == 0) {
			sResult = "0";
		} else if (precipitation <= Converter.INVALID_VALUE || Float.isNaN(precipitation)) {
			sResult = "-";
		} else {
			
			switch (metric) {
			case Converter.RRR_INCH:
				double inches = precipitation * 0.03937008f;
				// 10 mm becomes about 0.394 and prints "0.394"; a positive result under 0.001,
				// such as from 0.02, prints "<0.001" instead of rounding to zero.
				if (inches > 0 && inches < 0.001)
					sResult = "<0.001";
				else
					sResult = String.format(Locale.ENGLISH, "%.3f", (float) inches);
				break;
			default:
				// A positive value under 0.1 prints "<0.1"; others round to one decimal, so 2.46
				// prints "2.5".
				if (precipitation > 0 && precipitation < 0.1)
					sResult = "<0.1";
				else
					sResult = String.format(Locale.ENGLISH, "%.1f", precipitation);
				break;
			}
		}

		return sResult;
	}

	public static float convertPrecipitation(float precipitation, int metric) {
		// Values at or below INVALID_VALUE and NaN are returned unchanged, so callers still see
		// the sentinel.
		if (precipitation > Converter.INVALID_VALUE && !Float.isNaN(precipitation)) {
			switch (metric) {

			default:
				break;

			case Converter.RRR_INCH:
				precipitation *= 0.03937008f;
				break;
			}
		}
		
		return precipitation;
	}

}
