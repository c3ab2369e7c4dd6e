/*
 * Turns a SAX stream of location XML into a LocationList. Each city, poi or location element
 * starts a new Location in the shared currentLocation field, built from its attributes. Nested
 * country, province and geo elements then refine that Location. Its end tag files it as a
 * secondary entry for poi and as a primary entry otherwise. A cities element carries the paging
 * offsets for the list. Parser setup, XML, I/O and out-of-memory failures all yield null.
 */
package com.mg.framework.talnelio.parser;

import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.model.LocationList;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LocationSaxParser implements StreamParser {
	
	/**
	 * An inner class, so the callbacks write straight into the outer parser's currentLocation and
	 * locations fields.
	 */
	private class LocationHandler extends DefaultHandler {
        @Override
		public void endElement(String uri, String localName, String qName) {
			// After filing, currentLocation is reset, so child elements that appear outside a
			// location are ignored.
			if ("city".equals(localName) || "poi".equals(localName) || "location".equals(localName)) {
				if ("poi".equals(localName)) {
					locations.addSecondaryLocation(currentLocation);
				} else {
					locations.addPrimaryLocation(currentLocation);
				}
				currentLocation = null;
			}
		}

        @Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			
			// These defaults stand for any attribute that is absent or fails to parse: 0 for ids
			// and coordinates, -1 for geoId meaning none, and null for text.
			if ("city".equals(localName) || "poi".equals(localName) || "location".equals(localName)) {
				int country = 0, city = 0, geoId = -1;
				double lat = 0, lon = 0;
				String cityName = null;
				String timezone = null;
				String countryName = null;
				String provinceName = null;
				int continent = 0;

				// Each NumberFormatException is caught per attribute, so one bad number keeps its
				// default and the loop goes on with the rest.
				for (int i = 0; i < attributes.getLength(); i++) {
					String name = attributes.getLocalName(i);
					try {
						if ("name".equals(name)) {
							cityName = attributes.getValue(i);
						} else if ("timezone".equals(name)) {
							timezone = attributes.getValue(i);
						} else if ("country".equals(name)) {
							country = Integer.parseInt(attributes.getValue(i));
						} else if ("city".equals(name)) {
							city = Integer.parseInt(attributes.getValue(i));
						} else if ("id".equals(name)) {
							geoId =  Integer.parseInt(attributes.getValue(i));
						} else if ("lid".equals(name)) {
							geoId =  Integer.parseInt(attributes.getValue(i));
						} else if ("country-name".equals(name)) {
							countryName = attributes.getValue(i);
						} else if ("province-name".equals(name)) {
							provinceName = attributes.getValue(i);
						} else if ("continent".equals(name)) {
							continent = Integer.parseInt(attributes.getValue(i));
						} else if ("longitude".equals(name)) {
							lon = Double.parseDouble(attributes.getValue(i));
						} else if ("latitude".equals(name)) {
							lat = Double.parseDouble(attributes.getValue(i));
						}
					} catch (NumberFormatException e) {
						// ignore
					}
				}
				currentLocation = new Location(continent, country, city, lat, lon);
				currentLocation.setNames(cityName, countryName, provinceName);
				if (timezone != null) {
					currentLocation.setTimezone(timezone);
				}
				if (geoId != -1) {
					currentLocation.setUniqueId(geoId);
				}
			} else if ("cities".equals(localName)) {
				// Passes the raw offset strings to LocationList, or null when an attribute is
				// missing.
				locations.setIndices(attributes.getValue("previousOffset"), attributes.getValue("nextOffset"));
			} else if ("country".equals(localName)) {
				// Country, province and geo only apply inside an open location element and are
				// skipped elsewhere.
				if (currentLocation != null) {
					String name = "";
					int id = -1;
					int continent = -1;
					for (int i = 0; i < attributes.getLength(); i++) {
						String attName = attributes.getLocalName(i);
						try {
							if ("id".equals(attName)) {
								id = Integer.parseInt(attributes.getValue(i));
							} else if ("name".equals(attName)) {
								name = attributes.getValue(i);							
							} else if ("continent".equals(attName)) {
								continent = Integer.parseInt(attributes.getValue(i));
							}
						} catch (NumberFormatException e) {
							// ignore
						}
					}
					// A missing id or continent is passed as -1, and a missing name as an empty
					// string.
					currentLocation.setCountryInfo(name, id, continent);
				}
			} else if ("province".equals(localName)) {
				if (currentLocation != null) {	
					for (int i = 0; i < attributes.getLength(); i++) {
						String attName = attributes.getLocalName(i);
						if (attName.equals("name")) {
							currentLocation.setProvinceName(attributes.getValue(i));
						}
					}
				}
			} else if ("geo".equals(localName)) {
				if (currentLocation != null) {
					double lat = 0.0, lon = 0.0;
					for (int i = 0; i < attributes.getLength(); i++) {
						try {
							if ("lon".equals(attributes.getLocalName(i))) {
								lon = Double.parseDouble(attributes.getValue(i));
							} else if ("lat".equals(attributes.getLocalName(i))) {
								lat = Double.parseDouble(attributes.getValue(i));
							}
						} catch (NumberFormatException e) {
							// ignore
						}					}
					// Replaces the coordinates taken from the location's own attributes, and an
					// absent lat or lon here becomes 0.0.
					currentLocation.setCoordinates(lat, lon);
				}
			}
		}
		
	}

	private Location currentLocation = null;
	private LocationList locations;
	
	@Override
	public Object parse2(InputStream is) {
		// A fresh list is made on each call, so a failed parse cannot leave stale results behind.
		locations = new LocationList();
        
        try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX fill localName, which the handler matches on.
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(is, new LocationHandler());

            is.close();
		} catch (ParserConfigurationException e) {
			locations = null;
		} catch (SAXException e) {
			locations = null;
		} catch (IOException e) {
            locations = null;
		} catch (OutOfMemoryError e) {
            locations = null;
        }
        
        if (locations != null) {
        }
		return locations;
	}
}
