/*
 * Static facade for the OneTrust-backed consent controller, shaped like the Google wrapper but
 * carrying extra OneTrust settings on the request. Class loading runs initWrapperClass, which
 * constructs FAdsTCFOneTrustCmpSDK with no class-presence check. Only an Exception thrown by that
 * constructor keeps the controller null, and then every call becomes a no-op. The request, show
 * and preference-center calls wrap the Activity in an FAdsTCFDataModel and post to the main
 * looper. ResetTCFConsentState runs on the caller's thread. The delegate is a shared volatile
 * field, filled from the Unity plugin when its player class exists.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadscontroler.FadsProxy;
import com.almedex.fadscontroler.FadsProxyLogs;
import com.almedex.fadscontroler.FadsProxyUnityPlugin;
import com.almedex.fadscontroler.tcfconsent.IFAdsTCFCmpSDK;
import com.almedex.fadscontroler.tcfconsent.api.FAdsTCFConsentDelegate;
import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFDataModel;
import com.almedex.fadscontroler.tcfconsentonetrust.FAdsTCFOneTrustCmpSDK;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public final class FAdsTCFOneTrustConsentWrapper {

    @Nullable
    public static volatile FAdsTCFOneTrustConsentWrapper fAdsTCFConsentWrapper;
    @Nullable
    public static volatile IFAdsTCFCmpSDK tcfCmpSDKController;
    @Nullable
    public static volatile Handler handler;
    @Nullable
    public static volatile FAdsTCFConsentDelegate consentDelegate;

    static {
        // Runs on first access to the class, so the controller exists before any public method
        // body runs.
        initWrapperClass();
    }

    /**
     * Setup consent delegate
     */
    public static void setConsentDelegate(@Nullable FAdsTCFConsentDelegate consentDelegate) {
        FAdsTCFOneTrustConsentWrapper.consentDelegate = consentDelegate;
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

        // Posted to the main thread, so the new delegate is visible to getFAdsTCFConsentDelegate
        // only after the looper runs this task.
        runOnUiThread(() -> {
            setConsentDelegate(consentDelegate);
            return Unit.INSTANCE;
        });
    }

    /**
     * Request TCF consent dialog with OneTrust settings
     */
    public static synchronized void RequestTCFConsentDialog(@NonNull Activity activity,
                                                            boolean testModeEnabled,
                                                            String oneTrustCdnLocation,
                                                            String oneTrustDomain,
                                                            String locale) {
        // The CDN location, domain and locale strings are handed to the builder as given, together
        // with the test flag; the Unity lookup runs first on the main thread with the same
        // Activity.
        runOnUiThread(() -> {
            FadsProxy.findUnityClassAndInitialize(activity);
            if (tcfCmpSDKController != null) {
                tcfCmpSDKController.requestTCFConsentDialog(new FAdsTCFDataModel.Builder()
                        .activity(activity)
                        .setUpIsTestModeEnabled(testModeEnabled)
                        .oneTrustCdnLocation(oneTrustCdnLocation)
                        .oneTrustDomain(oneTrustDomain)
                        .oneTrustLanguage(locale)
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
                tcfCmpSDKController.fAdsShowTCFConsentDialog(new FAdsTCFDataModel.Builder().activity(activity).build());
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
                tcfCmpSDKController.fAdsShowPreferenceCenter(new FAdsTCFDataModel.Builder().activity(activity).build());
            }
            return Unit.INSTANCE;
        });

    }

    public static synchronized void ResetTCFConsentState(@NonNull final Activity activity) {
        // Runs synchronously on the calling thread, unlike the posted calls, so any main-thread
        // requirement of the controller falls on the caller.
        if (tcfCmpSDKController != null) {
            tcfCmpSDKController.resetTCFConsent(new FAdsTCFDataModel.Builder().activity(activity).build());
        }
    }

    public static synchronized void runOnUiThread(@NotNull final Function0<Unit> function) {
        if (handlerInstance() != null) {
            // The Kotlin Function0 is adapted to a Runnable and its Unit result dropped; the lock
            // covers only the post, not the task's execution.
            handlerInstance().post(function::invoke);
        }
    }

    public static Handler handlerInstance() {
        // Lazily bound to the main looper, so work posted from any thread runs on the UI thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void initWrapperClass() {
        if (fAdsTCFConsentWrapper == null) {
            fAdsTCFConsentWrapper = new FAdsTCFOneTrustConsentWrapper();
        }
        if (tcfCmpSDKController == null) {
            initTCFGoogleSDKifClassExist();
        }

    }

    public static void initTCFGoogleSDKifClassExist() {
        try {
            // Constructed unconditionally; a failure here is logged below and leaves the field
            // null.
            tcfCmpSDKController = new FAdsTCFOneTrustCmpSDK();
            if (FadsProxyUnityPlugin.isUnityPlayerClassExist()) {
                // Assigned directly, not posted, so the Unity delegate is set by the time class
                // initialization returns.
                FAdsTCFOneTrustConsentWrapper.setConsentDelegate(FadsProxyUnityPlugin.getFAdsTCFConsentDelegate());
            }
        } catch (Exception e) {
            FadsProxyLogs.Companion.writeLogs("FAdsTCFCmpSDK initTCFGoogleSDKifClassExist error: " + e.getLocalizedMessage());
        }
    }
}
