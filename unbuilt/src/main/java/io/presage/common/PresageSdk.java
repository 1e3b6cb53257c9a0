/*
 * Exposes static entry points that each forward one call to a shared cs object or, for the
 * version, to a static cs method. Every forwarded call follows the same wrapper: log a line with
 * Logger, ask DexBridge whether the com.adincube key is enabled, and if it is, time the call with
 * StartTimeStats. The static initializer, itself gated on the io.presage key, builds the single
 * PresageSdk instance and the shared adsCore. init and the status checks then route through the
 * call* helpers. With a key disabled, the helpers return null, false or nothing instead of calling
 * through.
 */
package io.presage.common;

import android.content.Context;

import com.ogury.ed.internal.cn;
import com.ogury.ed.internal.cs;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public final class PresageSdk {

    /**
     * Shared target of every forwarding helper except fetchAdsSdkVersion; stays null if the
     * io.presage key was off at class load or createAdsCore returned null.
     */
    private static cs adsCore;
    /**
     * Set only by initStatics; addSdkInitCallback is an instance method, so callers reach it
     * through this field.
     */
    public static PresageSdk instance = null;

    // Static state is only set up when SafeDK has the SDK enabled.
    static {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/common/PresageSdk;-><clinit>()V");
        if (DexBridge.isSDKEnabled("io.presage")) {
            StartTimeStats stats = StartTimeStats.getInstance();
            stats.startMeasure("io.presage", "Lio/presage/common/PresageSdk;-><clinit>()V");
            initStatics();
            stats.stopMeasure("Lio/presage/common/PresageSdk;-><clinit>()V");
        }
    }

    private PresageSdk() {
    }

    /**
     * Both fields are assigned here once per class load; with the com.adincube key off, instance
     * is still created but adsCore becomes null.
     */
    static void initStatics() {
        instance = new PresageSdk();
        adsCore = createAdsCore();
    }

    /**
     * Builds a cn from the context and string, then hands it to setConfig; if createConfig
     * returned null because the com.adincube key is off, callSetConfig checks that key again and
     * returns before using the config.
     */
    public static final void init(Context context, String str) {
        setConfig(createConfig(context, str));
    }

    public static void setConfig(cn config) {
        callSetConfig(adsCore, config);
    }

    public static final String getAdsSdkVersion() {
        return fetchAdsSdkVersion();
    }

    public static boolean isInitialized() {
        return callIsInitialized(adsCore);
    }

    public static boolean isReady() {
        return callIsReady(adsCore);
    }

    public static boolean isEnabled() {
        return callIsEnabled(adsCore);
    }

    public final void addSdkInitCallback(PresageSdkInitCallback presageSdkInitCallback) {
        callAddSdkInitCallback(adsCore, presageSdkInitCallback);
    }

    /**
     * Each helper below follows one pattern: log, return a default when the com.adincube key is
     * off, otherwise start a StartTimeStats measure labelled with the call's descriptor string,
     * make the call, stop the measure with the same label and return the result; here the default
     * is null.
     */
    public static cn createConfig(Context context, String str) {
        Logger.d("AdinCube|SafeDK: Call> Lcom/ogury/ed/internal/cn;-><init>(Landroid/content/Context;Ljava/lang/String;)V");
        if (!DexBridge.isSDKEnabled("com.adincube")) {
            return null;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.adincube",
                "Lcom/ogury/ed/internal/cn;-><init>(Landroid/content/Context;Ljava/lang/String;)V");
        cn config = new cn(context, str);
        stats.stopMeasure("Lcom/ogury/ed/internal/cn;-><init>(Landroid/content/Context;Ljava/lang/String;)V");
        return config;
    }

    /**
     * With the key off this yields false without touching core.
     */
    public static boolean callIsInitialized(cs core) {
        Logger.d("AdinCube|SafeDK: Call> Lcom/ogury/ed/internal/cs;->a()Z");
        if (!DexBridge.isSDKEnabled("com.adincube")) {
            return false;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.adincube", "Lcom/ogury/ed/internal/cs;->a()Z");
        boolean result = core.a();
        stats.stopMeasure("Lcom/ogury/ed/internal/cs;->a()Z");
        return result;
    }

    public static void callAddSdkInitCallback(cs core, PresageSdkInitCallback callback) {
        Logger.d("AdinCube|SafeDK: Call> Lcom/ogury/ed/internal/cs;->a(Lio/presage/common/PresageSdkInitCallback;)V");
        if (!DexBridge.isSDKEnabled("com.adincube")) {
            return;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.adincube",
                "Lcom/ogury/ed/internal/cs;->a(Lio/presage/common/PresageSdkInitCallback;)V");
        core.a(callback);
        stats.stopMeasure("Lcom/ogury/ed/internal/cs;->a(Lio/presage/common/PresageSdkInitCallback;)V");
    }

    public static void callSetConfig(cs core, cn config) {
        Logger.d("AdinCube|SafeDK: Call> Lcom/ogury/ed/internal/cs;->a(Lcom/ogury/ed/internal/cn;)V");
        if (!DexBridge.isSDKEnabled("com.adincube")) {
            return;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.adincube", "Lcom/ogury/ed/internal/cs;->a(Lcom/ogury/ed/internal/cn;)V");
        core.a(config);
        stats.stopMeasure("Lcom/ogury/ed/internal/cs;->a(Lcom/ogury/ed/internal/cn;)V");
    }

    public static boolean callIsReady(cs core) {
        Logger.d("AdinCube|SafeDK: Call> Lcom/ogury/ed/internal/cs;->b()Z");
        if (!DexBridge.isSDKEnabled("com.adincube")) {
            return false;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.adincube", "Lcom/ogury/ed/internal/cs;->b()Z");
        boolean result = core.b();
        stats.stopMeasure("Lcom/ogury/ed/internal/cs;->b()Z");
        return result;
    }

    public static boolean callIsEnabled(cs core) {
        Logger.d("AdinCube|SafeDK: Call> Lcom/ogury/ed/internal/cs;->c()Z");
        if (!DexBridge.isSDKEnabled("com.adincube")) {
            return false;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.adincube", "Lcom/ogury/ed/internal/cs;->c()Z");
        boolean result = core.c();
        stats.stopMeasure("Lcom/ogury/ed/internal/cs;->c()Z");
        return result;
    }

    /**
     * Unlike the other helpers this calls the static cs.d(), so it never reads adsCore; with the
     * key off it returns what DexBridge.generateEmptyObject yields for the String descriptor.
     */
    public static String fetchAdsSdkVersion() {
        Logger.d("AdinCube|SafeDK: Call> Lcom/ogury/ed/internal/cs;->d()Ljava/lang/String;");
        if (!DexBridge.isSDKEnabled("com.adincube")) {
            return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.adincube", "Lcom/ogury/ed/internal/cs;->d()Ljava/lang/String;");
        String version = cs.d();
        stats.stopMeasure("Lcom/ogury/ed/internal/cs;->d()Ljava/lang/String;");
        return version;
    }

    /**
     * Called from initStatics; a null return here leaves adsCore null for the life of the class.
     */
    public static cs createAdsCore() {
        Logger.d("AdinCube|SafeDK: Call> Lcom/ogury/ed/internal/cs;-><init>()V");
        if (!DexBridge.isSDKEnabled("com.adincube")) {
            return null;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.adincube", "Lcom/ogury/ed/internal/cs;-><init>()V");
        cs core = new cs();
        stats.stopMeasure("Lcom/ogury/ed/internal/cs;-><init>()V");
        return core;
    }
}
