// Stand-in for Google Analytics' HitBuilders: builds the parameter map of one hit. It is a
// stand-in because the real class ships in play-services-analytics, which needs Google Play
// services. Keys follow the Measurement Protocol ("&t" hit type, "&ec", "&ea", "&el").
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Builders for event and screen-view hits. */
public class HitBuilders {

    /** An event hit: category, action and label. */
    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    /** A screen-view hit; the screen name comes from the tracker. */
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> params = new HashMap<>();
            params.put("&t", "screenview");
            return params;
        }
    }
}
