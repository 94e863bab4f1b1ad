// Stand-in for Google Maps' OnMapReadyCallback: told when a MapView's GoogleMap can be used. It is
// a stand-in because the real interface ships in play-services-maps, which needs Google Play services.
package com.google.android.gms.maps;

/** Receives the GoogleMap from MapView.getMapAsync. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
