/*
 * Downloads a URL over HTTP(S) and either passes the response stream, gzip-decoded when the server
 * says so, to a parser, or saves the body as a file in the cache directory. The parser path can
 * also copy the stream to a cache file while parsing. Public entry points run the work either on
 * the caller's thread or on a new thread that reports the result through Observer.update, with
 * this fetcher as the source. Tracked background downloads raise a shared counter and record a
 * url-to-observer map through synchronized methods. Callers poll inOperation on these, and a
 * repeat request for the same URL by the same observer is dropped. Each download gets up to two
 * attempts and yields null when both fail.
 */
package com.mg.framework.talnelio.domain;

import com.mg.framework.talnelio.model.ImageFeed;
import com.mg.framework.talnelio.model.WeatherImage;
import com.mg.framework.talnelio.parser.BaseParser;
import com.mg.framework.talnelio.plattform.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class FeedFetcher extends Observable {
	static final String TAG = "FeedFetcher";
	private String cacheDir;
	private String userAgent;
	/**
	 * Set to false when a parser returns an ImageFeed array whose first three slots are all null,
	 * and back to true on the next download that gets a stream.
	 */
	public boolean feedAvailable = true;

	/**
	 * Count of tracked background downloads still running, guarded by the synchronized
	 * add/dec/inOperation methods.
	 */
	private int operation = 0;
	/**
	 * Maps a URL being downloaded to the observer that asked for it. Null observers are never
	 * stored because ConcurrentHashMap rejects null values.
	 */
	private final ConcurrentHashMap<String, Observer> mWorking;

	public FeedFetcher(String cacheDir) {
		Log.v(TAG, "FeedFetcher()");
		if (cacheDir == null) {
			Log.e(TAG, "ERROR! FeedFetcher(null)");
		}
		this.cacheDir = cacheDir;
		mWorking = new ConcurrentHashMap<String, Observer>();
	}

	/**
	 * Returns true only for a file that exists and is non-empty. A name with a separator is split
	 * at the last one into parent directory and child name.
	 */
	public static boolean fileExists(String name) {
		File file;
		if (name.lastIndexOf(java.io.File.separatorChar) != -1) {
			String path = name.substring(0, name.lastIndexOf(java.io.File.separatorChar));
			file = new File(path, name.substring(name.lastIndexOf(java.io.File.separatorChar) + 1));
		} else {
			file = new File(name);
		}
		return (file.exists() && file.length() > 0);
	}

	public static String filenameFrom(String path) {
		int slashIndex = path.lastIndexOf('/');
		return slashIndex != -1 ? path.substring(slashIndex + 1) : path;
	}

	/**
	 * With prefix true, returns the text before the last dot, or the whole path if there is none.
	 * Otherwise returns the text after it, or "" if there is none. Example: "radar.gif" gives
	 * "radar" or "gif".
	 */
	public static String filenamePart(boolean prefix, String path) {
		int poIndex = path.lastIndexOf('.');
		String filePath = path;
		if (prefix) {
			filePath = poIndex != -1 ? path.substring(0, poIndex) : path;
		} else {
			filePath = poIndex != -1 ? path.substring(poIndex + 1) : "";
		}
		return filePath;
	}

	/**
	 * Returns the parser result, a WeatherImage for a saved file, the cache directory path as a
	 * String, or null. The loop below makes at most two attempts (maxretry 0 and 1), and every
	 * failure path falls through to the retry.
	 */
	private Object startDownloadProcessing(final String url, BaseParser parser, String filename) {
		Object result = null;
		int maxretry = 0;
		InputStream is = null;

		Log.v(TAG,"Startdownload "+url);

		URL data = null;
		try {
			data = new URL(url);
			if (data == null)
				return result;
		} catch (MalformedURLException e1) {
			Log.e(TAG, "MalformedURL " + url);
			if (Log.isLogging())
				e1.printStackTrace();
			return null;
		}

		HttpURLConnection httpConnection = null;
		
		do {
			try {
				// For https URLs a TLS context is installed as the process-wide default socket
				// factory, so it also affects other HttpsURLConnections opened later.
				if (url.startsWith("https")) {
					TrustManager[] trustManagers = null; // null selects the platform default trust managers
					SSLContext sc = null;
					try {
						sc = SSLContext.getInstance("TLS");
					} catch (NoSuchAlgorithmException e) {
						Log.e(TAG, "NoSuchAlgorithmException " + e.getMessage());
						sc = SSLContext.getInstance("SSL");
					}
					sc.init(null, trustManagers, new java.security.SecureRandom());
					HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
				}

				httpConnection = (HttpURLConnection) data.openConnection();
				httpConnection.setConnectTimeout(30000);
				httpConnection.setReadTimeout(30000);

				if (userAgent != null)
					httpConnection.setRequestProperty("User-agent", userAgent);

				// For default language "de" this sends "de-de,de;q=0.8,en:q=0.3".
				httpConnection.setRequestProperty(
						"Accept-Language",
						String.format(
								Locale.ENGLISH,
								"%s-%s,%s;q=0.8,en:q=0.3",
								Locale.getDefault().getLanguage(),
								Locale.getDefault().getLanguage(),
								Locale.getDefault().getLanguage()));

				// Gzip compressed only for parsing data
				if (maxretry == 0 && parser != null)
					httpConnection.setRequestProperty("Accept-Encoding", "gzip");
				else
					Log.v(TAG, "RETRY " + maxretry);

				// Gzip is asked for only on the first attempt and only when parsing, so a retry,
				// or any file download, gets an uncompressed body unless the server compresses
				// anyway.
				httpConnection.connect();
				try {
					String encode = httpConnection.getContentEncoding();
					if (encode == null)
						encode = httpConnection.getHeaderField("Content-encoding");
					// Either header may carry the encoding. Any value containing "gzip" wraps the
					// stream in a GZIPInputStream.
					if (encode != null && (encode.equalsIgnoreCase("gzip") || encode.indexOf("gzip") >= 0)) {
						is = new GZIPInputStream(httpConnection.getInputStream());
					} else {
						is = httpConnection.getInputStream();
					}
				} catch (IOException ex) {
					Log.e(TAG, "IOException is " + ex.getMessage());
				}
			
				// Parser path: with no filename the stream is parsed directly. Otherwise DataCopy
				// sits between the stream and the parser so the bytes are also written to the
				// cache, and it is stopped after parsing.
				if ((is != null) && (parser != null)) {
					// parse information from network
					feedAvailable = true;
					if (filename == null) {
						result = parser.parse(is);
					} else {
						if (cacheDir == null) {
							Log.e(TAG, "ERROR: No cache dir!");
						}
						
						Log.v(TAG, "save to " + (cacheDir != null ? cacheDir + java.io.File.separatorChar : "") + filename);
						DataCopy dc = new DataCopy(is, (cacheDir != null ? cacheDir + java.io.File.separatorChar : "") + java.io.File.separatorChar + filename);
						result = parser.parse(dc);
						try {
							dc.stop();
						} catch (IOException ex) {
							Log.e(TAG, "IOException dc.close " + ex.getMessage());
						} catch (Exception ex) {
							Log.e(TAG, "Exception dc.close " + ex.getMessage());
						}
					}
					if (result != null && result instanceof ImageFeed[]) {
						final ImageFeed[] feed = (ImageFeed[]) result;
						if (feed != null && feed[0] == null && feed[1] == null && feed[2] == null) {
							feedAvailable = false;
						}
					}
					// A null parse result is not returned, so the loop retries once before giving
					// up.
					if (result != null) {
						return result;
					}
				} else if ((is != null)) {
					// save information from network to a file
					feedAvailable = true;
					String targetname = filenamePart(true, filenameFrom(url));
					String targetExt = "." + filenamePart(false, filenameFrom(url));
					File tempName;

					if (filenameFrom(url).length() == 0 || targetExt.equals(".") || filename != null) {
						targetname = filenamePart(true, filename);
						targetExt = "." + filenamePart(false, filename);
					}

					Log.v(TAG, "start saving to " + targetname + targetExt);

					try {
						try {
							// createTempFile needs a prefix of at least three characters, so "ab"
							// becomes "ab___". A null cacheDir makes new File throw
							// NullPointerException, which goes to the next attempt via continue.
							tempName = File.createTempFile(targetname.length() < 3 ? targetname + "___" : targetname, targetExt, new File(cacheDir));
							Log.v(TAG, "temp file " + tempName.getAbsolutePath());
						} catch (NullPointerException e) {
							Log.e(TAG, "NullPointerException in File createTempFile " + e.getMessage());
							continue;
						}

						BufferedOutputStream outstream = new BufferedOutputStream(new FileOutputStream(tempName), 4096);
						byte[] buffer = new byte[4096];
						int length;
	                    boolean write = false;
						
	                    Log.v(TAG, "http response "+httpConnection.getResponseCode());
						// A response code of -1 is sent to the NoSuchAlgorithmException handler
						// below, which logs it and lets the loop retry.
						if (httpConnection.getResponseCode() == -1) {
							throw new NoSuchAlgorithmException();
						}
						
						while ((length = is.read(buffer)) != -1) {
							outstream.write(buffer, 0, length);
	                        write = true;
						}
						outstream.close();
						
						String newdir = tempName.getAbsolutePath();

						if (newdir.lastIndexOf(java.io.File.separatorChar) > 0) {
							newdir = newdir.substring(0, newdir.lastIndexOf(java.io.File.separatorChar));
						}

						// The temp file, e.g. "radar123.gif", is renamed to "radar.gif" in the
						// same directory. An empty body leaves the temp file unrenamed.
						File newName = new File(newdir, targetname + (targetExt.equals(".") ? "" : targetExt));

	                    if (write && !tempName.renameTo(newName)) {
	                    	Log.e(TAG, "rename failed "+newName.getAbsolutePath());
	                    }

						// A URL with a last segment yields a WeatherImage pointing at the saved
						// file. Otherwise the caller gets only the directory path.
						if (filenameFrom(url).length() > 0) {
							Log.v(TAG, "WeatherImage " + newName.getAbsolutePath());
							return (new WeatherImage(newName.getAbsolutePath(), "", ""));
						}

						result = new String(newdir);
						return result;
					} catch (FileNotFoundException ex) {
						Log.e(TAG, "fileNotFoundException " + ex.getMessage());
						if (Log.isLogging()) {
							ex.printStackTrace();
						}
						result = null;
						return result;
					} catch (IOException ex) {
						Log.e(TAG, "IOException wi " + ex.getMessage());
						if (Log.isLogging()) {
							ex.printStackTrace();
						}
						result = null;
						return result;
					}
				}
			} catch (KeyManagementException ex) {
				Log.e(TAG, "KeyManagementException " + ex.getMessage());
				if (Log.isLogging()) {
					ex.printStackTrace();
				}
			} catch (NoSuchAlgorithmException ex) {
				Log.e(TAG, "NoSuchAlgorithmException " + ex.getMessage());
				if (Log.isLogging()) {
					ex.printStackTrace();
				}
			} catch (IOException e) {
				Log.e(TAG, "IOException " + url + ": " + e.getMessage());
				if (Log.isLogging()) {
					e.printStackTrace();
				}
			} catch (NullPointerException e) {
				Log.e(TAG, "NullPointerException (end)" );
				if (Log.isLogging()) {
					e.printStackTrace();
				}
			} finally {
				// Runs on every attempt, including returns, so the stream and connection are
				// released before a retry or exit, and the attempt counter advances.
				if (is != null) {
					try {
						is.close();
					} catch (IOException ex) {
						Log.e(TAG, "IOException is.close " + ex.getMessage());
					}
					is = null;
				}
				if (httpConnection != null) {
					httpConnection.disconnect();
					httpConnection = null;
				}
				maxretry++;
			}
		} while (maxretry < 2);
		return null;
	}

	/**
	 * Runs one download on a new thread and always calls observerRef.update with the result, or
	 * null, from a finally block. With inoperation true the download is counted and registered
	 * until it ends.
	 */
	private void startDownloadProcessingBackground(final String url, final BaseParser parser, final Observer observerRef, final String filenameRef,
			final boolean inoperation) {
		// Only the same non-null observer asking for a URL already in progress is rejected. A
		// different observer proceeds and, if tracked, replaces the map entry.
		if (mWorking.containsKey(url)) {
			Observer o = mWorking.get(url);
			if (o != null && observerRef != null && o.equals(observerRef)) {
				Log.v(TAG, "Reject concurrent download " + url + " / " + observerRef);
				if (Log.isLogging()) {
					StringBuilder s = new StringBuilder();
					for (StackTraceElement c :Thread.currentThread().getStackTrace()) {
						s.append(c+"\n");
					}
					Log.v(TAG, "stack "+s.toString());
				}
				return;
			}
			Log.v(TAG, "Different observer "+observerRef);
		} 
		if (inoperation) {
			addOperation(url, observerRef);
		}
		Runnable downloadRunnable = new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				Object data = null;
				try {
					data = startDownloadProcessing(url, parser, filenameRef);
					Log.v(TAG, "downloadProcessing " + (System.currentTimeMillis() - now) + "ms");
				} finally {
					if (inoperation) {
						decOperation(url);
					}
					if (observerRef != null) {
						observerRef.update(FeedFetcher.this, data);
					}
				}
			}
		};
		try {
			new Thread(downloadRunnable).start();;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError e " + e.getMessage());
		}
	}

	/**
	 * The counter is raised even for a null observer, so inOperation still reports the work.
	 */
	synchronized void addOperation(String url, Observer observerRef) {
		operation++;
		// ConcurrentHashMap does not accept null values
		if (observerRef != null) {
			mWorking.put(url, observerRef);
		}
	}

	/**
	 * Removes by URL, so the entry goes away regardless of which observer registered it.
	 */
	synchronized void decOperation(String url) {
		operation--;
		mWorking.remove(url);
	}

	public void feedFetcherAsynchron(String url, BaseParser parser, Observer observerRef) {
		startDownloadProcessingBackground(url, parser, observerRef, null, true);
	}

	public void feedFetcherAsynchron(String url, BaseParser parser, Observer observerRef,
			String filename) {
		startDownloadProcessingBackground(url, parser, observerRef, filename, true);
	}

	/**
	 * Same as the tracked variant, but the download is not counted in inOperation and is not
	 * recorded for duplicate rejection.
	 */
	public void feedFetcherAsynchronForget(String url, BaseParser parser,
			Observer observerRef, String filename) {
		startDownloadProcessingBackground(url, parser, observerRef, filename,
				false);
	}

	public Object feedFetcherSynron(String url, BaseParser parser) {
		return feedFetcherSynron(url, parser, null);
	}

	/**
	 * Runs on the caller's thread and blocks for up to two attempts, each with 30 s connect and
	 * read timeouts. Not counted in inOperation.
	 */
	public Object feedFetcherSynron(String url, BaseParser parser,
			String filename) {
		Object data = null;
		long now = System.currentTimeMillis();
		data = startDownloadProcessing(url, parser, filename);
		Log.v(TAG, "downloadProcessing " + (System.currentTimeMillis() - now)
				+ "ms");
		Log.v(TAG, "result " + data);
		return data;
	}

	/**
	 * True while any tracked background download, or a queued list, is running.
	 */
	public synchronized boolean inOperation() {
		Log.v(TAG, "inOperation " + operation +" / queue "+mWorking.size());
		return (operation > 0);
	}

	public synchronized int inOperationCount() {
		return operation;
	}

	public void setCache(String path) {
		cacheDir = path;
	}

	public void setUserAgent(String name) {
		userAgent = name;
	}

	/**
	 * Downloads the URLs one after another on a single new thread, notifying observerRef after
	 * each one. The list must hold at least one entry and observerRef must be non-null, since both
	 * are used unconditionally.
	 */
	void startDownloadProcessingBackground(final List<String> downloadUrl,
			final BaseParser parser, final Observer observerRef,
			final String filename) {

		Runnable downloadRunnable = new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				Object data = null;
				boolean breakloop = false;
				int done = downloadUrl.size();
				Log.v(TAG, "Downloadqueue " + done);
				// A pseudo-entry keyed "<first url>&BASE" keeps the counter above zero for the
				// whole queue, even between items.
				addOperation(downloadUrl.get(0) + "&BASE", observerRef);
				for (int index = 0; index < done; index++) {
					addOperation(downloadUrl.get(index), observerRef);
					data = startDownloadProcessing(downloadUrl.get(index),
							parser, filename);
					Log.v(TAG,
							"downloadProcessing "
									+ (System.currentTimeMillis() - now) + "ms");
					decOperation(downloadUrl.get(index));
					// After the last item the base entry is released before the final update. No
					// extra null update follows.
					if (index + 1 == done) {
						breakloop = true;
						decOperation(downloadUrl.get(0) + "&BASE");
					}
					observerRef.update(FeedFetcher.this, data);
					if (data == null) {
						Log.v(TAG, "BREAK LOOP - startDownloadProcessingBackground");
						break;
					}
				}
				// Reached only when an item returned null before the end. The base entry is
				// released and a trailing null update tells the observer the queue has stopped.
				if (!breakloop) {
					decOperation(downloadUrl.get(0) + "&BASE");
					observerRef.update(FeedFetcher.this, null);
				}
			}
		};
		new Thread(downloadRunnable).start();;
	}
}
