/*
 * Adapts a Chartboost interstitial to the kit's custom interstitial contract. loadInterstitial
 * builds the Chartboost ad with this object as its callback, and the InterstitialCallback methods
 * turn Chartboost events into calls on the stored listener. A load succeeds either at once, when
 * the ad is already cached, or later through onAdLoaded after a cache request. isReady and
 * showInterstitial both need the ad to still be cached. After onInvalidate clears the listener and
 * the ad, later callbacks are dropped and show attempts do nothing.
 */
package com.almedex.fadskit.sdk.ads.chartboost;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.almedex.fadskit.sdk.common.system.FadsKitLifecycleListener;
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial;
import com.almedex.fadskit.sdk.logs.LogMessages;

import java.util.HashMap;
import java.util.Map;

/**
 * Класс расширения рекламного объекта полноэкранной рекламы интерстишл от Chartboost
 */
public class ChartboostInterstitial extends FadsCustomEventInterstitial implements InterstitialCallback {

    /**
     * Рекламное представление SDK сети Chartboost
     */
    @Nullable
    private Interstitial interstitialAd;

    /**
     * Локальные расширения и параметры, передаваемые при создании кастомного рекламного объекта
     */
    private Map<String, Object> localExtras = new HashMap<>();

    /**
     * Callback окончания загрузки рекламного объекта с нашей стороны
     */
    @SuppressWarnings("NullableProblems")
    @Nullable
    private FadsCustomEventInterstitialListener customEventInterstitialListener = null;

    /**
     * The listener is stored before the ad is created, because a cached ad reports loaded through
     * it right away and onAdLoaded reads the same field later. Below API 21 an ad that is not
     * cached is neither cached nor reported, so this call gives the listener no load outcome.
     */
    @Override
    protected void loadInterstitial(@NonNull Context context,
                                    @NonNull FadsCustomEventInterstitialListener customEventInterstitialListener,
                                    @NonNull Map<String, Object> localExtras,
                                    @NonNull Map<String, String> serverExtras) throws Exception {

        this.localExtras = localExtras;
        this.customEventInterstitialListener = customEventInterstitialListener;

        // Имена и версии SDK сети и адаптера, интерстишла
        Mediation mediation = new Mediation("Mediation", "1.0.0", "1.0.0.1");
        // Passing this object as the callback routes every event of this ad to the methods below.
        interstitialAd = new Interstitial("location", this, mediation);

        // Проверка на наличие кэшированных данных для интерстишла, которые можно сразу отобразить
        if (interstitialAd.isCached()) {
            this.customEventInterstitialListener.onInterstitialLoaded();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            interstitialAd.cache();
        }
    }

    /**
     * Ready only while an ad exists and Chartboost still holds it in cache. After onInvalidate
     * this is false.
     */
    @Override
    protected boolean isReady() {
        return interstitialAd != null && interstitialAd.isCached();
    }

    /**
     * Clearing both fields makes later events from an ad still in flight find no listener, so they
     * are ignored.
     */
    @Override
    @SuppressWarnings("NullableProblems")
    protected void onInvalidate() {
        customEventInterstitialListener = null;
        interstitialAd = null;
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return null;
    }

    @Nullable
    @Override
    protected String getRevenue() {
        return null;
    }

    @NonNull
    public String getAdNetworkId() {
        return "";
    }


    /**
     * Only a cached ad is shown. A missing or uncached ad is reported as SHOW_FAILED while a
     * listener is attached, and otherwise the call does nothing.
     */
    @Override
    protected void showInterstitial() throws Exception {
        if (interstitialAd != null && interstitialAd.isCached()) {
            interstitialAd.show();
        } else {
            if (customEventInterstitialListener != null) {
                customEventInterstitialListener.onInterstitialFailed(LogMessages.SHOW_FAILED);
            }
        }
    }

    @Nullable
    @Override
    protected FadsKitLifecycleListener getLifecycleListener() {
        return null;
    }

    /**
     * With no listener attached, both the success and the failure are dropped.
     */
    @Override
    public void onAdLoaded(@NonNull CacheEvent cacheEvent, @Nullable CacheError cacheError) {
        // A cache error is reported to the listener as a failure. Success is forwarded as loaded.
        if (customEventInterstitialListener != null && cacheError == null) {
            customEventInterstitialListener.onInterstitialLoaded();
        } else if (customEventInterstitialListener != null) {
            customEventInterstitialListener.onInterstitialFailed(LogMessages.NO_FILL);
        }
    }

    @Override
    public void onAdRequestedToShow(@NonNull ShowEvent showEvent) {

    }

    /**
     * Only a failed show reaches the listener. A successful show causes no call here, and the
     * impression is reported from onImpressionRecorded instead.
     */
    @Override
    public void onAdShown(@NonNull ShowEvent showEvent, @Nullable ShowError showError) {
        if (customEventInterstitialListener != null && showError != null) {
            customEventInterstitialListener.onInterstitialFailed(LogMessages.SHOW_FAILED);
        }
    }

    /**
     * A click that carries a ClickError is not forwarded.
     */
    @Override
    public void onAdClicked(@NonNull ClickEvent clickEvent, @Nullable ClickError clickError) {
        if (customEventInterstitialListener != null && clickError == null) {
            customEventInterstitialListener.onInterstitialClicked();
        }
    }

    /**
     * Each impression Chartboost records becomes one onInterstitialImpression call.
     */
    @Override
    public void onImpressionRecorded(@NonNull ImpressionEvent impressionEvent) {
        if (customEventInterstitialListener != null) {
            customEventInterstitialListener.onInterstitialImpression();
        }
    }

    /**
     * Dismissal is forwarded whenever a listener is still attached.
     */
    @Override
    public void onAdDismiss(@NonNull DismissEvent dismissEvent) {
        if (customEventInterstitialListener != null) {
            customEventInterstitialListener.onInterstitialDismissed();
        }
    }
}
