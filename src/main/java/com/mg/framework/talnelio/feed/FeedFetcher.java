package com.mg.framework.talnelio.feed;

import com.mg.framework.talnelio.util.FileCleaner;
import com.mg.framework.talnelio.util.LogUtil;
import com.mg.framework.talnelio.model.ImageFeed;
import com.mg.framework.talnelio.model.WeatherImage;
import com.mg.framework.talnelio.parser.StreamParser;
import com.mg.framework.talnelio.parser.WeatherParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Class, that can bring any kind of data from the internet, and hand it over an
 * "per-kind" parser to build a result
 * 
 */
public class FeedFetcher extends Observable {

    /**
     * Stats are always null, so every stats update below is skipped.
     */
    private final FetchStats stats = null;

    /**
     * statistics about what has been downloaded and how long it took
     */
    public class FetchStats {
        /**
         * how many requests has been done
         */
        public int requestCount;

        /**
         * how many bytes has been downloaded
         */
        public int bytesRead;

        /**
         * how much time (as summary) has been spent to download
         */
        public long time;

        public int errorCount;
    }

    private String userAgent;
    private FileCleaner storage;

    /**
     * map of observers to notify upon async fetches
     */
    private final ConcurrentHashMap<String, Observer> observers;

    /**
     * Shared across threads without synchronization, so it reflects whichever fetch finished last.
     */
    public boolean hasContent = true;

    /**
     * Initializes the feed fetcher with the storage used for downloaded files
     */
    public FeedFetcher(FileCleaner storage) {
        this.storage = storage;

        this.observers = new ConcurrentHashMap<String, Observer>();
    }

    /**
     * @sa fetchAsyncNamed
     * 
     * @param url
     * @param parser
     * @param observer
     */
    public void fetchAsync(String url, StreamParser parser, Observer observer) {
        startFetch(url, parser, observer, null, true);
    }

    /**
     * Fetch a server request, do it in a async kind of method, as otherwise the
     * UI could be blocked to much, if a feed is fetched over slow line and/or
     * over a long time
     * 
     * @note
     * @param url
     *        which url to download data from
     * @param parser
     *        parser, that is able to parse this kind of data
     * @param observer
     *        The object, will be informed, when fetch is or any error occurs
     * 
     *        Pay attention, this issues a NEW THREAD!
     * 
     * @note As this will create a new thread, notifications will be send in
     *       that thread, NOT in the UI thread!
     * 
     * @param completeFileName
     *        a path with target file name, must be writable
     */
    public void fetchAsyncNamed(String url, StreamParser parser, Observer observer, String completeFileName) {        
        startFetch(url, parser, observer, completeFileName, true);
    }

    /**
     * Fetch a server request, do it in a async kind of method, as otherwise the
     * UI could be blocked to much, if a feed is fetched over slow line and/or
     * over a long time
     * 
     * @note
     * @param url
     *        which url to download data from
     * @param parser
     *        parser, that is able to parse this kind of data
     * @param observer
     *        The object, will be informed, when fetch is or any error occurs
     * 
     *        Pay attention, this issues a NEW THREAD!
     * 
     * @note As this will create a new thread, notifications will be send in
     *       that thread, NOT in the UI thread!
     * 
     * @param completeFileName
     *        a path with target file name, must be writable
     */
    public void fetchAsyncNoCache(String url, StreamParser parser, Observer observer, String completeFileName) {
        startFetch(url, parser, observer, completeFileName, false);
    }

    /**
     * Fetch a server request, do it in a synchronous way are you sure, you want
     * to do this in the UI (not good) or in the callbacks of asynchronous
     * threads (better)
     * 
     * @param url
     *        which url to download data from
     * @param parser
     *        parser, that is able to parse this kind of data
     * @return the parsed result, as the required parser builds it, or null, if
     *         nothing has been done, or the data could not be parsed
     * 
     */
    public Object fetch(String url, StreamParser parser) {
        return fetchNamed(url, parser, null);
    }

    /**
     * Fetch a server request, do it in a synchronous way are you sure, you want
     * to do this in the UI (not good) or in the callbacks of asynchronous
     * threads (better)
     * 
     * @param url
     *        which source url to download
     * @param parser
     *        parser, that will handle the download data
     * @param completeFileName
     *        optional filename, if set, downloads to this fildname
     * @return fetched data, parsed into according objects/arrays of objects...
     */
    public Object fetchNamed(String url, StreamParser parser, String completeFileName) {

        return fetchWithRetry(url, parser, completeFileName);
    }

    /**
     * checks if there are requests still being processed by the feeder
     * 
     * @return true, if observers are still registered and a message must be
     *         send
     */
    public boolean hasPendingRequests() {
        synchronized (this) {
            return this.activeCount.get() > 0;
        }
    }
    /**
     * Wraps an error code with the message and any partial parser data. Codes: 1 IO, 2 null
     * pointer, 3 no valid HTTP answer, 5 security.
     */
    public static class FetchResult {
        private int statusCode;
        private Object data;
        private String description;

        public FetchResult(int code, String message, Object result) {
            statusCode = code;
            description = message;
            data = result;
        }
    }

    private void backoff() {
        try {
            // random delay of up to a minute
            int rnd = new SecureRandom().nextInt(60);
            Thread.sleep(rnd * 1000);
        } catch (InterruptedException e1) {
        }
    }

    private FetchResult errorResult(int errorCode, StreamParser parser, String message) {
        FetchResult result = null;
        // Partial data is carried only when the parser is a WeatherParser.
        Object parserResult = (parser instanceof WeatherParser) ? ((WeatherParser) parser).getData() : null;
        result = new FetchResult(errorCode, message, parserResult);
        return result;
    }

    /**
     * With a file name, the response is copied to storage while the parser reads it. The copy is
     * only renamed into place afterwards, so a parse that stops early leaves a truncated file.
     */
    private Object processStream(String completeFileName, InputStream inStream, StreamParser parser, long time) {
        Object result;
        hasContent = true;
        if (completeFileName != null) {
            // if it is written normaly to an existing file, copy the stream to
            // the file,
            // before parsing it

            TempCopyInputStream deBugStream = new TempCopyInputStream(inStream,storage.resolvePath(completeFileName));
            result = parser.parse2(deBugStream);
            if (this.stats != null) {
                this.stats.bytesRead += deBugStream.getBytesRead();
            }
            try {
                deBugStream.stop();
            }
            catch (Exception e) {
            }
            finally {
                if (this.stats != null) {
                    this.stats.time += (System.currentTimeMillis() - time);
                }              
            }
        } else {
            result = parser.parse2(inStream);
            if (this.stats != null) {
                this.stats.time += (System.currentTimeMillis() - time);
            }
        }
        updateHasContent(result);
        return result;
    }

    @Deprecated
    private void updateHasContent(Object result) {
        if (result != null) {
            if (result instanceof ImageFeed[]) {
                ImageFeed[] array = (ImageFeed[]) result;
                // Assumes at least three elements, and a shorter array throws here; three null
                // entries count as no content.
                if ((array != null) && (array[0] == null) && (array[1] == null) && (array[2] == null)) {
                    hasContent = false;
                } else {
                    hasContent = true;
                }
            }

        }
    }

    /**
     * Makes at most two attempts. The first asks for gzip when there is a parser; the second asks
     * plain in case compressed data failed.
     */
    private Object fetchWithRetry(String url, StreamParser parser, String completeFileName) {
        URL server_url;
        Object result = null;
        try {
            server_url = new URL(url);
        } catch (MalformedURLException e) {
            return result;
        }
        for (int i = 0; i < 2; ++i) {
            try {
                long time = System.currentTimeMillis();
                HttpURLConnection server_conn = (HttpURLConnection) server_url.openConnection();
                configureConnection(server_conn);

                if ( i == 0&&parser!=null) {
                    server_conn.setRequestProperty("Accept-Encoding", "gzip");                                        
                }
                server_conn.connect();

                if (this.stats != null) {
                    this.stats.requestCount++;
                }
                InputStream inStream = openResponseStream(server_conn);

                if (inStream != null && parser != null) {

                    result = processStream(completeFileName, inStream, parser, time);

                    // A null parse result moves on to the second attempt. An errorResult is
                    // non-null, so it counts as a failure only at the end, when it is returned.
                    if (result != null) {
                        break;
                    }                    
                } else if (inStream != null && parser == null) {
                    result = downloadToFile (server_conn, url, completeFileName, inStream);
                    if (result != null) {break;}
                }

            } catch (IOException e) {
                result = errorResult(1, parser, e.getMessage());

                if (this.stats != null) {
                    this.stats.errorCount++;
                }

            } catch (NullPointerException e) {
                result = errorResult(2, parser, e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                result = errorResult(3, parser, e.getMessage());
            } catch (SecurityException e) {
                result = errorResult(5, parser, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Saves the response into storage, named after the URL's last segment or, when
     * completeFileName is given, after completeFileName.
     */
    private Object downloadToFile(HttpURLConnection server_conn, String sourceURL, String completeFileName, InputStream inStream) throws NoSuchAlgorithmException {
        Object result = null;
        // downloading the file itself
        hasContent = true;
        String itemName = splitName(true, fileNameOf(sourceURL));
        String extension = ("." + splitName(false,fileNameOf(sourceURL)));
        // A given completeFileName always takes precedence over the URL name.
        if (fileNameOf(sourceURL).length() == 0 || extension.equals(".") || completeFileName != null) { // no filename in filenpath
            itemName = splitName(true, completeFileName);
            extension = ("." + splitName(false,completeFileName));
        }
        FileOutputStream fo = null;
        File outputFile = null;
        try {
            try {
                // createTempFile adds random characters to the name, and the rename below restores
                // itemName plus extension.
                outputFile = File.createTempFile(itemName.length() < 3 ? itemName + "___" : itemName,extension,new File (storage.getBasePath()));
            }
            catch (NullPointerException e) {
                return null;
            }   
            fo = new FileOutputStream(outputFile);
            BufferedOutputStream out = new BufferedOutputStream(fo, 4096);

            byte[] data = new byte[4096];
            int bytesRead;
            boolean downloadSuccess = false;
            // A response code of -1 means the reply was not valid HTTP. It is reported as
            // NoSuchAlgorithmException so fetchWithRetry records it as error 3.
            if (server_conn.getResponseCode() == -1) {
                // No valid http answer
                if (out != null) {
                    out.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
                throw new NoSuchAlgorithmException();
            }

            // Codes below 500, including 4xx, are saved to the file, while 5xx codes back off,
            // return null and get retried.
            if (server_conn.getResponseCode() < 500) {
                while ((bytesRead = inStream.read(data)) != -1) {
                    out.write(data, 0, bytesRead);
                    if (stats != null) {
                        stats.bytesRead += bytesRead;
                    }
                    downloadSuccess = true;
                }
               
                out.close();
                String completeFilePath = outputFile.getAbsolutePath();

                final int lastFileSeparatorIndex = completeFilePath.lastIndexOf(File.separatorChar);

                if (lastFileSeparatorIndex > 0) {
                    completeFilePath = completeFilePath.substring(0, lastFileSeparatorIndex);
                }
                final File renamedFile = new File(completeFilePath,itemName+(extension.equals(".") ? "" : extension));
                
                // An empty body skips the rename, so the temp-named file stays and the returned
                // paths refer to names that may not exist.
                if (downloadSuccess && !outputFile.renameTo(renamedFile)) {
                    // downloaded file could not be renamed
                }
                // URLs with a last path segment return an image object; otherwise the directory
                // path is returned, not the file.
                if (fileNameOf(sourceURL).length() > 0) {
                    WeatherImage webcamImage = new WeatherImage(renamedFile.getAbsolutePath(),"","");
                    return webcamImage;
                }                
                
                return completeFilePath;
            } else {
                backoff();
                if (out != null) {
                    out.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }


        return result;
    }

    /**
     * starts an asynchronous fetch in a new thread, unless the same observer
     * already waits for this url
     * 
     * @param url
     *        Url of the current request
     * @param observer
     *        current observer
     */
    private void startFetch(final String url, final StreamParser parser, final Observer observer, final String name, final boolean useCache) {
        // ConcurrentHashMap rejects null keys, so a null url throws here.
        if (this.observers.containsKey(url)) {
            Observer obsObj = null;
            if (url != null) {
                obsObj = this.observers.get(url);
            }
            if ( obsObj != null && observer != null) {
                if (obsObj.equals(observer)) {
                    return;
                }
            }
                       
        }
        if (useCache) {
            // Non-cached fetches are not counted, so hasPendingRequests ignores them.
            registerObserver(url, observer);
        }
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                final long runStart = System.currentTimeMillis();
                Object result = null;
                try {
                    result = fetchWithRetry(url, parser, name);
                } finally {
                    if (useCache) {
                        unregisterObserver(url);
                    }
                    if (observer != null) {
                        // Called on the worker thread, never on the UI thread.
                        observer.update(FeedFetcher.this, result);
                    }
                }
            }
        };
        try {
            new Thread(task,"FeedFetcher").start();
        } catch (OutOfMemoryError | InternalError e) {
            LogUtil.logInfo("FeedFetcher", e.getClass().getSimpleName(), e);
        }
    }

    private final AtomicInteger activeCount = new AtomicInteger(0);

    private void registerObserver(String url, Observer observer) {
        this.activeCount.incrementAndGet();
        this.observers.put(url, observer);
    }

    private void unregisterObserver(String url) {
        this.activeCount.decrementAndGet();
        this.observers.remove(url);
    }

    static public String splitName(boolean beforePoint, String p) {

        int index = p.lastIndexOf('.');

        if (beforePoint) {
            if (index != -1) // found (should found it...)
            {
                p = p.substring(0, index);
            }
        } else {
            if (index != -1) // found (should found it..maybe)
            {
                p = p.substring(index + 1);
            }
            else {
                p = "";
            }
        }
        return p;
    }

    /**
     * Unlike TempCopyInputStream.fileNameOf, this always splits at '/' and returns the whole input
     * when there is no slash.
     */
    static public String fileNameOf(String p) {
        int index = p.lastIndexOf('/');
        if (index != -1) {
            p = p.substring(index + 1);
        }
        return p;
    }

    private HttpURLConnection configureConnection(HttpURLConnection server_conn) {
        server_conn.setConnectTimeout(20000);
        server_conn.setReadTimeout(20000);
        if (this.userAgent != null) {
            server_conn.setRequestProperty("User-agent", this.userAgent);
        }

        // Sends the language three times, e.g. "de-de,de;q=0.8,en:q=0.3".
        server_conn.setRequestProperty("Accept-Language", String.format(Locale.ENGLISH, "%s-%s,%s;q=0.8,en:q=0.3", Locale.getDefault().getLanguage(), Locale
                .getDefault().getLanguage(), Locale.getDefault().getLanguage()));
        return server_conn;
    }

    private InputStream openResponseStream(HttpURLConnection server_conn) {
        InputStream inStream = null;
        try {
            String ce = server_conn.getContentEncoding();
            if (ce == null) {
                ce = server_conn.getHeaderField("Content-encoding");
            }

            // The contains check also matches values like "x-gzip" and lists of several encodings.
            if (ce != null && (ce.equalsIgnoreCase("gzip") || ce.contains("gzip"))) {
                inStream = new GZIPInputStream(server_conn.getInputStream());
            } else {
                inStream = server_conn.getInputStream();
            }
        } catch (IOException e) {

        } catch (OutOfMemoryError e) {

        }
        return inStream;
    }
}
