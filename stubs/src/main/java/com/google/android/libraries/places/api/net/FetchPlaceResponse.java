// Stand-in for Places' FetchPlaceResponse: the place a FetchPlaceRequest asked for. It is a
// stand-in because the real class ships in the Places SDK, which needs Google's servers.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

/** The fetched place. */
public final class FetchPlaceResponse {

    private final Place place;

    private FetchPlaceResponse(Place place) {
        this.place = place;
    }

    public static FetchPlaceResponse newInstance(Place place) {
        return new FetchPlaceResponse(place);
    }

    public Place getPlace() {
        return place;
    }
}
