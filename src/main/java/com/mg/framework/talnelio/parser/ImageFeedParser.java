/*
 * Parses an image feed XML document with a SAX handler into an array of three ImageFeed slots,
 * indexed by RADAR, SATELLITE and PRECRADAR. The inner handler writes straight into the outer
 * result, updated and progressiveRadar fields. A radar, sat or satellit, or precradar element
 * opens a new feed, img elements add images to the feed that is open, and the closing tag stores
 * that feed in its slot stamped with the mapfeed update time. Progressive elements add further
 * images to a feed that has already been stored.
 */
package com.mg.framework.talnelio.parser;

import com.mg.framework.talnelio.model.ImageFeed;
import com.mg.framework.talnelio.model.WeatherImage;
import com.mg.framework.talnelio.plattform.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ImageFeedParser implements BaseParser {
	/**
	 * These constants are the indices into the array that parse returns.
	 */
	public final static int RADAR = 0;
	public final static int SATELLITE = 1;
	public final static int PRECRADAR = 2;

	private static final String TAG = "ImageFeedParser";
	private ImageFeed[] result;
	/**
	 * Set from the mapfeed updated attribute and copied onto each feed when its closing tag is
	 * reached, so a feed closed before mapfeed is read gets whatever value was held then.
	 */
	private Calendar updated;
	private String updateStr;
	/**
	 * Passed to addImage for every img, and true only while inside progradar or progprecradar.
	 */
	private boolean progressiveRadar = false;
	private static boolean DEBUG = false;

	@Override
	public Object parse(InputStream in) {
		// A fresh array is made per call, and slots stay null for feed kinds not present in the
		// document.
		result = new ImageFeed[3];
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser sp = factory.newSAXParser();
			ImageFeedHandler handler = this.new ImageFeedHandler();
			sp.parse(in, handler);
			in.close();
		} catch (ParserConfigurationException e) {
			if (DEBUG) {
				Log.e(TAG, "ParserConfigurationException " + e.getMessage());
			}
			if (DEBUG) {
				e.printStackTrace();
			}
			// Any configuration, SAX or IO failure discards all feeds and returns null, including
			// feeds already stored.
			result = null;
		} catch (SAXException e) {
			if (DEBUG) {
				Log.e(TAG, "SAXException " + e.getMessage());
			}
			if (DEBUG) {
				e.printStackTrace();
			}
			result = null;
		} catch (IOException e) {
			Log.e(TAG, "IOException " + e.getMessage());
			if (DEBUG) {
				e.printStackTrace();
			}
			result = null;
		}
		if (result != null) {
			if (DEBUG) {
				Log.v(TAG, "count " + result.length);
				if (result[ImageFeedParser.RADAR] != null) {
					Log.v(TAG, "radar count " + result[ImageFeedParser.RADAR].size());
				}
				if (result[ImageFeedParser.SATELLITE] != null) {
					Log.v(TAG, "sat count " + result[ImageFeedParser.SATELLITE].size());
				}
			}
		}
		else {
			Log.v(TAG, "no image feed(s)");
		}
		return result;
	}

	private class ImageFeedHandler extends DefaultHandler {
		/**
		 * The feed that img elements are added to; it is null outside a feed element, so img
		 * elements found there are dropped.
		 */
		private ImageFeed element = null;

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (result == null) {
				Log.e(TAG, "endElement result is NULL!");
				return;
			}
			// Closing a plain feed stores the open feed in its slot. Closing a progressive element
			// only resets the flag and the open feed, because its images went into the feed object
			// already in the slot.
			if (localName.equals("radar")) {
				result[RADAR] = element;
				if (result[RADAR] != null) {
					result[RADAR].setUpdated(updated);
				}
				element = null;
			} else if (localName.equals("satellit") || localName.equals("sat")) {
				result[SATELLITE] = element;
				if (result[SATELLITE] != null) {
					result[SATELLITE].setUpdated(updated);
				}
				element = null;
			} else if (localName.equals("precradar")) {
				result[PRECRADAR] = element;
				if (result[PRECRADAR] != null) {
					result[PRECRADAR].setUpdated(updated);
				}
				element = null;
			} else if (localName.equals("progprecradar")) {
				// progressive images were added to PRECRADAR
				progressiveRadar = false;
				element = null;
			} else if (localName.equals("progradar")) {
				// progressive images were added to RADAR
				progressiveRadar = false;
				element = null;
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			if (result == null) {
				Log.e(TAG, "startElement result is NULL!");
				return;
			}
			if (localName.equals("radar")) {
				this.element = result[RADAR];
				this.element = new ImageFeed(attributes.getValue("baseurl"));
				if (DEBUG) {
					Log.v(TAG, "RADAR " + attributes.getValue("baseurl"));
				}
			} else if (localName.equals("satellit") || localName.equals("sat")) {
				this.element = result[SATELLITE];
				this.element = new ImageFeed(attributes.getValue("baseurl"));
				if (DEBUG) {
					Log.v(TAG, "SATELLITE " + attributes.getValue("baseurl"));
				}
			} 
			else if (localName.equals("progradar")) {
				// add images to RADAR
				progressiveRadar = true;
				// Images go into the radar feed already stored, so progradar has an effect only
				// after a radar element has closed; otherwise element is null and its images are
				// skipped.
				this.element = result[RADAR];
			} 
			else if (localName.equals("precradar")) {
				this.element = new ImageFeed(attributes.getValue("baseurl"));
			} 
			else if (localName.equals("progprecradar")) {
				// add images to PRECRADAR
				progressiveRadar = true;
				this.element = result[PRECRADAR];
			}
			else if (localName.equals("img")) {
				// Missing src, dtg or area attributes are passed on as empty strings rather than
				// null.
				String src = "";
				String dtg = "";
				String area = "";
				for (int i = 0; i < attributes.getLength(); i++) {
					String key = attributes.getLocalName(i);
					if (key.equals("src")) {
						src = attributes.getValue(i);
					} else if (key.equals("dtg")) {
						dtg = attributes.getValue(i);
					} else if (key.equals("area")) {
						area = attributes.getValue(i);
					}
				}
				if (this.element != null) {
					this.element.addImage(src, dtg, area, progressiveRadar);
				}
			} else if (localName.equals("mapfeed")) {
				updateStr = attributes.getValue("updated");
				// An absent or empty updated attribute leaves the previous updated value in place.
				if (updateStr != null && updateStr.length() != 0) {
					updated = WeatherImage.getDateFromString(updateStr);
				}
			}
		}
	}
}
