/*
 * Entry point for consent: each public static call is posted to a Handler on the main looper, so
 * its body runs later on the main thread. FAdsKitConsentInitialize builds one IFadsKitCmpSDK from
 * a CmpServiceLocator, records the ad unit in FadsWrapperState and then forwards the call to that
 * SDK. FAdsKitConsentSetDelegate only stores the delegate in FadsWrapperState and does not touch
 * the SDK, so it can be called before or after initialization. The static volatile fields are
 * state shared by every call.
 */
package com.almedex.fadskit.sdk.cmp.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.api.FAdsKitConsentDelegate;
import com.almedex.fadskit.sdk.cmp.FadsKitCmpSDK;
import com.almedex.fadskit.sdk.cmp.IFadsKitCmpSDK;
import com.almedex.fadskit.sdk.cmp.injection.CmpServiceLocator;
import com.almedex.fadskit.sdk.common.SafeCallFunctionParameter;
import com.almedex.fadskit.sdk.initialization.FadsWrapperState;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class FadsKitCmpWrapper {

    @Nullable
    protected volatile static FadsKitCmpWrapper fdsWrapper = null;
    @Nullable
    protected volatile static IFadsKitCmpSDK fadsKitSDK = null;
    /**
     * Created on first use by handlerInstance and reused by every later post.
     */
    @Nullable
    protected volatile static Handler handler = null;

    protected FadsKitCmpWrapper() {
    }

    /**
     * Posts even when already on the main thread, so the body never runs inside this call; the log
     * line records only that a handler existed, not that the body ran.
     */
    protected static void runOnUiThread(@NotNull Function0 runnable) {
        Handler h = handlerInstance();
        if (h != null) {
            h.post(() -> runnable.invoke());
            LogManager.Companion.log(LogMessages.ACTIVITY_IS_OK.getText());
        } else {
            LogManager.Companion.log(LogMessages.ACTIVITY_IS_NULL.getText());
        }
    }

    /**
     * Binding to Looper.getMainLooper() is what puts every posted body on the UI thread, whichever
     * thread made the public call.
     */
    private static Handler handlerInstance() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    protected static void initWrapperClass() {
        if (fdsWrapper == null) {
            fdsWrapper = new FadsKitCmpWrapper();
        }

    }

    /**
     * With no SDK built yet the function is dropped silently, so calls made before initialization
     * have no effect on the SDK.
     */
    protected static void safeCallSDK(@NotNull SafeCallFunctionParameter<IFadsKitCmpSDK> function) {
        if (fadsKitSDK != null) {
            function.run(fadsKitSDK);
        }
    }


    /**
     * Tries to initiate the SDK explicitly
     *
     * @param activity Started {@link Activity}
     * @param adUnit   {@link String} as name of the user AdUnit
     */
    public static void FAdsKitConsentInitialize(@NonNull final Activity activity, @Nullable final String adUnit) {
        runOnUiThread(() -> {
            // Built only on the first call. Later calls keep that SDK, and hand the locator the new
            // activity once the held one is gone.
            CmpServiceLocator serviceLocator = CmpServiceLocator.Companion.instance(activity);
            // Later calls skip this block, so the first activity's locator builds the only SDK
            // instance.
            if (fadsKitSDK == null) {
                initWrapperClass();
                fadsKitSDK = new FadsKitCmpSDK(serviceLocator);
            }
            // Stored before the SDK call and stored even when null, so the state holds the latest
            // ad unit passed in.
            FadsWrapperState.setApConsentAdUnit(adUnit);
            safeCallSDK((IFadsKitCmpSDK x) -> x.fAdsKitConsentInitialize(adUnit));
            return Unit.INSTANCE;
        });

    }

    /**
     * Sets the consent delegate.
     *
     * @param delegate {@link FAdsKitConsentDelegate}
     */
    public static void FAdsKitConsentSetDelegate(final FAdsKitConsentDelegate delegate) {
        // Only records the delegate; since it runs through the same handler, it is applied in
        // posting order relative to initialization.
        runOnUiThread(() -> {
            FadsWrapperState.setFAdsKitConsentSetDelegate(delegate);
            return Unit.INSTANCE;
        });
    }

}
