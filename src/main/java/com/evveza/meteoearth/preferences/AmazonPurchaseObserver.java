/*
 * Keeps a per-user record of Amazon in-app subscription state in SharedPreferences and turns it
 * into the app's premium setting. The SDK callbacks hand each response to an AsyncTask, which does
 * the preference writes in doInBackground and, on success, calls back into the owning
 * InAppNotificationActivity from onPostExecute. The usual flow is a chain: onSdkAvailable asks for
 * the user id, GetUserIdAsyncTask stores it and requests purchase updates from the saved offset,
 * and PurchaseUpdatesAsyncTask records entitlements, subscription start dates, the subscription
 * flag and the new offset. Every preference file is named after the activity's current user id, so
 * that id must be set before any read or write. updatePrefs later converts the stored start date
 * and flag into a premium expiry on Settings.
 */
package com.evveza.meteoearth.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.evveza.meteoearth.utils.talnelio.TalneLioUrlBuilder;
import com.mg.framework.talnelio.domain.FeedProxy;
import com.mg.framework.talnelio.model.Settings;
import com.mg.framework.talnelio.plattform.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

public class AmazonPurchaseObserver extends BasePurchasingObserver {
    static final boolean DEBUG = false;

    private static final String OFFSET = "offset";
    private static final String TAG = "Amazon-IAP";
    private static final String BASE_PACKAGE = "com.mg.meteoearth";
    /**
     * SKU strings shared by updatePrefs and the receipt handlers; MONTHS3 is SUBSCRIPTION followed
     * by ".premium3" and MONTHS12 is SUBSCRIPTION followed by ".premium12".
     */
    public static final String SUBSCRIPTION = BASE_PACKAGE + ".subscription";
    public static final String MONTHS3 = SUBSCRIPTION + ".premium3";
    public static final String MONTHS12 = SUBSCRIPTION + ".premium12";

    /**
     * Preference key holding the subscription start date of the given SKU.
     */
    public static String start_date(final String sku) {
        // The suffix keeps the stored start time apart from the SKU's boolean entitlement flag,
        // which InAppNotificationActivity.getKey stores under the bare SKU.
        return sku + ".start_date";
    }

    // The activity that holds the current user and the request ids
    private final InAppNotificationActivity baseActivity;

    public AmazonPurchaseObserver(final InAppNotificationActivity baseActivity) {
        super(baseActivity);

        this.baseActivity = baseActivity;
    }

    private SharedPreferences.Editor getSharedPreferencesEditor() {
        // Opens the file of whichever user is current at call time, so callers that switch user
        // must fetch the editor afterwards.
        return getSharedPreferencesForCurrentUser().edit();
    }

    private SharedPreferences getSharedPreferencesForCurrentUser() {
        return baseActivity.getSharedPreferences(baseActivity.getCurrentUser(), Context.MODE_PRIVATE);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.amazon.inapp.purchasing.BasePurchasingObserver#onGetUserIdResponse
     * (com.amazon.inapp.purchasing.GetUserIdResponse)
     */
    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
        if (getUserIdResponse != null) {
            // All further handling runs in the task; a null response is dropped without any
            // request or UI update.
            new GetUserIdAsyncTask().execute(getUserIdResponse);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.amazon.inapp.purchasing.BasePurchasingObserver#onItemDataResponse
     * (com.amazon.inapp.purchasing.ItemDataResponse)
     */
    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
        if (itemDataResponse != null) {
            new ItemDataAsyncTask().execute(itemDataResponse);
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseResponse
     * (com.amazon.inapp.purchasing.PurchaseResponse)
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {

        if (purchaseResponse != null) {
            // buyReady runs right away for a successful purchase, before PurchaseAsyncTask has
            // written the receipt to preferences.
            if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                if (baseActivity != null) {
                    baseActivity.buyReady();
                }
            }
            // The task is started for every status, so failed, invalid-SKU and already-entitled
            // results are handled there too.
            new PurchaseAsyncTask().execute(purchaseResponse);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseUpdatesResponse
     * (com.amazon.inapp.purchasing.PurchaseUpdatesResponse)
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        if (purchaseUpdatesResponse != null) {
            new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.amazon.inapp.purchasing.BasePurchasingObserver#onSdkAvailable(boolean
     * )
     */
    @Override
    public void onSdkAvailable(final boolean isSandboxMode) {
        Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
        // Starts the chain: the answer arrives in onGetUserIdResponse, whose task then requests
        // purchase updates.
        PurchasingManager.initiateGetUserIdRequest();
    }

    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final GetUserIdResponse... params) {
            final GetUserIdResponse response = params[0];

            final Boolean result;
            if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                final String newUserId = response.getUserId();

                // Sets the user whose preference file every later read and write goes to.
                baseActivity.setCurrentUser(newUserId);
                result = true;
            } else {
                Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            if (result) {
                // Resumes from the offset saved by the last handled update page; with no saved
                // offset it starts at Offset.BEGINNING, so the full purchase history is requested.
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(baseActivity.getApplicationContext().getSharedPreferences(baseActivity.getCurrentUser(), Context.MODE_PRIVATE).getString(OFFSET, Offset.BEGINNING.toString())));
            }
        }

    }

    private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

        @Override
        protected Void doInBackground(final ItemDataResponse... params) {
            final ItemDataResponse response = params[0];

            switch (response.getItemDataRequestStatus()) {
                // There is no break here: after logging the unavailable SKUs, execution carries on
                // into the SUCCESSFUL case.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    // Skus that you can not be purchased will be here.
                    for (final String sku : response.getUnavailableSkus()) {
                        Log.e(TAG, "Unavailable SKU:" + sku);
                    }
                case SUCCESSFUL:
                    final Map<String, Item> items = response.getItemData();
                    for (final String sku : items.keySet()) {
                        final Item item = items.get(sku);
                    }

                    break;
                default:
                    break;
            }

            return null;
        }
    }

    /**
     * Returns true only when the premium state flips: not premium to premium (the feed cache is
     * cleared) or premium to not premium (premium is cleared and the feed cache is cleared).
     * Returns false when the state stays the same, or when the flag is set but no start date is
     * stored.
     */
    public boolean updatePrefs(final Activity context, final String userId) {
        boolean result = true;
        final SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);

        final boolean oldHasSub = Settings.getInstance().isPremium();
        Integer months = null;
        Date date = null;
        // The start-date keys are checked in order MONTHS12, MONTHS3, plain SUBSCRIPTION, and the
        // first one found wins; the plain SKU counts as 12 months.
        if (preferences.contains(start_date(MONTHS12))) {
            date = new Date(preferences.getLong(start_date(MONTHS12), 0));
            months = 12;
        }
        if (date == null && preferences.contains(start_date(MONTHS3))) {
            date = new Date(preferences.getLong(start_date(MONTHS3), 0));
            months = 3;
        }
        if (date == null && preferences.contains(start_date(SUBSCRIPTION))) {
            date = new Date(preferences.getLong(start_date(SUBSCRIPTION), 0));
            months = 12;
        }
        // The flag written by PurchaseUpdatesAsyncTask decides whether premium applies; a stored
        // start date alone is not enough.
        if (preferences.getBoolean(InAppNotificationActivity.HAS_SUBSCRIPTION, false)) {
            if (date != null) {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // The period is added to the start: a MONTHS3 start date gives an expiry three
                // calendar months later, rolling into the next year when needed.
                calendar.add(Calendar.MONTH, months);
                Settings.getInstance().setPremium(calendar);
                if (!oldHasSub) {
                    FeedProxy.clearCache(context.getCacheDir().getAbsolutePath(), null);
                } else {
                    // Already premium: the expiry is still refreshed from the stored date, but the
                    // result is false because the state did not change.
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            if (oldHasSub) {
                Settings.getInstance().setPremium(null);
                FeedProxy.getInstance(new TalneLioUrlBuilder(context)).clearCache(null);

            } else {
                result = false;
            }

        }
        return result;
    }

    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final PurchaseUpdatesResponse... params) {
            final PurchaseUpdatesResponse response = params[0];
            Boolean result;
            // A single editor serves the whole response; each commit writes the changes made so
            // far.
            final SharedPreferences.Editor preferences = getSharedPreferencesEditor();

            // If the current user of the app is same as the user making the
            // response
            final String currentUser = baseActivity.getCurrentUser();
            // A response for another user leaves preferences untouched and returns false, so
            // updateFromInApp is not called.
            if (!response.getUserId().equals(currentUser)) {
                result = false;
            } else {
                // Handle the updates from this response. Revocations first:
                for(final String sku : response.getRevokedSkus()) {
                    // For each revoked sku verify there is no entitlement
                    preferences.putBoolean(InAppNotificationActivity.getKey(sku), false);
                    // Revocations are written before the receipts are read, so an ENTITLED receipt
                    // in the same response sets the key back to true.
                    preferences.commit();
                }

                // handle status of the PurchaseUpdatesResponse
                switch (response.getPurchaseUpdatesRequestStatus()) {
                    case SUCCESSFUL: {
                        // currentSub is the subscription period with the latest start seen so far;
                        // subs holds every period that shares that start.
                        SubscriptionPeriod currentSub = null;
                        // subscription periods sharing the latest start date
                        final LinkedList<SubscriptionPeriod> subs = new LinkedList<SubscriptionPeriod>();

                        for (final Receipt r : response.getReceipts()) {
                            // Only ENTITLED and SUBSCRIPTION receipts are processed.
                            final String sku = r.getSku();
                            final String key = InAppNotificationActivity.getKey(sku);
                            switch (r.getItemType()) {
                                case ENTITLED:
                                    preferences.putBoolean(key, true);
                                    preferences.commit();
                                    break;

                                case SUBSCRIPTION:
                                    final SubscriptionPeriod subscriptionPeriod = r.getSubscriptionPeriod();

                                    final Date subscriptionStartDate = subscriptionPeriod.getStartDate();
                                    // With starts A, then B, then B again (A before B): A is kept,
                                    // B clears subs and replaces it, and the second B is added,
                                    // leaving two periods in subs.
                                    if (currentSub == null || subscriptionStartDate.after(currentSub.getStartDate())) {
                                        subs.clear();
                                        currentSub = subscriptionPeriod;
                                        subs.add(subscriptionPeriod);
                                        // set the "not cancelled" one has start date
                                        if (currentSub.getEndDate() == null
                                                && !getSharedPreferencesForCurrentUser().contains(start_date(sku))) {
                                            preferences.putLong(start_date(sku), currentSub.getStartDate().getTime());
                                        }
                                    } else if (subscriptionStartDate.equals(currentSub.getStartDate())) {
                                        subs.add(r.getSubscriptionPeriod());
                                    }
                                    break;

                                default:
                                    break;
                            }

                            printReceipt(r);
                        }

                        // HAS_SUBSCRIPTION is written only when this page held at least one
                        // subscription receipt; otherwise the earlier value stays.
                        if (currentSub != null) {
                            boolean activeSubscription = true;
                            // now check for cancellations of the old subscriptions
                            Date nextSubscription = null;
                            for (final SubscriptionPeriod period : subs) {
                                // Any end date among the periods sharing the latest start marks
                                // the subscription as not active.
                                if (period.getEndDate() != null) {
                                    activeSubscription = false;
                                    break;
                                } else if (nextSubscription == null || nextSubscription.before(period.getStartDate())) {
                                    nextSubscription = period.getStartDate();
                                }
                            }

                            preferences.putBoolean(InAppNotificationActivity.HAS_SUBSCRIPTION, activeSubscription);
                            preferences.commit();
                        }

                        // keep track of this update as we have handled the receipts
                        final Offset offset = response.getOffset();
                        // Saving the offset after the receipts are handled lets the next
                        // GetUserIdAsyncTask request resume from here.
                        preferences.putString(OFFSET, offset.toString());
                        preferences.commit();

                        result = true;

                        // check for another page, if there is more then request the next page.
                        if (response.isMore()) {
                            // A further page comes back through onPurchaseUpdatesResponse and is
                            // handled by a new task with the same logic.
                            PurchasingManager.initiatePurchaseUpdatesRequest(offset);
                        }
                        break;
                    }
                    case FAILED:
                        result = false;
                        break;

                    default:
                        result = false;
                        break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // onPostExecute runs on the main thread, so the activity refreshes only after the
                // preferences have been committed.
                baseActivity.updateFromInApp();
            }
        }

    }

    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final PurchaseResponse... params) {
            final PurchaseResponse response = params[0];
            Boolean result;
            final String currentUser = baseActivity.getCurrentUser();
            // The purchase came from a different user: the current user is switched and that
            // user's purchase updates are requested from their own saved offset.
            if (!response.getUserId().equals(currentUser)) {
                baseActivity.setCurrentUser(response.getUserId());
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(getSharedPreferencesForCurrentUser().getString(OFFSET, Offset.BEGINNING.toString())));
            }

            // Fetched after any user switch, so the writes below go to the purchasing user's file.
            final SharedPreferences.Editor preferences = getSharedPreferencesEditor();

            final PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();

            switch (status) {

                case SUCCESSFUL:
                    // enter a switch on item type here to do different
                    // processing for the different types
                    final Receipt receipt = response.getReceipt();
                    switch (receipt.getItemType()) {
                        case ENTITLED:
                            Log.e(TAG, "ENTITLED not supported");
                            break;

                        case SUBSCRIPTION:
                            final String key = InAppNotificationActivity.getKey(receipt.getSku());
                            // Grant subscription
                            preferences.putBoolean(key, true);
                            if (receipt != null) {
                                // The start is the local time when the response is handled, not a
                                // date from the receipt.
                                preferences.putLong(start_date(receipt.getSku()), new Date().getTime());
                            }
                            break;

                        case CONSUMABLE:
                            Log.e(TAG, "CONSUMABLE not supported");
                    }
                    // Runs for every item type, though only SUBSCRIPTION adds pending changes.
                    preferences.commit();

                    printReceipt(response.getReceipt());
                    result = true;
                    break;

                case FAILED:
                    // The request id is looked up in the activity's map of requested items to log
                    // which item failed.
                    Log.v(TAG, "Failed purchase for request" + baseActivity.getRequestIds().get(response.getRequestId()));

                    // No subscriptions for us
                    result = false;
                    break;

                case INVALID_SKU:
                    Log.e(TAG, "Invalid Sku for request " + baseActivity.getRequestIds().get(response.getRequestId()));
                    result = false;
                    break;

                case ALREADY_ENTITLED:
                    final String requestId = response.getRequestId();

                    // Store that we have entitlement for the requested item.
                    final String requestItem =  baseActivity.getRequestIds().get(requestId);
                    // The item stored under the request id in the activity's map is used as the
                    // key; for a SKU this matches getKey, which returns the SKU unchanged.
                    preferences.putBoolean(requestItem, true);
                    preferences.commit();
                    result = true;
                    break;

                default:
                    result = false;
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // The activity refreshes for a successful purchase and for ALREADY_ENTITLED, the
                // only statuses that return true.
                baseActivity.updateFromInApp();
            }
        }
    }

    private void printReceipt(final Receipt receipt) {
    }

}
