/*
 * Reads a whole UTF-8 stream into one StringBuilder, line by line.
 */
package com.mg.framework.talnelio.feed;

import com.mg.framework.talnelio.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Observable;

/**
 * Class, that reads a inputstream line by line into a string
 */
@Deprecated
public class StreamTextReader extends Observable {

    public static StringBuilder readAll(InputStream data) {
        StringBuilder sb = new StringBuilder();
        InputStreamReader stream;
        BufferedReader dataReader;
        String line;
        // An I/O error mid-stream returns the text read so far, and an encoding error is logged
        // before returning it, so the result is never null.
        try {
            stream = new InputStreamReader(data, "UTF-8");

            dataReader = new BufferedReader(stream, 4096);
            line = null;

            // readLine strips line terminators and nothing is appended in their place, so "a\nb"
            // yields "ab".
            for (;;) {
                line = dataReader.readLine();

                if (line == null) // break on end of file
                        {
                    break;
                }
                sb.append(line);
            }
            return sb;
        } catch (UnsupportedEncodingException e) {
            LogUtil.logErrorWithException("FeedAuth", e.getClass().getSimpleName(), e);
        } catch (IOException ei) { // error on file ignore
            return sb;
        }

        return sb;
    }

}
