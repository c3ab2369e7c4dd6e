/*
 * Shared setup for the preference tests: setUp starts the account server, adds one account of type
 * com.google to Robolectric's AccountManager and stores that account's name under the app's
 * used-account preference key. It returns the application context. await polls a condition while
 * running the main looper's queued tasks, and awaitDialog uses it to wait until Robolectric has
 * recorded an alert dialog. Tests call setUp first and then await the results that arrive from
 * other threads.
 */
package com.evveza.meteoearth.preferences;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mg.meteoearth.stub.account.AccountServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** A Google account on the device, chosen for the app, and the account service stand-in running. */
final class AccountFixture {
    static final String ACCOUNT = "user@example.com";

    private AccountFixture() {}

    static Context setUp() throws Exception {
        AccountServer.start();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(context)).addAccount(new Account(ACCOUNT, "com.google"));
        // commit writes synchronously, so the account name is stored before setUp returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("com.mg.android.used.account.name", ACCOUNT).commit();
        return context;
    }

    /** Runs the main looper until the condition holds, for answers that come from a worker thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 s from the first call; when it passes, the AssertionError fails the
        // calling test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Running the idle main looper executes tasks other threads have posted to it, so
            // their results can make the condition true; the 20 ms sleep gives those threads time
            // to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static AlertDialog awaitDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
