/*
 * Stores the tiles of one zoom level in three random-access files. The first is an append-only
 * data file of tile records. The second is a row index with one long per tile row. The third is a
 * tile index that holds a block of 12-byte entries (data offset and size) for each row that has
 * tiles. putTile only queues a request in a bounded queue; a low-priority writer thread started on
 * the first put drains it, appends each record and then updates both indexes. getTile first
 * answers from requests still queued, then follows the row index to the tile index to the data
 * file.
 */
package org.osmdroid.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.logging.Logger;
import org.logging.LoggerFactory;
import org.osmdroid.config.TileConfig;

import tiling.math.MapGeometry;

/**
 * tile cache (one per zoom level)
 */
public class FileTileCache implements Runnable, TileConfig {
    /** logging **/
    private static final Logger log = LoggerFactory.getLogger(FileTileCache.class);

    /** empty tile index entry (offset and size set to -1) **/
    private static final byte[] EMPTY_ROW = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /** zoom level **/
    private final int level;

    /** tiles file path */
    final private String tilesPath;

    /** file handle **/
    private RandomAccessFile tileFile;
    /**
     * Holds one block of tileCount entries per row, appended when a row gets its first tile; -1 in
     * both fields marks an empty slot.
     */
    private RandomAccessFile tileIndexFile;
    /**
     * Holds one long per row at offset 8 * tileY: the start of that row's block in the tile index,
     * or -1 if the row has no block yet.
     */
    private RandomAccessFile rowIndexFile;

    /** context */
    private Context mContext;

    /** buffered writes **/
    private final BlockingQueue<WriteRequest> writeQueue;
    private Thread writerThread;

    /** index **/
    private final long rowCount;
    /**
     * tileY must stay below rowCount and tileX below tileCount, so that lookups stay inside the
     * row index and inside a single row block.
     */
    private final long tileCount;

    /** index buffer **/
    private ByteBuffer rowIndexBuffer;
    /**
     * tileIndexBuffer is a template of empty entries, built once and written again for every new
     * row; rowIndexBuffer is dropped once the row index exists.
     */
    private ByteBuffer tileIndexBuffer;

    /**
     * create a new tile file
     */
    public FileTileCache(Context context, String path, String basename, int level) {
        // sanitize
        basename = sanitizeName(basename);
        // tile name
        final String folderPath = path + "/" + basename;
        tilesPath = folderPath + "/_" + level + ".tiles";   // tile file
        final String rowIndexPath = folderPath + "/_" + level + ".rowindex";
        final String tileIndexPath = folderPath + "/_" + level + ".tileindex";

        this.level = level;
        mContext = context;

        // Holds at most 16 pending writes; putTile blocks while the queue is full.
        writeQueue = new ArrayBlockingQueue<WriteRequest>(16);
        rowCount = (MapGeometry.getMapHeight(level)) >> MapGeometry.getTileShift();
        tileCount = (MapGeometry.getMapWidth(level)) >> MapGeometry.getTileShift();

        // create folders
        final File dir = new File(path, basename);
        if (!dir.exists()) {
            // A failed mkdirs is only logged; the file opens below then fail and leave isOpen
            // false.
            if (!createDirectory(dir)) {
                log.info("Can't create directory! " + dir.getAbsolutePath());
            }
        }
        try {
            tileFile = new RandomAccessFile(tilesPath, "rw");
            rowIndexFile = new RandomAccessFile(rowIndexPath, "rw");
            // A new row index is filled with rowCount longs of -1, so readLong at any valid row
            // offset finds "no block" rather than end of file. If one buffer of 8 * rowCount bytes
            // cannot be allocated, the longs are written one at a time.
            if (rowIndexFile.length() == 0) {
                rowIndexFile.seek(0);
                try {
                    initRowIndex();
                    rowIndexFile.write(rowIndexBuffer.array());
                } catch (OutOfMemoryError oom) {
                    // initialize rowCount * 8 bytes
                    for (int i = 0; i < rowCount; i++) {
                        rowIndexFile.writeLong(-1L);
                    }
                }
                rowIndexBuffer = null;
            }
            // This file is opened last and any exception is swallowed, so a failure in any of the
            // three opens leaves at least this field null, which isOpen reports.
            tileIndexFile = new RandomAccessFile(tileIndexPath, "rw");
        } catch (Exception ignored) {
        }
    }

    private boolean createDirectory(final File dir) {
        return dir.mkdirs();
    }

    private void startWriter() {
        if (writerThread == null) {
            try {
                writerThread = new Thread(this);
                writerThread.setPriority(Thread.MIN_PRIORITY);
                writerThread.start();
            } catch (OutOfMemoryError ignore) {
            }
        }
    }

    private void initRowIndex() throws OutOfMemoryError {
        if (rowIndexBuffer == null) {
            // initialize rowCount * 8 bytes
            rowIndexBuffer = ByteBuffer.allocate((int) (8 * rowCount));
            for (int i = 0; i < rowCount; i++) {
                rowIndexBuffer.putLong(-1L);
            }
        }
    }

    private void initTileIndex() throws OutOfMemoryError {
        if (tileIndexBuffer == null) {
            // initialize tileCount * 12 bytes
            tileIndexBuffer = ByteBuffer.allocate((int) (12 * tileCount));
            for (int i = 0; i < tileCount; i++) {
                tileIndexBuffer.putLong(-1L);   // offset[8]
                tileIndexBuffer.putInt(-1);     // tileSize[4]
            }
        }
    }

    /** write one tile **/
    private synchronized void writeTile(final long tileX, final long tileY, final int zoom,
            final byte[] data) throws IOException {
        // Each instance writes only its own level; CacheManager keeps one instance per zoom.
        if (zoom != level) {
            throw new IOException("write tile on wrong stream");
        }
        if (tileFile == null) {
            throw new IOException("write tile on close stream");
        }
        try {
            // Locking tileFile serializes this write with close and getTile, which lock the same
            // object.
            synchronized (tileFile) {
                try {
                    if (tileFile == null) {
                        throw new IOException();
                    }
                    // write tile
                    final long offset = tileFile.length();
                    tileFile.seek(offset);
                    tileFile.writeLong(0xDEADBEEF);         // header marker
                    tileFile.writeLong(0xDEADBEEF);         // header marker
                    tileFile.writeLong(tileX);
                    tileFile.writeLong(tileY);
                    tileFile.writeInt(data.length);
                    tileFile.write(data);

                    updateIndex(tileX, tileY, offset, data.length);
                } catch (NullPointerException ignore) {
                }
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /** update index file(s) **/
    private void updateIndex(long tileX, long tileY, long offset, int len) {
        // Reads the row's block start at 8 * tileY. A row without a block gets a new block of
        // tileCount empty entries appended to the tile index, and its start is saved in the row
        // index before the entry is written. Example: tileX 5 in a block starting at 1200 is
        // written at 1200 + 60. I/O and memory errors are swallowed here, so writeTile still
        // returns normally.
        try {
            long toffset;
            synchronized (rowIndexFile) {
                toffset = 8 * tileY;                            // row-index offset
                rowIndexFile.seek(toffset);
                toffset = rowIndexFile.readLong();
                if (toffset == -1) {
                    toffset = tileIndexFile.length();
                    tileIndexFile.seek(toffset);
                    try {
                        // Below Honeycomb the whole-block buffer is skipped and the empty entries
                        // are written one 12-byte entry at a time.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            throw new OutOfMemoryError();
                        }
                        initTileIndex();
                        // array() returns the whole backing array, so the buffer's position after
                        // filling does not matter.
                        tileIndexFile.write(tileIndexBuffer.array());
                    } catch (OutOfMemoryError oom) {
                        for (int i = 0; i < tileCount; i++) {
                            tileIndexFile.write(EMPTY_ROW);
                        }
                    }
                    rowIndexFile.seek(8 * tileY);
                    rowIndexFile.writeLong(toffset);
                }
            }

            toffset = toffset + (12 * tileX);                       // tile-index offset
            synchronized (tileIndexFile) {
                tileIndexFile.seek(toffset);
                tileIndexFile.writeLong(offset);                // offset[8]
                tileIndexFile.writeInt(len);                    // tileSize[4]
            }
        } catch (IOException ignored) {
        } catch (OutOfMemoryError ignored) {
        }
    }

    /**
     * get tile index file path
     */
    public static String tileIndexPath(final String path, final String basename, final int zoom) {
        // CacheManager uses this path to read the index file's modification time for its expiry
        // check.
        return path + "/" + basename + "/_" + zoom + ".tileindex";
    }

    /**
     * check memory
     */
    private boolean hasMemory(Context context) {
        // Returns true when there is no context or activity service, so only an explicit
        // low-memory report holds back the writer.
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(info);
                return !info.lowMemory;
            }
        }
        return true;
    }

    /**
     * delete cache entry
     */
    public static boolean deleteCache(String path, String basename, int level) {
        final String folderPath = path + "/" + basename;
        final String tilesPath = folderPath + "/_" + level + ".tiles";
        final String rowIndexPath = folderPath + "/_" + level + ".rowindex";
        final String tileIndexPath = folderPath + "/_" + level + ".tileindex";

        // The non-short-circuit & runs all three deletes; the result is true only when every file
        // was deleted.
        boolean result = new File(tilesPath).delete() & new File(rowIndexPath).delete();
        return result &= new File(tileIndexPath).delete();
    }

    /**
     * map tile folder
     */
    public static String sanitizeName(String name) {
        // Replaces & and : with underscores, so a:b&c becomes a_b_c.
        return name.replaceAll("&", "_").replaceAll(":", "_");
    }

    /** writing task **/
    public boolean putTile(final long tileX, final long tileY, final int zoom, final byte[] data)
            throws IOException {
        // Returns true once the request is queued, before anything is written. put blocks while 16
        // requests are pending, and an interrupt while waiting returns false.
        try {
            startWriter();
            if (zoom != level) {
                log.error("put wrong zoom level!!!");
                return false;
            }
            writeQueue.put(new WriteRequest(tileX, tileY, zoom, data));
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * close and flush tile cache
     */
    public void close() {
        try {
            // The stop marker goes in behind any pending writes, so the writer handles those
            // first.
            writeQueue.put(new StopTask());
        } catch (InterruptedException ignored) {
        }

        if (writerThread != null) {
            boolean joined = false;
            try {
                // Waits up to 2000 ms, then interrupts a writer that is still alive.
                writerThread.join(2000);
                joined = true;
            } catch (InterruptedException ignored1) {
            }
            if (!joined || writerThread.isAlive()) {
                writerThread.interrupt();
            }
            writerThread = null;
        }

        try {
            if (tileFile != null) {
                synchronized (tileFile) {
                    if (tileFile != null) {
                        tileFile.close();
                    }
                    // Nulling the fields makes isOpen false and makes later writeTile calls throw
                    // an IOException.
                    tileFile = null;
                    if (rowIndexFile != null) {
                        rowIndexFile.close();
                        rowIndexFile = null;
                    }
                    if (tileIndexFile != null) {
                        tileIndexFile.close();
                        tileIndexFile = null;
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * get tile data
     */
    public synchronized byte[] getTile(long tileX, long tileY) throws OutOfMemoryError {
        // Tiles still waiting in the write queue are answered from memory, so a tile can be read
        // right after putTile. The queue's iterator tolerates the writer taking requests at the
        // same time.
        for (WriteRequest currentRequest : writeQueue) {
            if (currentRequest.matches(tileX, tileY)) {
                return currentRequest.data;
            }
        }
        synchronized (tileFile) {
            long tileIndexOffset;
            byte[] tileData = null;
            int tileSize;
            try {
                // The row index entry at 8 * tileY gives the row block, the entry at block + 12 *
                // tileX gives data offset and size, and the data starts 36 bytes past that offset.
                // Example: tile (5, 3) reads the row index at 24; a block at 1200 puts the entry
                // at 1260; an offset of 500 puts the data at 536.
                tileIndexOffset = 8 * tileY;
                rowIndexFile.seek(tileIndexOffset);
                tileIndexOffset = rowIndexFile.readLong();

                if (tileIndexOffset != -1) {
                    tileIndexOffset = tileIndexOffset + (12 * tileX);
                    tileIndexFile.seek(tileIndexOffset);
                    tileIndexOffset = tileIndexFile.readLong();     // offset
                    tileSize = tileIndexFile.readInt();             // tile size
                    if (tileIndexOffset == -1) {
                        return null;
                    }
                    tileData = new byte[tileSize];
                    tileFile.seek(tileIndexOffset + 8 + 8 + 8 + 8 + 4);
                    tileFile.readFully(tileData);
                }
            } catch (EOFException eof) {
                return null;
            } catch (IOException ignored) {
                return null;
            }
            return tileData;
        }
    }

    /**
     * check stream status
     */
    public boolean isOpen() {
        return tileFile != null && rowIndexFile != null && tileIndexFile != null;
    }

    @Override
    public void run() {
        boolean run = true;
        while (run) {
            try {
                if (hasMemory(mContext)) {
                    // take blocks until a request arrives; requests are taken only while memory is
                    // not reported low.
                    Object request = writeQueue.take();
                    // StopTask extends WriteRequest, so it must be tested first, or it would be
                    // passed to writeTile.
                    if (request instanceof StopTask) {
                        // will stop writer
                        run = false;
                    } else if (request instanceof WriteRequest) {
                        writeTile(((WriteRequest) request).tileX, ((WriteRequest) request).tileY,
                                ((WriteRequest) request).zoom, ((WriteRequest) request).data);
                    }
                }
            } catch (IOException ignore) {
            } catch (InterruptedException ignore) {
            } catch (IllegalMonitorStateException ignore) {
            } catch (AssertionError ae) {
            } catch (OutOfMemoryError oom) {
                // Every caught error is swallowed to keep the loop running; on out of memory it
                // requests a garbage collection and continues.
                Runtime.getRuntime().gc();
            }
        }
    }

    /** tile write request **/
    private static class WriteRequest {
        private final long tileX;
        private final long tileY;
        private final int zoom;
        private final byte[] data;

        public WriteRequest(final long tileX, final long tileY, final int zoom, final byte[] data) {
            this.tileX = tileX;
            this.tileY = tileY;
            this.zoom = zoom;
            this.data = data;
        }

        /**
         * Compares coordinates only; zoom is not checked because each cache holds a single level.
         */
        public boolean matches(final long tileX, final long tileY) {
            return this.tileX == tileX && this.tileY == tileY;
        }
    }

    /** stop task **/
    private static class StopTask extends WriteRequest {

        public StopTask() {
            // Sentinel with coordinates -1 and no data; run stops when it takes one.
            super(-1, -1, 0, null);
        }
    }
}
