/*
 * Builds a PlistIndex from an XML stream. Each dict start creates a PlistEntry, and its end adds
 * that entry to the index. Two layouts are read: plist style, where a key element names the
 * integer, real or string value that follows it, and direct lat, lon, level, uid and name
 * elements. Character data goes to the buffer whose flag is set; each buffer is emptied at its
 * start tag, and the value is converted and stored at the matching end tag. Any parser or I/O
 * failure returns null.
 */
package org.osmdroid.mapconfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PlistParser {
    /**
     * Flags that send character data to a buffer; characters() checks them in the order key,
     * integer, real, string.
     */
    private boolean inKey = false;
    private boolean inInteger = false;
    private boolean inString = false;
    private boolean inReal = false;

    /**
     * The key text remains until the next key starts, so each value is matched against the most
     * recent key.
     */
    private final StringBuilder keyText = new StringBuilder();
    private final StringBuilder integerText = new StringBuilder();
    private final StringBuilder stringText = new StringBuilder();
    private final StringBuilder realText = new StringBuilder();

    private PlistIndex result;
    private PlistEntry currentEntry;

    /**
     * A bad uid or level reads as -1, e.g. "7" gives 7 and "x" gives -1.
     */
    private static int parseIntOrMinusOne(String str) {
        int result = -1;
        try {
            result = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    /**
     * Non-numeric text gives 0, so a bad coordinate becomes 0 degrees.
     */
    private static double parseDoubleOrZero(String str) {
        double result = 0;
        try {
            result = Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    private class PlistHandler extends DefaultHandler {

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities and DTDs are never loaded
            return new InputSource(new StringReader(""));
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (inKey) {
                keyText.append(ch, start, length);
            } else if (inInteger) {
                integerText.append(ch, start, length);
            } else if (inReal) {
                realText.append(ch, start, length);
            } else if (inString) {
                stringText.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName,
                String qName) {

            if (("real".equals(localName)) && (inReal)) {
                if (keyText.toString().equals("latitude")) {
                    // Degrees are scaled to millionths and truncated to an int, e.g. "12.5" gives
                    // 12500000.
                    currentEntry.latitudeE6 = (int) (parseDoubleOrZero(realText.toString()) * 1E6);
                } else if (keyText.toString().equals("longitude")) {
                    currentEntry.longitudeE6 = (int) (parseDoubleOrZero(realText.toString()) * 1E6);
                }
                inReal = false;
            } else if (("integer".equals(localName)) && (inInteger)) {
                if (keyText.toString().equals("uid")) {
                    // Integers are stored only for the uid and level keys; other keys are read and
                    // ignored.
                    currentEntry.id = parseIntOrMinusOne(integerText.toString());
                } else if (keyText.toString().equals("level")) {
                    currentEntry.level = parseIntOrMinusOne(integerText.toString());
                }
                inInteger = false;
            } else if (("string".equals(localName)) && (inString)) {
                if (keyText.toString().equals("name")) {
                    currentEntry.name = stringText.toString();
                }
                inString = false;
            } else if (("key".equals(localName)) && (inKey)) {
                inKey = false;
            } else if ("dict".equals(localName)) {
                // The finished entry goes into the quadtree index, and currentEntry is cleared
                // until the next dict starts.
                result.add(currentEntry);
                currentEntry = null;
            } else if ("lat".equals(localName) && inReal) {
                // The direct lat and lon elements use the same scaling as the keyed real values.
                currentEntry.latitudeE6 = (int) (parseDoubleOrZero(realText.toString()) * 1E6);
                inReal = false;
            } else if ("lon".equals(localName) && inReal) {
                currentEntry.longitudeE6 = (int) (parseDoubleOrZero(realText.toString()) * 1E6);
                inReal = false;
            } else if ("level".equals(localName) && inInteger) {
                currentEntry.level = parseIntOrMinusOne(integerText.toString());
                inInteger = false;
            } else if ("uid".equals(localName) && inInteger) {
                currentEntry.id = parseIntOrMinusOne(integerText.toString());
                inInteger = false;
            } else if ("name".equals(localName) && inString) {
                currentEntry.name = stringText.toString();
                inString = false;
            }
        }

        @Override
        public void startElement(String uri, String localName,
                String qName, Attributes attributes) {

            // Each start tag empties its buffer, so the text of earlier values of the same kind is
            // not carried over.
            if ("integer".equals(localName)) {
                inInteger = true;
                integerText.setLength(0);
            } else if ("real".equals(localName)) {
                inReal = true;
                realText.setLength(0);
            } else if ("string".equals(localName)) {
                inString = true;
                stringText.setLength(0);
            } else if ("key".equals(localName)) {
                inKey = true;
                keyText.setLength(0);
            } else if ("dict".equals(localName)) {
                // A new entry starts with zero coordinates and level until its values arrive.
                currentEntry = new PlistEntry();
            } else if ("lat".equals(localName)) {
                inReal = true;
                realText.setLength(0);
            } else if ("lon".equals(localName)) {
                inReal = true;
                realText.setLength(0);
            } else if ("level".equals(localName)) {
                inInteger = true;
                integerText.setLength(0);
            } else if ("uid".equals(localName)) {
                inInteger = true;
                integerText.setLength(0);
            } else if ("name".equals(localName)) {
                inString = true;
                stringText.setLength(0);
            }
        }
    }

    public PlistIndex parse(InputStream aInput) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);

        // A new index is created for each call; it is returned only if the whole parse succeeds.
        result = new PlistIndex();

        try {
            SAXParser parser = factory.newSAXParser();
            PlistHandler mHandler = new PlistHandler();
            parser.parse(aInput, mHandler);
            // The stream is closed only after a complete parse; on the exception paths it is left
            // open.
            aInput.close();
        } catch (ParserConfigurationException e) {
            result = null;
        } catch (SAXException e) {
            result = null;
        } catch (IOException e) {
            result = null;
        }

        if (result == null) {
        }

        return result;
    }
}
