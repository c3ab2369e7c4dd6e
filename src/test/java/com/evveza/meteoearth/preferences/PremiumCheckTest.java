/*
 * Stores a premium expiry 30 days ahead and checks that checkPremiumState grants premium at once
 * from that value. It then waits for the licence check, which answers from another thread, to
 * withdraw premium and delete the stored key.
 */
package com.evveza.meteoearth.preferences;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mg.framework.talnelio.model.Settings;
import com.mg.meteoearth.MeteoEarthApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PremiumCheckTest {
    @Test
    public void storedPremiumIsWithdrawnByTheLicenceCheck() throws Exception {
        Context context = AccountFixture.setUp();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, which is larger than the int maximum of
        // 2,147,483,647, so the leading 30L keeps the product in long arithmetic.
        prefs.edit().putLong("premium", System.currentTimeMillis() + 30L * 24 * 3600 * 1000).commit();

        MeteoEarthApplication.getInstance().checkPremiumState();
        // Checked right after the call, before the licence answer has been processed.
        assertTrue(Settings.getInstance().isPremium());

        AccountFixture.await(() -> !Settings.getInstance().isPremium());
        assertFalse(prefs.contains("premium"));
    }
}
