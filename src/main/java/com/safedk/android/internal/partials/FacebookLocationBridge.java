/*
 * Wraps location calls made on behalf of "com.facebook" so that each one is logged and checked
 * through LocationBridge first. Requesting updates, reading the last known location and checking a
 * provider reach the LocationManager only while LocationBridge.isLocationEnabled("com.facebook")
 * is true. Otherwise they do nothing, return null or return false. Location reads are reported to
 * LocationBridge.monitorLocationAccess with the provider and the call's name. No state is kept
 * here, so the methods can be called in any order.
 */
package com.safedk.android.internal.partials;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.safedk.android.utils.Logger;

public class FacebookLocationBridge {

    public static void locationListenerOnLocationChanged(Location location){
        Logger.d("FacebookLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/FacebookLocationBridge;->locationListenerOnLocationChanged(Landroid/location/Location;)V");
        // A null location is still logged on entry but is not reported to monitoring.
        if(location != null) {
            Logger.d("SafeDKLocation", "onLocationChanged (regular): " + location.getProvider());
            LocationBridge.monitorLocationAccess("com.facebook", location.getProvider(), "onLocationChanged");
        }
    }

    public static void locationManagerRequestLocationUpdates(LocationManager locationManager, String provider,
                                                             long minTimeMs, float minDistanceM,
                                                             LocationListener locationListener,
                                                             Looper looper){
        Logger.d("FacebookLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/FacebookLocationBridge;->locationManagerRequestLocationUpdates(Landroid/location/LocationManager;Ljava/lang/String;JFLandroid/location/LocationListener;Landroid/os/Looper;)V");
        // When disabled, the listener is never registered and gets no callbacks, and the caller is
        // not told.
        if(LocationBridge.isLocationEnabled("com.facebook")) {
            locationManager.requestLocationUpdates(provider, minTimeMs, minDistanceM, locationListener, looper);
        }
    }



    public static Location locationManagerGetLastKnownLocation(LocationManager locationManager, String provider){
        Logger.d("FacebookLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/FacebookLocationBridge;->locationManagerGetLastKnownLocation(Landroid/location/LocationManager;Ljava/lang/String;)Landroid/location/Location;");
        Location res = null;
        if(LocationBridge.isLocationEnabled("com.facebook")) {
            // Access is reported before the read and only when enabled, so blocked calls are never
            // recorded.
            LocationBridge.monitorLocationAccess("com.facebook", provider, "getLastKnownLocation");
            res = locationManager.getLastKnownLocation(provider);
        }
        return res;
    }

    public static boolean locationManagerIsProviderEnabled(LocationManager locationManager, String provider){
        Logger.d("FacebookLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/FacebookLocationBridge;->locationManagerIsProviderEnabled(Landroid/location/LocationManager;Ljava/lang/String;)Z");
        // When disabled this stays false, so callers treat the provider as off.
        Boolean res = false;
        if(LocationBridge.isLocationEnabled("com.facebook")) {
            res = locationManager.isProviderEnabled(provider);
        }
        return res;
    }
}
