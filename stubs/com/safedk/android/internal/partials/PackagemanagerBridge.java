// Stand-in for SafeDK's package manager switch (SafeDK can't be had here): an SDK may list the installed apps while SafeDK has it on.
package com.safedk.android.internal.partials;

import com.safedk.android.internal.DexBridge;

public class PackagemanagerBridge {
    public static boolean isPackageManagerEnabled(String sdkPackage) {
        return DexBridge.isSDKEnabled(sdkPackage);
    }
}
