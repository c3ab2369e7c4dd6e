/*
 * Holds one shared fixed-size thread pool, created by the first getInstance call. Later calls
 * return that pool and ignore their size arguments. stop shuts the pool down and clears it, so the
 * next call builds a new one.
 */
package org.osmdroid.tileprovider.modules;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkingThreadPool {
    private static final Logger logger = LoggerFactory.getLogger(WorkingThreadPool.class);

    private static WorkingThreadPool instance = null;

    private ExecutorService mExecutor;

    static final synchronized WorkingThreadPool getInstance(int threadPoolSize, int threadQueueSize) {
        if (instance == null) {
            instance = new WorkingThreadPool(threadPoolSize, threadQueueSize);
        }
        return instance;
    }

    public WorkingThreadPool(int threadPoolSize, int threadQueueSize) {
        mExecutor = Executors.newFixedThreadPool(threadPoolSize);
        if (threadQueueSize < threadPoolSize) {
            logger.warn("The pending queue size is smaller than the thread pool size. Automatically reducing the thread pool size.");
        }
    }

    public static synchronized void stop() {
        if (instance != null) {
            // shutdown lets tasks already submitted finish but accepts no new ones.
            instance.mExecutor.shutdown();
            instance = null;
        }
    }

    public ExecutorService service() {
        return mExecutor;
    }
}
