// Stand-in for Google Maps' MarkerOptions: the settings of a marker to add. It is a stand-in
// because the real class ships in play-services-maps, which needs Google Play services.
package com.google.android.gms.maps.model;

/** Position, title, snippet and icon of a marker still to be added; setters chain. */
public final class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
