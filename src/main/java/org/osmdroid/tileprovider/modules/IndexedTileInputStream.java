/*
 * Reads tiles back from the three per-level files (tile data, row index, tile index) that
 * IndexedTileOutputStream writes, opening them read-only. A lookup goes from the row index to the
 * tile index to the tile data. The row index holds one 8-byte offset per tile row into the tile
 * index. Each tile index row holds a 12-byte record per column: the data offset and the data size.
 * That data offset points at a record header, which is skipped before the bytes are read. Only
 * tiles the writer thread has already flushed to disk are visible here.
 */
package org.osmdroid.tileprovider.modules;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexedTileInputStream {

    private final static Logger logger = LoggerFactory.getLogger(IndexedTileInputStream.class);

    private RandomAccessFile imageFile;
    private RandomAccessFile rowIndex;
    private RandomAccessFile tileIndex;

    private String imageFilename;
    private String rowIndexName;
    private String tileIndexName;
    private int level;
    private final static String FILE_MODE = "r";

    // Debugging
    static final String TAG = "IndexedTileInputStream";
    private static final int rowRecordSize = 8; //bytes
    private static final int tileRecordsSize = 8 + 4; // bytes

    public IndexedTileInputStream(String folder, String region, int level) {
        // Paths must match the writer's exactly, so the same region character replacement and
        // "_<level>" prefix are used; e.g. folder "/maps", region "a:b", level 5 gives
        // "/maps/a_b/_5" plus the file suffix.
        this.imageFilename = folder + "/" + replaceInvalidChars(region) + "/_"
                + level + IndexedTileOutputStream.FILE_TILES;
        this.rowIndexName = folder + "/" + replaceInvalidChars(region) + "/_"
                + level + IndexedTileOutputStream.FILE_ROWINDEX;
        this.tileIndexName = folder + "/" + replaceInvalidChars(region) + "/_"
                + level + IndexedTileOutputStream.FILE_TILEINDEX;
        this.level = level;
        logger.debug(TAG +imageFilename);
        try {
            // If any open fails, the files after it stay null and isOpen reports false.
            this.imageFile = new RandomAccessFile(imageFilename, FILE_MODE);
            this.rowIndex = new RandomAccessFile(rowIndexName, FILE_MODE);
            this.tileIndex = new RandomAccessFile(tileIndexName, FILE_MODE);
        } catch (IOException e) {
            logger.error("Can't open " + imageFilename);
        }
    }

    public static String replaceInvalidChars(String s) {
        return s.replaceAll("&", "_").replaceAll(":", "_");
    }


    public int getLevel() {
        return level;
    }

    /**
     * synchronized because the three file pointers are shared, and a seek and its read must not
     * interleave between threads.
     */
    public synchronized byte[] getTile(long tilex, long tiley) throws OutOfMemoryError {
        try {
            // Seek to row and read offset location to row
            long rowOffset = rowRecordSize * tiley;
            // Row y's entry sits at 8*y, so tiley 5 reads bytes 40 to 47.
            rowIndex.seek(rowOffset);
            long tileIndexLoc = rowIndex.readLong();
            if (tileIndexLoc == -1L) {
                // row is empty
                return null;
            }
            // Seek to tile and read offset to tile data storage and tile size
            long tileIndexOffset = tileIndexLoc + (tileRecordsSize * tilex);
            // Each column record is 12 bytes, so tilex 3 in a row starting at 1200 is read at
            // 1236.
            tileIndex.seek(tileIndexOffset);
            long tileOffset = tileIndex.readLong();
            int tileSize = tileIndex.readInt();

            if (tileOffset == -1L) {
                // tile not found
                return null;
            }
            byte[] tile = new byte[tileSize];
            // Skip the entry header (magic, magic, x, y, size) and read full tile
            imageFile.seek(8L + tileOffset + 8L + 8L
                    + 8L + 4L);
            // The seek skips 36 bytes past the stored record start (8+8+8+8+4), so tile data
            // begins at tileOffset+36; readFully throws EOFException if the file ends before
            // tileSize bytes.
            imageFile.readFully(tile);
            return tile;

        } catch (EOFException e) {
            logger.error("EOFException " + e.getMessage());
        } catch (IOException e) {
            logger.error("IOException " + e.getMessage());
        }
        // Reached only after a logged read error, so callers get the same null as for an absent
        // tile.
        return null;
    }

    public boolean isOpen() {
        return (imageFile != null && rowIndex != null && tileIndex != null);
    }
}
