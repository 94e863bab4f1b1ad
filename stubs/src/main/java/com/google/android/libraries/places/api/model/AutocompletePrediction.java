// Stand-in for Places' AutocompletePrediction: one suggestion for a typed query. It is a stand-in
// because the real class ships in the Places SDK, which needs Google's servers.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

/** A suggested place: its id (for fetchPlace) and the text to show. */
public final class AutocompletePrediction {

    private final String placeId;
    private final String fullText;

    private AutocompletePrediction(String placeId, String fullText) {
        this.placeId = placeId;
        this.fullText = fullText;
    }

    public static Builder builder(String placeId) {
        return new Builder(placeId);
    }

    public String getPlaceId() {
        return placeId;
    }

    /** The whole suggestion text; the stand-in marks no matched part, so the style is not used. */
    public SpannableString getFullText(CharacterStyle matchStyle) {
        return new SpannableString(fullText);
    }

    @Override
    public String toString() {
        return fullText;
    }

    /** Builds an AutocompletePrediction. */
    public static final class Builder {
        private final String placeId;
        private String fullText = "";

        private Builder(String placeId) {
            this.placeId = placeId;
        }

        public Builder setFullText(String fullText) {
            this.fullText = fullText;
            return this;
        }

        public AutocompletePrediction build() {
            return new AutocompletePrediction(placeId, fullText);
        }
    }
}
