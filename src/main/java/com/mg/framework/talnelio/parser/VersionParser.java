/*
 * Pulls the text of AdviceListVersion elements out of an XML stream with SAX and returns it as a
 * String, or null when parsing fails. The handler sets a flag at the element's start, collects
 * characters into the version buffer while the flag is set, and clears the flag at the end. parse
 * then copies that buffer into result.
 */
package com.mg.framework.talnelio.parser;

import com.mg.framework.talnelio.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VersionParser implements BaseParser  {

  private boolean inVersion;
  /**
   * Created once in the constructor and not reset by parse, so text accumulates across calls on
   * the same instance.
   */
  private StringBuffer version;
  private String result;

  public VersionParser () {
    inVersion = false;
    version = new StringBuffer();
  }

  @Override
  public Object parse(final InputStream stream) {
    final SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    // A non-null result marks success. The catch blocks set it to null, which selects the "no
    // data" branch below.
    result = new String();
    try {
      final SAXParser parser = factory.newSAXParser();
      final VersionHandler handler = new VersionHandler();
      parser.parse(stream, handler);
    } catch (final ParserConfigurationException e) {
      if (LogUtil.isLoggingEnabled())
        e.printStackTrace();
      result = null;
    } catch (final SAXException e) {
      if (LogUtil.isLoggingEnabled())
        e.printStackTrace();
      result = null;
    } catch (final IOException e) {
      if (LogUtil.isLoggingEnabled())
        e.printStackTrace();
      result = null;
    }
    if (result != null) {
      // the collected version text becomes the result
      result = version.toString();
      LogUtil.logVerbose("VersionHandler", "result "+version.toString());
    } else
      LogUtil.logVerbose("VersionHandler", "no data");
    return result;
  }

  private class VersionHandler extends DefaultHandler {

    @Override
    public void characters(final char[] ch, final int s, final int len) {
      // Text of several AdviceListVersion elements is joined together with no separator.
      if (inVersion == true)
        version.append(ch, s, len);
    }

    @Override
    public void endElement(final String uri, final String l, final String name) {
      if (l.equals("AdviceListVersion"))
        inVersion = false;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
        final Attributes attributes) {
      if (localName.equals("AdviceListVersion")) {
        inVersion = true;
      }
    }
  }
}
