// Stand-in for SafeDK's location switch (SafeDK can't be had here): an SDK may read the location while SafeDK
// has it on; SafeDK's record of each access goes to its dashboard, so a record needs nothing.
package com.safedk.android.internal.partials;

import android.content.Intent;

import com.safedk.android.internal.DexBridge;

public class LocationBridge {
    public static boolean isLocationEnabled(String sdkPackage) {
        return DexBridge.isSDKEnabled(sdkPackage);
    }

    public static void monitorLocationAccess(String sdkPackage, String provider, String method) {
    }

    public static void monitorLocationAccess(String sdkPackage, Intent intent, String method) {
    }
}
