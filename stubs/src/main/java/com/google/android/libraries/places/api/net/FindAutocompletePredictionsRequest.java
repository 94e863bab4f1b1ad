// Stand-in for Places' FindAutocompletePredictionsRequest: a typed query to complete. It is a
// stand-in because the real class ships in the Places SDK, which needs Google's servers.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

/** The query text, the box results must lie in (or null) and the session token. */
public final class FindAutocompletePredictionsRequest {

    private final String query;
    private final RectangularBounds locationRestriction;
    private final AutocompleteSessionToken sessionToken;

    private FindAutocompletePredictionsRequest(Builder builder) {
        query = builder.query;
        locationRestriction = builder.locationRestriction;
        sessionToken = builder.sessionToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public RectangularBounds getLocationRestriction() {
        return locationRestriction;
    }

    public AutocompleteSessionToken getSessionToken() {
        return sessionToken;
    }

    /** Builds a FindAutocompletePredictionsRequest. */
    public static final class Builder {
        private String query;
        private RectangularBounds locationRestriction;
        private AutocompleteSessionToken sessionToken;

        private Builder() {
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setLocationRestriction(RectangularBounds bounds) {
            this.locationRestriction = bounds;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken token) {
            this.sessionToken = token;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
