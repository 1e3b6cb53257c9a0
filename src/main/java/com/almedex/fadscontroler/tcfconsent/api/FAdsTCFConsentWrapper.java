/*
 * Static facade over the Google UMP based consent controller. Loading the class runs
 * initWrapperClass, which creates FAdsTCFCmpSDKController only when the UMP ConsentInformation
 * class can be found; without that library the controller stays null and every request does
 * nothing. The request, show and preference-center calls wrap the given Activity in an
 * FAdsTCFDataModel and post the controller call to the main looper through runOnUiThread.
 * ResetTCFConsentState instead calls the controller directly on the caller's thread. The delegate
 * lives in a shared volatile field that setup may fill from the Unity plugin.
 */
package com.almedex.fadscontroler.tcfconsent.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadscontroler.FadsProxy;
import com.almedex.fadscontroler.FadsProxyLogs;
import com.almedex.fadscontroler.FadsProxyUnityPlugin;
import com.almedex.fadscontroler.tcfconsent.FAdsTCFCmpSDKController;
import com.almedex.fadscontroler.tcfconsent.IFAdsTCFCmpSDK;
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFDataModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class FAdsTCFConsentWrapper {

    @Nullable
    public static volatile FAdsTCFConsentWrapper fAdsTCFConsentWrapper;
    @Nullable
    public static volatile IFAdsTCFCmpSDK tcfCmpSDKController;
    @Nullable
    public static volatile Handler handler;
    @Nullable
    public static volatile FAdsTCFConsentDelegate consentDelegate;

    static {
        // Runs on first use of the class, so the controller and any Unity delegate are in place
        // before the first public method body executes.
        initWrapperClass();
    }

    /**
     * Setup consent delegate
     */
    public static void setConsentDelegate(@Nullable FAdsTCFConsentDelegate consentDelegate) {
        FAdsTCFConsentWrapper.consentDelegate = consentDelegate;
    }

    /**
     * @return Consent Delegate
     */
    @Nullable
    public static FAdsTCFConsentDelegate getFAdsTCFConsentDelegate() {
        return consentDelegate;
    }

    /**
     * Setup tcf consent delegate on the UI thread
     */
    public static void FAdsConsentSetDelegate(FAdsTCFConsentDelegate consentDelegate) {

        // Posted rather than set directly, so getFAdsTCFConsentDelegate keeps returning the old
        // delegate until the main looper runs this task.
        runOnUiThread(() -> {
            setConsentDelegate(consentDelegate);
            return Unit.INSTANCE;
        });
    }

    /**
     * Request TCF consent dialog
     */
    public static synchronized void RequestTCFConsentDialog(@NonNull Activity activity, boolean testModeEnabled) {
        // The lock only covers posting; the Unity lookup and the controller call run later on the
        // main thread, in the order they were posted.
        runOnUiThread(() -> {
            FadsProxy.findUnityClassAndInitialize(activity);
            if (tcfCmpSDKController != null) {
                tcfCmpSDKController.requestTCFConsentDialog(new FAdsTCFDataModel.Builder()
                        .activity(activity)
                        .setUpIsTestModeEnabled(testModeEnabled)
                        .build());
            }
            return Unit.INSTANCE;
        });

    }

    /**
     * Show tcf consent screen
     */
    public static synchronized void ShowTCFConsentDialog(@NonNull final Activity activity) {
        runOnUiThread(() -> {
            if (tcfCmpSDKController != null) {
                tcfCmpSDKController.fAdsShowTCFConsentDialog(new FAdsTCFDataModel.Builder()
                        .activity(activity)
                        .build());
            }
            return Unit.INSTANCE;
        });

    }

    /**
     * Show preference center
     */
    public static synchronized void ShowPreferenceCenter(@NonNull final Activity activity) {
        runOnUiThread(() -> {
            if (tcfCmpSDKController != null) {
                tcfCmpSDKController.fAdsShowPreferenceCenter(new FAdsTCFDataModel.Builder()
                        .activity(activity).build());
            }
            return Unit.INSTANCE;
        });

    }

    public static synchronized void ResetTCFConsentState(@NonNull final Activity activity) {
        // Not posted like the other calls, so the controller runs on whatever thread calls this.
        if (tcfCmpSDKController != null) {
            tcfCmpSDKController.resetTCFConsent(new FAdsTCFDataModel.Builder()
                    .activity(activity)
                    .build());
        }
    }


    public static synchronized void runOnUiThread(@NotNull final Function0<Unit> function) {
        if (handlerInstance() != null) {
            // function::invoke adapts the Kotlin Function0 to a Runnable and discards its Unit
            // result, which is why each lambda just returns Unit.INSTANCE.
            handlerInstance().post(function::invoke);
        }
    }

    public static Handler handlerInstance() {
        // Created lazily and bound to the main looper, so posted tasks run on the UI thread
        // whichever thread posts them.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void initWrapperClass() {
        if (fAdsTCFConsentWrapper == null) {
            fAdsTCFConsentWrapper = new FAdsTCFConsentWrapper();
        }
        if (tcfCmpSDKController == null) {
            initTCFGoogleSDKifClassExist();
        }

    }

    public static void initTCFGoogleSDKifClassExist() {
        try {
            // Passing false for initialize checks only that the class can be loaded, without
            // running its static initializers; a ClassNotFoundException goes to the catch below
            // and leaves the controller null.
            Class.forName("com.google.android.ump.ConsentInformation",
                    false,
                    FAdsTCFConsentWrapper.class.getClassLoader());
            tcfCmpSDKController = new FAdsTCFCmpSDKController();
            if (FadsProxyUnityPlugin.isUnityPlayerClassExist()) {
                // Set synchronously here rather than posted, so the Unity delegate is in place as
                // soon as class initialization finishes.
                FAdsTCFConsentWrapper.setConsentDelegate(FadsProxyUnityPlugin.getFAdsTCFConsentDelegate());
            }
        } catch (Exception e) {
            FadsProxyLogs.Companion.writeLogs("FAdsTCFCmpSDK initTCFGoogleSDKifClassExist error: " + e.getLocalizedMessage());
        }
    }
}
