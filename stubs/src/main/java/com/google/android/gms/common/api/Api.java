// Stand-in for Google Play services' Api: names an API a GoogleApiClient is built with. It is a
// stand-in because the real class ships in play-services-base, which needs Google Play services.
package com.google.android.gms.common.api;

/** An API that a GoogleApiClient can be asked to reach, such as LocationServices.API. */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
