// Stand-in for Google Maps' Projection: turns screen pixels into LatLng and back. It is a
// stand-in because the real class ships in play-services-maps, which needs Google Play services.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator around the camera target: the target sits at the centre of the map view, and the
 * whole world is 256 dp wide at zoom 0, twice as wide at each zoom step.
 */
public final class Projection {

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double pixelsPerRadian;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.pixelsPerRadian = 256 * density * Math.pow(2, camera.zoom) / (2 * Math.PI);
    }

    /** The map point under a screen pixel. */
    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    /** The screen pixel of a map point. */
    public Point toScreenLocation(LatLng location) {
        double[] xy = toScreen(location);
        return new Point((int) Math.round(xy[0]), (int) Math.round(xy[1]));
    }

    LatLng fromScreen(double x, double y) {
        double lng = camera.target.longitude + Math.toDegrees((x - width / 2.0) / pixelsPerRadian);
        double mercY = mercatorY(camera.target.latitude) - (y - height / 2.0) / pixelsPerRadian;
        return new LatLng(latitudeOf(mercY), lng);
    }

    double[] toScreen(LatLng location) {
        double x = width / 2.0 + Math.toRadians(location.longitude - camera.target.longitude) * pixelsPerRadian;
        double y = height / 2.0 - (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * pixelsPerRadian;
        return new double[]{x, y};
    }

    /** Mercator y (radians) of a latitude in degrees. */
    static double mercatorY(double latitude) {
        double phi = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + phi / 2));
    }

    /** Latitude in degrees of a Mercator y. */
    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(mercatorY)));
    }
}
