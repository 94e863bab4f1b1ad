// Stand-in for Google Maps' BitmapDescriptor: names the image of a marker. It is a stand-in
// because the real class ships in play-services-maps, which needs Google Play services.
package com.google.android.gms.maps.model;

/** A marker image, kept as the drawable resource it came from. */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
