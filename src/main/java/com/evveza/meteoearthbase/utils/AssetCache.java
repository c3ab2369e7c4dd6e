/*
 * Keeps an "assets" folder inside the app cache directory, clears it when no marker file exists
 * for the installed version name, and can copy a packaged asset into a local file once. The
 * constructor runs the flush before mkdir, so getRootDir returns a path ending in a slash that
 * points at a folder emptied whenever a flush ran.
 */
package com.evveza.meteoearthbase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetCache
{

    private static String TAG = "AssetCache";
    private String rootDir;
    private Context context;

    public AssetCache(Context context) {
        this.context = context;
        rootDir = checkAssetCache();
    }

    private String checkAssetCache () {
        File ret = new File (context.getCacheDir().getAbsolutePath() + "/assets/");
        flushObsoleteAssetCache(ret);
        ret.mkdir();
        return ret.getAbsolutePath() + "/";
    }

    private void flushObsoleteAssetCache (File dir) {
        if (dir.exists()) {
            boolean delete = false;
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // No separator is inserted, so the marker sits beside the folder, not inside it,
                // and survives recursiveDelete; for example ".../cache/assets" with version "2.1"
                // gives ".../cache/assets2.1.ver".
                String absVerFile = dir.getAbsolutePath() + pInfo.versionName + ".ver";
                File verFile = new File(absVerFile);
                if (!verFile.exists()) {
                    verFile.createNewFile();
                    delete = true;
                }
            } catch (Exception e) {
                // Any failure here, such as the package lookup or creating the marker, also clears
                // the cache.
                delete = true;
            }
            if (delete) {
                recursiveDelete(dir);
            }
        }
    }

    private void recursiveDelete(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                // Children are removed first because File.delete only removes a directory once it
                // is empty.
                for (File c : children)
                    recursiveDelete(c);
            }
            file.delete();
        }
    }

    private void cacheAsset(String filename, String localFilename) {
        // An existing local file is kept as is, so an older copy is never refreshed; read or write
        // errors are only logged as a warning.
        if (!(new File(localFilename)).exists()) {
            try {
                InputStream assetIn = context.getAssets().open(filename);
                FileOutputStream localOut = new FileOutputStream(localFilename, false);
                byte buffer[] =  new byte[1048576];
                int size;
                do {
                    size = assetIn.read(buffer);
                    if (size > 0)
                        localOut.write(buffer, 0, size);
                } while (size == buffer.length);
                assetIn.close();
                localOut.close();
            }
            catch (IOException e) {
                Log.w(TAG,String.format("Unable to cache asset %s because %s\n", filename, e.toString()));
            }
        }
    }

    public String getRootDir () {
        return rootDir;
    }

}
