// Stand-in for Google Analytics' Tracker. The real tracker sends hits to Google's servers; this
// stand-in keeps every hit it is given, with the tracker's own fields merged in, in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds fields set on it ("&tid" the property id, "&cd" the screen name) and adds them to each
 * hit sent; getHits() lists the hits sent so far.
 */
public class Tracker {

    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    /** Screen name for this and later hits. */
    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public synchronized String get(String key) {
        return fields.get(key);
    }

    /** Records one hit: the tracker's fields, then the hit's own. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        hits.add(Collections.unmodifiableMap(hit));
    }

    /** Stand-in only: the hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
