/*
 * Reads a weather forecast XML stream with an Android pull parser and builds one Forecast from it.
 * Each start tag is handled by name: day elements append WeatherDay objects, unit or hour elements
 * build WeatherHour objects tied to the latest day, interval elements build WeatherInterval
 * objects, and a lastObs element sets the last observation. A days element switches the parser
 * into the newer format, which changes how later hours are dated and how sunrise and sunset are
 * read. Text inside a Message element is kept as an error string, which is returned in place of
 * the forecast when no days, hours or observation were found.
 */
package com.mg.framework.talnelio.parser;

import android.util.Xml;

import com.mg.framework.talnelio.model.Forecast;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.WeatherDay;
import com.mg.framework.talnelio.model.WeatherHour;
import com.mg.framework.talnelio.model.WeatherInterval;
import com.mg.framework.talnelio.model.WeatherLastObservation;
import com.mg.framework.talnelio.plattform.Log;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public class ForecastParser implements BaseParser {
	final static String TAG = "ForecastParser";
	/**
	 * Location and mdata are given to the constructors and copied unchanged into every Forecast
	 * that parse builds.
	 */
	private Location location = null;
	private String errorMessage = null;
	private final boolean DEBUG = false;
	/**
	 * True only between a Message start tag and its end tag, so only text events inside that
	 * element are captured.
	 */
	private boolean inError = false;
	private Object mdata = null;
	/**
	 * Set once a days element is seen and never cleared in this class, so it stays set for later
	 * parse calls on the same instance.
	 */
	private boolean newFormat = false;
	/**
	 * Shared with toRfc3339String so that new-format sunrise and sunset times are formatted in
	 * GMT.
	 */
	private final TimeZone utc = TimeZone.getTimeZone("GMT");

	public ForecastParser() {
	}

	public ForecastParser(Location loc) {
		this.location = loc;
		this.mdata = null;
	}

	public ForecastParser(Location loc, Object aData) {
		this.location = loc;
		this.mdata = aData;
	}

	// Converts a Unix timestamp in seconds to a string like yyyy-MM-ddTHH:mmZ
	static String toRfc3339String(TimeZone utc, String datetime) {
		Calendar curcal = Calendar.getInstance(utc);
		try {
			// Seconds are multiplied by 1000 because Calendar takes milliseconds.
			curcal.setTimeInMillis(Long.parseLong(datetime) * 1000);
		}
		catch (NumberFormatException e) {
			// The calendar keeps the current time when the timestamp is not a number, so the
			// current instant is formatted instead.
			Log.e(TAG, "Problem converting timestamp " + e.getMessage());
		}
		// The Z is a literal, which matches because the formatter is set to GMT; for example 3600
		// seconds gives 1970-01-01T01:00Z.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		df.setTimeZone(utc);
		return df.format(curcal.getTime());
	}

	@Override
	public Object parse(InputStream in) {
		Object result = null;
		Forecast forecastData = new Forecast();
		// The result stays the Forecast unless the check after parsing finds it empty and swaps it
		// for the error text or null.
		result = forecastData;
		List<WeatherDay> days = new ArrayList<WeatherDay>();
		List<WeatherHour> hours = new ArrayList<WeatherHour>();
		List<WeatherInterval> intervals = new ArrayList<WeatherInterval>();
		// The three formatters are created once per call and shared by every hour and day built
		// below.
		SimpleDateFormat df = WeatherHour.DateFormatFactory();
		SimpleDateFormat longf = WeatherHour.DateLongFormatFactory();
		SimpleDateFormat dayf = WeatherDay.DayFormatFactory();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					String name = parser.getName();
					if (name.equals("unit") || name.equals("hour")) {
						// hours belong to the most recently parsed day
						WeatherDay day = null;
						// The loop walks to the last element, so day ends up as the latest day
						// element seen so far, or null if none has appeared yet.
						ListIterator<WeatherDay> iter = days.listIterator();
						try {
							while (iter.hasNext()) {
								day = iter.next();
							}
						} catch (NoSuchElementException e) {
							//
						}
						Calendar tmp = null;
						// In the old format an hour takes its date from that day, or from the
						// current time if no day came first; in the new format the date is left
						// null.
						if (!newFormat) {
							tmp = day != null ? day.date() : Calendar.getInstance();
						}
						WeatherHour wh = new WeatherHour(tmp, df, longf, day != null ? day.getTimezone() : null);
						// Old-format hours are only kept when a day came before them, while
						// new-format hours are always kept; the WeatherHour is still filled below
						// even when it is not kept.
						if (newFormat || day != null) {
							hours.add(wh);
						}
						int ac = parser.getAttributeCount();
						for (int i = 0; i < ac; ++i) {
							String key = parser.getAttributeName(i);
							// Attributes are switched on their first character and then matched
							// exactly. Names that match no case are ignored, and both ffmax and
							// ffg feed the same maximum-wind setter.
							switch (key.charAt(0)) {
							case 't':
								if (key.equals("time")) {
									wh.setTime(parser.getAttributeValue(i));
								}
								else if (key.equals("tt")) {
									wh.setTt(parser.getAttributeValue(i));
								}
								else if (key.equals("td")) {
									wh.setTd(parser.getAttributeValue(i));
								}
								break;
							case 'd':
								if (key.equals("dd")) {
									wh.setDd(parser.getAttributeValue(i));
								}
								break;
							case 'f':
								if (key.equals("ff")) {
									wh.setFf(parser.getAttributeValue(i));
								}
								else if (key.equals("ffmax") || key.equals("ffg")) {
									wh.setFfmax(parser.getAttributeValue(i));
								}
								break;
							case 'r':
								if (key.equals("rrr")) {
									wh.setRrr(parser.getAttributeValue(i));
								} else if (key.equals("rrrh")) {
									wh.setRrrh(parser.getAttributeValue(i));
								}
								break;
							case 's':
								if (key.equals("symbol")) {
									wh.setSymbol(parser.getAttributeValue(i));
								} else if (key.equals("sun")) {
									wh.setSun(parser.getAttributeValue(i));
								}
								break;
							case 'w':
								if (key.equals("ww")) {
									wh.setWw(parser.getAttributeValue(i));
								}
								break;
							case 'n':
								if (key.equals("n")) {
									wh.setN(parser.getAttributeValue(i));
								}
								break;
							case 'p':
								if (key.equals("ppp")) {
									wh.setPpp(parser.getAttributeValue(i));
								} else if (key.equals("prrr")) {
									wh.setPrrr(parser.getAttributeValue(i));
								}
								break;
							case 'i':
								if (key.equals("interval")) {
									wh.setInterval(parser.getAttributeValue(i));
								}
								break;
							}
						}
					}
					else if (name.equals("lastObs")) {
						// The observation is attached to the forecast before its attributes are
						// read, and each later lastObs element replaces the earlier one.
						WeatherLastObservation lo = new WeatherLastObservation();
						forecastData.setLastObservation(lo);
						int ac = parser.getAttributeCount();
						for (int i = 0; i < ac; ++i) {
							String key = parser.getAttributeName(i);
							if (key.equals("datetime")) {
								lo.setDate(parser.getAttributeValue(i));
							} else if (key.equals("tt")) {
								lo.setTt(parser.getAttributeValue(i));
							} else if (key.equals("td")) {
								lo.setTd(parser.getAttributeValue(i));
							} else if (key.equals("dd")) {
								lo.setDd(parser.getAttributeValue(i));
							} else if (key.equals("ff")) {
								lo.setFf(parser.getAttributeValue(i));
							} else if (key.equals("ffmax") || key.equals("ffg")) {
								lo.setFfmax(parser.getAttributeValue(i));
							} else if (key.equals("rrr")) {
								lo.setRrr(parser.getAttributeValue(i));
							} else if (key.equals("rrrh")) {
								lo.setRrrh(parser.getAttributeValue(i));
							} else if (key.equals("n")) {
								lo.setN(parser.getAttributeValue(i));
							} else if (key.equals("ww")) {
								lo.setWw(parser.getAttributeValue(i));
							} else if (key.equals("ppp")) {
								lo.setPpp(parser.getAttributeValue(i));
							} else if (key.equals("symbol")) {
								lo.setSymbol(parser.getAttributeValue(i));
							} else if (key.equals("stationId")) {
								// station id is not stored
							}
						}
					}
					else if (name.equals("interval")) {
						// Intervals are collected in document order and only handed to the
						// forecast if at least one was found.
						WeatherInterval inv = new WeatherInterval();
						int ac = parser.getAttributeCount();
						for (int i = 0; i < ac; ++i) {
							String key = parser.getAttributeName(i);
							if (key.equals("datetime")) {
								inv.setDateTime(parser.getAttributeValue(i));
							} else if (key.equals("tt")) {
								inv.setTt(parser.getAttributeValue(i));
							} else if (key.equals("interval")) {
								inv.setInterval(parser.getAttributeValue(i));
							} else if (key.equals("tt")) {
								inv.setTt(parser.getAttributeValue(i));
							} else if (key.equals("n")) {
								inv.setN(parser.getAttributeValue(i));
							} else if (key.equals("ww")) {
								inv.setWw(parser.getAttributeValue(i));
							} else if (key.equals("dd")) {
								inv.setDd(parser.getAttributeValue(i));
							} else if (key.equals("ff")) {
								inv.setFf(parser.getAttributeValue(i));
							} else if (key.equals("prrr")) {
								inv.setPrrr(parser.getAttributeValue(i));
							} else if (key.equals("rrr")) {
								inv.setRrr(parser.getAttributeValue(i));
							} else if (key.equals("symbol")) {
								inv.setSymbol(parser.getAttributeValue(i));
							} else if (key.equals("sun")) {
								inv.setSun(parser.getAttributeValue(i));
							}
						}
						intervals.add(inv);
					}
					else if (name.equals("day")) {
						// Each day is appended at once, because later unit or hour elements date
						// themselves from the last entry of this list.
						WeatherDay wd = new WeatherDay(dayf);
						days.add(wd);
						int ac = parser.getAttributeCount();
						for (int i = 0; i < ac; ++i) {
							String key = parser.getAttributeName(i);
							switch (key.charAt(0)) {
							case 'd':
								if (key.equals("date")) {
									wd.setDatestring(parser.getAttributeValue(i));
								} else if (key.equals("dd")) {
									wd.setDd(parser.getAttributeValue(i));
								}
								// This check stands outside the chain above but cannot clash with
								// it, since date and dd never equal ddNight.
								if (key.equals("ddNight")) {
									wd.setDdNight(parser.getAttributeValue(i));
								}
								break;
							case 'f':
								if (key.equals("ff")) {
									wd.setFf(parser.getAttributeValue(i));
								}
								else if (key.equals("ffg")) {
									wd.setFfmax(parser.getAttributeValue(i));
								}
								else if (key.equals("ffNight") || key.equals("ff_n")) {
									wd.setFfNight(parser.getAttributeValue(i));
								}
								else if (key.equals("ffgNight") || key.equals("ffg_n")) {
									wd.setFfmaxNight(parser.getAttributeValue(i));
								}
								break;
							case 'n':
								if (key.equals("n")) {
									wd.setN(parser.getAttributeValue(i));
								}
								else if (key.equals("n_n")) {
									wd.setNNight(parser.getAttributeValue(i));
								}
								break;
							case 'p':
								if (key.equals("prrr_n")) {
									wd.setPrrrNight(parser.getAttributeValue(i));
								}
								else if (key.equals("prrr")) {
									wd.setPrrr(parser.getAttributeValue(i));
								}
								break;
							case 'r':
								if (key.equals("rrrNight") || key.equals("rrr_n")) {
									wd.setRrrNight(parser.getAttributeValue(i));
								}
								else if (key.equals("rrr")) {
									wd.setRrr(parser.getAttributeValue(i));
								}
								break;
							case 's':
								if (key.equals("symbol")) {
									wd.setSymbol(parser.getAttributeValue(i));
								}
								else if (key.equals("symbolNight") || key.equals("symbol_n")) {
									wd.setSymbolNight(parser.getAttributeValue(i));
								}
								else if (key.equals("sun")) {
									wd.setSun(parser.getAttributeValue(i));
								}
								else if (key.equals("sunset")) {
									// In the new format sunset and sunrise are read as Unix
									// seconds and converted, and otherwise the raw string is
									// stored. Because only the days tag sets newFormat, that tag
									// must come before these day elements for the conversion to
									// apply.
									if (newFormat) {
										wd.setSunset(toRfc3339String(utc, parser.getAttributeValue(i)));
									}
									else {
										wd.setSunset(parser.getAttributeValue(i));
									}
								}
								else if (key.equals("sunrise")) {
									if (newFormat) {
										wd.setSunrise(toRfc3339String(utc, parser.getAttributeValue(i)));
									}
									else {
										wd.setSunrise(parser.getAttributeValue(i));
									}
								}
								break;
							case 't':
								if (key.equals("tx")) {
									wd.setTx(parser.getAttributeValue(i));
								}
								else if (key.equals("tn")) {
									wd.setTn(parser.getAttributeValue(i));
								}
								else if (key.equals("timezone")) {
									wd.setTimezone(parser.getAttributeValue(i));
								}
								break;
							case 'u':
								if (key.equals("uvi")) {
									wd.setUvi(parser.getAttributeValue(i));
								}
								else if (key.equals("uvic")) {
									wd.setUvic(parser.getAttributeValue(i));
								}
								break;
							case 'w':
								if (key.equals("ww")) {
									wd.setWw(parser.getAttributeValue(i));
								}
								else if (key.equals("ww_n")) {
									wd.setWwNight(parser.getAttributeValue(i));
								}
								break;
							default:
								break;
							}
						}
					}
					else if (name.equals("days")) {
						newFormat = true;
					}
					else if (name.equals("Message")) {
						inError = true;
						// errorMessage becomes non-null at the start tag, so even an empty Message
						// makes the final result a string rather than null when nothing else was
						// parsed.
						errorMessage = new String();
					}
				} break;
				case XmlPullParser.END_TAG: {
					if (parser.getName().equals("Message")) {
						inError = false;
					}
				} break;
				case XmlPullParser.TEXT: {
					if (inError) {
						// Each text event overwrites the message, so only the last text chunk
						// inside Message is kept.
						errorMessage = parser.getText();
					}
				} break;
				}
				eventType = parser.next();
			}
			// The stream is only closed when parsing finishes without an exception.
			in.close();
		} catch (Exception e) {
			// Any exception ends the loop but is only logged. The days, hours and intervals read
			// up to that point are still stored below.
			Log.e("ForecastParser", "Parse error " + e.getMessage());
		}
		// Days and hours are always set, even when they are empty lists.
		forecastData.setDays(days);
		forecastData.setHours(hours);
		forecastData.setLocation(this.location);
		forecastData.setData(this.mdata);
		if (intervals != null && intervals.size() > 0) {
			forecastData.setIntervals(intervals);
		}
		// test if we got something
		if (result == null || ((forecastData.getDays() == null || forecastData.getDays().length == 0) &&
				(forecastData.getHours() == null || forecastData.getHours().size() == 0) && forecastData.getLastObs() == null)) {
			// This branch runs only when no day, no hour and no last observation was found. For
			// example, a response holding just a Message yields its text, while a document with
			// none of these elements yields null.
			if (errorMessage != null) {
				result = errorMessage;
			} else {
				result = null;
			}
		}
		return result;
	}
}
