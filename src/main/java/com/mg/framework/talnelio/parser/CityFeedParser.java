/*
 * Reads a location-list XML feed with a namespace-aware SAX parser into a LocationList. Each city,
 * poi or location element opens a Location that following country, province and geo elements
 * refine until its end tag files it: poi as secondary, the others as primary. A cities element
 * carries paging offsets for the list. The handler writes the outer feed and current fields, so
 * parse creates the feed before parsing, and a parse, I/O or out-of-memory failure returns null.
 */
package com.mg.framework.talnelio.parser;

import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.LocationList;
import com.mg.framework.talnelio.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CityFeedParser implements BaseParser {
	static final boolean debug=false;
	static final String TAG="CityFeedParser";
	/**
	 * Created fresh by each parse call and set to null when parsing fails.
	 */
	private LocationList feed;
	/**
	 * Location under construction between its start and end tags; country, province and geo
	 * elements are applied only while it is set.
	 */
	private Location current=null;

	private class CityFeedHandler extends DefaultHandler {

		/**
		 * Every external entity resolves to empty text, so nothing is fetched while parsing.
		 */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// external entities are never loaded
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String name,
								 Attributes attributes) {
			// Matching on localName depends on the factory being namespace-aware; without that
			// localName can be empty.
			if(localName.equals("city") || localName.equals("poi") || localName.equals("location")) {
				// Defaults used when an attribute is missing: lid -1 means no unique id, numeric
				// codes and coordinates 0.
				int lid=-1, country=0, city=0;
				String cityName=null, countryName=null,provinceName=null,timezone=null;
				int continent=0;
				double lat=0,lon=0;
				for(int i=0; i < attributes.getLength(); i++) {
					String attr = attributes.getLocalName(i);
					// The try wraps one attribute at a time, so a bad number is logged and only
					// that value keeps its default.
					try {
						if (attr.equals("name")) {
							cityName = attributes.getValue(i);
						} else if (attr.equals("timezone")) {
							timezone = attributes.getValue(i);
						} else if (attr.equals("country")) {
							country = Integer.parseInt(attributes.getValue(i));
						} else if (attr.equals("city")) {
							city = Integer.parseInt(attributes.getValue(i));
						} else if (attr.equals("id")) { // id
							// Both "id" and "lid" fill lid; whichever attribute comes later wins.
							lid = Integer.parseInt(attributes.getValue(i));
						} else if (attr.equals("lid")) { // lid
							lid = Integer.parseInt(attributes.getValue(i));
						} else if (attr.equals("country-name")) {
							countryName = attributes.getValue(i);
						} else if (attr.equals("province-name")) {
							provinceName = attributes.getValue(i);
						} else if (attr.equals("continent")) {
							continent = Integer.parseInt(attributes.getValue(i));
						} else if (attr.equals("longitude")) {
							lon = Double.parseDouble(attributes.getValue(i));
						} else if (attr.equals("latitude")) {
							lat = Double.parseDouble(attributes.getValue(i));
						}
					} catch( NumberFormatException e) {
						LogUtil.logVerbose(TAG,"NumberFormatException "+attr+": "+attributes.getValue(i));
					}
				} // for attributes
				current = new Location(continent,country,city,lat,lon);
				current.setNames(cityName,countryName,provinceName);
				if ( timezone != null)
					current.setTimezone(timezone);
				// The -1 sentinel means an explicit lid of -1 is also treated as absent.
				if( lid != -1)
					current.setUniqueId(lid);
			}
			else if ( localName.equals("cities")) {
				String prevOffset=null;
				String nextOffset=null;
				// Attributes.getValue returns null for a missing offset, and that null is passed
				// on unchanged.
				prevOffset = attributes.getValue("previousOffset");
				nextOffset = attributes.getValue("nextOffset");
				feed.setIndices(prevOffset,nextOffset);
			}
			else if( localName.equals("country") && current != null) {
				// id and continent stay -1 and the name stays empty when absent.
				int id=-1,continent=-1;
				String countryName = "";
				for(int i=0; i < attributes.getLength(); i++) {
					String attr = attributes.getLocalName(i);
					try {
						if( attr.equals("id")) {
							id = Integer.parseInt(attributes.getValue(i));
						}
						else if ( attr.equals("name")) {
							countryName = attributes.getValue(i);
						}
						else if ( attr.equals("continent")) {
							continent = Integer.parseInt(attributes.getValue(i));
						}
					} catch ( NumberFormatException e) {
						LogUtil.logVerbose(TAG,"NumberFormatException "+attr+": "+attributes.getValue(i));
					}
				}
				current.setCountryInfo(countryName,id,continent);
			}
			else if ( localName.equals("province") && current != null) {
				for(int i=0; i < attributes.getLength(); i++) {
					String attr = attributes.getLocalName(i);
					if( attr.equals("name")) {
						current.setProvinceName(attributes.getValue(i));
					}
				}
			}
			else if ( localName.equals("geo") && current != null) {
				// Overwrites any coordinates from the start tag; a missing lon or lat becomes 0.
				double lon=0.,lat=0.;
				for(int i=0; i < attributes.getLength(); i++) {
					try {
						if (attributes.getLocalName(i).equals("lon")) {
							lon = Double.parseDouble(attributes.getValue(i));
						} else if (attributes.getLocalName(i).equals("lat")) {
							lat = Double.parseDouble(attributes.getValue(i));
						}
					} catch( NumberFormatException e) {
						LogUtil.logVerbose(TAG,"NumberFormatException "+attributes.getLocalName(i)+": "+attributes.getValue(i));
					}
				}
				current.setCoordinates(lat,lon);
			}

		}

		@Override
		public void endElement(String uri, String localName, String name)
				 {
			if( localName.equals("city") || localName.equals("poi") || localName.equals("location")) {
				// poi goes to the secondary list; city and location go to the primary list.
				if( localName.equals("poi")) {
					feed.addSecondaryLocation(current);
				}
				else
					feed.addPrimaryLocation(current);
				// Cleared so country, province or geo elements outside a location are ignored.
				current = null;
			}
		}
	}

	@Override
	public Object parse(InputStream in) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Required for the localName checks in the handler.
		factory.setNamespaceAware(true);
		feed = new LocationList();
		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(in,new CityFeedHandler());
			in.close();
		} catch (ParserConfigurationException e) {
			LogUtil.logError(TAG,"ParserConfigurationException "+e.getMessage());
			if( LogUtil.isLoggingEnabled())
				e.printStackTrace();
			feed=null;
		} catch (SAXException e) {
			LogUtil.logError(TAG,"SAXException "+e.getMessage());
			if( LogUtil.isLoggingEnabled())
				e.printStackTrace();
			feed=null;
		} catch (IOException e) {
			LogUtil.logError(TAG,"IOException "+e.getMessage());
			if( LogUtil.isLoggingEnabled())
				e.printStackTrace();
			feed=null;
		} catch ( OutOfMemoryError e) {
			LogUtil.logError(TAG,"OutOfMemoryError "+e.getMessage());
			feed=null;
		}
		if( feed != null) {
		}
		return feed;
	}

}
