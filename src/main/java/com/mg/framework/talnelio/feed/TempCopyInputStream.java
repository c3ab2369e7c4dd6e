/*
 * Wraps an input stream and mirrors every byte read into a "<name>.tmp" file beside the target
 * path, counting bytes as they pass. Only the single-byte read is overridden, so the inherited
 * bulk reads also go through it and every byte is copied. Callers read the stream to the end and
 * then call stop, which flushes and closes the copy and renames it to the target name; close alone
 * neither flushes the copy nor renames it.
 */
package com.mg.framework.talnelio.feed;

import com.mg.framework.talnelio.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TempCopyInputStream extends InputStream {

    private BufferedOutputStream tempOutput;
    private final InputStream source;
    private final String sourcePath;
    private int bytesRead;

    private File mFile = null;

    /**
     * Example: "a.b.xml" gives "a.b" before the last dot and "xml" after it; without a dot the
     * part after is empty.
     */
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

    static public String fileNameOf(String p)
    {
        // A path without a separator yields an empty name: "/data/x/feed.xml" gives "feed.xml",
        // but "feed.xml" gives "".
        int index = p.lastIndexOf(File.separatorChar);
        String fileName = "";
        if (index != -1) // found
        {
            fileName = p.substring(index + 1);
        }

        return fileName;
    }

    static public String parentPathOf(String p)
    {
        String parentPath = p;
        int index = p.lastIndexOf(File.separatorChar);
        if (index != -1) // found
        {
            parentPath = p.substring(0, index);

        }

        return parentPath;
    }

    public TempCopyInputStream(InputStream source, String _path) {

        sourcePath = _path;

        String itemName = fileNameOf(sourcePath);
        String tempName = splitName(true, itemName);
        tempName+= ".tmp";
        // For "/data/x/feed.xml" the copy goes to "/data/x/feed.tmp"; the extension is dropped
        // before ".tmp" is added.
        mFile = new File (parentPathOf(_path), tempName);

        this.source = source;
        if (mFile != null) {
            // If the file cannot be opened, tempOutput stays null and reads pass through without
            // copying.
            try {
                FileOutputStream fo = new FileOutputStream(mFile);
                tempOutput = new BufferedOutputStream( fo, 4096);
                if (tempOutput == null) {
                    LogUtil.logError("DataCopy", "DataOutputStream failed!");                
                }
            } catch (FileNotFoundException e) {                
                
            } catch (SecurityException e) {
                
            } catch (Exception e) {            
            }
        } else {
            LogUtil.logError("DataCopy", "mFile null!");
        }
    }

    @Override
    public int read() throws IOException {
        int ret = source.read();
        // The count and the copy skip the end-of-stream value -1.
        if( ret != -1 ) bytesRead++;
        if( ret != -1 && tempOutput != null ) tempOutput.write( ret );
        return ret;
    }

    @Override
    public void close() throws IOException {
        super.close();
        source.close();
    }
    
    public int getBytesRead() {
        return bytesRead;
    }
    
    public void stop() {
        try {
            if (tempOutput != null) {
                tempOutput.close();
            }        
        }
        catch (IOException e) {
        }
        
        // Renames the temp file to the target name as given. renameTo's false result is ignored.
        try {
            // rename to real names
            mFile.renameTo( new File(parentPathOf(sourcePath), fileNameOf(sourcePath)));
        }
        catch (SecurityException e) {    
        }    
    }

}
