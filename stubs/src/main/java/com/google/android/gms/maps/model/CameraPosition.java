// Stand-in for Google Maps' CameraPosition: where the map camera looks and how close. It is a
// stand-in because the real class ships in play-services-maps, which needs Google Play services.
package com.google.android.gms.maps.model;

/** The camera's target and zoom level. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
