/*
 * Reads an XML stream of Time elements into a DtgList. Each Time start tag adds one entry made of
 * its dtg and mtime attributes, parsed into GMT calendars, and its filename attribute; other
 * elements are ignored. The list is either the one given to the constructor, cleared first, or a
 * new one, and a parse failure returns null instead.
 */
package org.osmdroid.mapconfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for XML dtg time entries.
 *
 */
public class DtgXmlParser {
    private class DtgHandler extends DefaultHandler {

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities and DTDs are never loaded
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName,
                String qName, Attributes attrs) {
            if ("Time".equals(localName)) {
                // Entries are appended in document order; a missing date attribute yields the
                // current time through parseDate.
                dtgList.add(new DtgList.DtgEntry(parseDate(attrs.getValue("dtg")), parseDate(attrs
                        .getValue("mtime")), attrs.getValue("filename")));
            }

        }
    }

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /**
     * Reads fixed positions: year from characters 0 to 3, month 5 to 6, day 8 to 9, hour 11 to 12
     * if the length is at least 13, and minute 14 to 15 if the length is at least 16. Null input
     * returns the current time in the default zone. A non-numeric field stops the parse there,
     * keeping the fields set so far.
     */
    private static Calendar parseDate(String dt) {
        Calendar result = Calendar.getInstance();
        if (dt != null) {
            int length = dt.length();

            try {
                result.setTimeZone(GMT);
                result.set(Calendar.YEAR, Integer.parseInt(dt.substring(0, 4)));
                result.set(Calendar.DAY_OF_YEAR, 0);

                int month = Integer.parseInt(dt.substring(5, 7));

                // Turns the 1-based month in the text into Calendar's 0-based month; 0 is passed
                // on unchanged.
                result.set(Calendar.MONTH, month > 0 ? month - 1 : month);

                result.set(Calendar.DAY_OF_MONTH,
                        Integer.parseInt(dt.substring(8, 10)));
                // Clearing these fields leaves seconds and milliseconds at zero instead of the
                // values of the current time.
                result.clear(Calendar.MILLISECOND);
                result.clear(Calendar.HOUR_OF_DAY);
                result.clear(Calendar.MINUTE);
                result.clear(Calendar.SECOND);
                result.set(Calendar.HOUR_OF_DAY,
                        (length >= 13 ? Integer.parseInt(dt.substring(11, 13))
                                : 0));
                result.clear(Calendar.MINUTE);
                result.set(
                        Calendar.MINUTE,
                        (length >= 16 ? Integer.parseInt(dt.substring(14, 16))
                                : 0));
            } catch (NumberFormatException nfe) {
                // do nothing...
            }
        }
        return result;
    }

    private DtgList dtgList;

    /**
     * Clearing a supplied list makes it hold only this parse's entries.
     */
    public DtgXmlParser(DtgList list) {

        if (list != null) {
            list.clear();
            dtgList = list;
        } else {
            dtgList = new DtgList();
        }
    }

    public DtgList parse(InputStream aInput) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);

        try {
            SAXParser parser = factory.newSAXParser();
            DtgHandler mHandler = new DtgHandler();
            // The input stream is not closed by this method.
            parser.parse(aInput, mHandler);
        } catch (ParserConfigurationException e) {
            dtgList = null;
        } catch (SAXException e) {
            dtgList = null;
        } catch (IOException e) {
            dtgList = null;
        }

        if (dtgList == null) {
        }

        return dtgList;
    }
}
