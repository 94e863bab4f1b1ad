// Stand-in for Google Play services' LocationServices: the entry point of the fused location API.
// It is a stand-in because the real class ships in play-services-location, which needs Google Play
// services; here location comes from android.location.LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** The location API for GoogleApiClient.Builder.addApi and its fused provider. */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
