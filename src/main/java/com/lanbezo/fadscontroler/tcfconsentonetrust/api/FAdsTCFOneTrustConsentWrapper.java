package com.lanbezo.fadscontroler.tcfconsentonetrust.api;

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
import com.lanbezo.fadscontroler.tcfconsentonetrust.FAdsTCFOneTrustCmpSDK;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

/**
 * The FAdsTCFOneTrustConsentWrapper class exposes the IAB TCFv2.0 features provided by the cmp sdk
 */
public final class FAdsTCFOneTrustConsentWrapper {

    public static volatile @Nullable FAdsTCFOneTrustConsentWrapper fAdsTCFConsentWrapper = null;

    /**
     * Instance of the main IFAdsTCFCmpSDK interface implementation FAdsTCFOneTrustCmpSDK.class
     * FAdsTCFOneTrustCmpSDK is using OneTrust SDK
     **/
    public static volatile @Nullable IFAdsTCFCmpSDK tcfCmpSDKController = null;

    /**
     * Instance of the Handler which will run a method in the UI thread
     *
     * @see #runOnUiThread(Function0)
     */
    public static volatile @Nullable Handler handler = null;

    /**
     * Instance of FAdsTCFConsentDelegate interface which will inform developers about tcf consent
     * different states
     */
    private static volatile @Nullable FAdsTCFConsentDelegate consentDelegate;

    static {
        //init wrapper class
        initWrapperClass();
    }


    /**
     * set instance of the FAdsTCFConsentDelegate class which
     * will provide consent callbacks
     *
     * @param consentDelegate instance of FAdsTCFConsentDelegate interface implementation
     */
    public static void setConsentDelegate(@Nullable FAdsTCFConsentDelegate consentDelegate) {
        FAdsTCFOneTrustConsentWrapper.consentDelegate = consentDelegate;
    }

    /**
     * @return FAdsTCFConsentDelegate interface implementation
     * otherwise null value
     */
    @Nullable
    public static FAdsTCFConsentDelegate getFAdsTCFConsentDelegate() {
        return consentDelegate;
    }


    /**
     * Method which will attach FAdsTCFConsentDelegate interface instance to The FAdsTCFOneTrustConsentWrapper class
     * on the main thread, can be used by Unity developers
     *
     * @param delegate - implementation of FAdsTCFConsentDelegate interface
     * @see FAdsTCFConsentDelegate
     */
    public static void FAdsConsentSetDelegate(FAdsTCFConsentDelegate delegate) {
        // Posted, so a setConsentDelegate call made right after this one, even on the same thread,
        // is overwritten when the posted task runs.
        runOnUiThread(() -> {
            setConsentDelegate(delegate);
            return Unit.INSTANCE;
        });
    }

    /**
     * Initialize and request the TCFv2.0 Consent dialog for the user
     *
     * @see FAdsTCFConsentDelegate
     */
    public static synchronized void RequestTCFConsentDialog(@NonNull Activity activity,
                                                            boolean consentTestMode,
                                                            String CDNLocation,
                                                            String domainId,
                                                            String containerLanguage) {
        // Returns before the request is made; all five arguments are captured by the posted task.
        runOnUiThread(() -> {
            //try to reinit proxy sdk if it is not exist
            FadsProxy.findUnityClassAndInitialize(activity);
            // Checked inside the posted task, so with no controller the proxy init above still
            // runs and nothing else happens.
            if (tcfCmpSDKController != null) {
                // The CDN location, domain id and language go to the builder exactly as given;
                // nothing in this wrapper checks them.
                tcfCmpSDKController.requestTCFConsentDialog(new FAdsTCFDataModel.Builder()
                        .activity(activity)
                        .setUpIsTestModeEnabled(consentTestMode)
                        .oneTrustCdnLocation(CDNLocation)
                        .oneTrustDomain(domainId)
                        .oneTrustLanguage(containerLanguage)
                        .build());
            }
            return Unit.INSTANCE;
        });

    }

    /**
     * Will show TCFv2.0 CMP sdk consent dialog
     *
     * @param activity current activity
     */
    public static synchronized void ShowTCFConsentDialog(@NonNull Activity activity) {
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
     * Shows the privacy options (preference center) of the CMP sdk
     *
     * @param activity current activity
     */
    public static synchronized void ShowPreferenceCenter(@NonNull Activity activity) {
        runOnUiThread(() -> {
            if (tcfCmpSDKController != null) {
                tcfCmpSDKController.fAdsShowPreferenceCenter(new FAdsTCFDataModel.Builder()
                        .activity(activity)
                        .build());
            }
            return Unit.INSTANCE;
        });
    }


    /**
     * Resets TCF consent information stored on client.
     * Use this method to reset TCF consent completely.
     *
     * @param activity current activity context
     */
    public static synchronized void ResetTCFConsentState(@NonNull Activity activity) {
        // Not posted: the reset call is made on the caller's thread, unlike the dialog methods.
        if (tcfCmpSDKController != null) {
            tcfCmpSDKController.resetTCFConsent(new FAdsTCFDataModel.Builder()
                    .activity(activity)
                    .build());
        }
    }

    /**
     * Returns the Google consent mode from the CMP sdk,
     * or a default FAdsTCFGoogleConsentMode if no controller exists.
     *
     * @param activity current activity context
     */
    public static synchronized FAdsTCFGoogleConsentMode GetGoogleConsentMode(@NonNull Activity activity) {
        // Runs on the caller's thread because the value must be returned. Without a controller, a
        // new default object is returned on each call.
        if (tcfCmpSDKController != null) {
            return tcfCmpSDKController.googleConsentMode(new FAdsTCFDataModel.Builder()
                    .activity(activity)
                    .build());
        }
        return new FAdsTCFGoogleConsentMode();
    }

    /**
     * Helper method which runs code on main thread
     *
     * @param function - function to run on the main thread
     */
    public static synchronized void runOnUiThread(@NotNull Function0<Unit> function) {
        if (handlerInstance() != null) {
            // Posts even when already on the main thread, so the work always runs after this
            // method returns. Synchronized only orders the posting, not the posted work.
            handlerInstance().post(function::invoke);
        }
    }

    /**
     * Method to create only one instance of handler
     *
     * @return instance of handler
     */
    private static Handler handlerInstance() {
        // Only reached from the synchronized runOnUiThread, so two threads cannot both create a
        // Handler here. This Handler is separate from the one in the UMP wrapper.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Method which will instantiate our wrapper class
     * and the FAdsTCFOneTrustCmpSDK controller
     */
    private static void initWrapperClass() {
        if (fAdsTCFConsentWrapper == null) {
            fAdsTCFConsentWrapper = new FAdsTCFOneTrustConsentWrapper();
        }
        // create instance of FAdsTCFOneTrustCmpSDK
        if (tcfCmpSDKController == null) {
            // Guarded so a controller already in place is not replaced.
            initTCFGoogleSDKifClassExist();
        }
    }

    /**
     * Creates the FAdsTCFOneTrustCmpSDK controller and, if Unity is present,
     * sets the Unity consent delegate
     */
    private static void initTCFGoogleSDKifClassExist() {
        try {
            //init cmp controller
            tcfCmpSDKController = new FAdsTCFOneTrustCmpSDK();
            //if unity consent class exist try to set unity delegate
            if (FadsProxyUnityPlugin.isUnityPlayerClassExist()) {
                // The Unity delegate is set once, at class load; any later setConsentDelegate call
                // replaces it.
                setConsentDelegate(FadsProxyUnityPlugin.getFAdsTCFConsentDelegate());
            }
        } catch (Exception e) {
            FadsProxyLogs.Companion.writeLogs("FAdsTCFCmpSDK initTCFGoogleSDKifClassExist error: " + e.getLocalizedMessage());
        }
    }

}
