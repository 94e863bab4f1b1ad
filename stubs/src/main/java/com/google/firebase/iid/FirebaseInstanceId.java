// Stand-in for Firebase's FirebaseInstanceId. The real one gets its push token from Firebase's
// servers through Google Play services; this stand-in makes a random token once per run of the
// app and hands out the same one after that.
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/** The app instance's push token. */
public final class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final InstanceIdResult result;

    private FirebaseInstanceId() {
        result = new InstanceIdResult(randomText(8) + ":" + randomText(105));
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** A task already holding this run's token. */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(result);
    }

    private static String randomText(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
