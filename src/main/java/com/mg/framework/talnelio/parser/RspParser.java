/*
 * Reads a cell location response with SAX, taking the lat, lon, range and cellId attributes of
 * cell elements into a CellInfo field. The handler writes into the outer info, and parse returns
 * that object. It returns null if parsing fails, or if either coordinate equals CellInfo.INVALID
 * afterwards.
 */
package com.mg.framework.talnelio.parser;

import com.mg.framework.talnelio.model.CellInfo;
import com.mg.framework.talnelio.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RspParser implements BaseParser {

  static final String TAG = "RspParser";

  private CellInfo info = new CellInfo();

  /**
   * Parses a floating number from a string.
   *
   * @param s the string containing a float number
   * @return the parsed float number or Float.NaN on wrong format
   */
  static float floatFromString(final String s) {
    // Example: "48.1" gives 48.1f, while "abc" is logged and gives Float.NaN.
    float f;
    try {
      f = Float.parseFloat(s);
    } catch(NumberFormatException e) {
      LogUtil.logError(TAG, "NumberFormatException ("+s+") - " + e.getMessage());
      f = Float.NaN;
    }
    return f;
  }

  @Override
  public Object parse(final InputStream stream) {
    // Holds the filled info unless a catch block below resets it to null. Those failures are not
    // logged, only their stack traces when logging is on.
    Object object = info;
    final SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);

    try {
      final SAXParser saxParser = factory.newSAXParser();
      final DefaultHandler handler = new RssHandler();
      saxParser.parse(stream, handler);
      stream.close();
    } catch (final ParserConfigurationException e) {
      if (LogUtil.isLoggingEnabled())
        e.printStackTrace();
      object = null;
    } catch (final SAXException e) {
      if (LogUtil.isLoggingEnabled())
        e.printStackTrace();
      object = null;
    } catch (final IOException e) {
      if (LogUtil.isLoggingEnabled())
        e.printStackTrace();
      object = null;
    } catch (OutOfMemoryError e) {
      if (LogUtil.isLoggingEnabled())
        e.printStackTrace();
      object = null;
    }
    // This check runs even after a successful parse. A NaN coordinate from floatFromString never
    // compares equal to anything, so a NaN value passes this check.
    if (info.latitude==CellInfo.INVALID || info.longitude==CellInfo.INVALID)
      object = null;
    return object;
  }

  /**
   * Only reacts to start tags, because all the data sits in attributes of the cell element.
   */
  private class RssHandler extends DefaultHandler {

    @Override
    public void startElement(final String uri, final String localName, final String name,
        final Attributes attributes) {
      if (localName.equals("cell")) {
        // Attributes are matched by local name. If several cell elements appear, later ones
        // overwrite the values of earlier ones.
        for (int i=0; i<attributes.getLength(); i++) {
          final String attname = attributes.getLocalName(i);
          if (attname.equals("lat"))
            info.latitude = floatFromString(attributes.getValue(i));
          else if (attname.equals("lon"))
            info.longitude = floatFromString(attributes.getValue(i));
          else if (attname.equals("range")) {
            // A range that is not a whole number leaves info.range as it was.
            try {
              info.range = Integer.parseInt(attributes.getValue(i));
            } catch(NumberFormatException e) {
              // do nothing
            }
          }
          else if (attname.equals("cellId"))
            info.cellId = attributes.getValue(i);
        }
      }
    }
  }
}
