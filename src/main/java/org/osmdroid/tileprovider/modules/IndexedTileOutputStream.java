/*
 * Stores tiles for one zoom level of a region in three files and serves them back. writeTile only
 * queues tiles, in a queue of capacity 8 that blocks when full. A low-priority thread started by
 * the constructor drains that queue through run into writeTileToImage, which appends a record with
 * a header to the tiles file and then has updateIndex point the tile's slot at it. The row index
 * has one 8-byte entry per tile row, EMPTY until the row gets its first tile; at that point a full
 * row of empty 12-byte column records is appended to the tile index. getTile checks the queue
 * before the files, and close waits briefly for the queue to drain before closing the files.
 */
package org.osmdroid.tileprovider.modules;

import android.os.Build;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An output stream for storing tiles in an indexed file format.
 */
public class IndexedTileOutputStream implements Runnable, OpenStreetMapTileProviderConstants
{
	private final static Logger logger = LoggerFactory.getLogger(IndexedTileOutputStream.class);

	/**
	 * Only gates the debug log in createFolderAndCheckIfExists.
	 */
	private boolean DEBUGMODE = false;

	private final String imageFilename;
	private final String rowIndexName;
	private final String tileIndexName;
	private final int 	level;
    /**
     * Holds tiles accepted by writeTile but not yet written; getTile searches it too, so queued
     * tiles are served before they reach disk.
     */
    private BlockingQueue<WriteData> queue;
    private Thread writeThread;

	private final long 	numRows;
	private final long 	numColumns;
	private RandomAccessFile imageFile;
	private RandomAccessFile rowIndex;
    private ByteBuffer rowBuffer;
	private RandomAccessFile tileIndex;
	
	// Magic number for start of TileEntry record at end of data
	static final long MAGIC = 0xdeadbeef;
	/**
	 * These suffixes give "_<level>.tiles", "_<level>.rowindex" and "_<level>.tileindex" in the
	 * region folder; IndexedTileInputStream builds the same names from them.
	 */
	static final String FILE_TILES = ".tiles";
	static final String FILE_ROWINDEX = ".rowindex";
	static final String FILE_TILEINDEX = ".tileindex";

	/**
	 * Marks an unused row index entry or tile index slot; both readers test for it.
	 */
	private static final long EMPTY = -1;
	private static final int LONG_BYTES = 8;
	private static final int INT_BYTES = 4;
	private static final int rowRecordSize = 8;  //bytes
	private static final int tileRecordsSize = LONG_BYTES + INT_BYTES; // bytes

    /**
     * Twelve bytes, the length of one tile index record, written once per column when the column
     * buffer can't be used.
     */
    private static final byte[] COLOMNBYTES = new byte[]{ 
    	(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, 
    	(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
    	(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF
    };

    /**
     * Built once on first need and reused for every later new row, since its contents never change
     * after setup.
     */
    private ByteBuffer colBuffer;

	public IndexedTileOutputStream(String folder, String region, int level)
    {
		this.imageFilename = folder + "/" + replaceInvalidChars(region) + "/_" + level + FILE_TILES;
		this.rowIndexName = folder + "/" + replaceInvalidChars(region) + "/_" + level + FILE_ROWINDEX;
		this.tileIndexName = folder + "/" + replaceInvalidChars(region) + "/_" + level + FILE_TILEINDEX;
		this.level = level;

        try {
            // Capacity 8 bounds the memory held by pending tiles. The thread starts before the
            // files are opened, but it only waits on take until a tile is queued.
            this.queue = new ArrayBlockingQueue<WriteData>(8);
            this.writeThread = new Thread(this);
            writeThread.setPriority(Thread.MIN_PRIORITY);
            writeThread.start();
        } catch (OutOfMemoryError e) {
            logger.error("OutOfMemory " + e.getMessage());
        }
		// Row and column counts come from the map size at this level divided by the tile size;
		// they set the row index length and the width of every tile index row.
		this.numRows = TileSystem.MapSize(level) / TileSystem.getTileSize();
		this.numColumns = TileSystem.MapSize(level) / TileSystem.getTileSize();

        File parentDir = new File(folder, replaceInvalidChars(region));
        if (!parentDir.exists()) {
            // On failure the files stay null, so isOpen returns false and IndexedTileWriter
            // discards this stream.
            if (!createFolderAndCheckIfExists(parentDir)) {
                logger.error("Can't create directory! " + parentDir.getAbsolutePath());
                return;
            }
        }

		try {
            this.imageFile = new RandomAccessFile(imageFilename, "rw");
			this.rowIndex = new RandomAccessFile(rowIndexName, "rw");
			
			// A new row index is filled with numRows EMPTY entries, e.g. 8 rows give 64 bytes. An
			// existing one is left as it is, so earlier tiles stay reachable.
			if (rowIndex.length() == 0) {
				rowIndex.seek(0);
				int rowInt = 0;
				try {
					createRowBuffer();
					rowIndex.write(rowBuffer.array());
				} catch (OutOfMemoryError ome) {
					// Fallback when the whole-file buffer can't be allocated: the same content is
					// written one long at a time.
					for (rowInt = 0 ; rowInt < numRows ; rowInt++) {
						rowIndex.writeLong(EMPTY);
					}
				}
                rowBuffer = null; // Remove reference so GC can collect the buffer.
            }
			
			// Opened last; an exception on any of the three files leaves the rest null, which
			// isOpen reports.
			this.tileIndex = new RandomAccessFile(tileIndexName, "rw");	
		} catch (Exception e) {
			logger.error("Can't open " + imageFilename);
		}
    }

    private void createColBuffer() throws OutOfMemoryError {
        if (colBuffer == null) {
            // Allocate ByteBuffer with space for a row of index entries
            colBuffer = ByteBuffer.allocate((int)(numColumns * tileRecordsSize));
            // Initialize row index to empty values
            for (int i = 0 ; i<numColumns; i++) {
                colBuffer.putLong(EMPTY);  // tile offset
                colBuffer.putInt(-1);  // tile size
            }
        }
    }

    /**
     * Returns true only when mkdirs created the directory now; an existing directory gives false,
     * so it is called only after exists() returned false.
     */
    private boolean createFolderAndCheckIfExists(File path)
    {
        boolean result = false;

        if (path.mkdirs()) {
            result = true;
        } else {
            if (DEBUGMODE)
                logger.debug("Failed to create " + path + " - wait and check again");

        }
        return result;
    }

    private void createRowBuffer() throws OutOfMemoryError {
        if (rowBuffer == null) {
            // Allocate ByteBuffer with space for all row index entries
            rowBuffer = ByteBuffer.allocate((int)(numRows * rowRecordSize));
            // Initialize row index to empty values
            for (int i = 0 ; i<numRows; i++) {
                rowBuffer.putLong(EMPTY);
            }
        }
    }

    /**
     * Removes all three files of a level and returns true only if all three deletes succeeded.
     */
    public static boolean deleteFile(String folder, String region, int level) {
        boolean ret = true;
        String tilesFileName = folder + "/" + region + "/_" + level + FILE_TILES;
        String rowIndexName = folder + "/" + region + "/_" + level + FILE_ROWINDEX;
        String tileIndexName = folder + "/" + region + "/_" + level + FILE_TILEINDEX;
        ret &= new File(tilesFileName).delete();
        ret &= new File(rowIndexName).delete();
        ret &= new File(tileIndexName).delete();
        return ret;
    }

    /**
     * Returns the tile index file path, which IndexedTileWriter uses to compare the file's
     * modification time with the tile source timestamp.
     */
    public static String imageFile(String folder, String region, int level) {
        return folder + "/" + region + "/_" + level + FILE_TILEINDEX;
    }

    public static String replaceInvalidChars(String s) {
		return s.replaceAll("&", "_").replaceAll(":", "_");
	}
	
	/**
	 * Called from writeTileToImage after the record is appended, so the index never points at
	 * bytes not yet written. imgOffset is the start of the record, not the start of the data.
	 */
	private void updateIndex(long tilex, long tiley, long imgOffset,
			 int imgBytes)
	{
        long rowIndexLoc;
        try
        {
            // The rowIndex lock makes reading EMPTY and allocating a new tile index row one step,
            // so two writes to the same row can't each append a row.
            synchronized (rowIndex)
            {
                long rowOffset = rowRecordSize * tiley;
                rowIndex.seek(rowOffset);
                rowIndexLoc = rowIndex.readLong();

                if (rowIndexLoc == EMPTY) {
                    // Tile index row is empty
                    // Store current file length at row index entry
                    rowIndexLoc = tileIndex.length();
                    // New rows go at the end of the tile index, so the first row starts at 0 and
                    // the second at numColumns*12, e.g. 3072 for 256 columns.
                    tileIndex.seek(rowIndexLoc);
                    // Write the whole empty row from a prepared ByteBuffer;
                    // fall back to writing it column by column if heap is short
                    int col = 0;
                    try {
                        // Below API 11 the buffered path is skipped by raising the same
                        // OutOfMemoryError that leads to the column-by-column loop.
                        if (Build.VERSION.SDK_INT < 11)
                            throw new OutOfMemoryError();
                        createColBuffer();
                        tileIndex.write(colBuffer.array());
                    } catch (OutOfMemoryError ome) {
                        for (col = 0 ; col < numColumns ; col++) {
                            tileIndex.write(COLOMNBYTES);
                        }
                    }
                    // Update row index file with new entry
                    rowIndex.seek(rowOffset);
                    rowIndex.writeLong(rowIndexLoc);
                }
		    }
		    // Offset to index for tile
		    long tileIndexOffset = rowIndexLoc + (tileRecordsSize * tilex);
            // For example, tilex 3 in a row at 3072 writes the 8-byte offset at 3108 and the
            // 4-byte size right after it.
            synchronized (tileIndex)
            {
                tileIndex.seek(tileIndexOffset);
                tileIndex.writeLong(imgOffset);
                tileIndex.writeInt(imgBytes);
            }
        } catch (IOException ex) {
            logger.error("writeTile IOException2! " + ex.getMessage());
        } catch (java.lang.OutOfMemoryError ex) {
		    logger.error("writeTile OutOfMemoryError!");
        }
	}

	/**
	 * Runs on the writer thread; it throws for a tile of another level or after close, and run
	 * logs the exception.
	 */
	private synchronized void writeTileToImage(long tilex, long tiley, int tilezoom, byte[] bytes) throws IOException
	{
        if (tilezoom != level) {
            logger.error("write tile on wrong stream " + tilezoom);
            throw new IOException("write tile on wrong stream");
        }
        if (imageFile == null) {
            logger.error("write tile on close stream " + imageFilename);
            throw new IOException("write tile on close stream");
        }
        try
        {
            synchronized (imageFile)
            {
                try
                {
                    if (imageFile == null) {
                        throw new IOException();
                    }
                    // Records are appended at the current end. A 36-byte header of two magic
                    // longs, x, y and the length comes before the tile bytes, and getTile skips
                    // exactly those 36 bytes.
                    long offset = imageFile.length();
                    imageFile.seek(offset);
                    imageFile.writeLong(MAGIC);
                    imageFile.writeLong(MAGIC);
                    imageFile.writeLong(tilex);
                    imageFile.writeLong(tiley);
                    imageFile.writeInt(bytes.length);
                    imageFile.write(bytes);
                    // Indexing happens inside the imageFile lock, so getTile, which also locks
                    // imageFile, sees a record and its index entry together.
                    updateIndex(tilex, tiley, offset, bytes.length);
                } catch (NullPointerException e) {
                    logger.error("null " + e.getMessage());
                }
            }
        } catch (IOException ex) {
            logger.error("writeTile IOException! " + ex.getMessage());
            throw ex;
        }
	}

	public void close()
	{
        // Gives the writer thread up to 2 s to store the tiles still queued, so they are not
        // dropped by writes on closed files.
        for (int i = 0; i < 20 && queue != null && !queue.isEmpty(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
		try {
            // Already closed; a second close returns here.
            if (imageFile == null) {
                return;
            }
			// Closing under imageFile's lock keeps it from cutting into a write or read that holds
			// the same lock.
			synchronized (imageFile)
			{
				if (this.imageFile != null) {
					this.imageFile.close();
				}
                // Nulling the fields makes isOpen false and makes later writes throw from
                // writeTileToImage's null check.
                this.imageFile = null;
                if (this.rowIndex != null) {
                    this.rowIndex.close();
                    this.rowIndex = null;
                }
                if (this.tileIndex != null) {
                    this.tileIndex.close();
                    this.tileIndex = null;
                }
			}
		} catch (IOException e) {
		}
	}

	public int getLevel() {
		return this.level;
	}

	/**
	 * Returns null when the row or slot is EMPTY or when a read fails.
	 */
	public synchronized byte[] getTile(long tilex, long tiley) throws OutOfMemoryError {
        byte[] tile = null;
        // Tiles still waiting to be written are served from the queue
        for (WriteData e: queue) {
            // Returns the queued array itself; matching is by x and y only, since each stream
            // serves one level.
            if (e.equals(tilex, tiley)) {
                return e.data;
            }
        }
        synchronized (imageFile)
		{
			try {				
	            // Seek to row and read offset location to row
				long rowOffset = rowRecordSize * tiley;
				rowIndex.seek(rowOffset);
				long tileIndexLoc = rowIndex.readLong();
				if (tileIndexLoc == EMPTY) {
			   		// row is empty
			    	return tile;
	        	}
	            // Seek to tile and read offset to tile data storage and tile size
                long tileIndexOffset = tileIndexLoc + (tileRecordsSize * tilex);
	            tileIndex.seek(tileIndexOffset);
	            long tileOffset = tileIndex.readLong();
	            int tileSize = tileIndex.readInt();
          
	            if (tileOffset == EMPTY) {
	            	// tile not found
	            	return tile;
	            }
	            tile = new byte[tileSize];
	            // Skip the entry header (magic, magic, x, y, size) and read full tile
	            imageFile.seek(LONG_BYTES + tileOffset + LONG_BYTES + LONG_BYTES 
	            		+ LONG_BYTES + INT_BYTES);
	            // Data starts 36 bytes after the stored record start.
	            imageFile.readFully(tile);			
			} catch (EOFException e) {
                logger.error("getTile EOFException!");
                return null;
            } catch (IOException e) {
                logger.error("getTile IOException!");
                return null;
            }
		}
		return tile;
	}

    public boolean isOpen() {
        return (imageFile != null && rowIndex != null && tileIndex != null);
    }

    @Override
    public void run() {
        // Never exits; an interrupt or a failed write is logged, and the loop moves on to the next
        // tile.
        while (true) {
            try {
                WriteData data = queue.take();
                if (data != null) {
                    writeTileToImage(data.tilex, data.tiley, data.zoom, data.data);
                }
            } catch (IOException e) {
                logger.error("writeTileCached() - IOException " + e.getMessage());
            } catch (InterruptedException e) {
                logger.error("writeTileCached() - InterruptedException " + e.getMessage());
            }
        }
    }

    /**
     * Only queues the tile. A tile of another level is logged and dropped without an exception,
     * and put blocks while 8 tiles are pending.
     */
    public void writeTile(long tilex, long tiley, int tilezoom, byte[] bytes) throws IOException
    {
        try {
            if (tilezoom != level) {
                logger.error("put wrong zoom level!!!");
                return;
            }
            queue.put(new WriteData(tilex, tiley, tilezoom, bytes));
        } catch (InterruptedException e) {
            logger.error("writeTileCached() - InterruptedException " + e.getMessage());
        }
    }

    private static class WriteData {
        private final long tilex;
        private final long tiley;
        private final int zoom;
        private final byte[] data;

        public WriteData(long tilex, long tiley, int zoom, byte[] bytes) {
            this.tilex = tilex;
            this.tiley = tiley;
            this.zoom = zoom;
            this.data = bytes;
        }

        /**
         * An overload taking coordinates, not Object.equals, so it does not affect hashing or
         * lookups in collections.
         */
        public boolean equals(long tilex, long tiley) {
            return  this.tilex == tilex && this.tiley == tiley;
        }
    }
}
