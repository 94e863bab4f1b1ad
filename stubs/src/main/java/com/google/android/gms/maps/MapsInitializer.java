// Stand-in for Google Maps' MapsInitializer. The real one loads the maps renderer from Google Play
// services; this stand-in draws with plain Android views and has nothing to load.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/** Readies the maps classes before use. */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Always ConnectionResult.SUCCESS: the stand-in renderer needs no setup. */
    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
