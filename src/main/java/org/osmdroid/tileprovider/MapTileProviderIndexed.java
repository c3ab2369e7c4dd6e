/*
 * Sets up a tile provider that looks tiles up first in an IndexedTileProvider and then falls back
 * to a MapTileDownloader, with both sharing one IndexedTileWriter. The Context constructors build
 * a receiver and a network check from the context and delegate to the main constructor; the
 * one-argument constructor uses TileSourceFactory.DEFAULT_TILE_SOURCE. detach stops the shared
 * writer after the base class has detached.
 */
package org.osmdroid.tileprovider;

import android.content.Context;

import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.IndexedTileProvider;
import org.osmdroid.tileprovider.modules.IndexedTileWriter;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class MapTileProviderIndexed extends MapTileProviderArray {

    IndexedTileWriter tileWriter = null;

    public MapTileProviderIndexed(final Context pContext) {
        this(pContext, TileSourceFactory.DEFAULT_TILE_SOURCE);
    }

    public MapTileProviderIndexed(final Context pContext, final ITileSource pTileSource) {
        this(new SimpleRegisterReceiver(pContext), new NetworkAvailabliltyCheck(pContext), pTileSource);
        packageConst.refreshPackagePath(pContext);
    }

    public MapTileProviderIndexed(final IRegisterReceiver pRegisterReceiver,
                                  final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource pTileSource) {

        super(pTileSource, pRegisterReceiver);
        tileWriter = new IndexedTileWriter();
        // Order in mTileProviderList sets lookup order, so this store is asked before the
        // downloader. It is given the tile cache's bitmap provider.
        final IndexedTileProvider db = new IndexedTileProvider(pRegisterReceiver, pTileSource, 473040000000L, this.mTileCache.getBitmapProvider());
        db.setWriter(tileWriter);
        mTileProviderList.add(db); //first check db

        // The downloader gets the same writer instance that was set on the indexed store.
        final MapTileDownloader downloader = new MapTileDownloader(pTileSource, tileWriter, aNetworkAvailablityCheck);
        mTileProviderList.add(downloader);
    }

    @Override
    public void detach() {
        super.detach();
        if (tileWriter != null) {
            tileWriter.stop();
        }
    }
}
