/*
 * Parses an XML document with SAX and turns each City element into a LayerPoint built from its
 * Latitude, Longitude and Name attributes, in document order.
 */
package com.mg.framework.talnelio.parser;

import com.mg.framework.talnelio.model.LayerPoint;
import com.mg.framework.talnelio.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LayerParser implements BaseParser {
	static final String TAG = "LayerParser";
	/**
	 * Each parse call clears and returns this same list, so a later call empties the list that an
	 * earlier caller received.
	 */
	private List<LayerPoint> list;
	
	public LayerParser() {
		this.list = new ArrayList<LayerPoint>();
	}

	@Override
	public Object parse(InputStream in) {
		Object result = null;
		this.list.clear();
		result = this.list;
		try {
	        SAXParserFactory factory = SAXParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        SAXParser sp = factory.newSAXParser();
	        LayerHandler handler = this.new LayerHandler();
	        sp.parse(in, handler);
	        in.close();
		} catch (ParserConfigurationException e) {
			if (LogUtil.isLoggingEnabled()) {
				e.printStackTrace();
			}
			// Configuration, SAX or IO failures return null, while an OutOfMemoryError is only
			// logged and the points read so far are returned.
			result = null;
		} catch (SAXException e) {
			if (LogUtil.isLoggingEnabled()) {
				e.printStackTrace();
			}
			result = null;
		} catch (IOException e) {
			if (LogUtil.isLoggingEnabled()) {
				e.printStackTrace();
			}
			result = null;
		} catch (OutOfMemoryError e) {
			LogUtil.logVerbose(TAG, "OutOfMemory " + e.getMessage());
		}
		
		return result;
	}
	
	private class LayerHandler extends DefaultHandler {

		@Override
		public void startElement(String uri, final String localName, String qName,
				Attributes attributes) {
			// Namespace awareness is on, so the local name is compared case-sensitively, and all
			// other elements are ignored.
			if (localName.equals("City")) {
				list.add(new LayerPoint(attributes.getValue("Latitude"), 
								 attributes.getValue("Longitude"), attributes.getValue("Name")));
			}
		}
	}
}
