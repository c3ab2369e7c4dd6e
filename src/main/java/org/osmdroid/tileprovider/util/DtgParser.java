/*
 * Reads a list of time steps from XML with SAX into a Dtgs collection. Each Time element adds one
 * entry. Its date comes from the dtg attribute, its modification time from mtime and its file name
 * from filename, and String2Date reads both times as GMT. The handler writes into the collection
 * given to the constructor, so the caller's object is filled in place.
 */
package org.osmdroid.tileprovider.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DtgParser {

    private static final String TAG = "DtgParser";
    private static final TimeZone gmt = TimeZone.getTimeZone("GMT");

    /** Convert a date string in the format <code>yyyy-MM-dd HH:mm</code> to a GMT calendar object.
     * Hour and minute are optional.
     * @param dateString date string in the format <code>yyyy-MM-dd HH:mm</code>
     * @return GMT calendar set to the given date and time */
    static Calendar String2Date(String dateString) {
        Calendar now = Calendar.getInstance();
        int l = dateString.length();

        now.setTimeZone(gmt);
        // Year, month and day are read from fixed positions 0-4, 5-7 and 8-10, so the string needs
        // at least ten characters.
        now.set(Calendar.YEAR, Integer.parseInt(dateString.substring(0, 4)));
        now.set(Calendar.DAY_OF_YEAR, 0);
        int m = Integer.parseInt(dateString.substring(5, 7));
        // Months are 1-based in the text and 0-based in Calendar; a month of 0 passes through
        // unchanged.
        now.set(Calendar.MONTH, m > 0 ? m - 1 : m);
        now.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateString.substring(8, 10)));

        now.clear(Calendar.MILLISECOND);
        now.clear(Calendar.HOUR);
        now.clear(Calendar.HOUR_OF_DAY);
        now.clear(Calendar.MINUTE);
        now.clear(Calendar.SECOND);

        try {
            // Hour and minute are optional: text shorter than 13 characters gives hour 0, and text
            // shorter than 16 gives minute 0. For example, hour text 14 becomes hour 2 with PM,
            // and minute text 30 stays 30.
            int time = l >= 13 ? Integer.parseInt(dateString.substring(11, 13)) : 0;

            if (time > 12) {
                time -= 12;
                now.set(Calendar.AM_PM, Calendar.PM);
            } else {
                now.set(Calendar.AM_PM, Calendar.AM);
            }
            now.set(Calendar.HOUR, time);
            now.clear(Calendar.MINUTE);
            now.set(Calendar.MINUTE, l >= 16 ? Integer.parseInt(dateString.substring(14, 16)) : 0);
        }
        catch (NumberFormatException e) {}

        return now;

    } // String2Date

    private class DtgsHandler extends DefaultHandler {

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {
            if (localName.equals("Time")) {
                result.add(String2Date(attributes.getValue("dtg")),
                    String2Date(attributes.getValue("mtime"))).setFilename(
                    attributes.getValue("filename"));
            }
        }
    }

    private Dtgs result;

    public DtgParser(Dtgs target) {
        // A non-null target is cleared and then refilled, so the caller can keep one Dtgs instance
        // across parses.
        if (target != null) {
            target.clear();
            result = target;
        } else
            result = new Dtgs();
    }

    /**
     * Any configuration, XML or I/O error returns null, yet entries added before the error stay in
     * the target that was passed to the constructor.
     */
    public Dtgs parse(InputStream in) {

        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser sp;

        try {
            sp = spf.newSAXParser();
            sp.parse(in, new DtgsHandler());
        }
        catch (ParserConfigurationException e) {
            result = null;
        }
        catch (SAXException e1) {
            result = null;
        }
        catch (IOException e2) {
            result = null;
        }

        if (result != null) {

        }

        return result;

    }

}
