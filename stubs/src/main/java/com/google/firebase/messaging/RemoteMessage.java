// Stand-in for Firebase's RemoteMessage: one message pushed to the app. It is a stand-in because
// the real class ships in firebase-messaging, which needs Google Play services. Like the real one
// it is read from the extras of the MESSAGING_EVENT intent: data keys as they are, "from", and the
// notification part under "gcm.notification.*" keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A pushed message: sender, data payload and optional notification payload. */
public final class RemoteMessage {

    static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    /**
     * A message from FCM's intent extras: plain keys are data; "from" is the sender;
     * gcm.notification.title, .body, .title_loc_key, .title_loc_args (a JSON array),
     * .body_loc_key and .body_loc_args make the notification part.
     */
    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    /** The data payload: every string extra except the sender and the gcm./google. keys. */
    public synchronized Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.equals("from")
                        && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    /** The notification payload, or null when the message has none. */
    public synchronized Notification getNotification() {
        if (notification == null) {
            for (String key : bundle.keySet()) {
                if (key.startsWith(NOTIFICATION_PREFIX)) {
                    notification = new Notification(bundle);
                    break;
                }
            }
        }
        return notification;
    }

    /** The notification part of a RemoteMessage. */
    public static class Notification {
        private final String title;
        private final String body;
        private final String titleLocKey;
        private final String[] titleLocArgs;
        private final String bodyLocKey;
        private final String[] bodyLocArgs;

        Notification(Bundle bundle) {
            title = bundle.getString(NOTIFICATION_PREFIX + "title");
            body = bundle.getString(NOTIFICATION_PREFIX + "body");
            titleLocKey = bundle.getString(NOTIFICATION_PREFIX + "title_loc_key");
            titleLocArgs = args(bundle.getString(NOTIFICATION_PREFIX + "title_loc_args"));
            bodyLocKey = bundle.getString(NOTIFICATION_PREFIX + "body_loc_key");
            bodyLocArgs = args(bundle.getString(NOTIFICATION_PREFIX + "body_loc_args"));
        }

        private static String[] args(String json) {
            if (json == null) {
                return null;
            }
            try {
                JSONArray array = new JSONArray(json);
                String[] args = new String[array.length()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = array.optString(i);
                }
                return args;
            } catch (JSONException e) {
                return null;
            }
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getTitleLocalizationKey() {
            return titleLocKey;
        }

        public String[] getTitleLocalizationArgs() {
            return titleLocArgs;
        }

        public String getBodyLocalizationKey() {
            return bodyLocKey;
        }

        public String[] getBodyLocalizationArgs() {
            return bodyLocArgs;
        }
    }
}
