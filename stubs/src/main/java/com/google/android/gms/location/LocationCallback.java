// Stand-in for Google Play services' LocationCallback. It is a stand-in because the real class
// ships in play-services-location, which needs Google Play services. The app only declares a
// field of this type, so the stand-in has no members.
package com.google.android.gms.location;

/** Receives fused location results. */
public abstract class LocationCallback {
}
