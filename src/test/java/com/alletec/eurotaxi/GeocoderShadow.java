package com.alletec.eurotaxi;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side Geocoder: one set of addresses, set by the test, for every Geocoder object (the app's
 * reverse geocoding and the Places stand-in each make their own; Robolectric's own shadow keeps
 * its addresses per object).
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
    private static final List<Address> ADDRESSES = new CopyOnWriteArrayList<>();

    /** Adds a known address: a street line, its city and position (country Angola). */
    public static void add(String line, String city, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setLocality(city);
        address.setCountryName("Angola");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        ADDRESSES.add(address);
    }

    public static void clear() {
        ADDRESSES.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The known addresses within about 50 m of the point. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address address : ADDRESSES) {
            if (found.size() < maxResults && Math.abs(address.getLatitude() - latitude) < 5e-4
                    && Math.abs(address.getLongitude() - longitude) < 5e-4) {
                found.add(address);
            }
        }
        return found;
    }

    /** The known addresses whose line holds the name, answered to the listener. */
    @Implementation
    protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
        List<Address> found = new ArrayList<>();
        for (Address address : ADDRESSES) {
            if (found.size() < maxResults && address.getAddressLine(0).toLowerCase().contains(name.toLowerCase())) {
                found.add(address);
            }
        }
        listener.onGeocode(found);
    }
}
