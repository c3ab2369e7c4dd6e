/*
 * Stand-in for the weather-feed hosts and the reverse geocoder: place search (SearchFeed.php at
 * android.feeds.example), the weather and observation feeds per location (WeatherFeed.php,
 * ObsFeed.php at observations.example), alerts (AlertFeed.php at alerts.example) and
 * nominatim.openstreetmap.org/reverse. It answers on MapServerStub's server (port 80, names
 * through stubs/hosts). Places come from the small list root/android.feeds.example/talnelio/
 * cities.xml (in the search feed's own format); the feeds per location are the files
 * root/HOST/PATH/<location id>.json|.xml.
 */
package com.mg.meteoearth.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class FeedServer {
    private final File root;

    FeedServer(File root, HttpServer server) {
        this.root = root;
        server.createContext("/talnelio/SearchFeed.php", this::search);
        server.createContext("/talnelio/WeatherFeed.php", this::perLocation);
        server.createContext("/talnelio/ObsFeed.php", this::perLocation);
        server.createContext("/service/AlertFeed.php", this::perLocation);
        server.createContext("/reverse", this::reverse);
    }

    /** search= (name contains the text, paged by limit/offsetCity), cid=COUNTRYxCITY or next=LAT,LON (nearest first). */
    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> q = MapServerStub.query(exchange.getRequestURI().getRawQuery());
        List<Element> found = new ArrayList<>();
        int limit = number(q.get("limit"), 20), offset = 0;
        if (q.containsKey("search")) {
            String text = q.get("search").toLowerCase(Locale.ROOT);
            for (Element city : cities())
                if (city.getAttribute("name").toLowerCase(Locale.ROOT).contains(text))
                    found.add(city);
            offset = number(q.get("offsetCity"), 0);
        } else if (q.containsKey("cid")) {
            for (Element city : cities())
                if (q.get("cid").equals(city.getAttribute("country") + "x" + city.getAttribute("city")))
                    found.add(city);
        } else if (q.containsKey("next")) {
            String[] at = q.get("next").split(",");
            double lat = Double.parseDouble(at[0]), lon = Double.parseDouble(at[1]);
            found = cities();
            found.sort(Comparator.comparingDouble(c -> distance(c, lat, lon)));
        }
        int end = Math.min(found.size(), offset + limit);
        StringBuilder xml = new StringBuilder(String.format("<cities previousOffset=\"%d\" nextOffset=\"%d\">\n",
                offset > 0 ? Math.max(0, offset - limit) : -1, end < found.size() ? end : -1));
        for (Element city : found.subList(Math.min(offset, end), end)) {
            xml.append(" <city");
            NamedNodeMap attributes = city.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
                xml.append(' ').append(attributes.item(i).getNodeName()).append("=\"")
                        .append(attributes.item(i).getNodeValue().replace("&", "&amp;").replace("\"", "&quot;")).append('"');
            xml.append("/>\n");
        }
        MapServerStub.send(exchange, 200, "text/xml", xml.append("</cities>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The file PATH/<id>.json (json=1) or .xml of the host; a cid= is turned into the id by the city list. */
    private void perLocation(HttpExchange exchange) throws IOException {
        Map<String, String> q = MapServerStub.query(exchange.getRequestURI().getRawQuery());
        String id = q.get("lid");
        if (id == null && q.containsKey("cid"))
            for (Element city : cities())
                if (q.get("cid").equals(city.getAttribute("country") + "x" + city.getAttribute("city")))
                    id = city.getAttribute("id");
        String host = MapServerStub.host(exchange);
        File file = new File(root, host + exchange.getRequestURI().getPath() + "/" + id + ("1".equals(q.get("json")) ? ".json" : ".xml"));
        if (id == null || !id.matches("\\d+")) {
            MapServerStub.send(exchange, 404, null, null);
        } else if (file.isFile()) {
            MapServerStub.send(exchange, 200, file.getName().endsWith(".xml") ? "text/xml" : "application/json", Files.readAllBytes(file.toPath()));
        } else if (exchange.getRequestURI().getPath().startsWith("/service/")) {
            // a place without a file has no alerts
            MapServerStub.send(exchange, 200, "text/xml", ("<alerts lid=\"" + id + "\"/>").getBytes(StandardCharsets.UTF_8));
        } else {
            MapServerStub.send(exchange, 404, null, null);
        }
    }

    /** Nominatim's reverse geocoding: the address of the nearest listed place. */
    private void reverse(HttpExchange exchange) throws IOException {
        Map<String, String> q = MapServerStub.query(exchange.getRequestURI().getRawQuery());
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        Element city = cities().stream().min(Comparator.comparingDouble(c -> distance(c, lat, lon))).orElseThrow();
        String json = String.format("{\"address\":{\"city\":\"%s\",\"state\":\"%s\",\"country\":\"%s\"}}",
                city.getAttribute("name"), city.getAttribute("province-name"), city.getAttribute("country-name"));
        MapServerStub.send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private List<Element> cities() throws IOException {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(root, "android.feeds.example/talnelio/cities.xml")).getDocumentElement().getElementsByTagName("city");
            List<Element> result = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++)
                result.add((Element) nodes.item(i));
            return result;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Great-circle distance in km. */
    private static double distance(Element city, double lat, double lon) {
        double lat1 = Math.toRadians(Double.parseDouble(city.getAttribute("latitude"))), lat2 = Math.toRadians(lat);
        double dLon = Math.toRadians(lon - Double.parseDouble(city.getAttribute("longitude")));
        double cos = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return 6371 * Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
