/*
 * Reads the device's last known position, preferring GPS and falling back to the network provider,
 * and reverse-geocodes it into the static provinceName and cityName fields. Callers run
 * getCNBylocation and then read the fields. The fields keep their previous values (null at first)
 * when permission is missing, no fix exists, or the lookup fails or finds nothing.
 */
package com.bribevex.app;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 定位：最后已知位置 → 省、市
 */
public class LocationUtils {

    public static String cityName;
    public static String provinceName;

    public static void getCNBylocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location;
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // 尚未授权定位
            return;
        }
        if (location == null) {
            return;
        }
        try {
            // Geocoder runs synchronously on the calling thread, and Locale.CHINA picks the
            // language of the returned names.
            List<Address> addresses = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                provinceName = addresses.get(0).getAdminArea();
                cityName = addresses.get(0).getLocality();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
