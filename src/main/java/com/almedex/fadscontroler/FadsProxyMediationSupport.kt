/*
 * Detects which of three optional mediation libraries are on the classpath and caches each answer
 * in an atomic flag, so later checks are only a cheap read. The init block runs the probes once,
 * when the object is first touched, and the static getters just read the flags after that. A class
 * that cannot be found leaves its flag false and logs an error line instead of failing the caller.
 */
package com.almedex.fadscontroler

import android.util.Log

import java.util.concurrent.atomic.AtomicBoolean

object FadsProxyMediationSupport {

    private val isV2mediationSupport = AtomicBoolean()
    private val isV3mediationSupport = AtomicBoolean()
    private val isV4mediationSupport = AtomicBoolean()

    @JvmStatic
    fun isV2mediationSupport() = isV2mediationSupport.get()

    @JvmStatic
    fun isV3mediationSupport() = isV3mediationSupport.get()

    @JvmStatic
    fun isV4mediationSupport() = isV4mediationSupport.get()

    init {
        initializeMediationSupport()
    }

    /**
     * Initialize available mediation and keep it for fast access in runtime
     */
    private fun initializeMediationSupport() {

        // v2
        try {
            // Passing false loads the class without running its static initializers, so the probe
            // does not start the library.
            Class.forName("com.almedex.fadskit.sdk.api.FadsKitWrapper", false, this::class.java.classLoader)
            isV2mediationSupport.set(true)
        } catch (any: Throwable) {
            Log.e("Proxy_android ", "v2 mediation is not supported")
        }

        // v3
        try {
            Class.forName("com.almedex.applovinmax.FAdsApplovinMax", false, this::class.java.classLoader)
            isV3mediationSupport.set(true)
        } catch (any: Throwable) {
            Log.e("Proxy_android ", "v3 mediation is not supported")
        }

        // v4
        try {
            Class.forName("com.almedex.admobmediation.FAdsAdmob", false, this::class.java.classLoader)
            isV4mediationSupport.set(true)
        } catch (any: Throwable) {
            Log.e("Proxy_android ", "v4 mediation is not supported")
        }
    }
}
