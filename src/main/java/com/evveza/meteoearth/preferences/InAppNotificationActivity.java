package com.evveza.meteoearth.preferences;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public abstract class InAppNotificationActivity extends Activity {
    public final static String HAS_SUBSCRIPTION = "hasSubscription";

    public abstract void buyReady();

    /**
     * The preference key for a SKU is the SKU itself. It shares the per-user file with
     * HAS_SUBSCRIPTION and the offset.
     */
    protected static final String getKey(final String sku) {
        return sku;
    }

    // The userID for the current user of the application
    private String userId;

    // A map of request Ids to items
    private Map<String, String> requestIds = new HashMap<String, String>();


    // Returns the current user id
    public String getCurrentUser() {
        return userId;
    }

    /**
     * Returns the live map, so callers see and change the same entries.
     */
    public Map<String, String> getRequestIds() {
        return requestIds;
    }

    /**
     * Sets the id of the current user.
     *
     * @param userId
     */
    public void setCurrentUser(final String userId) {
        this.userId = userId;
    }

    public abstract void updateFromInApp();

    // Stores the item requested under its request id
    private void storeRequestId(final String requestId, final String item) {
        requestIds.put(requestId, item);
    }

}
