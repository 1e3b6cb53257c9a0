/*
 * Finds out once, during class initialization, which of two mediation modules is present, by
 * looking up one class from each, and stores the answers in two static flags that DefaultVersion
 * reads. The static block creates both flags before calling detectMediation, because
 * detectMediation writes into them. A lookup failure only logs and leaves that flag false.
 */
package com.lanbezo.fadscontroler;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FadsProxyMediationSupport {
    public static final FadsProxyMediationSupport INSTANCE;
    
    public static final AtomicBoolean v3Supported;
    public static final AtomicBoolean v4Supported;

    static {
        INSTANCE = new FadsProxyMediationSupport();
        v3Supported = new AtomicBoolean();
        v4Supported = new AtomicBoolean();
        INSTANCE.detectMediation();
    }

    public static final boolean isV3Supported() {
        return v3Supported.get();
    }

    public static final boolean isV4Supported() {
        return v4Supported.get();
    }

    // Checks which mediation modules are on the classpath.
    public final void detectMediation() {
        try {
            // Passing false for initialize only checks that the class can be found and does not
            // run its static initializer. Catching Throwable also covers linkage errors, so any
            // failure just means "not supported".
            Class.forName("com.lanbezo.applovinmax.FAdsApplovinMax", false, FadsProxyMediationSupport.class.getClassLoader());
            v3Supported.set(true);
        } catch (Throwable e) {
            Log.e("Proxy_android ", "v3 mediation is not supported");
        }

        try {
            Class.forName("com.lanbezo.admobmediation.FAdsAdmob", false, FadsProxyMediationSupport.class.getClassLoader());
            v4Supported.set(true);
        } catch (Throwable e) {
            Log.e("Proxy_android ", "v4 mediation is not supported");
        }
    }
}
