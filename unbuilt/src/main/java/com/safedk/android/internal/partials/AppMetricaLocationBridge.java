/*
 * Gates location calls made for the "com.yandex.metrica" identifier, covering both LocationManager
 * and the Play services FusedLocationProviderClient. Every gated method asks
 * LocationBridge.isLocationEnabled first and forwards its arguments unchanged when allowed. When
 * refused, provider queries return an empty list, location and Task results are null, and update
 * registration is skipped. The listener callback is not gated: it only reports each delivered fix
 * to LocationBridge.monitorLocationAccess.
 */
package com.safedk.android.internal.partials;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AppMetricaLocationBridge {


    public static List<String> locationManagerGetAllProviders(LocationManager targetInstance) {
        Logger.d("AppMetricaLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/AppMetricaLocationBridge;->locationManagerGetAllProviders(Landroid/location/LocationManager;)Ljava/util/List;");
        List<String> ret;
        if (LocationBridge.isLocationEnabled("com.yandex.metrica")) {
            ret = targetInstance.getAllProviders();
        } else {
            ret = new ArrayList<String>();
        }
        return ret;
    }


    public static Location locationManagerGetLastKnownLocation(LocationManager targetInstance, String provider) {
        Logger.d("AppMetricaLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/AppMetricaLocationBridge;->locationManagerGetLastKnownLocation(Landroid/location/LocationManager;Ljava/lang/String;)Landroid/location/Location;");
        Location location = null;
        if (LocationBridge.isLocationEnabled("com.yandex.metrica")) {
            // Only the last-known read is reported to monitorLocationAccess here; the
            // provider-list methods in this class report nothing.
            LocationBridge.monitorLocationAccess("com.yandex.metrica", provider,"getLastKnownLocation");
            location = targetInstance.getLastKnownLocation(provider);

        }
        return location;
    }

    public static List<String> locationManagerGetProviders(LocationManager targetInstance, boolean enabledOnly) {
        Logger.d("AppMetricaLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/AppMetricaLocationBridge;->locationManagerGetProviders(Landroid/location/LocationManager;Z)Ljava/util/List;");
        List<String> ret;
        if (LocationBridge.isLocationEnabled("com.yandex.metrica")) {
            // The enabledOnly flag is passed through as given. A refused call yields an empty list
            // whatever the flag says.
            ret = targetInstance.getProviders(enabledOnly);
        } else {
            ret = new ArrayList<String>();
        }
        return ret;
    }

    /**
     * Runs when a location update is delivered and only records it; it neither filters nor returns
     * the location, so delivery itself is unaffected.
     */
    public static void locationListenerOnLocationChanged(Location location) {
        Logger.d("AppMetricaLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/AppMetricaLocationBridge;->locationListenerOnLocationChanged(Landroid/location/Location;)V");
        // A null location is skipped because getProvider would throw on it.
        if (location != null) {
            Logger.d("SafeDKLocation", "onLocationChanged (regular): " + location.getProvider());
            LocationBridge.monitorLocationAccess("com.yandex.metrica", location.getProvider(),"onLocationChanged");
        }
    }

    public static void locationManagerRequestLocationUpdates(LocationManager targetInstance, String provider,
                                                             long minTime, float minDistance, LocationListener listener, Looper looper) {
        Logger.d("AppMetricaLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/AppMetricaLocationBridge;->locationManagerRequestLocationUpdates(Landroid/location/LocationManager;Ljava/lang/String;JFLandroid/location/LocationListener;Landroid/os/Looper;)V");
        // When access is refused, the listener is never registered and the caller gets no signal,
        // so it simply receives no updates.
        if (LocationBridge.isLocationEnabled("com.yandex.metrica")) {
            targetInstance.requestLocationUpdates(provider, minTime, minDistance, listener, looper);
        }
    }

    public static Task<Location> getLastLocationFucsedLocationProviderClient(FusedLocationProviderClient client) {
        Logger.d("AppMetricaLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/AppMetricaLocationBridge;->getLastLocationFucsedLocationProviderClient(Lcom/google/android/gms/location/FusedLocationProviderClient;)Lcom/google/android/gms/tasks/Task;");
        // Starts as null and stays null when refused, so callers attaching listeners to the
        // returned Task must check for null first.
        Task<Location> ret = null;
        if (LocationBridge.isLocationEnabled("com.yandex.metrica")) {
            ret = client.getLastLocation();
        }
        return ret;
    }

    public static Task<Void> requestLocationUpdatesFusedLocationProviderClient(FusedLocationProviderClient client, LocationRequest locationRequest, LocationCallback locationCallback, Looper looper) {
        Logger.d("AppMetricaLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/AppMetricaLocationBridge;->requestLocationUpdatesFusedLocationProviderClient(Lcom/google/android/gms/location/FusedLocationProviderClient;Lcom/google/android/gms/location/LocationRequest;Lcom/google/android/gms/location/LocationCallback;Landroid/os/Looper;)Lcom/google/android/gms/tasks/Task;");
        // The same null-on-refusal rule applies here, and the callback is then never registered
        // with the client.
        Task<Void> ret = null;
        if (LocationBridge.isLocationEnabled("com.yandex.metrica")) {
            ret = client.requestLocationUpdates(locationRequest, locationCallback, looper);
        }
        return ret;
    }



}
