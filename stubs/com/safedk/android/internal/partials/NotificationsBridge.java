// Stand-in for SafeDK's notifications switch (SafeDK can't be had here): an SDK may post them while SafeDK has it on.
package com.safedk.android.internal.partials;

import com.safedk.android.internal.DexBridge;

public class NotificationsBridge {
    public static boolean isNotificationsEnabled(String sdkPackage) {
        return DexBridge.isSDKEnabled(sdkPackage);
    }
}
