/*
 * Provides static cache housekeeping, which deletes cache-type files in a directory by age and
 * name and reads a whole text file into a string, plus an instance basePath used to resolve
 * relative names. cleanOldFiles filters names through isCacheFile and isProtectedFile before
 * deleting.
 */
package com.mg.framework.talnelio.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class FileCleaner {
	
    /**
     * Deletes cached files (scripts, generated radar and satellite images…) in the specified directory
     * that are older than three days before the specified date. Deletes all cache files if no date is given.
     * @param path
     * @param cal
     */
    public static void cleanOldFiles(String path, Calendar cal) {
        if (path != null) {
            try {
                File dir = new File(path);
                // Mutates the caller's Calendar: a date of the 10th becomes a cutoff of the 7th.
                if (cal != null) cal.add(Calendar.DAY_OF_MONTH, -3);
                
                if (dir != null && dir.isDirectory()) {
                    String[] files = dir.list();
                    // dir.list can return null on an I/O error; the resulting NullPointerException
                    // ends the scan through the catch below.
                    for (String file : files) {
                        if (isCacheFile(file)) {
                            File f = new File(path + File.separator + file);
                            if (f != null) {
                                long modified = f.lastModified();
                                Date fileDate = new Date(modified);
                                // Deletes when there is no cutoff, when the name contains
                                // "-prog_", or when the timestamp is known (non-zero) and not
                                // after the cutoff.
                                if (cal == null || file.contains("-prog_") || (modified != 0 && !fileDate.after(cal.getTime()))) {
                                    if (!isProtectedFile(file)) f.delete();
                                }
                            }
                        }
                    }
                }
                
            } catch (NullPointerException e) {
            }
        }
    }

	private String basePath;
	
	private String withTrailingSeparator(String path) {
	    int length = path.length();
	    // Paths of length one, such as "/", are returned as is; "a/b" becomes "a/b/".
	    return length > 1 && path.charAt(length - 1) != File.separatorChar ? path + File.separatorChar : path;
	}

	private static boolean isCacheFile(String file) {
	    // Names starting with "ani" are never treated as cache files.
	    return file != null && !file.startsWith("ani")
	            && (file.endsWith(".png") || file.endsWith(".jpg") || file.endsWith(".rss") || file.endsWith(".tmp") || file.endsWith(".php")
	                    || file.endsWith(".json") || file.endsWith(".xml"));
	}

	private static boolean isProtectedFile(String file) {
	    return file.startsWith("tb_") || file.startsWith("warnings") || (file.startsWith("ic_") && file.endsWith(".png"));
	}
	
	public static String readFile(String fileName) {
	    String result = "";
	    try {
	        result = readFileContents(fileName);
	    } catch(IOException e) {
	        // Use empty string if file could not be read
	    }
	    return result;
	}

	private static String readFileContents(String fileName) throws IOException {
	    final int CAPACITY = 4096;
	    final int BUFFER_SIZE_FIRST = 512;
	    final int BUFFER_SIZE = 2048;

	    StringBuilder s = new StringBuilder(CAPACITY);
	    BufferedReader in = new BufferedReader(new FileReader(fileName));
	    int bytes;
	    // Only the first read uses the 512-char buffer; each later read gets 2048 chars, and only
	    // the count returned is appended.
	    char[] buffer = new char[BUFFER_SIZE_FIRST];
	    while ((bytes = in.read(buffer)) != -1) {
	        s.append(String.valueOf(buffer, 0, bytes));
	        buffer = new char[BUFFER_SIZE];
	    }
	    in.close();
	    return s.toString();
	}

    public String getBasePath() {
        return basePath;
    }
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }
    
    public String resolvePath(String path) {
        // E.g. basePath "/data/c" and path "x.png" give "/data/c/x.png"; with no basePath the path
        // is returned unchanged.
        return basePath != null ? withTrailingSeparator(basePath) + path : path;
    }

}
