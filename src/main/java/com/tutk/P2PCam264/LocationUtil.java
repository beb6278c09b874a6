/*
 * Finds a country name for the phone. It picks the most recent cached fix across the enabled
 * providers, without requesting a new one, and reverse-geocodes that fix to at most one address.
 * Every failure path returns null instead of throwing.
 */
package com.tutk.P2PCam264;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtil {
    /**
     * The country name of the newest last known location of any provider, or null when there is
     * no location, no permission or no geocoder answer.
     */
    public static String getCNBylocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return null;
        Location best = null;
        // getProviders(true) lists only enabled providers. A provider without permission throws
        // SecurityException, which skips just that provider.
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (SecurityException e) {
                // no location permission for this provider
            }
        }
        // Geocoder.isPresent is false when the platform has no geocoding service.
        if (best == null || !Geocoder.isPresent())
            return null;
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(best.getLatitude(), best.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getCountryName();
        } catch (IOException e) {
            return null;
        }
    }
}
