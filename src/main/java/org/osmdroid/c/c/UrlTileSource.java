package org.osmdroid.c.c;

/**
 * Base class for tile sources that serve tiles from one of several base URLs.
 */
public abstract class UrlTileSource extends BitmapTileSourceBase {

    /**
     * One of these is chosen at random per call, spreading requests over the hosts.
     */
    private final String[] baseUrls;

    public UrlTileSource(String name, org.osmdroid.ResourceProxy.string sourceType, int minZoomLevel, int maxZoomLevel, int tileSizePixels, String imageFilenameEnding, String... baseUrl) {
        super(name, sourceType, minZoomLevel, maxZoomLevel, tileSizePixels, imageFilenameEnding);
        this.baseUrls = baseUrl;
    }

    /**
     * Get the URL of the tile, e.g for accessing a server in the internet.
     */
    public abstract String getTileUrl(final org.osmdroid.tileprovider.MapTile pTile);

    // Picks one of the base URLs at random.
    protected String getBaseUrl() {
        // Returns null when no base URLs were given; an empty array makes nextInt throw
        // IllegalArgumentException.
        return baseUrls == null ? null : baseUrls[getRandom().nextInt(baseUrls.length)];
    }
}
