/*
 * Receives Firebase token refreshes and registers each new token, together with the app identifier
 * from FeedAuth, through UserPushService.
 */
package com.mg.meteoearth;

import android.util.Log;

import com.evveza.meteoearth.utils.talnelio.UserPushService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mg.framework.talnelio.domain.FeedAuth;
import com.mg.framework.talnelio.domain.ServerConfiguration;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

  @Override
  public void onTokenRefresh() {
    final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);
    sendRegistrationToServer(refreshedToken);
  }

  private void sendRegistrationToServer(final String refreshedToken) {
    // The identifier is built on the calling thread; only the registration call runs on the new
    // thread.
    final String ident = new FeedAuth(new ServerConfiguration(getApplicationContext())).appIdent();
    // the registration is a network call, so it runs off the main thread
    new Thread(new Runnable() {
      @Override
      public void run() {
        UserPushService.register(refreshedToken, ident);
      }
    }).start();
  }
}
