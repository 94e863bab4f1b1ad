// Stand-in for Firebase's InstanceIdResult: the app instance's push token. It is a
// stand-in because the real class ships in firebase-iid, which needs Google Play services.
package com.google.firebase.iid;

/** The push token of this app instance. */
public final class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
