// Stand-in for Places' AutocompleteSessionToken: groups the queries and the fetch of one search.
// It is a stand-in because the real class ships in the Places SDK, which needs Google's servers.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

/** An opaque token naming one autocomplete session. */
public final class AutocompleteSessionToken {

    private final UUID id;

    private AutocompleteSessionToken(UUID id) {
        this.id = id;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return "AutocompleteSessionToken{" + id + "}";
    }
}
