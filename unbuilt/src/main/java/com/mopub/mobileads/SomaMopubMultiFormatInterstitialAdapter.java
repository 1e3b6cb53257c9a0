/*
 * Loads and shows Smaato interstitials through MoPub's BaseAd mediation contract. load initializes
 * the Smaato SDK with the publisherId extra, requires an Activity context, and reads adSpaceId
 * from the server extras without regard to key case. It then calls Interstitial.loadAd with a
 * single inner listener, which stores the loaded ad and forwards each Smaato event to MoPub's load
 * or interaction listener. show works only after a successful load, because it needs both the
 * stored ad and the Activity; onInvalidate clears both.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.mopub.common.LifecycleListener;
import com.mopub.common.logging.MoPubLog;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.repository.AdRequestParams;
import com.smaato.sdk.core.util.Objects;
import com.smaato.sdk.interstitial.EventListener;
import com.smaato.sdk.interstitial.Interstitial;
import com.smaato.sdk.interstitial.InterstitialAd;
import com.smaato.sdk.interstitial.InterstitialError;
import com.smaato.sdk.interstitial.InterstitialRequestError;

import java.util.Map;
import java.util.TreeMap;

public class SomaMopubMultiFormatInterstitialAdapter extends BaseAd {

    /**
     * Used both as the log tag and as the mediation network name reported to Smaato.
     */
    private static String ADAPTER_NAME = SomaMopubMultiFormatInterstitialAdapter.class.getSimpleName();
    /**
     * Set by load only when the context is an Activity; show needs it to display the ad.
     */
    private Activity activity;
    private String adSpaceId;
    /**
     * Null until onAdLoaded delivers an ad, and null again after onInvalidate.
     */
    private InterstitialAd interstitialAd;
    /**
     * Created on the first load and reused by later loads on the same adapter.
     */
    private InterstitialEventListener eventListener;

    @Override
    protected boolean checkAndInitializeSdk(@NonNull final Activity launcherActivity,
                                            @NonNull final AdData adData) throws Exception {
        // No setup happens here; the SDK is initialized inside load instead.
        return false;
    }

    @Override
    protected void load(@NonNull final Context context,
                        @NonNull final AdData adData) {
        try {
            // Parsing publisherId as a long and printing it back turns a missing or non-numeric
            // value into an exception caught below, and normalizes the text, so "0042" is sent as
            // "42".
            SmaatoSdk.init((Application) context.getApplicationContext(),
                    String.valueOf(Long.parseLong((String) adData.getExtras().get("publisherId"))));

            // Server extras are looked up case-insensitively
            Map<String, String> extras = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            extras.putAll(adData.getExtras());

            // The SDK has already been initialized when this check runs, so init happens even when
            // the load then fails.
            if (!(context instanceof Activity)) {
                MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, ADAPTER_NAME, "Error: Context is not an instance of Activity.");
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.UNSPECIFIED);
                }
                return;
            }
            activity = (Activity) context;

            eventListener = eventListener == null
                    ? new InterstitialEventListener()
                    : eventListener;

            // Because the map ignores case, a key such as "adspaceid" also matches.
            adSpaceId = extras.get("adSpaceId");

            // A missing or empty id fails the load at once, and no request is sent.
            if (TextUtils.isEmpty(adSpaceId)) {
                MoPubLog.log(adSpaceId, MoPubLog.AdapterLogEvent.CUSTOM, ADAPTER_NAME,
                        "AdSpaceId can not be extracted. Please check your configuration on MoPub dashboard.");
                if (mLoadListener != null) {
                    mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                }
            } else {
                // A second case-insensitive copy of the same extras, read only for the unique id
                // below.
                Map<String, String> requestExtras = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                requestExtras.putAll(adData.getExtras());
                AdRequestParams.Builder adRequestParamsBuilder = AdRequestParams.builder();

                final Object ubUniqueIdObj = requestExtras.get("sma_ub_unique_id");
                // The map's values are strings, so this test fails only when the key is absent,
                // and the id is then left unset.
                if (ubUniqueIdObj instanceof String) {
                    adRequestParamsBuilder.setUBUniqueId((String) ubUniqueIdObj);
                }

                final AdRequestParams adRequestParams = adRequestParamsBuilder.build();
                Interstitial.setMediationNetworkName(ADAPTER_NAME);
                Interstitial.setMediationNetworkSDKVersion("5.9.1");
                Interstitial.setMediationAdapterVersion("5.9.1");
                // The result arrives later through eventListener, as onAdLoaded or
                // onAdFailedToLoad.
                Interstitial.loadAd(adSpaceId, eventListener, adRequestParams);
                MoPubLog.log(adSpaceId, MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED, ADAPTER_NAME);
            }
        } catch (final Exception exception) {
            // Every exception thrown in load lands here, including a bad publisherId, and is
            // reported as a configuration error; adSpaceId may still be null at this point.
            MoPubLog.log(adSpaceId, MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME, exception.getLocalizedMessage(),
                    "AdSpaceId can not be extracted. Please check your configuration on MoPub dashboard.");
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    @Override
    protected void show() {
        MoPubLog.log(adSpaceId, MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, ADAPTER_NAME);
        // The ad comes from onAdLoaded and the Activity from load, so calling show before the load
        // succeeds, or after onInvalidate, takes the failure branch.
        if (interstitialAd != null && activity != null) {
            interstitialAd.showAd(activity);
        } else {
            MoPubLog.log(adSpaceId, MoPubLog.AdapterLogEvent.SHOW_FAILED, ADAPTER_NAME);
            Objects.onNotNull(mInteractionListener, link -> link.onAdFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR));
        }
    }

    @Override
    protected void onInvalidate() {
        // Dropping both references makes any later show report a failure instead of displaying a
        // stale ad.
        interstitialAd = null;
        activity = null;
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @NonNull
    @Override
    protected String getAdNetworkId() {
        return adSpaceId;
    }

    /**
     * As an inner class it writes the adapter's interstitialAd and reads its listeners. Load
     * outcomes go to mLoadListener and events after the load go to mInteractionListener.
     */
    class InterstitialEventListener implements EventListener {
        private InterstitialEventListener() {}

        @Override
        public final void onAdLoaded(@NonNull final InterstitialAd ad) {
            MoPubLog.log(adSpaceId, MoPubLog.AdapterLogEvent.LOAD_SUCCESS, ADAPTER_NAME);
            // The ad is stored before MoPub is notified, so a show triggered by onAdLoaded finds
            // it.
            interstitialAd = ad;
            Objects.onNotNull(mLoadListener, listener -> listener.onAdLoaded());
        }

        @Override
        public final void onAdFailedToLoad(@NonNull final InterstitialRequestError interstitialRequestError) {
            MoPubLog.log(adSpaceId, MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME, interstitialRequestError.getInterstitialError().toString());
            // Every Smaato request error reaches MoPub as INTERNAL_ERROR; the specific error is
            // kept only in the log.
            Objects.onNotNull(mLoadListener, listener -> listener.onAdLoadFailed(MoPubErrorCode.INTERNAL_ERROR));
        }

        @Override
        public final void onAdError(@NonNull final InterstitialAd ad, @NonNull final InterstitialError interstitialError) {
            MoPubLog.log(adSpaceId, MoPubLog.AdapterLogEvent.CUSTOM, ADAPTER_NAME, "Smaato interstitial ad error. Error: " + interstitialError.toString());
            Objects.onNotNull(mInteractionListener, listener -> listener.onAdFailed(MoPubErrorCode.INTERNAL_ERROR));
        }

        @Override
        public final void onAdOpened(@NonNull final InterstitialAd ad) {
            MoPubLog.log(adSpaceId, MoPubLog.AdapterLogEvent.SHOW_SUCCESS, ADAPTER_NAME);
            Objects.onNotNull(mInteractionListener, listener -> listener.onAdShown());
        }

        @Override
        public final void onAdClosed(@NonNull final InterstitialAd ad) {
            MoPubLog.log(adSpaceId, MoPubLog.AdapterLogEvent.CUSTOM, ADAPTER_NAME, "Smaato interstitial ad closed.");
            Objects.onNotNull(mInteractionListener, listener -> listener.onAdDismissed());
        }

        @Override
        public final void onAdClicked(@NonNull final InterstitialAd ad) {
            MoPubLog.log(adSpaceId, MoPubLog.AdapterLogEvent.CLICKED, ADAPTER_NAME);
            Objects.onNotNull(mInteractionListener, listener -> listener.onAdClicked());
        }

        @Override
        public final void onAdImpression(@NonNull final InterstitialAd ad) {
            MoPubLog.log(adSpaceId, MoPubLog.AdapterLogEvent.CUSTOM, ADAPTER_NAME, "Smaato interstitial ad impression.");
            Objects.onNotNull(mInteractionListener, listener -> listener.onAdImpression());
        }

        @Override
        public final void onAdTTLExpired(@NonNull final InterstitialAd interstitialAd) {
            MoPubLog.log(adSpaceId, MoPubLog.AdapterLogEvent.EXPIRED, ADAPTER_NAME);
            // Expiry is reported to the interaction listener as a failure with the EXPIRED code.
            Objects.onNotNull(mInteractionListener, listener -> listener.onAdFailed(MoPubErrorCode.EXPIRED));
        }
    }
}
