// Stand-in for Google Play services' location LocationListener: receives fused location fixes. It
// is a stand-in because the real interface ships in play-services-location, which needs Google
// Play services.
package com.google.android.gms.location;

import android.location.Location;

/** Told of each new location. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
