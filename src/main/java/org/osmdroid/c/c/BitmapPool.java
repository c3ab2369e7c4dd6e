/*
 * Keeps one process-wide pool of mutable bitmaps for decoders to reuse, plus a single shared 16 KB
 * scratch buffer. getInstance creates the only instance and its buffer on first use. Callers take
 * bitmaps with getBitmap and give them back with addBitmap. They must pair each acquireTempStorage
 * with releaseTempStorage on the same thread.
 */
package org.osmdroid.c.c;

import android.graphics.Bitmap;
import android.os.Build;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Maintains a pool of {@link Bitmap}s that are to be recycled.
 */
public class BitmapPool {

    private static BitmapPool instance;

    private final Lock lock = new ReentrantLock();

    private final ConcurrentLinkedQueue<Bitmap> bitmaps = new ConcurrentLinkedQueue<Bitmap>();
    // special temp storage
    private byte[] tempStorage;

    private BitmapPool() {
    }

    public static synchronized BitmapPool getInstance() {
        if (BitmapPool.instance == null) {
            BitmapPool.instance = new BitmapPool();
            BitmapPool.instance.tempStorage = new byte[16 * 1024];
        }
        return BitmapPool.instance;
    }

    // The caller must call releaseTempStorage() when done with the buffer.
    public synchronized byte[] acquireTempStorage() {
        // Holding the ReentrantLock until releaseTempStorage lets only one thread use the shared
        // buffer at a time; unlock from a thread that does not hold it throws
        // IllegalMonitorStateException.
        this.lock.lock();
        return BitmapPool.instance.tempStorage;
    }

    public void releaseTempStorage() {
        this.lock.unlock();
    }

    public Bitmap getBitmap() {
        Bitmap b = null;
        b = this.bitmaps.poll();
        if (b != null) {
            // Bitmap reuse through inBitmap needs API 11, so on older systems a pooled bitmap is
            // recycled and null is returned.
            if (Build.VERSION.SDK_INT < 11) {
                b.recycle();
                b = null;
            }
        }
        return b;
    }

    public void addBitmap(final Bitmap pBitmap) {
        // Only mutable bitmaps can serve as inBitmap targets, so immutable ones are not pooled.
        if (pBitmap.isMutable()) {
            this.bitmaps.add(pBitmap);
        }
    }

    public int size() {
        return bitmaps.size();
    }
}
