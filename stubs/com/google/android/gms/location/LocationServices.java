// Stand-in for Google Play services' LocationServices and its FusedLocationApi: it hands on to
// Android's LocationManager (GPS and network providers), so a fix fed to the device reaches the app.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests go to Android's LocationManager (GPS and network providers only), keyed by listener so
 * removal finds the right forwarder; priority and fastest interval are ignored, unlike the fused
 * provider, which uses them.
 */
public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            // A new request for the same listener replaces the old one.
            removeLocationUpdates(client, listener);
            LocationManager manager = manager(client);
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider))
                    manager.requestLocationUpdates(provider, request.interval, 0f, forwarder, Looper.getMainLooper());
            }
            registered.put(listener, forwarder);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = registered.remove(listener);
            if (forwarder != null) manager(client).removeUpdates(forwarder);
        }

        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime()))
                    newest = location;
            }
            return newest;
        }
    }
}
