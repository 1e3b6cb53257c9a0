/*
 * Collects the SDK and adapter versions of a fixed set of ad networks by reflection and writes
 * them to the log as one report. printLog asks getAdaptersVersions for the set, which runs fill
 * only while the set is empty. fill builds one AdapterVersion per network from three reflective
 * helpers, and each helper logs and returns null when a class, field or method is missing. Errors
 * that escape a helper are caught per network in fill, so a failure there drops only that
 * network's entry.
 */
package com.almedex.admobmediation.networks.utils

import com.almedex.admobmediation.FAdsUtils
import com.google.ads.mediation.openwrap.AdMobOpenWrapAdapter
import com.google.android.gms.ads.VersionInfo
import java.lang.reflect.InvocationTargetException

/**
 * The three helpers and printLog put this prefix on their messages; the messages written from
 * fill's own catch blocks go out without it.
 */
private const val TAG = "[FAdsPrintVersion]"

/**
 * The cache lives in adaptersList, so one instance does its reflective reads on the first printLog
 * call and reuses the result afterwards.
 */
class FAdsPrintAdapterVersionUseCaseImpl : FAdsPrintAdapterVersionUseCase {

    /**
     * Being a data class, equality and hashing use all three properties, so the HashSet keeps one
     * copy of identical entries. A null version means the helper could not read it, and printLog
     * shows it as "Not found".
     */
    private data class AdapterVersion(
        val name: String, val sdkVersion: String?, val adapterVersion: String?
    ) {
        fun getNameValue(): String = name

        fun getAdapterVersionValue(): String? = adapterVersion
        fun getSdkVersionValue(): String? = sdkVersion
    }

    /**
     * Filled lazily by fill through getAdaptersVersions and never cleared here. Its iteration
     * order is unspecified, which is why printLog sorts before printing.
     */
    private val adaptersList: HashSet<AdapterVersion> = HashSet()
    /**
     * Each network has its own try block, so an exception in one block skips only that entry and
     * the later blocks still run. Within a block both versions are read before add is called, so a
     * throw while reading the SDK version also skips the adapter read and leaves the network out
     * entirely. The order of blocks does not matter for output because printLog sorts by name.
     */
    private fun fill() {
        try {
            // When a helper returns null the entry is still added. For example, if the adapter
            // constant is missing, the entry holds the SDK version with a null adapterVersion.
            adaptersList.add(
                AdapterVersion(
                    name = "Applovin", sdkVersion = getVersionFromConstant(
                        className = "com.applovin.sdk.AppLovinSdk", constantName = "VERSION"
                    ), adapterVersion = getVersionFromConstant(
                        "com.applovin.mediation.BuildConfig", "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            // NoClassDefFoundError is an Error rather than an Exception, so the second catch would
            // not see it. It arises when a class is present but something it links against is
            // missing, a case the helpers' ClassNotFoundException handling does not cover.
            FAdsUtils.writeLogs("SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "AmazonAPS",
                    sdkVersion = getVersionFromMethod(
                        className = "com.amazon.aps.ads.Aps",
                        methodName = "getSdkVersion"
                    ),
                    adapterVersion = getVersionFromMethod(
                        className = "com.amazon.admob_adapter.APSAdMobAdapter",
                        methodName = "getVersion"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "BidMachine",
                    sdkVersion = getVersionFromConstant(
                        className = "io.bidmachine.BidMachine",
                        constantName = "VERSION"
                    ),
                    adapterVersion = getVersionFromConstant(
                        className = "com.google.ads.mediation.bidmachine.BuildConfig",
                        constantName = "VERSION_NAME"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "Chartboost",
                    sdkVersion = getVersionFromMethod(
                        className = "com.chartboost.sdk.Chartboost",
                        methodName = "getSDKVersion"
                    ),
                    adapterVersion = getVersionFromConstant(
                        className = "com.google.ads.mediation.chartboost.BuildConfig",
                        constantName = "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "Facebook",
                    sdkVersion = getVersionFromConstant(
                        className = "com.facebook.ads.BuildConfig",
                        constantName = "VERSION_NAME"
                    ),
                    adapterVersion = getVersionFromConstant(
                        className = "com.google.ads.mediation.facebook.BuildConfig",
                        constantName = "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
        // The adapter version here is a fixed literal rather than a lookup, so for this entry only
        // the SDK version can end up as "Not found".
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "AdMob",
                    sdkVersion = getVersionFromMethod(
                        className = "com.google.android.gms.ads.MobileAds",
                        methodName = "getVersion"
                    ),
                    adapterVersion = "No adapter needed"
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "UnityAds",
                    sdkVersion = getVersionFromConstant(
                        className = "com.unity3d.ads.BuildConfig",
                        constantName = "VERSION_NAME"
                    ),
                    adapterVersion = getVersionFromConstant(
                        className = "com.google.ads.mediation.unity.BuildConfig",
                        constantName = "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "Liftoff (Vungle)",
                    sdkVersion = getVersionFromConstant(
                        className = "com.vungle.ads.BuildConfig",
                        constantName = "VERSION_NAME"
                    ),
                    adapterVersion = getVersionFromConstant(
                        className = "com.vungle.mediation.BuildConfig",
                        constantName = "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "IronSource",
                    sdkVersion = getVersionFromMethod(
                        className = "com.ironsource.sdk.utils.SDKUtils",
                        methodName = "getSDKVersion"
                    ),
                    adapterVersion = getVersionFromConstant(
                        className = "com.google.ads.mediation.ironsource.BuildConfig",
                        constantName = "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "DT Exchange (Fyber)",
                    sdkVersion = getVersionFromMethod(
                        className = "com.fyber.inneractive.sdk.external.InneractiveAdManager",
                        methodName = "getVersion"
                    ),
                    adapterVersion = getVersionFromConstant(
                        className = "com.google.ads.mediation.fyber.BuildConfig",
                        constantName = "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "Mintegral",
                    sdkVersion = getVersionFromConstant(
                        className = "com.mbridge.msdk.out.MBConfiguration",
                        constantName = "SDK_VERSION"
                    ),
                    adapterVersion = getVersionFromConstant(
                        className = "com.google.ads.mediation.mintegral.BuildConfig",
                        constantName = "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "InMobi",
                    sdkVersion = getVersionFromMethod(
                        className = "com.inmobi.sdk.InMobiSdk",
                        methodName = "getVersion"
                    ),
                    adapterVersion = getVersionFromConstant(
                        className = "com.google.ads.mediation.inmobi.BuildConfig",
                        constantName = "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "Ogury",
                    sdkVersion = getVersionFromMethod(
                        className = "com.ogury.sdk.Ogury",
                        methodName = "getSdkVersion"
                    ),
                    adapterVersion = getVersionFromConstant(
                        className = "com.admob.mobileads.BuildConfig",
                        constantName = "VERSION_NAME"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }

        try {
            // This is a compile-time reference, not reflection, and its result is discarded. If
            // the class is absent at runtime, NoClassDefFoundError is caught below. If the
            // constructor or getter throws, the reflective reads after it are skipped and no entry
            // is added for this network.
            AdMobOpenWrapAdapter().versionInfo
            adaptersList.add(
                AdapterVersion(
                    name = "Openwrap",
                    sdkVersion = getVersionFromConstant(
                        className = "com.pubmatic.sdk.openwrap.BuildConfig",
                        constantName = "VERSION_NAME"
                    ),
                    adapterVersion = getVersionFromMethodWithNewInstance(
                        className = "com.google.ads.mediation.openwrap.AdMobOpenWrapAdapter",
                        methodName = "getVersionInfo"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill (Openwrap), error: ${e.localizedMessage}")
        }
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "Bytedance (Pangle)",
                    sdkVersion = getVersionFromConstant(
                        className = "com.bytedance.sdk.openadsdk.BuildConfig",
                        constantName = "VERSION_NAME"
                    ),
                    adapterVersion = getVersionFromConstant(
                        className = "com.google.ads.mediation.pangle.BuildConfig",
                        constantName = "ADAPTER_VERSION"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
        try {
            adaptersList.add(
                AdapterVersion(
                    name = "Yandex",
                    sdkVersion = getVersionFromMethod(
                        className = "com.yandex.mobile.ads.common.MobileAds",
                        methodName = "getLibraryVersion"
                    ),
                    adapterVersion = getVersionFromConstant(
                        className = "com.yandex.mobile.ads.adapter.admob.BuildConfig",
                        constantName = "VERSION_NAME"
                    )
                )
            )
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Adapter/SDK not found: ${e.localizedMessage}")
        } catch (e: Exception) {
            FAdsUtils.writeLogs("AdapterVersions fill, error: ${e.localizedMessage}")
        }
    }

    /**
     * Returns the live cached set rather than a copy. fill runs again only while the set is empty,
     * which happens only if every block in the last run failed before reaching add.
     */
    private fun getAdaptersVersions(): HashSet<AdapterVersion> {
        if (adaptersList.isEmpty()) {
            fill()
        }
        return adaptersList
    }

    /**
     * Class.forName loads and initializes the class, and getField finds only public fields,
     * inherited ones included. get(null) reads a static value. Missing class, missing field and
     * access errors are logged and give null. A non-String value throws ClassCastException, and
     * reading an instance field with a null receiver throws NullPointerException; neither is
     * caught here, so fill drops the whole entry.
     */
    private fun getVersionFromConstant(className: String, constantName: String): String? {
        return try {
            (Class.forName(className).getField(constantName).get(null) as String?)
        } catch (e: ClassNotFoundException) {
            FAdsUtils.writeLogs("$TAG getVersionFromConstant ClassNotFoundException: ${e.localizedMessage}")
            null
        } catch (e: NoSuchFieldException) {
            FAdsUtils.writeLogs("$TAG getVersionFromConstant NoSuchFieldException: ${e.localizedMessage}")
            null
        } catch (e: IllegalAccessException) {
            FAdsUtils.writeLogs("$TAG getVersionFromConstant IllegalAccessException: ${e.localizedMessage}")
            null
        }
    }

    /**
     * Looks up a public method with no parameters, inherited ones included, and calls it
     * statically. The result is either converted from VersionInfo with toString or cast to String.
     * Missing class, missing method, access errors and exceptions thrown by the method itself are
     * logged and return null.
     */
    private fun getVersionFromMethod(className: String, methodName: String): String? {
        return try {
            val method = Class.forName(className).getMethod(methodName)
            // A null receiver works only for static methods; on an instance method it throws
            // NullPointerException, which fill's Exception handler catches. On success the method
            // is always invoked twice: once for the type test and once more to produce the value.
            if (method.invoke(null) is VersionInfo) {
                (method.invoke(null) as VersionInfo).toString()
            } else {
                // A null return stays null and prints as "Not found". A return of any other type
                // throws ClassCastException, which escapes to fill and drops the entry.
                method.invoke(null) as String?
            }
        } catch (e: ClassNotFoundException) {
            FAdsUtils.writeLogs("$TAG getVersionFromMethod ClassNotFoundException: ${e.localizedMessage}")
            null
        } catch (e: NoSuchMethodException) {
            FAdsUtils.writeLogs("$TAG getVersionFromMethod NoSuchFieldException: ${e.localizedMessage}")
            null
        } catch (e: IllegalAccessException) {
            FAdsUtils.writeLogs("$TAG getVersionFromMethod IllegalAccessException: ${e.localizedMessage}")
            null
        } catch (e: InvocationTargetException) {
            FAdsUtils.writeLogs("$TAG getVersionFromMethod InvocationTargetException: ${e.localizedMessage}")
            null
        }
    }
    /**
     * The annotation only declares the exception for Java callers. InstantiationException, raised
     * for an abstract class or interface, is not caught below, so it reaches fill's Exception
     * handler and the entry is dropped.
     */
    @Throws(InstantiationException::class)
    private fun getVersionFromMethodWithNewInstance(className: String, methodName: String): String? {
        return try {
            val clazz = Class.forName(className)
            // A missing no-argument constructor throws NoSuchMethodException, which is logged
            // below and gives null. An exception thrown inside the constructor arrives wrapped in
            // InvocationTargetException and is handled the same way.
            val instance = clazz.getDeclaredConstructor().newInstance()

            // Unlike getMethod, getDeclaredMethod searches only the class itself, not its
            // superclasses, but it does return non-public methods. Invoking a private one without
            // setAccessible throws IllegalAccessException, which is logged and gives null.
            val method = clazz.getDeclaredMethod(methodName)

            // As in getVersionFromMethod, a successful lookup calls the getter twice on the same
            // instance, once for the type test and once for the value.
            if (method.invoke(instance) is VersionInfo) {
                (method.invoke(instance) as VersionInfo).toString()
            } else {
                method.invoke(instance) as String?
            }
        } catch (e: ClassNotFoundException) {
            FAdsUtils.writeLogs("$TAG getVersionFromMethodWithNewInstance ClassNotFoundException: ${e.localizedMessage}")
            null
        } catch (e: NoSuchMethodException) {
            FAdsUtils.writeLogs("$TAG getVersionFromMethodWithNewInstance NoSuchFieldException: ${e.localizedMessage}")
            null
        } catch (e: IllegalAccessException) {
            FAdsUtils.writeLogs("$TAG getVersionFromMethodWithNewInstance IllegalAccessException: ${e.localizedMessage}")
            null
        } catch (e: InvocationTargetException) {
            FAdsUtils.writeLogs("$TAG getVersionFromMethodWithNewInstance InvocationTargetException: ${e.localizedMessage}")
            null
        }
    }


    /**
     * Builds the whole report in one StringBuilder and writes it with a single writeLogs call, so
     * it appears in the log as one message. The first call also triggers the reflective fill.
     */
    override fun printLog() {
        with(StringBuilder()) {
            append("=================================================\nFAds v4 (Admob mediation) adapter versions:\n")
            // sortedBy returns a new sorted list and leaves the cached set untouched. Strings
            // compare by character code, so ordering is case-sensitive: a name starting "Ad" comes
            // before one starting "Am" because 'd' is lower than 'm', and any capitalised name
            // sorts ahead of a lowercase one.
            getAdaptersVersions().sortedBy { e -> e.getNameValue() }.forEach {
                // A null from a helper is shown as "Not found". For example, an entry with a null
                // sdkVersion and an adapter string "1.0" prints SDK = Not found, Adapter = 1.0.
                append("\nNetwork: ${it.getNameValue()}, SDK = ${it.getSdkVersionValue() ?: "Not found"}, Adapter = ${it.getAdapterVersionValue() ?: "Not found"}")
            }
            // append returns the same builder, so the footer is added in place and the template's
            // toString includes the header, every network line and the footer after the TAG line.
            FAdsUtils.writeLogs("$TAG\n${this.append("\n=================================================")}")
        }
    }
}
