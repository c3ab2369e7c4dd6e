/*
 * Collects one LocationInfo per city, obs or mos element in an XML document, read with a
 * namespace-aware SAX parser. Each entry keeps the element name plus its lat, lon, elev and name
 * attributes as raw strings. parse resets the list each call, and a configuration, SAX or I/O
 * failure returns null rather than a partial list.
 */
package com.mg.framework.talnelio.parser;

import com.mg.framework.talnelio.model.LocationInfo;
import com.mg.framework.talnelio.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CityInfoParser implements BaseParser {

	static final String TAG = "CityInfoParser";

	/**
	 * Filled by the handler during parse, in document order.
	 */
	private List<LocationInfo> result;

	@Override
	public Object parse(InputStream in) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		result = new ArrayList<LocationInfo>();

		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(in, new CityInfoHandler());
			in.close();
		} catch (ParserConfigurationException e) {
			if( LogUtil.isLoggingEnabled())
				e.printStackTrace();
			result = null;
		} catch (SAXException e) {
			if( LogUtil.isLoggingEnabled())
				e.printStackTrace();
			result = null;
		} catch (IOException e) {
			if( LogUtil.isLoggingEnabled())
				e.printStackTrace();
			result = null;
		}
		if( result != null) {
			LogUtil.logVerbose(TAG,"count "+result.size());
		}
		else
			LogUtil.logVerbose(TAG,"no feed");
		return result;
	}

	private class CityInfoHandler extends DefaultHandler {

		/**
		 * External entities resolve to empty text, so nothing outside the document is read.
		 */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// external entities are never loaded
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String name,
								 Attributes attributes)  {
			if (localName.equals("city") || localName.equals("obs")
					|| localName.equals("mos")) {

				// Missing attributes come through as null, and no value is parsed or checked here.
				String latitude = attributes.getValue("lat");
				String longitude = attributes.getValue("lon");
				String elevation = attributes.getValue("elev");
				String id = attributes.getValue("name");

				// The element name becomes the first argument and the name attribute is passed as
				// the id.
				LocationInfo info = new LocationInfo(localName, latitude,
						longitude, elevation, id);

				result.add(info);
			}
		}

	}

}
