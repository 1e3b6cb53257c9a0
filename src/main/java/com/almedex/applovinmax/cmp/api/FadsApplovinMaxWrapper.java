/*
 * Static entry point that forwards calls to one lazily created IFadsApplovinMaxWrapper. Setting
 * the delegate and initializing are both posted through one shared main-looper Handler, so they
 * run on the main thread in the order they were posted. Initializing creates the SDK object on the
 * first call only and runs consent initialization on every call. isAnyConsentExistsOnDisk instead
 * runs synchronously on the calling thread and goes straight to the service locator.
 */
package com.almedex.applovinmax.cmp.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.applovinmax.cmp.FAdsApplovinMaxSettings;
import com.almedex.applovinmax.cmp.FAdsInitializeApplovinMaxSDK;
import com.almedex.applovinmax.cmp.IFadsApplovinMaxWrapper;
import com.almedex.applovinmax.cmp.injection.FAdsApplovinMaxServiceLocator;
import com.almedex.applovinmax.cmp.injection.SafeCallFunctionParameter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class FadsApplovinMaxWrapper {

    protected FadsApplovinMaxWrapper() {
    }

    //The instance we lazy load.
    protected volatile static FadsApplovinMaxWrapper fdsWrapper = null;
    /**
     * Created on first use from the main looper and reused for all posting.
     */
    protected volatile static Handler handler = null;
    @Nullable
    protected volatile static IFadsApplovinMaxWrapper fadsSDK = null;
    @Nullable
    private volatile static FAdsApplovinMaxDelegate fAdsApplovinMaxDelegate;

    private static void setFAdsApplovinMaxDelegate(@Nullable FAdsApplovinMaxDelegate fAdsApplovinMaxDelegate) {
        FadsApplovinMaxWrapper.fAdsApplovinMaxDelegate = fAdsApplovinMaxDelegate;
    }

    @Nullable
    public static FAdsApplovinMaxDelegate getFAdsApplovinMaxDelegate() {
        return fAdsApplovinMaxDelegate;
    }

    /**
     * You must use this function at before call [FAdsInitializeApplovinMax:]
     *
     * @param delegate:[FAdsApplovinMaxDelegate]
     **/

    @SuppressWarnings("unused")
    public static void FAdsConsentSetDelegate(@Nullable FAdsApplovinMaxDelegate delegate) {
        // The delegate is stored on the main thread after any work already posted, so a delegate
        // set before initialize is in place when that initialize runs.
        runOnUiThread(() -> {
            setFAdsApplovinMaxDelegate(delegate);
            return Unit.INSTANCE;
        });
    }

    /**
     * You must call this function at your app when launching!
     *
     * @param context:    [Context]
     * @param provider
     * @param userIdentifier
     * @param settings
     * This function initialize Fads Applovin MAX SDK on the main thread.
     */

    public static synchronized void FAdsInitializeApplovinMax(
            @NonNull Context context,
            String provider,
            String userIdentifier,
            @Nullable FAdsApplovinMaxSettings settings,
            Function0 onContextReady) {

        runOnUiThread(() -> {
            // This check runs inside the posted block on the main thread, so repeated initialize
            // calls create the SDK only once. Later calls just re-run fAdsConsentInitialize with
            // their own arguments.
            if (fadsSDK == null) {
                initWrapperClass();
                fadsSDK = new FAdsInitializeApplovinMaxSDK(FAdsApplovinMaxServiceLocator.Companion.instance(context));
            }
            safeCallSDK(wrapper -> wrapper.fAdsConsentInitialize(provider, userIdentifier, settings, onContextReady));
            return Unit.INSTANCE;
        });
    }

    /**
     * This function needs to check local disk to see if any consent answer can be retrieved
     * <p>
     * Returns false on any error.
     */
    public static synchronized boolean isAnyConsentExistsOnDisk(@NonNull Context context) {
        try {
            return FAdsApplovinMaxServiceLocator.Companion.instance(context)
                    .cmpManagerRepository()
                    .isAnyConsentExistsOnDisk();
        } catch (Throwable e) {
            // Any failure, including one while building the service locator, is reported as no
            // consent instead of being thrown.
            return false;
        }
    }

    // private thread methods

    private static synchronized void initWrapperClass() {
        if (fdsWrapper == null) {
            fdsWrapper = new FadsApplovinMaxWrapper();
        }
    }

    private static Handler handlerInstance() {
        // Only the synchronized runOnUiThread calls this, which keeps two threads from creating
        // separate handlers.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    protected synchronized static void runOnUiThread(@NotNull Function0 function) {
        // The work is queued, not run now. Even when called on the main thread, function runs
        // after the current message finishes, and its return value is ignored.
        if(handlerInstance() != null) { handlerInstance().post(function::invoke); }
    }

    private synchronized static void safeCallSDK(@NotNull SafeCallFunctionParameter<IFadsApplovinMaxWrapper> function) {
        // Before the SDK exists, the function is dropped, not queued for later.
        if (fadsSDK != null) {
            function.run(fadsSDK);
        }
    }
}
