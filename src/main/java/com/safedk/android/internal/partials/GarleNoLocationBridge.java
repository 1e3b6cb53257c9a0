/*
 * Static wrappers for Android location calls made from code under GARLENO_PACKAGE_PREFIX. Most of
 * them ask LocationBridge.isLocationEnabled for that prefix before running the real
 * LocationManager call, and return null, an empty list or nothing when it refuses. Calls that read
 * a location pass the provider and a call label to LocationBridge.monitorLocationAccess. The class
 * keeps no state of its own; all checks and records go through LocationBridge.
 */
package com.safedk.android.internal.partials;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge to power the location partial
 */
public class GarleNoLocationBridge {

    /**
     * Key passed to every LocationBridge call in this class, tying each check and each record to
     * this one prefix.
     */
    private static final String GARLENO_PACKAGE_PREFIX = "com.garleno.ai.sdk";

    /**
     * This method only records the access and makes no enable check. A null location is skipped
     * because the record needs location.getProvider(), which would throw on null.
     */
    public static void locationListenerOnLocationChanged(Location location)  {
        Logger.d("GarleNoLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/GarleNoLocationBridge;->locationListenerOnLocationChanged(Landroid/location/Location;)V");
        if(location != null){
            Logger.d("SafeDKLocation", "onLocationChanged (regular): " + location.getProvider());
            LocationBridge.monitorLocationAccess(GARLENO_PACKAGE_PREFIX,location.getProvider(),"onLocationChanged");
       }
    }
    /**
     * The access is recorded only when location is enabled, and before the real lookup runs. When
     * disabled, nothing is recorded and the caller gets null, the same value LocationManager
     * returns when it has no last known fix.
     */
    public static Location locationManagerGetLastKnownLocation(LocationManager targetInstance, String provider) {
        Logger.d("GarleNoLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/GarleNoLocationBridge;->locationManagerGetLastKnownLocation(Landroid/location/LocationManager;Ljava/lang/String;)Landroid/location/Location;");
        Location returnedLocation = null;
        if(LocationBridge.isLocationEnabled(GARLENO_PACKAGE_PREFIX)){
            String safedkLocationStat = "getLastKnownLocation";
            LocationBridge.monitorLocationAccess(GARLENO_PACKAGE_PREFIX,provider,safedkLocationStat);
            returnedLocation = targetInstance.getLastKnownLocation(provider);
        }

        return returnedLocation;
    }
    /**
     * A disabled check yields null, and callers already have to handle null for an unknown
     * provider name.
     */
    public static LocationProvider locationManagerGetProvider(LocationManager targetInstance, String name) {
        Logger.d("GarleNoLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/GarleNoLocationBridge;->locationManagerGetProvider(Landroid/location/LocationManager;Ljava/lang/String;)Landroid/location/LocationProvider;");
        if(LocationBridge.isLocationEnabled(GARLENO_PACKAGE_PREFIX)){
            return targetInstance.getProvider(name);
        }
        return null;
    }
    /**
     * A disabled check yields a new empty ArrayList rather than null, so callers can iterate the
     * result without a null check.
     */
    public static List<String> locationManagerGetProviders(LocationManager targetInstance, boolean enabledOnly) {
        Logger.d("GarleNoLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/GarleNoLocationBridge;->locationManagerGetProviders(Landroid/location/LocationManager;Z)Ljava/util/List;");
        if(LocationBridge.isLocationEnabled(GARLENO_PACKAGE_PREFIX)){
            return targetInstance.getProviders(enabledOnly);
        }
        return new ArrayList<>();
    }
    /**
     * When disabled, the request is dropped without error, so the listener gets no callback from
     * it. No access is recorded here in either case.
     */
    public static void locationManagerRequestSingleUpdate(LocationManager targetInstance, String provider, LocationListener listener, Looper looper) {
        Logger.d("GarleNoLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/GarleNoLocationBridge;->locationManagerRequestSingleUpdate(Landroid/location/LocationManager;Ljava/lang/String;Landroid/location/LocationListener;Landroid/os/Looper;)V");
        if(LocationBridge.isLocationEnabled(GARLENO_PACKAGE_PREFIX)){
            targetInstance.requestSingleUpdate(provider, listener, looper);
        }
    }
}
