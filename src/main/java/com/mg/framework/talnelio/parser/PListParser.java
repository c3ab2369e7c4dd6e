/*
 * Parses a plist-style XML stream with SAX into a flat key/value store held in a Plist, pairing
 * each key element's text with the text of the real, integer or string element after it. parse
 * builds a namespace-aware SAX parser and runs the inner handler over the stream. The handler
 * writes straight into the outer plist field, so parse returns that same Plist instance. A parser
 * configuration, SAX, I/O or out-of-memory failure is logged, and parse then returns null instead.
 */
package com.mg.framework.talnelio.parser;

import com.mg.framework.talnelio.model.Plist;
import com.mg.framework.talnelio.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PListParser implements BaseParser {

  static final String TAG = "PListParser";

  private Plist plist = new Plist();

  @Override
  public Object parse(final InputStream stream) {
    // The filled plist is returned unless one of the catch blocks resets this to null.
    Object object = plist;
    try {
      final SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      final SAXParser saxParser = factory.newSAXParser();
      final DefaultHandler handler = new PListHandler();
      saxParser.parse(stream, handler);
      // The stream is closed here only after parsing finished without an exception.
      stream.close();
    } catch (ParserConfigurationException e) {
      LogUtil.logError(TAG, "ParserConfigurationException " + e.getMessage());
      if (LogUtil.isLoggingEnabled())
        e.printStackTrace();
      object = null;
    } catch (SAXException e) {
      LogUtil.logError(TAG, "SAXException " + e.getMessage());
      if (LogUtil.isLoggingEnabled())
        e.printStackTrace();
      object = null;
    } catch (IOException e) {
      LogUtil.logError(TAG, "IOException " + e.getMessage());
      if (LogUtil.isLoggingEnabled())
        e.printStackTrace();
      object = null;
    } catch (OutOfMemoryError e) {
      LogUtil.logError(TAG, "OutOfMemoryError " + e.getMessage());
      if (LogUtil.isLoggingEnabled())
        e.printStackTrace();
      object = null;
    }
    return object;
  }

  /**
   * Uses two flags to decide whether incoming text belongs to the current key or to the current
   * value.
   */
  private class PListHandler extends DefaultHandler {

    private StringBuilder key;

    private StringBuilder value;

    private boolean inkey;

    private boolean invalue;

    PListHandler() {
      key = new StringBuilder();
      value = new StringBuilder();
      inkey = false;
      invalue = false;
    }

    @Override
    public void characters(final char[] ch, final int s, final int len) {
      // SAX may split one element's text over several calls, so the text is appended rather than
      // assigned. Text outside key and value elements is dropped.
      if (inkey == true)
        key.append(ch, s, len);
      else if (invalue == true)
        value.append(ch, s, len);
    }

    @Override
    public void endElement(final String u, final String l, final String qName) {
      // The local name is compared because the factory is namespace-aware, so prefixed tags still
      // match.
      if (l.equals("key"))
        inkey = false;
      else if (l.equals("real") || l.equals("integer") || l.equals("string")) {
        invalue = false;
        // Pairs the value with the most recent key text, e.g. <key>a</key><integer>5</integer>
        // stores "a" with "5". Every value is stored as a string, whatever its element type.
        plist.put(key.toString(), value.toString());
      }
    }

    @Override
    public void startElement(final String uri, final String localName, final String name,
        final Attributes attr) {
      if (localName.equals("key")) {
        inkey = true;
        // The key buffer is cleared only when a new key starts, so it still holds that key when
        // the matching value ends.
        key.setLength(0);
      } else if (localName.equals("real") || localName.equals("integer")
          || localName.equals("string"))
        invalue = true;

      // The value buffer is emptied on every start tag, including a key's, so each value collects
      // only its own text.
      value.setLength(0);
    }

  }

}
