// Stand-in for Google Maps' CameraUpdate: a camera move to apply. It is a stand-in because the
// real class ships in play-services-maps, which needs Google Play services.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A new target, optionally a new zoom, or a box to fit; made by CameraUpdateFactory. */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, for a map of the given size in pixels. */
    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom);
        }
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occured for the map view.");
        }
        double south = Projection.mercatorY(bounds.southwest.latitude);
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double unit = 256 * density;
        double zoomX = log2(Math.max(1, width - 2 * padding) * 360.0 / (unit * lngSpan));
        double zoomY = log2(Math.max(1, height - 2 * padding) * 2 * Math.PI / (unit * (north - south)));
        float fit = (float) Math.max(Projection.MIN_ZOOM, Math.min(Projection.MAX_ZOOM, Math.min(zoomX, zoomY)));
        LatLng centre = new LatLng(Projection.latitudeOf((south + north) / 2),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraPosition(centre, fit);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
