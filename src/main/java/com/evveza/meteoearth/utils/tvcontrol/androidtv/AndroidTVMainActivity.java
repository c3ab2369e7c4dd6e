/*
 * Android TV entry point that behaves as MainActivity, only writing a verbose log line before the
 * inherited onCreate runs.
 */
package com.evveza.meteoearth.utils.tvcontrol.androidtv;

import android.os.Bundle;

import com.mg.framework.talnelio.util.LogUtil;
import com.mg.meteoearth.MainActivity;

public class AndroidTVMainActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.logVerbose("AndroidTVMainActivity", "onCreate()");

        super.onCreate(savedInstanceState);
    }

}
