// Stand-in for Google Maps' CameraUpdateFactory: makes CameraUpdates. It is a stand-in because
// the real class ships in play-services-maps, which needs Google Play services.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes camera moves for GoogleMap.moveCamera and animateCamera. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres on the point and keeps the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN, null, 0);
    }

    /** Centres on the point at the given zoom. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, null, 0);
    }

    /** Fits the box into the map, leaving padding pixels at each side; needs a laid-out map. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, Float.NaN, bounds, padding);
    }
}
