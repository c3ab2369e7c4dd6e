/*
 * Stand-in for the webcam service that utils.WebcamManager asks: the webcams in a bounding box
 * (api.webcams.travel/rest?method=wct.map.bbox, JSON) and their images (images.webcams.travel/
 * {icon|thumbnail|toenail|preview}/<id>.png|jpg). It answers on MapServerStub's server (port 80,
 * names through stubs/hosts). The webcams are the small list root/api.webcams.travel/webcams.txt
 * (id, latitude, longitude, title, tab-separated); the images are plain pictures of one colour
 * per webcam, made in the size of their folder.
 */
package com.mg.meteoearth.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class WebcamServer {
    private static final String API_HOST = "api.webcams.travel", IMAGE_HOST = "images.webcams.travel";
    /** Image folders with their picture sizes. */
    private static final String[] FOLDERS = { "icon", "thumbnail", "toenail", "preview" };
    private static final int[][] SIZES = { { 48, 48 }, { 128, 96 }, { 200, 150 }, { 400, 224 } };
    private static final Pattern IMAGE = Pattern.compile("/(\\w+)/(\\d+)\\.(png|jpg)");

    private final File list;

    WebcamServer(File root, HttpServer server) {
        list = new File(root, API_HOST + "/webcams.txt");
        server.createContext("/rest", this::api);
        for (String folder : FOLDERS)
            server.createContext("/" + folder + "/", this::image);
    }

    /** wct.map.bbox: the webcams with sw_lat <= latitude <= ne_lat and sw_lng <= longitude <= ne_lng (longitudes may pass 180). */
    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> q = MapServerStub.query(exchange.getRequestURI().getRawQuery());
        if (!API_HOST.equals(MapServerStub.host(exchange))) {
            MapServerStub.send(exchange, 404, null, null);
            return;
        }
        StringBuilder json = new StringBuilder();
        try {
            if (!"wct.map.bbox".equals(q.get("method")))
                throw new IllegalArgumentException("unknown method");
            double south = Double.parseDouble(q.get("sw_lat")), north = Double.parseDouble(q.get("ne_lat"));
            double west = Double.parseDouble(q.get("sw_lng")), east = Double.parseDouble(q.get("ne_lng"));
            for (String[] webcam : webcams()) {
                double lat = Double.parseDouble(webcam[1]), lon = Double.parseDouble(webcam[2]);
                boolean inside = lat >= south && lat <= north
                        && (between(lon, west, east) || between(lon + 360, west, east) || between(lon - 360, west, east));
                if (inside)
                    json.append(json.length() == 0 ? "" : ",").append(String.format(
                            "{\"webcamid\":\"%s\",\"title\":\"%s\",\"latitude\":\"%s\",\"longitude\":\"%s\"}",
                            webcam[0], webcam[3].replace("\\", "\\\\").replace("\"", "\\\""), webcam[1], webcam[2]));
            }
            json.insert(0, "{\"status\":\"ok\",\"webcams\":{\"webcam\":[").append("]}}");
        } catch (RuntimeException e) {
            json.setLength(0);
            json.append("{\"status\":\"fail\",\"error\":{\"description\":\"").append(e.getClass().getSimpleName()).append("\"}}");
        }
        MapServerStub.send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A listed webcam's picture in the folder's size: PNG for icons, else JPEG; 404 for others. */
    private void image(HttpExchange exchange) throws IOException {
        Matcher m = IMAGE.matcher(exchange.getRequestURI().getPath());
        int folder = m.matches() ? List.of(FOLDERS).indexOf(m.group(1)) : -1;
        String[] webcam = null;
        for (String[] w : webcams())
            if (m.matches() && w[0].equals(m.group(2)))
                webcam = w;
        if (!IMAGE_HOST.equals(MapServerStub.host(exchange)) || folder < 0 || webcam == null || (folder == 0) != m.group(3).equals("png")) {
            MapServerStub.send(exchange, 404, null, null);
            return;
        }
        BufferedImage picture = new BufferedImage(SIZES[folder][0], SIZES[folder][1], BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Long.parseLong(webcam[0]) % 7 / 7f, 0.6f, 0.8f);
        for (int y = 0; y < picture.getHeight(); y++)
            for (int x = 0; x < picture.getWidth(); x++)
                picture.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, m.group(3).equals("png") ? "png" : "jpeg", out);
        MapServerStub.send(exchange, 200, m.group(3).equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
    }

    /** id, latitude, longitude, title of each listed webcam. */
    private List<String[]> webcams() throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.isBlank())
                result.add(line.split("\t", 4));
        return result;
    }

    private static boolean between(double value, double low, double high) {
        return value >= low && value <= high;
    }
}
