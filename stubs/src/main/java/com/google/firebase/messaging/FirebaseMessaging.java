// Stand-in for Firebase's FirebaseMessaging. The real one registers topic subscriptions with
// Firebase's servers; this stand-in keeps the set of subscribed topics in memory.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** Topic subscriptions of this app instance. */
public final class FirebaseMessaging {

    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private static FirebaseMessaging instance;

    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Adds the topic; the task fails with IllegalArgumentException on an invalid topic name. */
    public synchronized Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        topics.add(topic);
        return Tasks.forResult(null);
    }

    /** Removes the topic; the task fails with IllegalArgumentException on an invalid topic name. */
    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** Stand-in only: the topics subscribed now, in name order. */
    public synchronized Set<String> getSubscribedTopics() {
        return new TreeSet<>(topics);
    }
}
