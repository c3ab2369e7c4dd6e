/*
 * Parses an alert XML feed with a pull parser into a CityAlert for the given location, keeping
 * only alerts that end after the moment the parser was built. The "alerts" element supplies the
 * result's id and update date. Each "alert" start tag builds a pending Alert from its attributes,
 * and the matching end tag keeps it if it is still running. After the document, the kept alerts
 * are copied into an array on the result; an exception while parsing yields null instead.
 */
package com.mg.framework.talnelio.parser;

import android.util.Xml;

import com.mg.framework.talnelio.model.Alert;
import com.mg.framework.talnelio.model.CityAlert;
import com.mg.framework.talnelio.model.Location;
import com.mg.framework.talnelio.util.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public class AlertParser implements BaseParser {
  static final String TAG="AlertParser";
  static final String ALERT_TAG = "alert";
  static final String ALERTS_TAG ="alerts";

  /**
   * Timestamps are read as GMT; any offset suffix in the text is not parsed.
   */
  private static final TimeZone gmt=TimeZone.getTimeZone("GMT");

  /**
   * Alert built at an "alert" start tag and held until its end tag; null otherwise, so an end tag
   * without a built alert adds nothing.
   */
  private Alert current=null;
  private CityAlert result;
  /**
   * Captured once in the constructor, so every alert is compared with the creation time, not the
   * time parse runs.
   */
  private final Calendar now;
  private List<Alert> alertlist=new ArrayList<Alert>();

  public AlertParser(Location location, Object data) {
    super();
    result=new CityAlert();
    result.setLocation(location);
    result.setUserData(data);
    now=Calendar.getInstance();
  }

  /**
   * Reads fixed character positions: year 0-4, month 5-7, day 8-10, hour 11-13, minute 14-16;
   * seconds and offset are ignored. Input shorter than ten characters or bad date digits throw out
   * of this method, while a bad time part is swallowed below and leaves the cleared time.
   */
  static Calendar String2Date(String s) {
    Calendar ret=Calendar.getInstance();
    int len=s.length();
    ret.setTimeZone(gmt);
    ret.set(Calendar.YEAR, Integer.parseInt(s.substring(0,4)));
    ret.set(Calendar.DAY_OF_YEAR,0);
    int month=Integer.parseInt(s.substring(5,7));
    // Calendar months are 0-based, so "12" becomes 11; "00" stays 0.
    ret.set(Calendar.MONTH, month > 0 ? month-1 : month); // month starts with 0 here!
    ret.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(8,10)));
    ret.clear(Calendar.MILLISECOND);
    ret.clear(Calendar.HOUR);
    ret.clear(Calendar.HOUR_OF_DAY);
    ret.clear(Calendar.MINUTE);
    ret.clear(Calendar.SECOND);
    try {
      int hour=len >= 13 ? Integer.parseInt(s.substring(11,13)) : 0;
      // Converts to 12-hour form, e.g. hour "13" becomes HOUR 1 with PM.
      if(hour > 12) {
        hour -= 12;
        ret.set(Calendar.AM_PM, Calendar.PM);
      }
      else
        ret.set(Calendar.AM_PM, Calendar.AM);

      ret.set(Calendar.HOUR,hour);
      ret.clear(Calendar.MINUTE);
      ret.set(Calendar.MINUTE,len >= 16 ? Integer.parseInt(s.substring(14,16)) : 0);
    } catch( NumberFormatException e) {
    }
    return ret;
  }

  /**
   * Always returns null; only its comment shows the element shape that parse reads.
   */
  public static Object example() {
    // <alert start="2007-12-05T13:04:00+00:00" type="17" severity="3"/>
    return null;
  }

  @Override
  public Object parse(InputStream in) {
    try {
      XmlPullParser parser = Xml.newPullParser();
      // A null encoding lets the pull parser detect it from the document.
      parser.setInput(in, null);

      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        switch (eventType) {
          case XmlPullParser.START_TAG:
            String name = parser.getName();
            if (name.equals(ALERT_TAG)) {
              int count = parser.getAttributeCount();
              Calendar start=null,end=null;
              // Stay -1 when the attribute is missing or not a number.
              int type = -1, severity = -1;
              for (int i = 0; i < count; i++) {
                String attrName = parser.getAttributeName(i);
                if( attrName.equals("start")) {
                  // Not guarded: a malformed start escapes to the outer catch and the whole result
                  // becomes null.
                  start = String2Date(parser.getAttributeValue(i));
                }
                else if ( attrName.equals("end")) {
                  try {
                    // A malformed end is only logged; end stays null and gets the default below.
                    end = String2Date(parser.getAttributeValue(i));
                  } catch( Exception e) {
                    LogUtil.logError(TAG,"end exception "+e.getMessage());
                  }
                }
                else if ( attrName.equals("type")) {
                  try {
                    type = Integer.parseInt(parser.getAttributeValue(i));
                  } catch (NumberFormatException e) {
                  }
                }
                else if ( attrName.equals("severity")) {
                  try {
                    severity = Integer.parseInt(parser.getAttributeValue(i));
                  } catch (NumberFormatException e) {
                  }
                }
              } // for

              // Missing end defaults to start plus 72 hours; with no start either, the clone
              // throws and the outer catch nulls the result.
              if( end == null) { // in case of missing end date
                end= (Calendar) start.clone();
                end.add(Calendar.HOUR_OF_DAY,72);
              }
              current = new Alert("","","",start,end);
              current.setSeverity(severity);
              current.setType(type);
            }
            else if(name.equals(ALERTS_TAG)) {
              int count = parser.getAttributeCount();
              for( int i=0; i < count; i++) {
                String attrName = parser.getAttributeName(i);
                // The try/catch is the whole body of this if, so the else-if below pairs with it;
                // a non-numeric lid is ignored.
                if( attrName.equals("lid"))
                  try {
                    result.setId(Integer.parseInt(parser.getAttributeValue(i)));
                  } catch( NumberFormatException e) {
                    // nothing
                  }
                else if( attrName.equals("updated"))
                  result.setUpdatedDate(String2Date(parser.getAttributeValue(i)));
              }
            }
            break;
          case XmlPullParser.END_TAG:
            name = parser.getName();
            if (name.equals(ALERT_TAG) && current != null) {
              // filter alerts that are over
              if( current.getEnd().after(now)) {
                alertlist.add(current);
              }
              current = null;
            }
            break;
        }
        eventType = parser.next();
      }
      in.close();
    } catch (Exception e) {
      LogUtil.logError(TAG, "Parse error " + e.getMessage());
      result = null;
    }
    // With no running alerts setAlerts is never called, so the CityAlert keeps whatever alerts it
    // had by default.
    if( result != null && !alertlist.isEmpty()) {
      Alert[] a = new Alert[alertlist.size()];
      a = alertlist.toArray(a);
      result.setAlerts(a);
    }

    return result;
  }
}
