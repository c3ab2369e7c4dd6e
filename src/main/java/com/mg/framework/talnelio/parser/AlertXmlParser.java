/*
 * Reads an alert XML document from a pull parser into one CityAlert, which the constructor builds
 * with the caller's location and user data. The attributes of each alert element become an Alert
 * held in currentAlert. On that element's end tag the alert is kept only if it ends after the
 * moment the parser was constructed. The alerts element supplies the CityAlert's id and update
 * time. Any read or XML error returns null instead of the CityAlert.
 */
package com.mg.framework.talnelio.parser;

import android.util.Xml;

import com.mg.framework.talnelio.model.Alert;
import com.mg.framework.talnelio.model.CityAlert;
import com.mg.framework.talnelio.model.Location;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlertXmlParser implements StreamParser {
	
	/**
	 * Captured once at construction, so expiry is judged against that instant rather than the time
	 * parse2 runs.
	 */
	private final Calendar now;
	private CityAlert cityAlert;
    private final List<Alert> alerts = new ArrayList<Alert>();
	/**
	 * Holds the Alert being built between an alert start tag and its end tag, and is null
	 * otherwise.
	 */
	private Alert currentAlert;
	
	private static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");
	
	public AlertXmlParser(Location location, Object userData) {
		cityAlert = new CityAlert();
		cityAlert.setLocation(location);
		cityAlert.setUserData(userData);
		now = Calendar.getInstance();
	}

	// Parses "yyyy-MM-dd[ HH[:mm]]" in GMT
	private static Calendar parseDate(String text) {
		Calendar c = Calendar.getInstance();
		int len = text.length();
		
		c.setTimeZone(GMT_ZONE);
		c.set(Calendar.YEAR, Integer.parseInt(text.substring(0,4)));
		c.set(Calendar.DAY_OF_YEAR, 0);
		int m = Integer.parseInt(text.substring(5,7));
		// Converts the 1-based month text to Calendar's 0-based month, e.g. "03" gives 2, while
		// "00" is left at 0.
		c.set(Calendar.MONTH, m > 0 ? m - 1 : m);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(8,10)));
		c.clear(Calendar.MILLISECOND);
		c.clear(Calendar.HOUR_OF_DAY);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		
		try {
			// Text shorter than 13 characters has no hour and gets midnight. A non-numeric hour or
			// minute drops into the catch below, leaving the fields set so far.
			int hour = len >= 13 ? Integer.parseInt(text.substring(11, 13)) : 0;
			// Splits a 24-hour value into the 12-hour HOUR field plus AM_PM, e.g. hour 14 becomes
			// HOUR 2 with PM, while 9 stays HOUR 9 with AM.
			if (hour > 12) {
				hour -= 12;
				c.set(Calendar.AM_PM, Calendar.PM);
			} else {
				c.set(Calendar.AM_PM, Calendar.AM);
			}
			c.set(Calendar.HOUR, hour);
			c.clear(Calendar.MINUTE);
			
			c.set(Calendar.MINUTE, len >= 16 ? Integer.parseInt(text.substring(14,16)) : 0);
		} catch (NumberFormatException e) {
			// ignore
		}
		
		return c;
	}

	/**
	 * Only text too short for the substrings yields null; non-numeric date parts still throw
	 * NumberFormatException.
	 */
	private static Calendar parseDateOrNull(String text) {
		try {
			return parseDate(text);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Lets a malformed type or severity keep -1, the value used when the attribute is not given.
	 */
	private static int parseIntOrDefault(String text, int defaultValue) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	@Override
	public Object parse2(InputStream is) {
		try {
			XmlPullParser pp =  Xml.newPullParser();
			if (pp == null) {
				throw new IllegalArgumentException("Could not create parser");
			}
			pp.setInput(is, null);
			
			// Steps through events until the document ends, and only start and end tags are acted
			// on.
			for(int eventType = pp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = pp.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tag = pp.getName();
					if ("alert".equals(tag)) {
						Calendar start = null, end = null;
						int type = -1;
						int severity = -1;
						
						for (int i = 0, count = pp.getAttributeCount(); i < count; i++) {
							String attrName = pp.getAttributeName(i);
							if ("start".equals(attrName)) {
								start = parseDate(pp.getAttributeValue(i));
							} else if ("end".equals(attrName)) {
								end = parseDateOrNull(pp.getAttributeValue(i));
							} else if ("type".equals(attrName)) {
								type = parseIntOrDefault(pp.getAttributeValue(i), type);
							} else if ("severity".equals(attrName)) {
								severity = parseIntOrDefault(pp.getAttributeValue(i), severity);
							}							
						}
						// Alerts without an end time stay valid for 72 hours
						if (end == null) {
							// The clone keeps the add below from moving start as well.
							end = (Calendar)start.clone();
							end.add(Calendar.HOUR_OF_DAY, 72);
						}
						// The three text fields are left empty, and only the times, type and
						// severity come from the document.
						currentAlert = new Alert("", "", "", start, end);
						currentAlert.setSeverity(severity);
						currentAlert.setType(type);
					} else if (tag.equals("alerts")) {
						for (int i = 0, count = pp.getAttributeCount(); i < count; i++) {
							String name = pp.getAttributeName(i);
							if ("lid".equals(name)) {
								try {
									// A non-numeric lid leaves the CityAlert id unchanged.
									cityAlert.setId(Integer.parseInt(pp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									// ignore
								}
							} else if ("updated".equals(name)) {
								cityAlert.setUpdatedDate(parseDate(pp.getAttributeValue(i)));	
							}
						}	
					}
					break;
				case XmlPullParser.END_TAG:
					// Alerts that have already ended are dropped, and currentAlert is cleared
					// either way so the next alert starts fresh.
					if ("alert".equals(pp.getName()) && currentAlert != null) {
						if (currentAlert.getEnd().after(now)) {
							alerts.add(currentAlert);
						}
						currentAlert = null;
					}
					break;
				default:
					break;
				}
			}
			is.close();
		} catch (IOException e) {
			// Either error discards the whole result, so the caller receives null.
			cityAlert = null;
		} catch (XmlPullParserException e) {
			cityAlert = null;
		}
		if (cityAlert != null) {
			// With no unexpired alerts setAlerts is not called, leaving whatever the CityAlert
			// holds by default.
			if (!alerts.isEmpty()) {
				cityAlert.setAlerts(alerts.toArray(new Alert[alerts.size()]));
			}
		}
		return cityAlert;
	}
	

}
