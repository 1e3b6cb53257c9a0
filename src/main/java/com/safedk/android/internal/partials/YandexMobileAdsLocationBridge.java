/*
 * Routes location queries made on behalf of the "com.yandex.mobile.ads" identifier through
 * LocationBridge, which decides whether location is enabled for that identifier. Each method logs
 * its own signature, then calls the real LocationManager only when access is allowed. When access
 * is refused, it returns an empty provider list or a null location.
 */
package com.safedk.android.internal.partials;

import android.location.Location;
import android.location.LocationManager;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class YandexMobileAdsLocationBridge {


    public static List<String> locationManagerGetAllProviders(LocationManager targetInstance) {
        Logger.d("YandexMobileAdsLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/YandexMobileAdsLocationBridge;->locationManagerGetAllProviders(Landroid/location/LocationManager;)Ljava/util/List;");
        List<String> ret;
        if (LocationBridge.isLocationEnabled("com.yandex.mobile.ads")) {
            ret = targetInstance.getAllProviders();
        } else {
            ret = new ArrayList<String>();
        }
        return ret;
    }


    public static Location locationManagerGetLastKnownLocation(LocationManager targetInstance, String provider) {
        Logger.d("YandexMobileAdsLocation|SafeDK: Partial-Location> Lcom/safedk/android/internal/partials/YandexMobileAdsLocationBridge;->locationManagerGetLastKnownLocation(Landroid/location/LocationManager;Ljava/lang/String;)Landroid/location/Location;");
        Location location = null;
        if (LocationBridge.isLocationEnabled("com.yandex.mobile.ads")) {
            // The access is recorded under the caller's provider name before the real read, and
            // only on the allowed path.
            LocationBridge.monitorLocationAccess("com.yandex.mobile.ads", provider,"getLastKnownLocation");
            location = targetInstance.getLastKnownLocation(provider);

        }
        return location;
    }



}
