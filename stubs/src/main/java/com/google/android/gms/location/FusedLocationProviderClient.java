// Stand-in for Google Play services' FusedLocationProviderClient. It is a stand-in because the
// real class ships in play-services-location, which needs Google Play services. The app only
// declares a field of this type, so the stand-in has no members.
package com.google.android.gms.location;

/** The fused location client type. */
public final class FusedLocationProviderClient {

    private FusedLocationProviderClient() {
    }
}
