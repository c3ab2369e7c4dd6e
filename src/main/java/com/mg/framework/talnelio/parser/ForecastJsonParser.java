/*
 * Streams a weather JSON document into one Forecast object for a given location. parse reads the
 * top-level object and hands the "obs" member to parseObs, which passes "lastObs" to parseLastObs,
 * and the "forecast" member to parseForecast. parseForecast creates fresh days, hours or intervals
 * lists in the shared fields, then calls the collection and item methods, which append to those
 * fields. Each list is stored on fc once its array has been read. The date formatters are built
 * once in the constructor and shared by every item parsed.
 */
package com.mg.framework.talnelio.parser;

import android.annotation.SuppressLint;
import android.util.JsonReader;

import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.WeatherDay;
import com.mg.framework.talnelio.model.WeatherHour;
import com.mg.framework.talnelio.model.WeatherInterval;
import com.mg.framework.talnelio.model.WeatherLastObservation;
import com.mg.framework.talnelio.plattform.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("NewApi")
public class ForecastJsonParser implements BaseParser {

	/**
	 * Created in the constructor and filled during parse; parse sets it to null when a day list
	 * was read but held no entries.
	 */
	private Forecast fc;
	/**
	 * parseForecast replaces each of these lists whenever its key appears, and the per-item
	 * methods append to whichever list is current, so a later "days" or "day" key overwrites an
	 * earlier one on fc.
	 */
	private List<WeatherDay> days;
	private List<WeatherHour> hours;
	private List<WeatherInterval> intervals;
	/**
	 * Created once and handed to every WeatherDay, so all days receive the same Calendar instance.
	 */
	private Calendar aDate;
	private final TimeZone utc;
	/**
	 * Built by the model classes' factories and passed into each WeatherDay or WeatherHour for
	 * their date handling.
	 */
	private SimpleDateFormat df, dfl, sdf;
	private final SimpleDateFormat df3339;
	private final boolean DEBUG = false;

	static final String TAG = "ForecastJsonParser";

	/**
	 * Days start as null so that parse can tell "no day key seen" (null) apart from "day array
	 * present but empty".
	 */
	public ForecastJsonParser(Location location, Object data) {
		fc = new Forecast();
		fc.setLocation(location);
		fc.setDays(null);
		fc.setData(data);
		utc = TimeZone.getTimeZone("GMT");
		aDate = Calendar.getInstance();
		df = WeatherHour.DateFormatFactory();
		dfl = WeatherHour.DateLongFormatFactory();
		sdf = WeatherDay.DayFormatFactory();

		// Minute precision with a literal Z suffix; the zone is set to GMT so that the literal Z
		// matches the formatted clock time.
		df3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		df3339.setTimeZone(utc);
	}

	/**
	 * Returns the partly or fully filled Forecast, or null when a day list was read but is empty;
	 * read errors are logged instead of thrown.
	 */
	@Override
	public Object parse(InputStream is) {
		JsonReader reader = null;
		try {
			reader = new JsonReader(new BufferedReader(new InputStreamReader(is, "UTF-8")));
			// Lenient mode lets the reader accept JSON that strict parsing would reject, such as
			// unquoted names.
			reader.setLenient(true);
			// A top-level value that is not an object throws IllegalStateException, which the
			// handler below logs, and fc is still returned.
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("obs")) {
					parseObs(reader);
				} else if (name.equals("forecast")) {
					parseForecast(reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// After an IOException, whatever was parsed before the failure stays in fc and is
			// returned.
			Log.e(TAG, "IOException " + e.getMessage());
		} catch (IllegalStateException e) {
			// JsonReader throws this when a token has the wrong type, for example a null or an
			// object where nextString expects a string.
			Log.e(TAG, "IllegalStateException " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException " + e.getMessage());
				}
			}
		}
		// A null day list, meaning neither "days" nor "day" appeared, is returned unchanged; only
		// an empty array turns the result into null.
		if (fc != null && fc.getDays() != null) {
			if (fc.getDays().length == 0) {
				fc = null;
			}
		}
		return fc;
	}

	/**
	 * Reads one day object into a new WeatherDay and appends it to days. Each recognised key is
	 * read with nextString, which also accepts JSON numbers as their text.
	 */
	void parseDay(JsonReader reader) throws IOException {
		String name;
		reader.beginObject();
		WeatherDay day = new WeatherDay(aDate, sdf);
		while (reader.hasNext()) {
			name = reader.nextName();
			// The switch on the first character narrows the comparisons; it assumes keys are
			// non-empty, because charAt(0) throws on an empty key.
			switch (name.charAt(0)) {
			case 't':
				if (name.equals("tx")) {
					day.setTx(reader.nextString());
				} else if (name.equals("tn")) {
					day.setTn(reader.nextString());
				} else if (name.equals("timezone")) {
					day.setTimezone(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 'p':
				if (name.equals("prrr_n")) {
					day.setPrrrNight(reader.nextString());
				} else if (name.equals("prrr")) {
					day.setPrrr(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 'f':
				if (name.equals("ff")) {
					day.setFf(reader.nextString());
				} else if (name.equals("ffg")) {
					day.setFfmax(reader.nextString());
				} else if (name.equals("ffmax")) {
					day.setFfmax(reader.nextString());
				} else if (name.equals("ff_n")) {
					day.setFfNight(reader.nextString());
				} else if (name.equals("ffg_n")) {
					day.setFfmaxNight(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 'r':
				if (name.equals("rrr_n")) {
					day.setRrrNight(reader.nextString());
				} else if (name.equals("rrr")) {
					day.setRrr(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 'd':
				if (name.equals("date")) {
					day.setDatestring(reader.nextString());
				} else if (name.equals("dd")) {
					day.setDd(reader.nextString());
				} else if (name.equals("dd_n")) {
					day.setDdNight(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 'n':
				// As in the other cases, an unmatched name starting with 'n' skips its value.
				if (name.equals("n_n")) {
					day.setNNight(reader.nextString());
				} else if (name.equals("n")) {
					day.setN(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 'w':
				if (name.equals("ww_n")) {
					day.setWwNight(reader.nextString());
				} else if (name.equals("ww")) {
					day.setWw(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 'u':
				if (name.equals("uvi")) {
					day.setUvi(reader.nextString());
				} else if (name.equals("uvic")) {
					day.setUvic(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 's':
				if (name.equals("symbol")) {
					day.setSymbol(reader.nextString());
				} else if (name.equals("symbol_n")) {
					day.setSymbolNight(reader.nextString());
				} else if (name.equals("sun")) {
					day.setSun(reader.nextString());
				} else if (name.equals("sunrise")) {
					// Sunrise and sunset arrive as epoch seconds and are stored as GMT minute
					// strings produced by df3339.
					day.setSunrise(toRfc3339String(df3339, reader.nextString()));
				} else if (name.equals("sunset")) {
					day.setSunset(toRfc3339String(df3339, reader.nextString()));
				} else {
					reader.skipValue();
				}
				break;
			default:
				reader.skipValue();
				break;
			}
		}
		if (days != null) {
			days.add(day);
		} else {
			Log.e(TAG, "no day array to add !");
		}
		reader.endObject();
	}

	/**
	 * Expects an object that wraps the day array under the key "day"; any other member is skipped.
	 */
	void parseDays(JsonReader reader) throws IOException {
		String name;
		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals("day")) {
				reader.beginArray();
				while (reader.hasNext()) {
					parseDay(reader);
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	void parseForecast(JsonReader reader) throws IOException {
		String name;
		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals("days")) {
				// A new list is created before parsing so that parseDay appends to it instead of
				// to a list from an earlier key.
				days = new ArrayList<WeatherDay>();
				parseDays(reader);
				fc.setDays(days);
			} else if (name.equals("day")) {
				// Same as the "days" branch, but here the day array appears directly under "day"
				// without a wrapping object.
				days = new ArrayList<WeatherDay>();
				reader.beginArray();
				while (reader.hasNext()) {
					parseDay(reader);
				}
				reader.endArray();
				fc.setDays(days);
			} else if (name.equals("hours")) {
				hours = new ArrayList<WeatherHour>();
				parseHours(reader);
				fc.setHours(hours);
			} else if (name.equals("intervals")) {
				intervals = new ArrayList<WeatherInterval>();
				parseIntervals(reader);
				fc.setIntervals(intervals);
			} else if (name.equals("stationId")) {
				reader.skipValue();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	void parseHour(JsonReader reader) throws IOException {
		String name;
		reader.beginObject();
		// Only the hour formatters are supplied; the other constructor arguments are null.
		WeatherHour whour = new WeatherHour(null, df, dfl, null);
		while (reader.hasNext()) {
			name = reader.nextName();
			switch (name.charAt(0)) {
			// Unmatched names skip their value in every case.
			case 'n':
				if (name.equals("n")) {
					whour.setN(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 's':
				if (name.equals("sun")) {
					whour.setSun(reader.nextString());
				} else if (name.equals("symbol")) {
					whour.setSymbol(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 'r':
				if (name.equals("rrr")) {
					whour.setRrr(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 'd':
				if (name.equals("dd")) {
					whour.setDd(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 'w':
				if (name.equals("ww")) {
					whour.setWw(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 't':
				// Only the second character is checked, so any name starting "tt", "td" or "ti" is
				// taken as temperature, dew point or time. A bare "t" or another second letter
				// skips the value.
				if (name.length() > 1) {
					switch (name.charAt(1)) {
					case 't':
						whour.setTt(reader.nextString());
						break;
					case 'd':
						whour.setTd(reader.nextString());
						break;
					case 'i':
						whour.setTime(reader.nextString());
						break;
					default:
						reader.skipValue();
						break;
					}
				} else {
					reader.skipValue();
				}
				break;
			case 'f':
				if (name.equals("ff")) {
					whour.setFf(reader.nextString());
				} else if (name.equals("ffg")) {
					// "ffg" maps to the maximum wind value, as it does for days.
					whour.setFfmax(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			case 'i':
				if (name.equals("interval"))
					whour.setInterval(reader.nextString());
				else
					reader.skipValue();
				break;
			case 'p':
				if (name.equals("prrr")) {
					whour.setPrrr(reader.nextString());
				} else if (name.equals("ppp")) {
					whour.setPpp(reader.nextString());
				} else {
					reader.skipValue();
				}
				break;
			default:
				reader.skipValue();
				break;
			}
		}
		// Relies on parseForecast having created hours before parseHours runs.
		if (hours != null)
			hours.add(whour);
		reader.endObject();
	}

	void parseHours(JsonReader reader) throws IOException {
		String name;
		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals("hour")) {
				reader.beginArray();
				while (reader.hasNext()) {
					parseHour(reader);
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Reads one interval object into a new WeatherInterval and appends it to intervals;
	 * unrecognised keys are skipped.
	 */
	void parseInterval(JsonReader reader) throws IOException {
		String name;
		reader.beginObject();
		WeatherInterval winterval = new WeatherInterval();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals("datetime")) {
				winterval.setDateTime(reader.nextString());
			} else if (name.equals("tt")) {
				winterval.setTt(reader.nextString());
			} else if (name.equals("interval")) {
				winterval.setInterval(reader.nextString());
			} else if (name.equals("tt")) {
				winterval.setTt(reader.nextString());
			} else if (name.equals("n")) {
				winterval.setN(reader.nextString());
			} else if (name.equals("ww")) {
				winterval.setWw(reader.nextString());
			} else if (name.equals("dd")) {
				winterval.setDd(reader.nextString());
			} else if (name.equals("ff")) {
				winterval.setFf(reader.nextString());
			} else if (name.equals("prrr")) {
				winterval.setPrrr(reader.nextString());
			} else if (name.equals("rrr")) {
				winterval.setRrr(reader.nextString());
			} else if (name.equals("symbol")) {
				winterval.setSymbol(reader.nextString());
			} else if (name.equals("sun")) {
				winterval.setSun(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		if (intervals != null)
			intervals.add(winterval);
		reader.endObject();
	}

	/**
	 * Expects an object holding the interval array under the key "interval".
	 */
	void parseIntervals(JsonReader reader) throws IOException {
		String name;
		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals("interval")) {
				reader.beginArray();
				while (reader.hasNext()) {
					parseInterval(reader);
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Builds one WeatherLastObservation and stores it on fc even if no key matched; a second
	 * "lastObs" replaces the first.
	 */
	void parseLastObs(JsonReader reader) throws IOException {
		String name;
		reader.beginObject();
		WeatherLastObservation lastObs = new WeatherLastObservation();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals("stationId")) {
				// The station id is read and discarded; nextString fails with
				// IllegalStateException if the value is an object or array.
				reader.nextString();
			} else if (name.equals("datetime")) {
				lastObs.setDate(reader.nextString());
			} else if (name.equals("tt")) {
				lastObs.setTt(reader.nextString());
			} else if (name.equals("td")) {
				lastObs.setTd(reader.nextString());
			} else if (name.equals("dd")) {
				lastObs.setDd(reader.nextString());
			} else if (name.equals("ff")) {
				lastObs.setFf(reader.nextString());
			} else if (name.equals("ffmax") || name.equals("ffg")) {
				lastObs.setFfmax(reader.nextString());
			} else if (name.equals("rrr")) {
				lastObs.setRrr(reader.nextString());
			} else if (name.equals("rrrh")) {
				lastObs.setRrrh(reader.nextString());
			} else if (name.equals("n")) {
				lastObs.setN(reader.nextString());
			} else if (name.equals("ww")) {
				lastObs.setWw(reader.nextString());
			} else if (name.equals("symbol")) {
				lastObs.setSymbol(reader.nextString());
			} else if (name.equals("ppp")) {
				lastObs.setPpp(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		// Stored before endObject, so the observation stays on fc even if closing the object then
		// fails.
		fc.setLastObservation(lastObs);
		reader.endObject();
	}

	/**
	 * Only the "lastObs" member of the obs object is used; all others are skipped.
	 */
	void parseObs(JsonReader reader) throws IOException {
		String name;
		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals("lastObs")) {
				parseLastObs(reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	// Formats a Unix timestamp given in seconds; an unparsable value yields the current time.
	String toRfc3339String(SimpleDateFormat sdf, String epoch) {
		// The Calendar starts at the current instant in GMT, which is why an unparsable epoch
		// falls back to the current time.
		Calendar cal = Calendar.getInstance(utc);
		try {
			// The multiplication by 1000 converts seconds to milliseconds and is not checked for
			// overflow.
			cal.setTimeInMillis(Long.parseLong(epoch) * 1000);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Problem converting timestamp " + e.getMessage());
		}
		return sdf.format(cal.getTime());
	}
}
