// Stand-in for Firebase's instance id (served only as an AAR): no token is ever issued here, as no
// messaging service is reachable, so getToken() returns null like the real one before registration.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return null;
    }
}
