/*
 * Static facade that forwards consent requests to an xCMP-backed controller, set up once when the
 * class is first initialized. The static initializer calls initWrapperClass, which creates the
 * controller only if the xCMP SDK class can be found, and installs the Unity delegate when a Unity
 * player class is present. Dialog, preference-center and delegate calls are posted to the main
 * looper, while reset and Google consent mode run on the caller's thread. Each call does nothing,
 * or returns a default mode, while the controller is null.
 */
package com.lanbezo.fadscontroler.tcfconsentxcmp.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanbezo.fadscontroler.FadsProxy;
import com.lanbezo.fadscontroler.FadsProxyLogs;
import com.lanbezo.fadscontroler.FadsProxyUnityPlugin;
import com.lanbezo.fadscontroler.tcfconsent.IFAdsTCFCmpSDK;
import com.lanbezo.fadscontroler.tcfconsent.api.FAdsTCFConsentDelegate;
import com.lanbezo.fadscontroler.tcfconsent.api.FAdsTCFGoogleConsentMode;
import com.lanbezo.fadscontroler.tcfconsent.data.FAdsTCFDataModel;
import com.lanbezo.fadscontroler.tcfconsentxcmp.FAdsTCFxCMPSDK;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public class FAdsTCFxCMPConsentWrapper {
    /**
     * Stays null unless initTCFxCMPSDKifClassExist found the xCMP SDK, and every entry point
     * checks it before use.
     */
    @Nullable
    public static volatile IFAdsTCFCmpSDK tcfCmpSDKController;
    @Nullable
    public static volatile FAdsTCFxCMPConsentWrapper fAdsTCFConsentWrapper;
    /**
     * Created lazily by handlerInstance and bound to the main looper, so posted work runs on the
     * UI thread.
     */
    @Nullable
    public static volatile Handler handler;

    @Nullable
    private static volatile FAdsTCFConsentDelegate consentDelegate;

    public static void setConsentDelegate(@Nullable FAdsTCFConsentDelegate consentDelegate) {
        FAdsTCFxCMPConsentWrapper.consentDelegate = consentDelegate;
    }

    @Nullable
    public static FAdsTCFConsentDelegate getFAdsTCFConsentDelegate() {
        return consentDelegate;
    }

    static {
        initWrapperClass();
    }

    /**
     * The delegate is replaced on the UI thread, so tasks posted before this call still see the
     * old delegate.
     */
    public static void FAdsConsentSetDelegate(FAdsTCFConsentDelegate fAdsTCFConsentDelegate) {
        FAdsTCFxCMPConsentWrapper.runOnUiThread(() -> {
                setConsentDelegate(fAdsTCFConsentDelegate);
                return Unit.INSTANCE;
        });
    }

    /**
     * The Kotlin Function0 is adapted to a Runnable through a method reference, and its Unit
     * result is discarded.
     */
    public static synchronized void runOnUiThread(@NotNull Function0<Unit> function) {
        if (handlerInstance() != null) {
            handlerInstance().post(function::invoke);
        }
    }

    /**
     * Only called from the synchronized runOnUiThread, which keeps two threads from each creating
     * a handler.
     */
    private static Handler handlerInstance() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static synchronized void RequestTCFConsentDialog(
            @NonNull final Activity activity,
            final boolean isTestModeEnabled,
            final String xCmpAbTestName,
            final String xCmpAbTestGroup,
            final String store
    ) {
        FAdsTCFxCMPConsentWrapper.runOnUiThread(() -> {
                    // Runs before the controller check, so Unity initialization happens even when
                    // no xCMP controller exists.
                    FadsProxy.findUnityClassAndInitialize(activity);
                if (tcfCmpSDKController != null) {
                    // Builds a data model carrying the activity, test-mode flag, A/B test name and
                    // group, and store for the controller.
                    tcfCmpSDKController.requestTCFConsentDialog(
                            new FAdsTCFDataModel.Builder()
                                    .activity(activity)
                                    .setUpIsTestModeEnabled(isTestModeEnabled)
                                    .xCmpAbTestName(xCmpAbTestName)
                                    .xCmpAbTestGroup(xCmpAbTestGroup)
                                    .store(store)
                                    .build()
                    );
                }


                    return Unit.INSTANCE;
                });
    }

    public static synchronized void ShowTCFConsentDialog(@NonNull final Activity activity) {
        FAdsTCFxCMPConsentWrapper.runOnUiThread(() -> {
            if (tcfCmpSDKController != null) {
                tcfCmpSDKController.fAdsShowTCFConsentDialog(new FAdsTCFDataModel.Builder().activity(activity).build());
            }
            return Unit.INSTANCE;
        });
    }

    public static synchronized void ShowPreferenceCenter(@NonNull final Activity activity) {
        FAdsTCFxCMPConsentWrapper.runOnUiThread(() -> {
                    if (tcfCmpSDKController != null) {
                        tcfCmpSDKController.fAdsShowPreferenceCenter(new FAdsTCFDataModel.Builder().activity(activity).build());
                    }
                    return Unit.INSTANCE;
                }
        );
    }


    /**
     * Runs synchronously on the calling thread, unlike the dialog methods, so the reset is done
     * when this returns.
     */
    public static synchronized void ResetTCFConsentState(@NonNull final Activity activity) {
        if (tcfCmpSDKController != null) {
            tcfCmpSDKController.resetTCFConsent(new FAdsTCFDataModel.Builder().activity(activity).build());
        }
    }

    /**
     * Without a controller it returns a new default FAdsTCFGoogleConsentMode, so this method never
     * returns null.
     */
    public static synchronized FAdsTCFGoogleConsentMode GetGoogleConsentMode(@NonNull final Activity activity) {
        if (tcfCmpSDKController != null) {
            return tcfCmpSDKController.googleConsentMode(new FAdsTCFDataModel.Builder().activity(activity).build());
        }
        return new FAdsTCFGoogleConsentMode();
    }

    /**
     * The null checks keep an existing wrapper or controller from being replaced.
     */
    private static void initWrapperClass() {
        if (fAdsTCFConsentWrapper == null) {
            fAdsTCFConsentWrapper = new FAdsTCFxCMPConsentWrapper();
        }
        if (tcfCmpSDKController == null) {
            initTCFxCMPSDKifClassExist();
        }
    }

    private static void initTCFxCMPSDKifClassExist() {
        try {
            // Only set up the xCMP controller when the xCMP SDK is on the classpath
            Class.forName("com.dalmelio.xcmp.domain.ConsentInformation", false, FAdsTCFxCMPConsentWrapper.class.getClassLoader());
            // forName with initialize set to false only checks that the class exists and does not
            // run its static initializers. A missing class throws ClassNotFoundException, which
            // the catch handles, leaving the controller null.
            tcfCmpSDKController = new FAdsTCFxCMPSDK();
            if (FadsProxyUnityPlugin.isUnityPlayerClassExist()) {
                setConsentDelegate(FadsProxyUnityPlugin.getFAdsTCFConsentDelegate());
            }
        } catch (Exception e) {
            // Catches the missing-class case and also any exception from the FAdsTCFxCMPSDK
            // constructor, so class initialization does not fail.
            FadsProxyLogs.Companion.writeLogs("FAdsTCFxCMPsdk initTCFxCMPSDKifClassExist error: " + e.getLocalizedMessage());
        }
    }
}
