/*
 * Adapts a Chartboost rewarded ad to the kit's rewarded-video contract. checkAndInitializeSdk does
 * no setup, and loadWithSdkInitialized creates the Chartboost ad with this object as its callback.
 * A cached ad is reported loaded at once; otherwise a cache request is made and its result comes
 * back through onAdLoaded. The RewardedCallback methods turn Chartboost events into the listener's
 * load, start, click, close and completion calls. onInvalidate clears the listener and the ad, so
 * events after it are ignored.
 */
package com.almedex.fadskit.sdk.ads.chartboost;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.ads.Rewarded;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.RewardEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.almedex.fadskit.sdk.common.system.FadsKitLifecycleListener;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo;
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Класс расширения рекламного объекта рекламы со вознаграждением от Chartboost
 */
@SuppressWarnings("WeakerAccess")
public class ChartboostRewardedVideo extends FadsCustomEventRewardedVideo implements RewardedCallback {

    private static String ADAPTER_NAME = "ChartboostRewardedVideo";

    /**
     * Рекламное представление SDK сети Chartboost
     */
    private Rewarded rewardedAd;

    /**
     * Ключ пользовательского идентификатора
     */
    private static final String CUSTOM_ID_KEY = "customId";

    /**
     * Локальные расширения и параметры, передаваемые при создании кастомного рекламного объекта
     */
    private Map<String, Object> localExtras = new HashMap<>();

    /**
     * Callback окончания загрузки рекламного объекта с нашей стороны
     */
    @Nullable
    private FadsRewardedVideoListener listener = null;

    /**
     * Weak ссылка на текущую Activity
     */
    private WeakReference<Activity> mWeakActivity;


    /**
     * Does no Chartboost setup and always reports false.
     */
    @Override
    protected boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        return false;
    }

    /**
     * Only a weak reference to the activity is kept. The listener is stored before the ad is
     * built, because the cached path reports through it at once and onAdLoaded reads it later.
     */
    @Override
    protected void loadWithSdkInitialized(@NonNull Activity activity, @NonNull FadsRewardedVideoListener listener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {

        mWeakActivity = new WeakReference<>(activity);
        this.listener = listener;
        this.localExtras = localExtras;

        // Имена и версии SDK сети и адаптера, рекламы с вознаграждением
        Mediation mediation = new Mediation("Mediation", "1.0.0", "1.0.0.1");
        rewardedAd  = new Rewarded("location", this, mediation);

        // Проверка на наличие кэшированных данных для рекламы с вознаграждением, которые можно сразу отобразить
        if (rewardedAd.isCached()) {
            this.listener.onRewardedVideoLoadSuccess();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rewardedAd.cache();
        }
    }

    /**
     * This adapter has no creative id, reward amount, reward type or revenue, so each of these
     * getters returns null.
     */
    @Override
    @Nullable
    protected String getCreativeId() {
        return null;
    }

    /**
     * A video counts as available only while the ad exists and is still cached.
     */
    @Override
    protected boolean hasVideoAvailable() {
        return rewardedAd != null && rewardedAd.isCached();
    }

    @Override
    @Nullable
    protected String getRewardAmount() {
        return null;
    }

    @Override
    @Nullable
    protected String getRewardType() {
        return null;
    }

    @Override
    @Nullable
    protected String getRevenue() {
        return null;
    }

    /**
     * Unlike the interstitial, show is requested whenever an ad object exists, whether or not it
     * is cached. A missing ad, as after onInvalidate, is reported as a playback error if a
     * listener remains.
     */
    @Override
    protected void showVideo() {
        if (rewardedAd != null) {
            rewardedAd.show();
        } else {
            if (listener != null) {
                listener.onRewardedVideoPlaybackError(LogMessages.VIDEO_PLAYBACK_ERROR);
            }
        }

    }

    @Nullable
    @Override
    protected FadsKitLifecycleListener getLifecycleListener() {
        return null;
    }

    /**
     * Clearing both fields makes later Chartboost events find no listener, and a later show finds
     * no ad.
     */
    @Override
    @SuppressWarnings("NullableProblems")
    protected void onInvalidate() {
        listener = null;
        rewardedAd = null;
    }


    /**
     * Success needs both a listener and no cache error. The failure branch runs only with a
     * non-null error, which is logged with its text before LOAD_FAILED goes to the listener.
     */
    @Override
    public void onAdLoaded(@NonNull CacheEvent cacheEvent, @Nullable CacheError cacheError) {
        if (listener != null && cacheError == null) {
            listener.onRewardedVideoLoadSuccess();
        } else if (listener != null) {
            LogManager.Companion.log(LogMessages.LOAD_FAILED.getText(), getClass().getName(), cacheError == null ? "" : cacheError.toString());
            listener.onRewardedVideoLoadFailure(LogMessages.LOAD_FAILED);
        }
    }

    @Override
    public void onAdRequestedToShow(@NonNull ShowEvent showEvent) {

    }

    @Override
    public void onAdShown(@NonNull ShowEvent showEvent, @Nullable ShowError showError) {
        // Started is reported on onAdShown without a showError, a playback error otherwise.
        if (listener != null && showError == null) {
            listener.onRewardedVideoStarted();
        } else if (listener != null) {
            listener.onRewardedVideoPlaybackError(LogMessages.VIDEO_PLAYBACK_ERROR);
        }
    }

    /**
     * A click that carries a ClickError is not forwarded.
     */
    @Override
    public void onAdClicked(@NonNull ClickEvent clickEvent, @Nullable ClickError clickError) {
        if (listener != null && clickError == null) {
            listener.onRewardedVideoClicked();
        }
    }

    /**
     * Closing is forwarded whenever a listener is still attached, whether or not a reward was
     * earned.
     */
    @Override
    public void onAdDismiss(@NonNull DismissEvent dismissEvent) {
        if (listener != null) {
            listener.onRewardedVideoClosed();
        }
    }

    /**
     * Earning the reward is reported as completion. No amount or type is passed on, which matches
     * the null reward getters.
     */
    @Override
    public void onRewardEarned(@NonNull RewardEvent rewardEvent) {
        if (listener != null) {
            listener.onRewardedVideoCompleted();
        }
    }

    /**
     * Impressions cause no listener call for rewarded ads.
     */
    @Override
    public void onImpressionRecorded(@NonNull ImpressionEvent impressionEvent) {

    }
}
