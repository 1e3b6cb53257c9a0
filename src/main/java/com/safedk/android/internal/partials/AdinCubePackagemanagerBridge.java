/*
 * Wraps PackageManager queries for com.adincube: each call is logged and reaches the platform only
 * when PackagemanagerBridge allows package-manager access for that package. Callers get either the
 * real list or an empty one.
 */
package com.safedk.android.internal.partials;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AdinCubePackagemanagerBridge {
    public static List<ApplicationInfo> packageManagerGetInstalledApplications(PackageManager targetInstance, int flags){
        Logger.d("AdinCubePackagemanager|SafeDK: Partial-Packagemanager> Lcom/safedk/android/internal/partials/AdinCubePackagemanagerBridge;->packageManagerGetInstalledApplications(Landroid/content/pm/PackageManager;I)Ljava/util/List;");
        if(PackagemanagerBridge.isPackageManagerEnabled("com.adincube")){
            return targetInstance.getInstalledApplications(flags);
        }
        // Returns a new empty, mutable list rather than null, so callers can iterate or add
        // without a null check.
        return new ArrayList<>();
    }

    public static List<PackageInfo> packageManagerGetInstalledPackages(PackageManager targetInstance, int flags){
        Logger.d("AdinCubePackagemanager|SafeDK: Partial-Packagemanager> Lcom/safedk/android/internal/partials/AdinCubePackagemanagerBridge;->packageManagerGetInstalledPackages(Landroid/content/pm/PackageManager;I)Ljava/util/List;");
        if(PackagemanagerBridge.isPackageManagerEnabled("com.adincube")){
            return targetInstance.getInstalledPackages(flags);
        }
        // Uses the same empty fallback as the applications query.
        return new ArrayList<>();
    }
}
