// Stand-in for Places' RectangularBounds: the box that autocomplete results must lie in. It is a
// stand-in because the real class ships in the Places SDK, which needs Google's servers.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A south-west/north-east box. */
public final class RectangularBounds {

    private final LatLngBounds bounds;

    private RectangularBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public static RectangularBounds newInstance(LatLngBounds bounds) {
        return new RectangularBounds(bounds);
    }

    public LatLng getSouthwest() {
        return bounds.southwest;
    }

    public LatLng getNortheast() {
        return bounds.northeast;
    }
}
