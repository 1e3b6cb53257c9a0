/*
 * Loads and shows an AdMob interstitial for the FadsKit interstitial framework, forwarding AdMob
 * events to a FadsCustomEventInterstitialListener. loadInterstitial stores the context, local
 * extras and listener, reads the ad unit from server extras, adds consent extras through
 * forwardNpaIfSet, sets the child-directed and under-age tags on the global MobileAds request
 * configuration, then starts an asynchronous load. The load callback keeps the ad and its response
 * id and attaches InterstitialAdContentListener, which relays click, impression, show, dismissal
 * and show failure. showInterstitial needs a finished load first; onInvalidate clears the ad,
 * context and listener, after which isReady is false and relayed events are dropped.
 */
package com.almedex.fadskit.sdk.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.almedex.fadskit.sdk.analytics.AnalyticsSkippedCachedAdUseCase;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AdMob Interstitial Ad SDK
 */
public class GooglePlayServicesInterstitial extends FadsCustomEventInterstitial {

    /**
     * Keys read from the local extras in loadInterstitial; the two tag values are cast to Boolean
     * and the content URL value to String.
     */
    public static final String TAG_FOR_CHILD_DIRECTED_KEY = "tagForChildDirectedTreatment";
    public static final String TAG_FOR_UNDER_AGE_OF_CONSENT_KEY = "tagForUnderAgeOfConsent";
    public static final String CONTENT_URL_KEY = "contentUrl";
    private String mAdUnitId;
    /**
     * Set only by the load callback and cleared by onInvalidate or a show failure; isReady reports
     * whether it is non-null.
     */
    @Nullable
    private InterstitialAd mGoogleInterstitialAd;
    /**
     * Kept from loadInterstitial and cast to Activity in showInterstitial, so the context passed
     * to the load must be an Activity for showing to work.
     */
    @Nullable
    private Context mContext;
    /**
     * Null after onInvalidate; every callback checks it first, so events that arrive after
     * invalidation are dropped.
     */
    @Nullable
    private FadsCustomEventInterstitialListener mInterstitialListener;
    private GooglePlayServicesAdapterConfiguration mGooglePlayServicesAdapterConfiguration;
    @NonNull
    private static final String ADAPTER_NAME = "GooglePlayServicesInterstitial";
    /**
     * Kept so the load callback can pass its liid value to the skipped-cache analytics event when
     * no listener is left.
     */
    @Nullable
    private Map<String, Object> localExtras = null;
    @Nullable
    private String responseId = null;
    @Nullable
    private InterstitialAdLoadCallback interstitialAdLoadCallback;

    /**
     * constructor AdMob adapter
     */
    public GooglePlayServicesInterstitial() {
        mGooglePlayServicesAdapterConfiguration = new GooglePlayServicesAdapterConfiguration();
    }

    /**
     * check ad unique ID
     * @param sdkExtras Map<String, String> sdkExtras
     * @return result
     */
    private boolean extrasAreValid(final Map<String, String> sdkExtras) {
        // Only the key's presence is checked; a present but null or empty value still passes and
        // reaches InterstitialAd.load.
        return sdkExtras.containsKey("adUnitID");
    }

    /**
     * Common method for converting AdMob error
     *
     * @param error LoadAdError
     * @return FadsKit error
     */
    private LogMessages getFadsErrorCode(@Nullable final LoadAdError error) {
        // A null error, and any code other than the four mapped ones, stays UNSPECIFIED; for
        // example ERROR_CODE_NO_FILL becomes NO_FILL and ERROR_CODE_INVALID_REQUEST becomes
        // ADAPTER_CONFIGURATION_ERROR.
        LogMessages fadsErrorCode = LogMessages.UNSPECIFIED;
        if (error != null) {
            switch (error.getCode()) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    fadsErrorCode = LogMessages.INTERNAL_ERROR;
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    fadsErrorCode = LogMessages.ADAPTER_CONFIGURATION_ERROR;
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    fadsErrorCode = LogMessages.NO_CONNECTION;
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    fadsErrorCode = LogMessages.NO_FILL;
                    break;
                default:
                    break;
            }
        }
        return fadsErrorCode;
    }

    /**
     * A new callback is built for each load; it writes into this adapter's fields, so the result
     * of a load lands on the instance that started it.
     */
    private InterstitialAdLoadCallback initLoadListener() {
        return new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull final InterstitialAd ad) {
                mGoogleInterstitialAd = ad;
                // The content callback is attached when the ad arrives so that later show, click
                // and dismiss events reach the listener.
                mGoogleInterstitialAd.setFullScreenContentCallback(new InterstitialAdContentListener());

                if (mGoogleInterstitialAd != null) {
                    // responseId keeps its previous value when the response info or its id is
                    // missing.
                    if (mGoogleInterstitialAd.getResponseInfo() != null && mGoogleInterstitialAd.getResponseInfo().getResponseId() != null) {
                        responseId = mGoogleInterstitialAd.getResponseInfo().getResponseId();
                    }
                }
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialLoaded();
                } else {
                    // When the adapter was invalidated before the load finished, the ad is still
                    // stored but no listener hears of it; the skip goes to analytics with the liid
                    // from localExtras and the response id.
                    final AnalyticsSkippedCachedAdUseCase analyticsSkippedCachedAdUseCase = AnalyticsSkippedCachedAdUseCase.INSTANCE;
                    analyticsSkippedCachedAdUseCase.sendEvent("ad_interstitial_skip_cached", "interstitial", AdsParamsExtractor.getLiidNetwork(localExtras), responseId);
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull final LoadAdError adError) {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialFailed(getFadsErrorCode(adError));
                }
                // The failure is logged whether or not a listener remains.
                LogManager.Companion.log(LogMessages.INTERSTITIAL_LOAD_FAILED.getText(), adError.getMessage());
            }
        };
    }

    /***
     * load interstitial ad method
     *
     * @param context                   Context
     * @param fadsCustomEventInterstitialListener listener
     * @param adLocal                   Map with local parameter
     * @param serverExtra               Map with server parameter
     */
    @Override
    protected void loadInterstitial(@NotNull final Context context,
                                    @NotNull final FadsCustomEventInterstitialListener fadsCustomEventInterstitialListener,
                                    @NotNull final Map<String, Object> adLocal,
                                    @NotNull final Map<String, String> serverExtra) {

        // State is stored before validation so the later callbacks and showInterstitial use this
        // call's context, extras and listener.
        this.localExtras = adLocal;
        this.mContext = context;
        mInterstitialListener = fadsCustomEventInterstitialListener;
        // Defaults that apply only when adLocal is empty: both tags FALSE and no content URL.
        Boolean childDirectedTreatment = Boolean.FALSE;
        Boolean underAgeOfConsent = Boolean.FALSE;
        String contentUrl = "";

        if (extrasAreValid(serverExtra)) {
            mAdUnitId = serverExtra.get("adUnitID");
            final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            GooglePlayServicesAdapterConfiguration.forwardNpaIfSet(adRequestBuilder);
            final String testDevices = "";


            // With a non-empty map a missing key yields null, so an absent tag ends as UNSPECIFIED
            // rather than FALSE; for example a map holding only contentUrl sets both tags to
            // UNSPECIFIED.
            if (!adLocal.isEmpty()) {
                contentUrl = (String)adLocal.get(CONTENT_URL_KEY);
                childDirectedTreatment = (Boolean)adLocal.get(TAG_FOR_CHILD_DIRECTED_KEY);
                underAgeOfConsent = (Boolean)adLocal.get(TAG_FOR_UNDER_AGE_OF_CONSENT_KEY);
            }

            // TextUtils.isEmpty treats null as empty, so a missing URL is skipped.
            if (!TextUtils.isEmpty(contentUrl)) {
                adRequestBuilder.setContentUrl(contentUrl);
            }

            // A new builder starts from defaults, so the configuration set below replaces any
            // earlier global request configuration instead of adding to it.
            final RequestConfiguration.Builder requestConfigurationBuilder = new RequestConfiguration.Builder();

            if (!TextUtils.isEmpty(testDevices)) {
                requestConfigurationBuilder.setTestDeviceIds(Collections.singletonList(testDevices));
            }

            /* Ensure that the COPPA publisher's requests are not eligible for targeted ads. */
            if (childDirectedTreatment != null) {
                if (childDirectedTreatment) {
                    requestConfigurationBuilder.setTagForChildDirectedTreatment(
                            RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
                } else {
                    requestConfigurationBuilder.setTagForChildDirectedTreatment(
                            RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE);
                }
            } else {
                requestConfigurationBuilder.setTagForChildDirectedTreatment(
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED);
            }

            /* Ensure that the GDPR publisher's requests are not eligible for personalized ads. */
            if (underAgeOfConsent != null) {
                if (underAgeOfConsent) {
                    requestConfigurationBuilder.setTagForUnderAgeOfConsent(
                            RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE);
                } else {
                     requestConfigurationBuilder.setTagForUnderAgeOfConsent(
                            RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE);
                }
            } else {
                requestConfigurationBuilder.setTagForUnderAgeOfConsent(
                        RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED);
            }

            // Applied globally before the load, so these tags govern this request and stay in
            // effect for later requests until replaced.
            MobileAds.setRequestConfiguration(requestConfigurationBuilder.build());

            final AdRequest adRequest = adRequestBuilder.build();

            // Only an exception thrown synchronously by load is caught here and reported as a
            // configuration error; asynchronous failures arrive through onAdFailedToLoad.
            try {
                interstitialAdLoadCallback = initLoadListener();
                InterstitialAd.load(context, mAdUnitId, adRequest, interstitialAdLoadCallback);
            } catch (Exception e) {
                if (mInterstitialListener != null) {
                    mInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
                }
            }
        } else {
            // Reached when serverExtra has no adUnitID; no request is built or sent.
            mInterstitialListener.onInterstitialFailed(LogMessages.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    /**
     * show interstitial
     */
    @Override
    protected void showInterstitial() {
        // Needs a prior successful load; without an ad or context, SHOW_FAILED is reported
        // instead.
        if (mGoogleInterstitialAd != null && mContext != null) {
            mGoogleInterstitialAd.show((Activity)mContext);
        } else {
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(LogMessages.SHOW_FAILED);
            }
        }
    }

    /**
     * release the loaded ad, context and listener
     */
    @Override
    protected void onInvalidate() {
        if (mGoogleInterstitialAd != null) {
            mGoogleInterstitialAd = null;
        }
        // After this, content callbacks find no listener and do nothing, and a late load result
        // only reaches the analytics path.
        mContext = null;
        mInterstitialListener = null;
    }

    /**
     * @return response id of the loaded ad
     */
    @Nullable
    @Override
    protected String getRevenue() {
        return responseId;
    }

    /**
     * @return creative ID
     */
    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

    /**
     * @return network ad unit status
     */
    @Override
    protected boolean isReady() {
        return mGoogleInterstitialAd != null;
    }

    /**
     * Listeners to feedback from AdMob
     */
    private class InterstitialAdContentListener extends FullScreenContentCallback {

        @Override
        public void onAdClicked() {
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialClicked();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Dismissal invalidates only while a listener is attached; once invalidated, further
            // dismissals change nothing.
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialDismissed();
                onInvalidate();
            }
        }

        @Override
        public void onAdImpression() {
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialImpression();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialShown();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull final AdError adError) {
            // The ad is dropped so isReady turns false and a retry needs a new load; unlike
            // dismissal, the listener and context are kept.
            mGoogleInterstitialAd = null;
            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFailed(LogMessages.SHOW_FAILED);
            }
        }
    }
}
