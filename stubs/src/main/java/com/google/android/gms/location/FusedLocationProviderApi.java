// Stand-in for Google Play services' FusedLocationProviderApi. The real fused provider runs in
// Google Play services; this stand-in hands each request on to android.location.LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Location updates through a connected GoogleApiClient: each request listens on every enabled
 * LocationManager provider, at most once per request interval, on the main looper. Like the fused
 * provider's cached fix, the newest last known location of those providers comes first.
 */
public final class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> active = new HashMap<>();

    FusedLocationProviderApi() {
    }

    @SuppressLint("MissingPermission")
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener) {
        LocationManager manager = locationManager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        active.put(listener, forward);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, forward, Looper.getMainLooper());
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
        }
        if (newest != null) {
            final Location first = newest;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliverIfActive(listener, first);
                }
            });
        }
    }

    private void deliverIfActive(LocationListener listener, Location location) {
        android.location.LocationListener forward;
        synchronized (this) {
            forward = active.get(listener);
        }
        if (forward != null) {
            forward.onLocationChanged(location);
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager manager = locationManager(client);
        android.location.LocationListener forward = active.remove(listener);
        if (forward != null) {
            manager.removeUpdates(forward);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to " + LocationServices.API.getName());
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
