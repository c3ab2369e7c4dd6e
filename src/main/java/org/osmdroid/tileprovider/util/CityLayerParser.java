/*
 * Reads a city list from XML with SAX into a CityLayerList. Each dict element starts a new
 * CityEntry, and closing that dict adds the entry to the list. Field values come either from
 * elements named lat, lon, level, uid and name, or from key elements each followed by a real,
 * integer or string element. Start tags raise a flag and empty the matching buffer, characters()
 * appends text to that buffer, and end tags convert the text and store it on the current entry.
 * The flags, buffers, entry and result are fields of the parser, so every parse on one instance
 * shares them.
 */
package org.osmdroid.tileprovider.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CityLayerParser {

	static final String TAG = "CityLayerParser";

	private static final String KEY_LATITUDE = "lat";
	private static final String KEY_LONGITUDE = "lon";

	/**
	 * characters() checks these flags in the order key, integer, real, string, so only the first
	 * raised flag receives text.
	 */
	private boolean inKey = false, inInteger = false, inString = false, inReal = false;

	private StringBuilder key, integer, string, real;

	private CityEntry entry;
	private CityLayerList result;

	public CityLayerParser() {
		key = new StringBuilder();
		integer = new StringBuilder();
		string = new StringBuilder();
		real = new StringBuilder();
	}

	/**
	 * Unparsable text logs an error and yields -1, so a bad uid or level becomes -1 and the parse
	 * goes on.
	 */
	private static int assignInteger(String integer) {

		int res = -1;
		try {
			res = Integer.parseInt(integer);
		} catch (NumberFormatException e) {
			Log.e(TAG, "NumberFormatException e=" + e.getMessage());

		}
		return res;
	}

	/**
	 * Unparsable text logs an error and yields 0, which becomes a coordinate of 0 after scaling.
	 */
	private static double assignReal(String real) {

		double res = 0;
		try {
			res = Double.parseDouble(real);
		} catch (NumberFormatException e) {
			Log.e(TAG, "NumberFormatException e=" + e.getMessage());
		}
		return res;
	}

	/**
	 * Builds a fresh list on each call. Any configuration, XML or I/O error discards the list and
	 * returns null, and the stream is closed only after a successful parse.
	 */
	public CityLayerList parse(InputStream in) {

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp;

		result = new CityLayerList();

		try {
			sp = spf.newSAXParser();
			sp.parse(in, new CityLayerHandler());
			in.close();
		} catch (ParserConfigurationException e) {
			result = null;
		} catch (SAXException e1) {
			result = null;
		} catch (IOException e2) {
			result = null;
		}

		if (result != null) {

		}

		return result;

	}

	private class CityLayerHandler extends DefaultHandler {

		@Override
		public void characters(char[] ch, int start, int length) {

			if (inKey)
				key.append(ch, start, length);
			else if (inInteger)
				integer.append(ch, start, length);
			else if (inReal) {
				real.append(ch, start, length);
			} else if (inString)
				string.append(ch, start, length);

		}

		@Override
		public void endElement(String uri, String localName, String qName) {

			// The key text stays in its buffer after the key closes, so the value element that
			// follows can look it up.
			if (localName.equals("key") && inKey) {
				inKey = false;
			} else if (localName.equals("dict")) {
				// Adds the entry that the matching dict start created; fields never seen keep Java
				// defaults, which are 0 for numbers and null for name.
				result.add(entry);
				entry = null;
			} else if (localName.equals(KEY_LATITUDE) && inReal) {
				// Degrees are scaled to millionths and truncated toward zero: 52.5123456 gives
				// 52512345.
				entry.latitudeE6 = (int) (assignReal(real.toString()) * 1e6);
				inReal = false;
			} else if (localName.equals(KEY_LONGITUDE) && inReal) {
				entry.longitudeE6 = (int) (assignReal(real.toString()) * 1e6);
				inReal = false;
			} else if (localName.equals("level") && inInteger) {
				entry.level = assignInteger(integer.toString());
				inInteger = false;
			} else if (localName.equals("uid") && inInteger) {
				entry.id = assignInteger(integer.toString());
				inInteger = false;
			} else if (localName.equals("name") && inString) {
				entry.name = string.toString();
				inString = false;
			} else if (localName.equals("real") && inReal) {
				// The most recent key text decides which field a real value goes to; values under
				// other keys are read and then dropped.
				if (key.toString().equals("latitude")) {
					entry.latitudeE6 = (int) (assignReal(real.toString()) * 1e6);
				} else if (key.toString().equals("longitude")) {
					entry.longitudeE6 = (int) (assignReal(real.toString()) * 1e6);
				}
				inReal = false;
			} else if (localName.equals("integer") && inInteger) {
				if (key.toString().equals("uid")) {
					entry.id = assignInteger(integer.toString());
				} else if (key.toString().equals("level")) {
					entry.level = assignInteger(integer.toString());
				}
				inInteger = false;
				
			} else if (localName.equals("string") && inString) {
				if (key.toString().toString().equals("name")) {
					entry.name = string.toString();
				}
				inString = false;
			}

		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {

			if (localName.equals("key")) {
				inKey = true;
				key.setLength(0);
			} else if (localName.equals("dict")) {
				entry = new CityEntry();
			} else if (localName.equals(KEY_LATITUDE)) {
				inReal = true;
				real.setLength(0);
			} else if (localName.equals(KEY_LONGITUDE)) {
				inReal = true;
				real.setLength(0);
			} else if (localName.equals("level")) {
				inInteger = true;
				integer.setLength(0);
			} else if (localName.equals("uid")) {
				inInteger = true;
				integer.setLength(0);
			} else if (localName.equals("name")) {
				inString = true;
				string.setLength(0);
			} else if (localName.equals("integer")) {
				inInteger = true;
				integer.setLength(0);
			} else if (localName.equals("real")) {
				inReal = true;
				real.setLength(0);
			} else if (localName.equals("string")) {
				inString = true;
				string.setLength(0);
			}
		}
	}

}
