// Stand-in for Google Maps' BitmapDescriptorFactory: makes marker images. It is a stand-in
// because the real class ships in play-services-maps, which needs Google Play services.
package com.google.android.gms.maps.model;

/** Makes BitmapDescriptors. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** A marker image from a drawable or mipmap resource. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
