/*
 * Static registry of predefined URL tile sources, with lookup by name. The static block runs after
 * the field initializers above it, so WEATHER_PRO already exists when it is registered.
 * WEATHER_PRO is the only source placed in the lookup list, so asking for "Mapnik" by name throws
 * even though MAPNIK is defined.
 */
package org.osmdroid.c.c;

import java.util.ArrayList;

public class TileSources {

    private final static ArrayList<TileSource> sources;

    public static final UrlTileSource WEATHER_PRO = new org.osmdroid.map.tilesource.FilteredTileSource("TalneLio", org.osmdroid.ResourceProxy.string.unknown, 0, 5, 256, ".jpg", "http://cdn.weather-tiles.example/images/mapengine/background/");

    public final static UrlTileSource MAPNIK = new org.osmdroid.map.tilesource.ZxyTileSource("Mapnik", org.osmdroid.ResourceProxy.string.mapnik, 0, 18, 256, ".png", "http://tile.openstreetmap.org/");

    public static final UrlTileSource DEFAULT = WEATHER_PRO;

    static {
        sources = new ArrayList<TileSource>();
        sources.add(WEATHER_PRO);
    }

    public static TileSource getTileSourceByName(final String name) throws IllegalArgumentException {
        for (TileSource source : sources) {
            // The first source whose name matches wins; if none matches, an
            // IllegalArgumentException names the missing source.
            if (source.name().equals(name)) {
                return source;
            }
        }

        throw new IllegalArgumentException("No such tile source: " + name);
    }
}
