/*
 * Reads a map engine configuration from XML with SAX into a MapEngineConfig. Config attributes
 * fill the base configuration. MapGroup elements nest into a tree, and groups hold
 * MapParameterDescriptor elements, which in turn hold MapArea elements with BoundingRect children
 * and an optional PressureLevels list of Level values. Start tags create an object and fill it
 * from attributes; end tags attach the finished object to its open parent and clear the slot. The
 * open object at each depth lives in a field of the parser that the handler shares.
 */
package org.osmdroid.tileprovider.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigurationParser {

    static final String TAG = "ConfigurationParser";

    static final String MAPGROUP = "MapGroup";
    static final String MAPPARAMETER = "MapParameterDescriptor";
    static final String MAPAREA = "MapArea";
    static final String BOUNDINGRECT = "BoundingRect";
    static final String PRESSURELEVELS = "PressureLevels";
    static final String LEVEL = "Level";

    /**
     * Replaced at the start of every parse and set to null if that parse fails.
     */
    private MapEngineConfig result;

    /**
     * The innermost open group. Closing a MapGroup moves this to the group's parent, so it returns
     * to null after the outermost group closes.
     */
    private MapGroup mapEntry = null;
    /**
     * The open descriptor, area and rectangle. Each is null outside its element and is handed to
     * its parent when its end tag arrives.
     */
    private MapParameterDescriptor descriptor = null;
    private MapArea maparea = null;
    private MapBoundingRect maprect = null;
    /**
     * Collects the text of the current Level element and is emptied each time a Level opens.
     */
    private StringBuilder integer = new StringBuilder();
    private boolean inLevel = false;

    /**
     * Malformed text yields 0.0 instead of an exception, so a bad coordinate becomes 0.
     */
    static double toDouble(String s) {
        double res = 0.0;
        try {
            res = Double.valueOf(s);
        }
        catch (java.lang.NumberFormatException e) {
            res = 0.0;
        }
        return res;
    }

    /**
     * Malformed or missing text yields 0, because Integer.valueOf throws NumberFormatException for
     * null; a missing groupType therefore gives group type 0.
     */
    static int toInteger(String s) {
        int res = 0;
        try {
            res = Integer.valueOf(s);
        }
        catch (java.lang.NumberFormatException e) {
            res = 0;
        }
        return res;
    }

    /**
     * Any configuration, XML or I/O error turns the result into null, and the stream is closed
     * only when parsing succeeds.
     */
    public MapEngineConfig parse(InputStream in) {

        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser sp;

        result = new MapEngineConfig();

        try {
            sp = spf.newSAXParser();
            sp.parse(in, new ConfigHandler());
            in.close();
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

        return result;

    }

    private class ConfigHandler extends DefaultHandler {

        @Override
        public void characters(char[] ch, int start, int length) {

            // Only text inside a Level element is kept; text of every other element is ignored.
            if (inLevel)
                integer.append(ch, start, length);

        }

        @Override
        public void endElement(String uri, String localName, String qName) {

            if (localName.equals(MAPGROUP)) {

                // Steps back to the enclosing group, or to null when a top-level group closes.
                if (mapEntry != null)
                    mapEntry = mapEntry.getParent();

            } else if (localName.equals(MAPPARAMETER)) {

                // A descriptor is created only while a group is open, so this attaches it to the
                // group that contains it.
                if ((mapEntry != null) && (descriptor != null))
                    mapEntry.mapParameter.add(descriptor);

                descriptor = null;

            } else if (localName.equals(MAPAREA)) {

                // The area is added only if a descriptor is open. An area written directly under a
                // group is built and then dropped here.
                if ((descriptor != null) && (maparea != null))
                    descriptor.maps.add(maparea);

                maparea = null;
            } else if (localName.equals(BOUNDINGRECT)) {

                // Rectangles attach to the open area; with no area open the rectangle is
                // discarded.
                if ((maparea != null) && (maprect != null))
                    maparea.addBoundingRect(maprect);

                maprect = null;

            } else if (localName.equals(PRESSURELEVELS)) {
                if (descriptor != null) {
                    inLevel = false;
                }
            } else if (localName.equals(LEVEL) && inLevel) {
                if (descriptor != null) {
                    inLevel = false;

                    try {
                        // Text that is not an integer, such as an empty Level, is skipped and adds
                        // nothing to the list.
                        int lvl = Integer.parseInt(integer.toString());
                        descriptor.pressureLevels.add(lvl);

                    }
                    catch (NumberFormatException e) {

                    }

                }
            }

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {

            if (localName.equals(MAPGROUP)) {

                // The new group records the current group as its parent and then becomes current,
                // so later elements nest inside it.
                MapGroup group = new MapGroup(mapEntry, attributes
                        .getValue("name"), toInteger(attributes.getValue("groupType")));

                if (mapEntry != null) {
                    mapEntry.addGroup(group);
                    mapEntry = group;
                } else {
                    // A group with no open parent becomes a top-level group of the configuration.
                    result.addGroup(group);
                    mapEntry = group;
                }

                // Optional attributes are matched by local name; unknown names are ignored.
                for (int i = 0; i < attributes.getLength(); i++) {
                    String aName = attributes.getLocalName(i);

                    if (aName.equals("description"))
                        group.description = attributes.getValue(i);
                    else if (aName.equals("moreInfo"))
                        group.moreInfo = attributes.getValue(i);
                    else if (aName.equals("prefix"))
                        group.prefix = attributes.getValue(i);
                    else if (aName.equals("iconImg"))
                        group.iconImg = attributes.getValue(i);
                    else if (aName.equals("id")) {
                        group.setId(attributes.getValue(i));
                    }
                }

            } else if (localName.equals(MAPPARAMETER)) {

                if (mapEntry != null) {

                    descriptor = new MapParameterDescriptor();

                    for (int i = 0; i < attributes.getLength(); i++) {
                        String aName = attributes.getLocalName(i);

                        if (aName.equals("id"))
                            descriptor.id = attributes.getValue(i);
                        else if (aName.equals("baseURL"))
                            descriptor.setBaseUrl(attributes.getValue(i));
                        else if (aName.equals("name"))
                            descriptor.name = attributes.getValue(i);
                        else if (aName.equals("description"))
                            descriptor.setDescription(attributes.getValue(i));
                        else if (aName.equals("transparent")) {
                            // transparent and forecast are set only when the value parses as an
                            // integer; otherwise the descriptor keeps whatever value it already
                            // had.
                            int x = -1;
                            try {
                                x = Integer.parseInt(attributes.getValue(i));
                                descriptor.setTransparent(x);
                            }
                            catch (NumberFormatException e) {

                            }
                        } else if (aName.equals("pattern"))
                            descriptor.setPattern(attributes.getValue(i));
                        else if (aName.equals("dateFormat"))
                            descriptor.setDateFormat(attributes.getValue(i));
                        else if (aName.equals("legend"))
                            descriptor.setLegend(attributes.getValue(i));
                        else if (aName.equals("forecast")) {
                            int x = -1;
                            try {
                                x = Integer.parseInt(attributes.getValue(i));
                                descriptor.setForecast(x);
                            }
                            catch (NumberFormatException e) {

                            }
                        }
                    }

                }

            } else if (localName.equals(MAPAREA)) {

                // Areas and rectangles are built only inside a group and are skipped entirely
                // outside one.
                if (mapEntry != null) {
                    maparea = new MapArea();

                    for (int i = 0; i < attributes.getLength(); i++) {
                        String aName = attributes.getLocalName(i);

                        if (aName.equals("minZoom")) {
                            maparea.setMinZoom(toInteger(attributes.getValue(i)));
                        } else if (aName.equals("maxZoom")) {
                            maparea.setMaxZoom(toInteger(attributes.getValue(i)));
                        }  else if (aName.equals("name")) {
                            maparea.setName(attributes.getValue(i));
                        }
                    }
                }
            } else if (localName.equals(BOUNDINGRECT)) {

                if (mapEntry != null) {
                    maprect = new MapBoundingRect();

                    for (int i = 0; i < attributes.getLength(); i++) {
                        String aName = attributes.getLocalName(i);

                        if (aName.equals("latitude1")) {
                            maprect.latitude1 = toDouble(attributes.getValue(i));
                        } else if (aName.equals("longitude1")) {
                            maprect.longitude1 = toDouble(attributes.getValue(i));
                        } else if (aName.equals("latitude2")) {
                            maprect.latitude2 = toDouble(attributes.getValue(i));
                        } else if (aName.equals("longitude2")) {
                            maprect.longitude2 = toDouble(attributes.getValue(i));
                        }
                    }
                }
            } else if (localName.equals(PRESSURELEVELS)) {
                if (descriptor != null) {
                    // Each PressureLevels element starts a new list, replacing any levels read
                    // earlier for this descriptor.
                    descriptor.pressureLevels = new ArrayList<Integer>();
                }
            } else if (localName.equals(LEVEL)) {
                // Level text is collected only when the descriptor has a level list, so the add at
                // the end tag has a list to go into.
                if (descriptor != null && descriptor.pressureLevels != null) {
                    integer.setLength(0);
                    inLevel = true;
                }
            } else if (localName.equals("Config")) {
                // Base URLs and the extension are copied as given, or null when the attribute is
                // absent.
                result.getBaseConfiguration().backgroundBaseURL = attributes
                        .getValue("backgroundBaseURL");
                result.getBaseConfiguration().overlayBaseURL = attributes
                        .getValue("overlayBaseURL");
                result.getBaseConfiguration().iconBaseURL = attributes
                        .getValue("iconBaseURL");
                result.getBaseConfiguration().extension = attributes.getValue("ext");
                String s;

                try {
                    s = attributes.getValue("minZoom");
                    // minZoom and maxZoom are applied only when present, non-empty and numeric;
                    // otherwise the base configuration keeps its previous value.
                    if (((s != null)) && (s.length() > 0)) {
                        int a = Integer.parseInt(s);
                        result.getBaseConfiguration().minLevel = a;
                    }

                }
                catch (NumberFormatException e) {}

                try {
                    s = attributes.getValue("maxZoom");
                    if (((s != null)) && (s.length() > 0)) {
                        int a = Integer.parseInt(s);
                        result.getBaseConfiguration().maxLevel = a;
                    }
                }
                catch (NumberFormatException e) {}

                try {
                    // A missing version reaches parseInt as null, which throws
                    // NumberFormatException, so the version is left unchanged.
                    int a = Integer.parseInt(attributes.getValue("version"));
                    result.getBaseConfiguration().version = a;
                }
                catch (NumberFormatException e) {}

            }
        }

    }

}
