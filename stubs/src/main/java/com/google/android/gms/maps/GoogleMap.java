// Stand-in for Google Maps' GoogleMap: the map behind a MapView. It is a stand-in because the real
// class ships in play-services-maps, which needs Google Play services; this one keeps the markers,
// map type and camera itself and MapView draws them as plain dots.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps markers, map type and camera. Camera moves made in code take effect at once and their
 * listeners (move, then idle) run in one post on the main looper; a pan gesture on the
 * MapView calls them as the finger moves; a tap calls the map click listener.
 */
public final class GoogleMap implements Marker.Host {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), Projection.MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerDragListener markerDragListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
        view.invalidate();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveListener != null) {
                    cameraMoveListener.onCameraMove();
                }
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** Moves the camera like moveCamera; the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Kept for the caller; the stand-in has no marker drag gesture, so it is never called. */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        view.invalidate();
    }

    /** Stand-in only (the real map cannot list its markers): the markers on the map now, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    @Override
    public void invalidateMarkers() {
        view.invalidate();
    }

    @Override
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        view.invalidate();
    }

    /** A tap at a pixel of the map view. */
    void onTap(float x, float y) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreen(x, y));
        }
    }

    /** The finger moved by (dx, dy) pixels: the map follows it. */
    void onPan(float dx, float dy) {
        LatLng target = getProjection().fromScreen(view.getWidth() / 2.0 - dx, view.getHeight() / 2.0 - dy);
        camera = new CameraPosition(target, camera.zoom);
        view.invalidate();
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    /** A pan gesture ends. */
    void onPanEnd() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }
}
