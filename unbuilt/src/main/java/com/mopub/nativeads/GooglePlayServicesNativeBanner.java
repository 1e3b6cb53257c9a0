/*
 * A MoPub ad adapter that asks the Google Mobile Ads AdLoader for a native ad, using an ad unit id
 * read from the ad data extras, and reports the outcome to MoPub's listeners. The load method
 * registers a lifecycle listener on the hosting activity, builds the loader with an ad listener
 * and native options, and starts an asynchronous request. SDK failures, caught exceptions and
 * missing extras all end in adFailedToLoad, which turns Google error codes into MoPub codes. The
 * id stored by load doubles as the network id for logging, and the held ad and view are released
 * by destroyed(), which runs from onInvalidate or from the activity's onDestroy.
 */
package com.mopub.nativeads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fads.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.ironsource.mediationsdk.IronSource;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubLifecycleManager;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.concurrent.atomic.AtomicBoolean;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CLICKED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;

class GooglePlayServicesNativeBanner extends BaseAd {

    private static final String ADAPTER_NAME = GooglePlayServicesNativeBanner.class.getSimpleName();

    /**
     * Extras key under which the ad unit id must appear; if it is absent, load reports failure
     * without sending any request.
     */
    public static final String ADMOB_AD_UNIT_ID = "adUnitId";

    private UnifiedNativeAd nativeAd = null;
    private TemplateView templateView = null;
    private FrameLayout.LayoutParams layoutParams = null;
    /**
     * Set to true by the activity's onDestroy just before resources are released.
     */
    private AtomicBoolean isDestroyed = new AtomicBoolean(false);

    /**
     * Holds the ad unit id read in load; it stays null until then, and getAdNetworkId substitutes
     * an empty string meanwhile.
     */
    private String applicationID;

    @Override
    protected void load(@NonNull Context context, @NonNull final AdData adData) throws Exception {
        // Without the ad unit key, nothing is requested and the load is reported as failed.
        if (adData != null && adData.getExtras() != null && adData.getExtras().containsKey(ADMOB_AD_UNIT_ID)) {
            try {
                Integer adWidth = adData.getAdWidth();
                Integer adHeight = adData.getAdHeight();

                AdSize size = null;
                // A size is built only when both dimensions are present and positive, e.g. 320 and
                // 50 give a 320x50 size, while a null or 0 on either side leaves size null.
                if ((adWidth != null) && (adHeight != null) && (adWidth > 0) && (adHeight > 0)) {
                    size = new AdSize(adWidth, adHeight);
                }

                applicationID = (String) adData.getExtras().get(ADMOB_AD_UNIT_ID);

                // The cast requires the context to be an Activity; any other context throws, and
                // the catch below reports the failure with the fallback code.
                final Activity activity = (Activity) context;
                // Registration lets the activity's pause, resume and destroy events reach the
                // listener defined at the end of the class.
                MoPubLifecycleManager.getInstance(activity).addLifecycleListener(lifecycleListener);

                AdLoader.Builder builder = new AdLoader.Builder(activity, applicationID);
                final AdSize finalSize = size;
                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    }
                });

                AdListener adListener = new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Logging needs a non-null error, but adFailedToLoad is called either way
                        // because it handles null itself.
                        if (loadAdError != null) {
                            MoPubLog.log(getAdNetworkId(), LOAD_FAILED, ADAPTER_NAME, getMoPubErrorCode(loadAdError.getCode()).getIntCode(), getMoPubErrorCode(loadAdError.getCode()));
                            MoPubLog.log(getAdNetworkId(), CUSTOM, ADAPTER_NAME, "Failed to load Google Native Banner banners with message: " + loadAdError.getMessage() + ". Caused by: " + loadAdError.getCause());
                        }

                        adFailedToLoad(loadAdError);
                    }

                    // An opened ad is logged and reported as a click, forwarded only when an
                    // interaction listener is attached.
                    @Override
                    public void onAdOpened() {
                        MoPubLog.log(getAdNetworkId(), CLICKED, ADAPTER_NAME);
                        if (mInteractionListener != null) {
                            mInteractionListener.onAdClicked();
                        }
                    }
                };

                NativeAdOptions adOptions =
                        new NativeAdOptions.Builder()
                                .setRequestCustomMuteThisAd(true)
                                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_LEFT)
                                .build();

                // The listener and options must be attached before build(); loadAd returns
                // immediately and results arrive later through adListener.
                builder.withAdListener(adListener).withNativeAdOptions(adOptions).build().loadAd(new AdRequest.Builder().build());

            } catch (Exception e) {
                MoPubLog.log(this.getAdNetworkId(), CUSTOM, ADAPTER_NAME, "Failed to load Google Native Banner . Caused by: " + e.getLocalizedMessage());
                // No SDK error exists here, so null selects the fallback code in adFailedToLoad.
                adFailedToLoad(null);
            }
        } else {
            adFailedToLoad(null);
        }
    }

    @Override
    protected void onInvalidate() {
        destroyed();
    }

    @Nullable
    @Override
    protected View getAdView() {
        return templateView;
    }

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener() {
        return null;
    }

    @NonNull
    @Override
    public String getAdNetworkId() {
        // Used as the tag in every log call, so it must not be null even before load has stored an
        // id.
        return applicationID != null ? applicationID : "";
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) throws Exception {
        // Reports false without doing any SDK initialisation.
        return false;
    }

    private void unifiedNativeAdLoaded(final Activity activity, final AdSize size, UnifiedNativeAd unifiedNativeAd) {
    }

    /**
     * Failures are dropped when no load listener is set; a null error sends the fixed code 1
     * through the same mapping used for SDK codes.
     */
    private void adFailedToLoad(LoadAdError error) {
        if (mLoadListener != null) {
            if (error != null) {
                mLoadListener.onAdLoadFailed(getMoPubErrorCode(error.getCode()));
            } else {
                mLoadListener.onAdLoadFailed(getMoPubErrorCode(1));
            }
        }
    }

    /**
     * Each reference is nulled after release, so a second call, e.g. onInvalidate followed by
     * onDestroy, skips it; exceptions are logged instead of propagated.
     */
    private void destroyed() {
        try {
            if (this.nativeAd != null) {
                this.nativeAd.destroy();
                this.nativeAd = null;
            }

            if (this.templateView != null) {
                this.templateView.destroyNativeAd();
                this.templateView = null;
                this.layoutParams = null;
            }
        } catch (Exception e) {
            MoPubLog.log(getAdNetworkId(), CUSTOM, ADAPTER_NAME, "Failed to destroyed native Google banners with message: getResponseId. Caused by: " + e.getLocalizedMessage());
        }
    }

    /**
     * Only the four listed AdRequest constants map to specific MoPub codes; any other value,
     * including unknown SDK codes, becomes UNSPECIFIED.
     */
    private MoPubErrorCode getMoPubErrorCode(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_NO_FILL:
                return MoPubErrorCode.NO_FILL;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return MoPubErrorCode.NO_CONNECTION;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return MoPubErrorCode.INTERNAL_ERROR;
            default:
                return MoPubErrorCode.UNSPECIFIED;
        }
    }

    /**
     * Registered in load; only pause, resume and destroy do anything, with pause and resume
     * forwarded to IronSource for the same activity.
     */
    private LifecycleListener lifecycleListener = new LifecycleListener() {
        @Override
        public void onCreate(@NonNull Activity activity) {

        }

        @Override
        public void onStart(@NonNull Activity activity) {

        }

        @Override
        public void onPause(@NonNull Activity activity) {
            IronSource.onPause(activity);
        }

        @Override
        public void onResume(@NonNull Activity activity) {
            IronSource.onResume(activity);
        }

        @Override
        public void onStop(@NonNull Activity activity) {

        }

        @Override
        public void onRestart(@NonNull Activity activity) {

        }

        @Override
        public void onDestroy(@NonNull Activity activity) {
            // The flag is raised before cleanup so it already reads true while resources are being
            // released.
            GooglePlayServicesNativeBanner.this.isDestroyed.set(true);
            GooglePlayServicesNativeBanner.this.destroyed();
        }

        @Override
        public void onBackPressed(@NonNull Activity activity) {

        }
    };
}
