// Stand-in for the Places SDK's entry point. The real Places client asks Google's servers, which
// this host cannot reach; the stand-in's client answers from android.location.Geocoder instead.
package com.google.android.libraries.places.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Initializes the Places SDK with an API key and makes PlacesClients. */
public final class Places {

    private static String apiKey;

    private Places() {
    }

    /**
     * The context is ignored, and the key is only kept to mark Places as initialized; the Places
     * SDK sends the key with its server requests, which this stub never makes.
     */
    public static synchronized void initialize(Context context, String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("API Key must not be null or empty.");
        }
        apiKey = key;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    /** @throws IllegalStateException when initialize has not run */
    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new GeocoderPlacesClient(context.getApplicationContext());
    }

    /**
     * Suggestions are the Geocoder's addresses for the query (those inside the request's box, at
     * most five); each place id carries the position, name and address, so fetchPlace rebuilds the
     * place from the id alone. Uses Geocoder's listener form (API 33), which answers off the
     * caller's thread.
     */
    private static final class GeocoderPlacesClient implements PlacesClient {
        private static final int MAX_PREDICTIONS = 5;

        private final Context context;

        GeocoderPlacesClient(Context context) {
            this.context = context;
        }

        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
                final FindAutocompletePredictionsRequest request) {
            // Only the query and the location restriction are read here; the request's session
            // token, location bias, country and type filters are ignored, whereas the Places SDK
            // applies them to its suggestions.
            final String query = request.getQuery();
            if (query == null || query.trim().isEmpty()) {
                return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(new ArrayList<AutocompletePrediction>()));
            }
            if (!Geocoder.isPresent()) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "No geocoder on this device")));
            }
            final TaskCompletionSource<FindAutocompletePredictionsResponse> result = new TaskCompletionSource<>();
            new Geocoder(context).getFromLocationName(query, MAX_PREDICTIONS * 2, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    RectangularBounds box = request.getLocationRestriction();
                    LatLngBounds bounds = box == null ? null : new LatLngBounds(box.getSouthwest(), box.getNortheast());
                    List<AutocompletePrediction> predictions = new ArrayList<>();
                    for (Address address : addresses) {
                        if (predictions.size() == MAX_PREDICTIONS || !address.hasLatitude() || !address.hasLongitude()) {
                            continue;
                        }
                        LatLng position = new LatLng(address.getLatitude(), address.getLongitude());
                        if (bounds != null && !bounds.contains(position)) {
                            continue;
                        }
                        String text = addressText(address);
                        String name = address.getFeatureName() != null ? address.getFeatureName() : text.split(",")[0];
                        predictions.add(AutocompletePrediction.builder(encodePlaceId(position, name, text))
                                .setFullText(text.startsWith(name) ? text : name + ", " + text)
                                .build());
                    }
                    result.trySetResult(FindAutocompletePredictionsResponse.newInstance(predictions));
                }

                @Override
                public void onError(String errorMessage) {
                    result.trySetException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, errorMessage)));
                }
            });
            return result.getTask();
        }

        /**
         * The place id is this stub's own Base64 JSON of position, name and address, so place ids
         * issued by the Places SDK are not recognized here. The task is already complete when it
         * is returned, instead of waiting on a server as in the SDK.
         */
        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            try {
                JSONArray fields = new JSONArray(new String(
                        Base64.decode(request.getPlaceId(), Base64.URL_SAFE), StandardCharsets.UTF_8));
                List<Place.Field> wanted = request.getPlaceFields();
                Place.Builder place = Place.builder();
                if (wanted.contains(Place.Field.ID)) {
                    place.setId(request.getPlaceId());
                }
                if (wanted.contains(Place.Field.LAT_LNG)) {
                    place.setLatLng(new LatLng(fields.getDouble(0), fields.getDouble(1)));
                }
                if (wanted.contains(Place.Field.NAME)) {
                    place.setName(fields.getString(2));
                }
                if (wanted.contains(Place.Field.ADDRESS)) {
                    place.setAddress(fields.getString(3));
                }
                return Tasks.forResult(FetchPlaceResponse.newInstance(place.build()));
            } catch (JSONException | IllegalArgumentException e) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR,
                        "INVALID_REQUEST: unknown place id " + request.getPlaceId())));
            }
        }

        /** The address lines joined with ", ", or its locality and country when it has no lines. */
        private static String addressText(Address address) {
            List<String> parts = new ArrayList<>();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (address.getAddressLine(i) != null) {
                    parts.add(address.getAddressLine(i));
                }
            }
            if (parts.isEmpty()) {
                for (String part : new String[]{address.getFeatureName(), address.getLocality(), address.getCountryName()}) {
                    if (part != null) {
                        parts.add(part);
                    }
                }
            }
            return String.join(", ", parts);
        }

        private static String encodePlaceId(LatLng position, String name, String address) {
            JSONArray fields = new JSONArray();
            try {
                fields.put(position.latitude).put(position.longitude);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            fields.put(name).put(address);
            return Base64.encodeToString(fields.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
    }
}
