// Stand-in for Firebase's instance id (served only as an AAR): no messaging service is reachable, so
// getToken() returns null, like the real one before registration, until an instance-id event
// (FirebaseInstanceIdService) hands over a token.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private volatile String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }
}
