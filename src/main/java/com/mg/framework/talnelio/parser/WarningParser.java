/*
 * Pull-parses warning descriptors into a HashMap keyed by Warning.hashId(). Each WarnDescriptor
 * start tag creates a Warning from its attributes. Text inside a Description element is set on it,
 * and the WarnDescriptor end tag stores it and clears current. parse returns the map, or null if
 * no warning was stored.
 */
package com.mg.framework.talnelio.parser;

import android.util.Xml;

import com.mg.framework.talnelio.model.Warning;
import com.mg.framework.talnelio.plattform.Log;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class WarningParser implements BaseParser {

  static final String TAG = "WarningParser";

  /**
   * An instance field that parse does not reset, so warnings from earlier calls on the same
   * instance stay in it.
   */
  private HashMap<Integer, Warning> warnlist;
  private Warning current;
  private boolean inDescription;

  public WarningParser() {
    warnlist = new HashMap<Integer, Warning>();
    inDescription = false;
  }

  @Override
  public Object parse(final InputStream stream) {

    try {
      final XmlPullParser parser = Xml.newPullParser();
      parser.setInput(stream, null);
      int eventType = parser.getEventType();
      while(eventType != XmlPullParser.END_DOCUMENT) {
        switch(eventType){
        case XmlPullParser.START_TAG:
          final String name = parser.getName();
          if (name.equals("WarnDescriptor")) {
            int size = parser.getAttributeCount();
            current = new Warning();
            for (int i = 0; i < size; i++) {
              final String attName = parser.getAttributeName(i);
              // A predictand_id or level that is not a whole number is skipped, and the Warning
              // keeps its default for that field.
              if (attName.equals("predictand_id")) {
                try {
                  current.setId(Integer.parseInt(parser.getAttributeValue(i)));
                } catch(NumberFormatException e) {
                }
              } else if (attName.equals("title")) {
                current.setTitle(parser.getAttributeValue(i));
              } else if (attName.equals("level")) {
                try {
                  current.setLevel(Integer.parseInt(parser.getAttributeValue(i)));
                } catch(NumberFormatException e) {
                }
              }
              // Checked as a separate if, but since an attribute has only one name, this behaves
              // like another else branch.
              if (attName.equals("extendedTitle"))
                current.setExtendedTitle(parser.getAttributeValue(i));
            }
          } else if (name.equals("Description"))
            inDescription = true;
          break;
        case XmlPullParser.END_TAG:
          final String tagName = parser.getName();
          if (tagName.equals("WarnDescriptor")) {
            if (current != null) {
              // A second descriptor with the same hashId replaces the first one in the map.
              warnlist.put(current.hashId(), current);
              current = null;
            }
          } else if (tagName.equals("Description"))
            inDescription = false;
          break;
        case XmlPullParser.TEXT:
          if (current != null && inDescription)
            current.setDescription(parser.getText());
          break;
        default:
          break;
        }
        eventType = parser.next();
      }
      stream.close();
    } catch (Exception e) {
      // On an exception, warnings stored before the error are kept and returned.
      Log.e(TAG, "Parse error " + e.getMessage());
    }
    if (warnlist != null) {
      // An empty map becomes null, so callers see null both when the document has no warnings and
      // when parsing failed before storing any.
      if (warnlist.isEmpty())
        warnlist = null;
      else
        Log.v(TAG, "warnings "+warnlist.size());
    }
    return warnlist;
  }

}
