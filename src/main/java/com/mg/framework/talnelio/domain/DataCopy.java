/*
 * Wraps an input stream so that every byte read through it is also written to a temporary file
 * beside a target path, which is then renamed onto the target. The constructor opens "<name>.tmp"
 * next to the target, read copies each byte, and stop flushes, closes and renames. close only
 * closes the source, so stop is what finishes the copy.
 */
package com.mg.framework.talnelio.domain;

import com.mg.framework.talnelio.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataCopy extends InputStream
{
	final static String TAG = "DataCopy";
	
	private InputStream source;
	private BufferedOutputStream out;
	private String targetName;
	static final int BUFFERSIZE = 4096;
	static final boolean DEBUG = false; 

	private File file = null;

	DataCopy(InputStream source, String target)
	{
		super();
		targetName = target;
		// For "dir/data.xml" this yields "data.tmp" in the directory "dir".
		String filename = filenamePart(true, filenameFrom(target)) + ".tmp";
		file = new File(pathFrom(target), filename);
		this.source = source;
	
		if (file != null)
		{
			try
			{
				FileOutputStream fos = new FileOutputStream(file);
				out = new BufferedOutputStream(fos, BUFFERSIZE);
				if (out == null)
					LogUtil.logError(TAG, "DataOutputStream failed!");
			}
			catch (FileNotFoundException e)
			{
				LogUtil.logError(TAG, "FileNotFoundException " + e.getMessage());
				LogUtil.logError(TAG, target);
			}
			catch (SecurityException e)
			{
				LogUtil.logError(TAG, "SecurityException " + e.getMessage());
				LogUtil.logError(TAG, target);
			}
			catch (Exception e)
			{
				LogUtil.logError(TAG, "Exception " + e.getMessage());
				LogUtil.logError(TAG, target);
			}
		}
		else
			LogUtil.logError(TAG, "file null!");
	}

	/**
	 * Returns everything after the last separator, or an empty string when the name has none.
	 */
	public static String filenameFrom(String filename)
	{
		int pos = filename.lastIndexOf(File.separatorChar);
		String back = new String();
		if (pos != -1)
			back = filename.substring(pos + 1);

		return back;
	}

	/**
	 * With suffix true, strips the last extension ("a.b.xml" gives "a.b", and a name without a dot
	 * is kept whole); with false, returns only that extension, or an empty string when there is no
	 * dot.
	 */
	public static String filenamePart(boolean suffix, String filename)
	{
		int pos = filename.lastIndexOf('.');
		String back = filename;
		if (suffix)
		{
			if (pos != -1)
				back = filename.substring(0, pos);
		}
		else
		{
			if (pos != -1)
				back = filename.substring(pos + 1);
			else
				back = new String();
		}
		return back;
	}

	/**
	 * Returns the part before the last separator, or the whole input when there is none.
	 */
	public static String pathFrom(String filename)
	{
		int pos = filename.lastIndexOf(File.separatorChar);
		String back = filename;
		if (pos != -1)
			back = filename.substring(0, pos);

		return back;
	}

	public void close() throws IOException
	{
		super.close();
		source.close();
	}

	/**
	 * Only this single-byte read is overridden, and InputStream's default array reads call it once
	 * per byte, so every consumed byte is copied. If the temp file could not be opened, bytes pass
	 * through without being copied.
	 */
	public int read() throws IOException
	{
		int value = source.read();
		if ((value != -1) && (out != null))
			out.write(value);

		return value;
	}

	void stop() throws IOException
	{
		// An IOException from flush leaves stop before the close and the rename.
		if (out != null)
			out.flush();
		
		try
		{
			if (out != null)
				out.close();
		}
		catch (IOException e)
		{
			LogUtil.logError(TAG, "IOException catched " + e.getMessage());
		}

		try
		{
			// The target name is taken from the target, so "dir/data.xml" becomes the
			// rename destination again; an existing file there may make renameTo fail.
			boolean ok = file.renameTo(new File(pathFrom(targetName), filenameFrom(targetName)));
	
				if (!ok)
					LogUtil.logError(TAG, "rename failed " + pathFrom(targetName) + "/" + filenamePart(true, filenameFrom(targetName)) + "."
							+ filenamePart(false, filenameFrom(targetName)));
		}
		catch (SecurityException e)
		{
			LogUtil.logError(TAG, "SecurityException " + e.getMessage());
		}
	}
}
