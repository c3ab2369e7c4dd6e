package org.osmdroid.tileprovider.tilesource;

import android.graphics.Bitmap;
import android.os.Build;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * intended to satisfy all Bitmap creation.
 */
public class AllocatedBitmapProvider {
    /** single instance */
    private static AllocatedBitmapProvider instance;
    /** temp storag buffer */
    byte[] tmpStorage;

    /** locks temp storage */
    private final Lock tmpLock = new ReentrantLock();

    /** storage */
    private ConcurrentLinkedQueue<Bitmap> oldBitmaps = new ConcurrentLinkedQueue<Bitmap>();

    private AllocatedBitmapProvider()
    {
    }

    /**
     * fetches instance
     */
    public static synchronized AllocatedBitmapProvider getInstance()
    {
        // The 16384-byte temp buffer is made once, with the single instance.
        if (instance == null) {
            instance = new AllocatedBitmapProvider();
            instance.tmpStorage = new byte[16384];
        }
        return instance;
    }

    /** clears without locking */
    public void clear()
    {
        // Empties the queue one bitmap at a time, recycling each, and stops at the first null from
        // get.
        for(;;) {
            Bitmap b = get();
            if (b != null) b.recycle();

            if (b == null)
                return;
        }
    }

    /**
     * obtain
     */
    public Bitmap get()
    {
        Bitmap ans = null;

        try {
            // Pre-Honeycomb, a queued bitmap is recycled here and null is returned, so callers
            // must then allocate a new bitmap.
            ans = oldBitmaps.poll();
            if (ans != null) {

                /** pre honeycomb, ensure we always create a new bitmap intstance. */
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ans.recycle();
                    ans=null;
                }
            }
        } catch (Throwable e) {
            throw e;
        }

        return ans;
    }

    /**
     * obtain a temp storage buffer
     */
    public synchronized byte[] getTempStorage() {
        // Takes the lock and keeps it held after returning; every call must be paired with
        // releaseTempStorage on the same thread, and the same 16384-byte array goes to every
        // holder in turn.
        tmpLock.lock();
        return instance.tmpStorage;
    }

    /**
     * stores a bitmap into the que
     * @param in
     */
    public void put(Bitmap in)
    {
        // Only mutable bitmaps are queued; immutable ones are dropped.
        if (in.isMutable())
            oldBitmaps.add(in);
    }

    /**
     * releases temp storage buffer
     */
    public void releaseTempStorage() {
        // Must be called by the thread that called getTempStorage; ReentrantLock throws if the
        // current thread does not hold the lock.
        tmpLock.unlock();
    }

    /** gets qued size */
    public int size()
    {
        return oldBitmaps.size();
    }

}
