/*
 * Builds a MapEngineConfig from an XML stream with a SAX handler. The parse method creates a fresh
 * config; the handler then keeps the group, source, region and bounding box that are currently
 * open in fields of the parser. Start tags create these objects, and the matching end tags attach
 * each one to the object that encloses it (box to region, region to source, source to group) and
 * clear the field, so these elements are expected to nest and close in that order. Malformed
 * numbers are skipped or read as zero rather than failing the parse, while any parser or I/O
 * failure makes parse return null.
 */
package org.osmdroid.mapconfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigXmlParser {
    /**
     * Collects the character data of one Level element; it is emptied at each Level start and read
     * at its end.
     */
    final private StringBuilder text = new StringBuilder();

    /**
     * Innermost open MapGroup, or null outside all groups. MapParameterDescriptor, MapArea and
     * BoundingRect start tags are ignored while it is null.
     */
    private ConfigGroup currentGroup = null;
    /**
     * Source being built between a MapParameterDescriptor start and its end; it joins the current
     * group only at the end tag.
     */
    private ForecastSource currentSource = null;
    private CoverageRegion currentRegion = null;
    private BoundingBox currentBounds = null;

    /**
     * Set only between an accepted Level start and its end, so characters() buffers text for Level
     * values alone.
     */
    private boolean inLevel = false;

    /**
     * Replaced at the start of each parse call and set to null if that parse fails.
     */
    private MapEngineConfig config;

    private class ConfigHandler extends DefaultHandler {

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities and DTDs are never loaded
            return new InputSource(new StringReader(""));
        }

        /**
         * URL and extension fields are assigned directly, so an absent attribute sets them to
         * null. minZoom and maxZoom overwrite the settings only when present, non-empty and
         * numeric; otherwise the existing values stay.
         */
        private void readSettingsAttributes(Attributes attrs,
                MapEngineConfig.MapServiceSettings settings) {
            settings.backgroundBaseUrl = attrs.getValue("backgroundBaseURL");
            settings.overlayBaseUrl = attrs.getValue("overlayBaseURL");
            settings.iconBaseUrl = attrs.getValue("iconBaseURL");
            settings.extension = attrs.getValue("ext");

            try {
                String minZoom = attrs.getValue("minZoom");
                if ((minZoom != null) && (minZoom.length() > 0)) {
                    settings.minLevel = Integer.parseInt(minZoom);
                }
            } catch (NumberFormatException e) {
            }
            try {
                String maxZoom = attrs.getValue("maxZoom");
                if ((maxZoom != null) && (maxZoom.length() > 0)) {
                    settings.maxLevel = Integer.parseInt(maxZoom);
                }
            } catch (NumberFormatException e) {
            }

            // There is no null check here: Integer.parseInt(null) throws NumberFormatException, so
            // a missing version leaves the setting unchanged, the same as a malformed one.
            try {
                settings.version = Integer.parseInt(attrs.getValue("version"));
            } catch (NumberFormatException e) {
            }

        }

        /**
         * Matches on local names, which the namespace-aware factory supplies. Unknown attributes
         * are ignored; name and groupType are read separately in startElement.
         */
        private void readGroupAttributes(Attributes attrs, ConfigGroup grp) {

            for (int i = 0; i < attrs.getLength(); i++) {
                String attr = attrs.getLocalName(i);

                if ("description".equals(attr)) {
                    grp.description = attrs.getValue(i);
                } else if ("moreInfo".equals(attr)) {
                    grp.moreInfo = attrs.getValue(i);
                } else if ("prefix".equals(attr)) {
                    grp.prefix = attrs.getValue(i);
                } else if ("iconImg".equals(attr)) {
                    grp.iconImg = attrs.getValue(i);
                } else if ("id".equals(attr)) {
                    grp.setId(attrs.getValue(i));
                }
            }
        }

        /**
         * Replaces any source still in currentSource. Non-numeric transparent or forecast values
         * are skipped, so the setter is not called for them.
         */
        private void readForecastSource(Attributes attrs) {

            currentSource = new ForecastSource();

            for (int i = 0; i < attrs.getLength(); i++) {
                String attr = attrs.getLocalName(i);

                if ("id".equals(attr)) {
                    currentSource.id = attrs.getValue(i);
                } else if ("baseURL".equals(attr)) {
                    currentSource.setBaseUrl(attrs.getValue(i));
                } else if ("name".equals(attr)) {
                    currentSource.name = attrs.getValue(i);
                } else if ("description".equals(attr)) {
                    currentSource.setDescription(attrs.getValue(i));
                } else if ("transparent".equals(attr)) {
                    try {
                        currentSource.setTransparent(Integer.parseInt(attrs
                                .getValue(i)));
                    } catch (NumberFormatException nfe) {
                    }

                } else if ("pattern".equals(attr)) {
                    currentSource.setPattern(attrs.getValue(i));
                } else if ("dateFormat".equals(attr)) {
                    currentSource.setAttribution(attrs.getValue(i));
                } else if ("legend".equals(attr)) {
                    currentSource.setCopyright(attrs.getValue(i));
                } else if ("forecast".equals(attr)) {

                    try {
                        currentSource.setForecast(Integer.parseInt(attrs
                                .getValue(i)));
                    } catch (NumberFormatException nfe) {
                    }
                }

            }

        }

        /**
         * Non-numeric or empty zoom values become 0 through parseIntOrZero, e.g. minZoom="abc"
         * gives a minimum zoom of 0.
         */
        private void readCoverageRegion(Attributes attrs) {

            currentRegion = new CoverageRegion();

            for (int i = 0; i < attrs.getLength(); i++) {
                String attr = attrs.getLocalName(i);

                if ("minZoom".equals(attr)) {
                    currentRegion.setMinZoom(ConfigXmlParser
                            .parseIntOrZero(attrs.getValue(i)));
                } else if ("maxZoom".equals(attr)) {
                    currentRegion.setMaxZoom(ConfigXmlParser
                            .parseIntOrZero(attrs.getValue(i)));
                } else if ("name".equals(attr)) {
                    currentRegion.setName(attrs.getValue(i));
                }
            }

        }

        /**
         * Appends the numeric code to the current source's levels list. A missing or non-numeric
         * code adds nothing.
         */
        private void readCountry(Attributes attrs) {
            Integer country = null;
            String countryAttr = attrs.getValue("code");

            if (countryAttr != null) {
                try {
                    country = Integer.parseInt(countryAttr);
                    currentSource.levels.add(country);
                } catch (NumberFormatException nfe) {
                }
            }
        }

        /**
         * Any corner that is missing or non-numeric stays 0; e.g. only latitude1="10.5" gives a
         * box of (10.5, 0, 0, 0). The box waits in currentBounds until BoundingRect ends.
         */
        private void readBoundingRect(Attributes attrs) {
            double lat1 = 0;
            double long1 = 0;
            double lat2 = 0;
            double long2 = 0;

            for (int i = 0; i < attrs.getLength(); i++) {
                String attr = attrs.getLocalName(i);
                if ("latitude1".equals(attr)) {
                    lat1 = ConfigXmlParser
                            .parseDoubleOrZero(attrs.getValue(i));
                } else if ("longitude1".equals(attr)) {
                    long1 = ConfigXmlParser.parseDoubleOrZero(attrs
                            .getValue(i));
                } else if ("latitude2".equals(attr)) {
                    lat2 = ConfigXmlParser
                            .parseDoubleOrZero(attrs.getValue(i));
                } else if ("longitude2".equals(attr)) {
                    long2 = ConfigXmlParser.parseDoubleOrZero(attrs
                            .getValue(i));
                }
            }

            currentBounds = new BoundingBox(lat1, long1, lat2, long2);
        }

        /**
         * SAX may deliver one element's text in several chunks, so the chunks are appended rather
         * than assigned.
         */
        @Override
        public void characters(char[] ch, int start, int length) {
            if (inLevel) {
                text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName,
                String qName) {

            // Climbs back to the enclosing group. A top-level group was built with the then-null
            // currentGroup as its parent.
            if ("MapGroup".equals(localName)) {
                if (currentGroup != null) {
                    currentGroup = currentGroup.getParent();
                }
            } else if ("MapParameterDescriptor".equals(localName)) {
                // A source that ends while no group is open is dropped; currentSource is cleared
                // in either case.
                if ((currentGroup != null) && (currentSource != null)) {
                    currentGroup.layers.add(currentSource);
                }

                currentSource = null;
            } else if ("MapArea".equals(localName)) {
                if ((currentSource != null) && (currentRegion != null)) {
                    currentSource.maps.add(currentRegion);
                }
                currentRegion = null;
            } else if ("BoundingRect".equals(localName)) {
                // The box is only kept if a region is open; otherwise it is discarded at this end
                // tag.
                if ((currentRegion != null) && (currentBounds != null)) {
                    currentRegion.addBoundingRect(currentBounds);
                }
                currentBounds = null;
            } else if ("PressureLevels".equals(localName)
                    && (currentSource != null)) {
                // Clears inLevel in case a Level inside this element did not reach its own end
                // handling.
                inLevel = false;
            } else if ("Level".equals(localName) && inLevel
                    && (currentSource != null)) {
                // Parses the buffered text as a whole; "850" adds 850, while text with surrounding
                // whitespace such as " 850 " fails parseInt and is dropped.
                inLevel = false;
                int levelValue = 0;

                try {
                    levelValue = Integer.parseInt(text.toString());
                    currentSource.extraLevels.add(Integer.valueOf(levelValue));
                } catch (NumberFormatException e) {
                }
            }

        }

        @Override
        public void startElement(String uri, String localName,
                String qName, Attributes attrs) {
            // A missing or non-numeric groupType gives type 0, because parseIntOrZero catches the
            // NumberFormatException.
            if ("MapGroup".equals(localName)) {
                int type = 0;

                type = ConfigXmlParser.parseIntOrZero(attrs
                        .getValue("groupType"));

                // The new group gets the currently open group as its parent and then becomes the
                // current one, so anything that starts before it closes nests under it.
                ConfigGroup grp = new ConfigGroup(currentGroup, attrs.getValue("name"), type);
                if (currentGroup != null) {
                    currentGroup.addGroup(grp);
                    currentGroup = grp;
                } else {
                    config.addGroup(grp);
                    currentGroup = grp;
                }

                readGroupAttributes(attrs, grp);
            } else if ("MapParameterDescriptor".equals(localName) && currentGroup != null) {
                readForecastSource(attrs);
            } else if ("MapArea".equals(localName) && currentGroup != null) {
                readCoverageRegion(attrs);
            }  else if ("BoundingRect".equals(localName) && currentGroup != null) {
                readBoundingRect(attrs);
            } else if ("PressureLevels".equals(localName)
                    && (currentSource != null)) {
                // Replaces extraLevels with an empty list, discarding levels from any earlier
                // PressureLevels of the same source. Level elements are only accepted once this
                // list exists.
                currentSource.extraLevels = new ArrayList<Integer>();
            } else if ("Level".equals(localName) && (currentSource != null)
                    && (currentSource.extraLevels != null)) {
                // The buffer is emptied so each Level value is read on its own, not joined to the
                // previous one.
                text.setLength(0);
                inLevel = true;
            } else if ("Config".equals(localName)) {
                // Config is handled wherever it appears, inside or outside groups.
                readSettingsAttributes(attrs, config.getSettings());
            } else if ("Country".equals(localName) && (currentSource != null)) {
                readCountry(attrs);
            }
        }
    }

    /**
     * Returns 0 for null or non-numeric input, e.g. "12" gives 12 and "abc" gives 0.
     */
    private static int parseIntOrZero(String str) {
        int result = 0;
        try {
            result = Integer.valueOf(str);
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    /**
     * Non-numeric text gives 0, e.g. "1.5e2" gives 150.0 and "x" gives 0.0. The callers pass
     * indexed attribute values, which are never null.
     */
    private static double parseDoubleOrZero(String str) {
        double result = 0;
        try {
            result = Double.valueOf(str);
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    public MapEngineConfig parse(InputStream aInput) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness is needed because the handler compares localName, which SAX leaves
        // empty otherwise.
        factory.setNamespaceAware(true);

        // A new config is created before parsing so that Config settings and top-level groups from
        // this stream go into this call's result.
        config = new MapEngineConfig();

        try {
            SAXParser parser = factory.newSAXParser();
            final ConfigHandler mHandler = new ConfigHandler();
            parser.parse(aInput, mHandler);
            // The stream is closed here only after a complete parse; on the exception paths it is
            // left open.
            aInput.close();
        } catch (ParserConfigurationException e) {
            // Any failure discards the partly built config, so callers receive either a full
            // result or null.
            config = null;
        } catch (SAXException e) {
            config = null;
        } catch (IOException e) {
            config = null;
        }

        return config;

    }

}
