/*
 * Turns an RSS document into an RssFeed with SAX, adding one entry per item element with its
 * title, description, link, image src and pubDate. The buffers and flags are fields of the parser
 * instance rather than locals of parse. The inner handler resets them when an item starts, fills
 * them from text events, and hands them to the feed when the item ends. parse returns the feed, or
 * null after a configuration, SAX or I/O failure, and logs how many entries were found.
 */
package com.mg.framework.talnelio.parser;

import com.mg.framework.talnelio.util.LogUtil;
import com.mg.framework.talnelio.rss.RssFeed;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssParser implements BaseParser {

  /**
   * In parsing, Z accepts RFC 822 offsets such as +0200 as well as general zone names such as GMT.
   * Locale.US on the formatter keeps day and month names matched in English whatever the device
   * locale is.
   */
  private final static String RFC822_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

  static final String TAG = "RssParser";

  /**
   * Becomes null when parsing fails, and that null is what parse returns.
   */
  private RssFeed rss;

  private StringBuilder title;
  private StringBuilder summary;
  private StringBuilder image;
  private StringBuilder url;
  private StringBuilder dateStr;

  /**
   * True only between an item's start and end tags, so elements outside items, such as the channel
   * title or link, are ignored.
   */
  private boolean inentry;
  private boolean inlink;
  private boolean inTitle;
  private boolean inDescription;
  private boolean inPubDate;

  /**
   * Format like "Mon, 06 Jul 2009 16:32:17 GMT"
   */
  private final DateFormat formatter =
      new SimpleDateFormat(RFC822_DATE_FORMAT, Locale.US);

  public RssParser() {
    rss = new RssFeed();
    title = new StringBuilder();
    summary = new StringBuilder();
    image = new StringBuilder();
    url = new StringBuilder();
    dateStr = new StringBuilder();
    inentry = false;
    inlink = false;
    inTitle = false;
    inDescription = false;
    inPubDate = false;
  }

  @Override
  public Object parse(final InputStream stream) {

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
      // A failure replaces the feed itself with null, discarding any entries already added.
      rss = null;
    } catch (final SAXException e) {
      if (LogUtil.isLoggingEnabled())
        e.printStackTrace();
      rss = null;
    } catch (final IOException e) {
      if (LogUtil.isLoggingEnabled())
        e.printStackTrace();
      rss = null;
    }
    // A null feed and an empty feed are both logged as no feed, but only the failure case returns
    // null.
    if (rss == null || rss.size() == 0)
      LogUtil.logVerbose(TAG, "Rss: no feed!");
    else
      LogUtil.logVerbose(TAG, "Rss: "+rss.size()+" entries");
    return rss;
  }

  /**
   * Each entry gets a date: a string the RFC 822 pattern cannot read, including an empty one, is
   * logged and replaced by the current time.
   */
  public Date parseRFC822Date(final String date) {
    Date result;
    try {
      result = formatter.parse(date);
    } catch (final ParseException e) {
      LogUtil.logError(TAG, "ParseException "+e.getMessage());
      result = Calendar.getInstance().getTime();
    }
    return result;
  }

  private class RssHandler extends DefaultHandler {

    @Override
    public void characters(final char[] ch, final int s, final int len) {
      // Text goes to the buffer of the first flag that is set, checking link first.
      if (inlink == true)
        url.append(ch, s, len);
      else if (inTitle == true)
        title.append(ch, s, len);
      else if (inTitle == true)
        title.append(ch, s, len);
      else if (inDescription == true)
        summary.append(ch, s, len);
      else if (inPubDate == true)
        dateStr.append(ch, s, len);
    }

    @Override
    public void endElement(final String u, final String l, final String eName) {

      if (l.equals("item")) {
        // Adds the entry only inside an item. An item without an img element gets an empty image
        // string.
        if (inentry)
          rss.add(
              title.toString(),
              summary.toString(),
              image.toString(),
              url.toString(),
              parseRFC822Date(dateStr.toString()));
        // Cleared after every item end, so text after the item is not collected into the next
        // entry.
        inentry = false;
      } else if (l.equals("link"))
        inlink = false;
      else if (l.equals("title"))
        inTitle = false;
      else if (l.equals("description"))
        inDescription = false;
      else if (l.equals("pubDate"))
        inPubDate = false;

    }

    @Override
    public void startElement(final String uri, final String localName, final String name,
        final Attributes attr) {

      // A new item clears all buffers and flags, so nothing from the previous item leaks into this
      // one.
      if (localName.equals("item")) {
        inentry = true;
        title.setLength(0);
        summary.setLength(0);
        image.setLength(0);
        url.setLength(0);
        dateStr.setLength(0);
        inlink = inTitle = inDescription = inPubDate = false;
      } else if (inentry) {
        // Every img element inside an item appends its src to the same image buffer.
        if (localName.equals("img"))
          image.append(attr.getValue("src"));
        else if (localName.equals("link"))
          inlink = true;
        else if (localName.equals("title"))
          inTitle = true;
        else if (localName.equals("description"))
          inDescription = true;
        else if (localName.equals("pubDate"))
          inPubDate = true;
      }
    }
  }
}
