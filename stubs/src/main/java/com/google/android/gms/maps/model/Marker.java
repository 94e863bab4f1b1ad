// Stand-in for Google Maps' Marker: a marker placed on a GoogleMap. It is a stand-in because the
// real class ships in play-services-maps, which needs Google Play services.
package com.google.android.gms.maps.model;

/** A marker on the map; it keeps what its MarkerOptions held and redraws the map on change. */
public final class Marker {

    /** What the owning map does for its markers: redraw, and take one off. */
    public interface Host {
        void invalidateMarkers();

        void removeMarker(Marker marker);
    }

    private final Host host;
    private LatLng position;
    private String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private boolean draggable;
    private boolean infoWindowShown;

    /** Copies the options, so later changes to them leave this marker alone. */
    public Marker(Host host, MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position is specified");
        }
        this.host = host;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        host.invalidateMarkers();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /** Shows the title beside the marker. */
    public void showInfoWindow() {
        infoWindowShown = true;
        host.invalidateMarkers();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** The drawable resource of the icon, or 0 for the default marker. */
    public int getIconResourceId() {
        return icon == null ? 0 : icon.resourceId;
    }

    public void remove() {
        host.removeMarker(this);
    }

    @Override
    public String toString() {
        return "Marker{" + title + " at " + position + "}";
    }
}
