package com.almedex.fadskit.sdk.ads.chartboost;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.ads.Banner;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner;
import com.almedex.fadskit.sdk.common.AdsParamsExtractor;
import com.almedex.fadskit.sdk.injection.FadsKitServiceLocator;
import com.almedex.fadskit.sdk.logs.LogManager;
import com.almedex.fadskit.sdk.logs.LogMessages;

import java.util.HashMap;
import java.util.Map;

/**
 * Класс расширения рекламного баннера SDK сети Chartboost
 */
public class ChartboostBanner extends FadsCustomEventBanner {
    private static final String ADAPTER_NAME = "ChartboostBanner";

    /**
     * Рекламное представление SDK сети Chartboost
     */
    @Nullable
    private Banner mChartboostBanner;

    /**
     * Callback окончания загрузки баннера с нашей стороны
     */
    @SuppressWarnings("NullableProblems")
    @Nullable
    private CustomEventBannerListener customEventBannerListener = null;
    /**
     * Локальные расширения и параметры, передаваемые при создании кастомного баннера
     */
    private Map<String, Object> localExtras = new HashMap<>();
    private Map<String, String> serverExtras = new HashMap<>();

    /**
     * Идентификатор креатива
     */
    private String creativeId = null;

    /**
     * The listener and extras are stored first so that the failure path below can report through
     * the listener, and getLiid can read these extras.
     */
    @Override
    protected void loadBanner(@NonNull CustomEventBannerListener customEventBannerListener, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {

        // Callback окончания загрузки баннера для фреймворка медиации
        this.customEventBannerListener = customEventBannerListener;
        this.localExtras = localExtras;
        this.serverExtras = serverExtras;

        // Баннер работает на устройствах начиная с API 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 the listener gets INTERNAL_ERROR and no banner is created.
            logAndNotifyBannerFailed(true, LogMessages.INTERNAL_ERROR,
                    null, null);
            return;
        }


        final FadsKitServiceLocator serviceLocator = FadsKitServiceLocator.Companion.getServiceLocator();
        // Without a service locator or a current activity the listener is told of the failure.
        if (serviceLocator == null || serviceLocator.getActivity() == null) {
            logAndNotifyBannerFailed(true, LogMessages.ACTIVITY_IS_NULL, null, null);
            return;
        }
        if (serviceLocator != null) {
            Activity activity = serviceLocator.getActivity();
            if (activity != null) {
                // Размеры баннера из локальных параметров
                Integer adWidth = (Integer) localExtras.get("ad_width");
                Integer adHeight = (Integer) localExtras.get("ad_height");

                // Имена и версии SDK сети и адаптера, баннера
                Mediation mediation = new Mediation("Mediation", "1.0.0", "1.0.0.1");
                // Инициализация рекламного баннера
                mChartboostBanner = new Banner(activity.getApplicationContext(), "location", toAdSize(adWidth, adHeight), chartboostBannerListener, mediation);

                // Проверка на наличие кэшированных данных для баннера, которые можно сразу отобразить
                if (mChartboostBanner.isCached()) {
                    // Already cached: loaded is reported and the banner is shown within this call,
                    // without a cache request.
                    bannerLoaded(null);
                } else {
                    // The cache request is made from API 21 up. Its result arrives through
                    // onAdLoaded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mChartboostBanner.cache();
                    }
                }
            }
        }
    }

    /**
     * Метод обработки загрузки (или неудачи происшествия).
     *
     * @param error объект ошибки
     */
    private void bannerLoaded(@Nullable CacheError error) {
        // Any cache error is reported as NO_FILL. The SDK error code only goes to the log.
        if (error != null) {
            // Сообщаем интегратору, что загрузка закончилась неудачей
            if (customEventBannerListener != null) {
                customEventBannerListener.onBannerFailed(LogMessages.NO_FILL);
            }
            LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(),
                    ADAPTER_NAME,
                    LogMessages.LOAD_FAILED.getText(),
                    error.toString(),
                    error.getCode().getErrorCode());
        } else {
            // Сообщаем интегратору, что баннер загружен успешно
            if (customEventBannerListener != null) {
                customEventBannerListener.onBannerLoaded();
            }

            if (mChartboostBanner != null) {
                // Shown right after the listener hears onBannerLoaded, on both the cached and the
                // callback path.
                mChartboostBanner.show();
            }
        }
    }

    /**
     * Логируем ошибку и информируем интегратора с помощью customEventBannerListener
     *
     * @param flag    флаг, не используется
     * @param code    код ошибки
     * @param message сообщение ошибки
     * @param error   переменная для описания ошибки
     */
    private void logAndNotifyBannerFailed(boolean flag, @NonNull LogMessages code, @Nullable String message, @Nullable Integer error) {
        if (customEventBannerListener != null) {
            customEventBannerListener.onBannerFailed(code);
        }
        LogManager.Companion.log(LogMessages.BANNER_REQUEST_ERROR.getText(),
                ADAPTER_NAME,
                LogMessages.LOAD_FAILED.getText(),
                message,
                error);
    }

    @Override
    protected void onInvalidate() {
        if (mChartboostBanner != null) {
            // Detached before the reference is dropped. Afterwards bannerView returns null.
            mChartboostBanner.detach();
        }
        mChartboostBanner = null;
    }

    @Nullable
    @Override
    protected View bannerView() {
        return mChartboostBanner;
    }

    @Nullable
    @Override
    protected String getCreativeId() {
        return creativeId;
    }

    @Override
    protected int getLiid() {
        return AdsParamsExtractor.getLiidNetwork(localExtras);
    }

    @Nullable
    @Override
    protected String revenue() {
        return null;
    }

    private Banner.BannerSize toAdSize(Integer width, Integer height) {
        // Only height decides and width is ignored. For example, 50 or no height gives STANDARD and
        // 90 gives LEADERBOARD.
        if (height != null && height > 50) {
            return Banner.BannerSize.LEADERBOARD;
        } else {
            return Banner.BannerSize.STANDARD;
        }
    }

    /**
     * Слушатель событий рекламного объекта Chartboost
     */
    private BannerCallback chartboostBannerListener = new BannerCallback() {
        @Override
        public void onAdLoaded(@NonNull CacheEvent cacheEvent, @Nullable CacheError cacheError) {
            bannerLoaded(cacheError);
        }

        @Override
        public void onAdRequestedToShow(@NonNull ShowEvent showEvent) {

        }

        @Override
        public void onAdShown(@NonNull ShowEvent showEvent, @Nullable ShowError showError) {

        }

        @Override
        public void onAdClicked(@NonNull ClickEvent clickEvent, @Nullable ClickError clickError) {
            // Clicks are forwarded whatever clickError holds.
            if (customEventBannerListener != null) {
                customEventBannerListener.onBannerClicked();
            }
        }

        @Override
        public void onImpressionRecorded(@NonNull ImpressionEvent impressionEvent) {
            // Impressions are only logged here, not forwarded to the listener.
            LogManager.Companion.log(LogMessages.BANNER_IMPRESSION_ADAPTER_CALLBACK.getText(),
                    ADAPTER_NAME,
                    null
            );
        }
    };
}
