// Stand-in for Places' PlacesClient. It is a stand-in because the real client asks Google's
// servers; the one Places.createClient gives answers from android.location.Geocoder.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

/** Finds place suggestions for typed text and fetches a suggested place's details. */
public interface PlacesClient {

    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);
}
