/*
 * Collects SDK and adapter version strings for a fixed list of ad networks by reflection and logs
 * them as one block sorted by name. print asks getAdapterVersions for the set, and that call fills
 * it once through registerAdapters. Each registration resolves its two versions through one of
 * three reflective lookups: a public static field, a public static no-argument method, or a
 * no-argument method on a freshly built instance. The lookups turn missing classes, members or
 * access failures into null, so a network whose library is absent still gets an entry, printed as
 * "Not found". The set of entries is the only state and lives as long as the reporter instance.
 */
package com.lanbezo.admobmediation.networks.utils

import com.lanbezo.admobmediation.logIfDebug
import com.google.ads.mediation.openwrap.AdMobOpenWrapAdapter
import com.google.android.gms.ads.VersionInfo

import java.lang.reflect.InvocationTargetException

/**
 * AdapterVersionReporter can be used to get and print sdk and adapter versions
 *
 * Versions are looked up by reflection from hardcoded class, field and method names
 */
internal class AdapterVersionReporter: VersionPrinter {
    /**
     * Filled lazily by registerAdapters. Since AdapterVersion is a data class, equality covers
     * name and both versions, so two identical entries would be stored once. HashSet iteration
     * order is unspecified, which is why print sorts before output.
     */
    private val adapterVersions = HashSet<AdapterVersion>()

    /**
     * Each network sits in its own try, so a failure in one is logged and skipped without stopping
     * the rest. The lookups catch only specific reflection exceptions. Anything else they throw,
     * such as a ClassCastException when a field or method yields a non-String, lands in the catch
     * (e: Exception) here, and that network gets no entry. NoClassDefFoundError is an Error, not
     * an Exception, so it needs its own catch or it would escape this method.
     */
    private fun registerAdapters(){
        // Try to define all supported networks
        try {
            // Both versions come from static fields. If either class is absent, that lookup
            // returns null and the entry is still added with that side null.
            adapterVersions.add(
                AdapterVersion(
                    name = "Applovin",
                    sdkVersion = getVersionFromConstant(
                        "com.applovin.sdk.AppLovinSdk",
                        "VERSION"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.applovin.mediation.BuildConfig",
                        "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            // The helpers report an absent class as ClassNotFoundException and handle it
            // themselves. This catch is reached when a class loads but something it depends on
            // cannot.
            logIfDebug("SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            // The SDK side calls a static method with a null receiver. If the named method were an
            // instance method, invoke would throw NullPointerException, which only the Exception
            // catch below handles.
            adapterVersions.add(
                AdapterVersion(
                    name = "AmazonAPS",
                    sdkVersion = getVersionFromMethod(
                        "com.amazon.aps.ads.Aps",
                        "getSdkVersion"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.google.ads.mediation.amazon.BuildConfig",
                        "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            // Both values come from the same adapter class, and each lookup constructs its own
            // instance. A class without an accessible no-argument constructor yields null for that
            // side.
            adapterVersions.add(
                AdapterVersion(
                    name = "BidMachine",
                    sdkVersion = getVersionFromInstanceMethod(
                        "com.google.ads.mediation.bidmachine.BidMachineMediationAdapter",
                        "getSDKVersionInfo"
                    ),
                    adapterVersion = getVersionFromInstanceMethod(
                        "com.google.ads.mediation.bidmachine.BidMachineMediationAdapter",
                        "getVersionInfo"
                    )
                ),
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            adapterVersions.add(
                AdapterVersion(
                    name = "Chartboost",
                    sdkVersion = getVersionFromMethod(
                        "com.chartboost.sdk.Chartboost",
                        "getSDKVersion"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.google.ads.mediation.chartboost.BuildConfig",
                        "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            adapterVersions.add(
                AdapterVersion(
                    name = "Facebook",
                    sdkVersion = getVersionFromConstant(
                        "com.facebook.ads.BuildConfig",
                        "VERSION_NAME"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.google.ads.mediation.facebook.BuildConfig",
                        "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            // The adapter side is fixed text rather than a lookup, so this entry never prints "Not
            // found" for its adapter.
            adapterVersions.add(
                AdapterVersion(
                    name = "AdMob",
                    sdkVersion = getVersionFromMethod(
                        "com.google.android.gms.ads.MobileAds",
                        "getVersion"
                    ),
                    adapterVersion = "No adapter needed"
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            adapterVersions.add(
                AdapterVersion(
                    name = "UnityAds",
                    sdkVersion = getVersionFromConstant(
                        "com.unity3d.ads.BuildConfig",
                        "VERSION_NAME"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.google.ads.mediation.unity.BuildConfig",
                        "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            adapterVersions.add(
                AdapterVersion(
                    name = "Liftoff (Vungle)",
                    sdkVersion = getVersionFromConstant(
                        "com.vungle.ads.BuildConfig",
                        "VERSION_NAME"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.vungle.mediation.BuildConfig",
                        "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            adapterVersions.add(
                AdapterVersion(
                    name = "IronSource",
                    sdkVersion = getVersionFromMethod(
                        "com.ironsource.sdk.utils.SDKUtils",
                        "getSDKVersion"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.google.ads.mediation.ironsource.BuildConfig",
                        "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            adapterVersions.add(
                AdapterVersion(
                    name = "DT Exchange (Fyber)",
                    sdkVersion = getVersionFromMethod(
                        "com.fyber.inneractive.sdk.external.InneractiveAdManager",
                        "getVersion"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.google.ads.mediation.fyber.BuildConfig",
                        "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            adapterVersions.add(
                AdapterVersion(
                    name = "Mintegral",
                    sdkVersion = getVersionFromConstant(
                        "com.mbridge.msdk.out.MBConfiguration",
                        "SDK_VERSION"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.google.ads.mediation.mintegral.BuildConfig",
                        "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            adapterVersions.add(
                AdapterVersion(
                    name = "Moloco",
                    sdkVersion = getVersionFromConstant(
                        "com.moloco.sdk.BuildConfig",
                        "SDK_VERSION_NAME"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.google.ads.mediation.moloco.BuildConfig",
                        "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            adapterVersions.add(
                AdapterVersion(
                    name = "InMobi",
                    sdkVersion = getVersionFromMethod(
                        "com.inmobi.sdk.InMobiSdk",
                        "getVersion"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.google.ads.mediation.inmobi.BuildConfig",
                        "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            // The adapter version here comes from VERSION_NAME of a BuildConfig outside the
            // com.google.ads.mediation packages, unlike the ADAPTER_VERSION fields used by most
            // entries.
            adapterVersions.add(
                AdapterVersion(
                    name = "Ogury",
                    sdkVersion = getVersionFromMethod(
                        "com.ogury.sdk.Ogury",
                        "getSdkVersion"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.admob.mobileads.BuildConfig",
                        "VERSION_NAME"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            // Constructs the adapter class directly rather than by reflection. When that class is
            // missing at runtime, this line throws NoClassDefFoundError, the first catch handles
            // it, and no entry is added for this network.
            val versionInfo = AdMobOpenWrapAdapter().versionInfo;
            adapterVersions.add(
                AdapterVersion(
                    name = "Openwrap",
                    sdkVersion = getVersionFromConstant(
                        "com.pubmatic.sdk.openwrap.BuildConfig",
                        "VERSION_NAME"
                    ),
                    adapterVersion = getVersionFromInstanceMethod(
                        "com.google.ads.mediation.openwrap.AdMobOpenWrapAdapter",
                        "getVersionInfo"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill (Openwrap), error: " + e.localizedMessage)
        }
        try {
            adapterVersions.add(
                AdapterVersion(
                    name = "Bytedance (Pangle)",
                    sdkVersion = getVersionFromConstant(
                        "com.bytedance.sdk.openadsdk.BuildConfig",
                        "VERSION_NAME"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.google.ads.mediation.pangle.BuildConfig",
                        "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
        try {
            adapterVersions.add(
                AdapterVersion(
                    name = "Yandex",
                    sdkVersion = getVersionFromMethod(
                        "com.yandex.mobile.ads.common.MobileAds",
                        "getLibraryVersion"
                    ),
                    adapterVersion = getVersionFromConstant(
                        "com.yandex.mobile.ads.adapter.admob.BuildConfig",
                        "VERSION_NAME"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Adapter/SDK not found: " + e.localizedMessage)
        } catch (e: Exception) {
            logIfDebug("AdapterVersions fill, error: " + e.localizedMessage)
        }
    }

    // Uses for some adapters that have a static version
    private fun getVersionFromConstant(className: String, constantName: String): String? {
        // getField finds only public fields, including inherited ones, and get with a null
        // receiver reads a static value. A missing class or field, or a blocked access, is logged
        // and leaves version null. A non-String value is not caught here and reaches the caller as
        // ClassCastException.
        var version: String? = null

        try {
            // The one-argument forName also initializes the class, so its static initializers run
            // as part of this lookup.
            val classInstance = Class.forName(className)
            version = classInstance.getField(constantName)[null] as String?
        } catch (e: ClassNotFoundException) {
            logIfDebug("[FAdsPrintVersion] getVersionFromConstant ClassNotFoundException: " + e.localizedMessage)
        } catch (e: NoSuchFieldException) {
            logIfDebug("[FAdsPrintVersion] getVersionFromConstant NoSuchFieldException: " + e.localizedMessage)
        } catch (e: IllegalAccessException) {
            logIfDebug("[FAdsPrintVersion] getVersionFromConstant IllegalAccessException: " + e.localizedMessage)
        }

        return version
    }

    /**
     * Resolves a public no-argument method with getMethod and calls it with a null receiver, so
     * only static methods work. A VersionInfo result is turned into text with its toString, and
     * any other result must be a String or null. A missing class or method, an access failure, or
     * an exception thrown inside the target (wrapped in InvocationTargetException) is logged and
     * gives null.
     */
    private fun getVersionFromMethod(className: String, methodName: String): String? {
        var version: String? = null

        try {
            val classInstance = Class.forName(className)
            val methodInstance = classInstance.getMethod(methodName)

            // The target is called twice: once for the type test and once for the value that is
            // kept.
            version = if(methodInstance.invoke(null) is VersionInfo) {
                (methodInstance.invoke(null) as VersionInfo).toString()
            } else {
                methodInstance.invoke(null) as String?
            }
        } catch (e: ClassNotFoundException) {
            logIfDebug("[FAdsPrintVersion] getVersionFromMethod ClassNotFoundException: " + e.localizedMessage)
        } catch (e: NoSuchMethodException) {
            logIfDebug("[FAdsPrintVersion] getVersionFromMethod NoSuchFieldException: " + e.localizedMessage)
        } catch (e: IllegalAccessException) {
            logIfDebug("[FAdsPrintVersion] getVersionFromMethod IllegalAccessException: " + e.localizedMessage)
        } catch (e: InvocationTargetException) {
            logIfDebug("[FAdsPrintVersion] getVersionFromMethod InvocationTargetException: " + e.localizedMessage)
        }

        return version
    }

    /**
     * Creates new instance, runs, and invocking the method
     */
    private fun getVersionFromInstanceMethod(className: String, methodName: String): String? {
        // getDeclaredMethod looks only at methods declared in the class itself, not inherited
        // ones. Without setAccessible, a non-public method makes invoke throw
        // IllegalAccessException, which is logged and gives null. An exception thrown by the
        // constructor or the method arrives wrapped in InvocationTargetException. An abstract
        // class makes newInstance throw InstantiationException, which is not caught here and goes
        // to the caller.
        var version: String? = null

        try {
            val classInstance = Class.forName(className)
            // Each lookup runs the constructor afresh, so an entry that reads both of its versions
            // this way builds two separate instances.
            val newInstance = classInstance.getDeclaredConstructor().newInstance()
            val methodInstance = classInstance.getDeclaredMethod(methodName)

            // Same VersionInfo-or-String handling as getVersionFromMethod, with the new instance
            // as receiver. The method runs twice on that one instance.
            version = if(methodInstance.invoke(newInstance) is VersionInfo) {
                (methodInstance.invoke(newInstance) as VersionInfo).toString()
            } else {
                methodInstance.invoke(newInstance) as String?
            }
        } catch (e: ClassNotFoundException) {
            logIfDebug("[FAdsPrintVersion] getVersionFromMethodWithNewInstance ClassNotFoundException: " + e.localizedMessage)
        } catch (e: NoSuchMethodException) {
            logIfDebug("[FAdsPrintVersion] getVersionFromMethodWithNewInstance NoSuchFieldException: " + e.localizedMessage)
        } catch (e: IllegalAccessException) {
            logIfDebug("[FAdsPrintVersion] getVersionFromMethodWithNewInstance IllegalAccessException: " + e.localizedMessage)
        } catch (e: InvocationTargetException) {
            logIfDebug("[FAdsPrintVersion] getVersionFromMethodWithNewInstance InvocationTargetException: " + e.localizedMessage)
        }

        return version
    }

    /**
     * Fills the array of all supported networks
     */
    private fun getAdapterVersions(): HashSet<AdapterVersion> {
        // Registration runs on the first call. Entries are added even when both versions are null,
        // so the set stays empty only if every network failed before add, and then the next call
        // tries again.
        if (adapterVersions.isEmpty()) {
            registerAdapters()
        }

        return adapterVersions
    }

    class VersionNameComparator : Comparator<AdapterVersion> {
        override fun compare(o1: AdapterVersion, o2: AdapterVersion): Int {
            // compareValues orders by name with String's case-sensitive compareTo. For example,
            // "AdMob" comes before "Applovin" because 'd' (100) is less than 'p' (112), and any
            // name starting with an uppercase letter sorts ahead of one starting with a lowercase
            // letter.
            return compareValues(o1.name, o2.name)
        }
    }

    override fun print() {
        val stringBuilder = StringBuilder()
        stringBuilder.append("=================================================")
        stringBuilder.append("\nFAds v4 (Admob mediation) adapter versions:\n")
        // sortedWith returns a new list and leaves the set untouched. The first print is what
        // triggers registration.
        val sortedAdapterVersions = getAdapterVersions().sortedWith(VersionNameComparator())

        for(version in sortedAdapterVersions) {
            val name = version.name
            // A null from any lookup is shown as "Not found", the same text whether the library is
            // absent or the lookup failed for another reason.
            val sdkVersion = version.sdkVersion ?: "Not found"
            val adapterVersion = version.adapterVersion ?: "Not found"

            stringBuilder.append("\nNetwork: $name, SDK = $sdkVersion, Adapter = $adapterVersion")
        }
        stringBuilder.append("\n=================================================")
        // The whole report goes out in a single logIfDebug call, so its lines are emitted
        // together.
        logIfDebug("[FAdsPrintVersion]\n$stringBuilder")
    }

    /**
     * The name is non-null and serves as the sort key. Either version may be null when its lookup
     * failed.
     */
    internal data class AdapterVersion(
        val name: String,
        val sdkVersion: String?,
        val adapterVersion: String?
    )
}
