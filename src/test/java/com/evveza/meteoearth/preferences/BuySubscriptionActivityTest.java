/*
 * Calls StoreTools.startSubscription for the MoreDays feature from a plain host activity, then
 * checks that the intent it starts targets BuySubscriptionActivity. The test also launches that
 * activity with the same intent and checks that it shows the MoreDays header.
 */
package com.evveza.meteoearth.preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.mg.meteoearth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuySubscriptionActivityTest {
    /** The call the time bar's premium button makes. */
    @Test
    public void moreDaysOpensTheBuyScreenOnThatFeature() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StoreTools.startSubscription(host, BuySubscriptionActivity.PremiumFeature.MoreDays);

        // Robolectric records the started intent instead of launching the activity, so the test
        // launches it itself below.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(BuySubscriptionActivity.class.getName(), started.getComponent().getClassName());
        // The recorded intent is passed in unchanged, so the feature it carries reaches the buy
        // screen.
        BuySubscriptionActivity buy = Robolectric.buildActivity(BuySubscriptionActivity.class, started).setup().get();
        assertEquals(buy.getString(R.string.pf_moredays_header), ((TextView) buy.findViewById(R.id.buy_header)).getText().toString());
    }
}
