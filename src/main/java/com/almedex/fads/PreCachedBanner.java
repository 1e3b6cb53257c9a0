/*
 * Rotates two banner views stacked in one layout, so that one is on screen while the other loads
 * in the background, and swaps them on timers. The constructor builds both banners as anonymous
 * subclasses. Their load, failure and layout-params callbacks feed onLoadBanner, bannerLoadFailed
 * and the shared layoutParams field. A successful load leads to swapBanners, which hides the
 * outgoing banner, shows the incoming one, schedules the outgoing banner's reload after its load
 * time and schedules the next swap after the show time. Nothing loads until setActive(true) is
 * called, and visibility changes switch auto-refresh through setAutorefreshEnabled; every posted
 * runnable runs on the main looper.
 */
package com.almedex.fads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.almedex.admobmediation.FadsCache;
import com.almedex.applovinmax.FunctionCallback;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
class PreCachedBanner {

    // Container holding both banners; onLoadBanner rebuilds it whenever its child count differs
    // from 2.
    private ViewGroup layout;
    // Set only by the banners' setLayoutParams overrides and shared by both banners; setUpGravity
    // and setUpLayoutParams mutate this one object in place, so it carries the size of whichever
    // banner received it last.
    private ViewGroup.LayoutParams layoutParams;
    private Handler handlerShowBanner; // таймер показа баннера
    private Handler handlerRequestBanner; // таймер когда загружать следующий баннер
    // Starts as first; swapBanners only ever reassigns it to first or second.
    private Banner currentBanner; // указатель на текущий показываемый баннер
    private Banner first, second; // пара баннеров

    // While true, isAllowLoadBanner rejects every load for both banners, so at most one
    // failure-retry runnable is pending at a time.
    private boolean isTimerRestartBannerStarted; //когда таймер перезапуска был запущен

    private Handler restartLoadBannerAfterFailed = null; //таймер перезапуска баннера после фейла, он же работает как throttle (задержка)

    private Activity activity = null;

    private final FadsCache fadsCache = new FadsCache();

    private boolean pause; //когда приложение не отображается пользователю, то здесь всплывает true
    private boolean refresh; //когда юзер вкл/выкл refresh
    private boolean needOnScreen; //нужно ли его показать после resume
    // Stays true until the first swap through swamBannerIfBothBannersAreReady; while true, the
    // first loaded banner can be shown without waiting for currentBanner to finish a show period.
    private boolean firstSwap = true;

    private boolean isActiveLoad = false; // разрешена ли загрузка баннеров

    protected PreCachedBanner(final Activity activity, ViewGroup layout, FAds.FAdsParams params, FAdsListener listener) {

        this.activity = activity;

        handlerRequestBanner = new Handler(activity.getMainLooper());
        handlerShowBanner = new Handler(activity.getMainLooper());
        restartLoadBannerAfterFailed = new Handler(Looper.getMainLooper());
        refresh = false;

        first = new Banner(activity, params, listener) {
            @Override
            protected void onLoad() {
                // A freshly loaded banner clears its ready-to-swap flag, so it is not treated as
                // having already finished a show period.
                setReadyToSwap(false);
                onLoadBanner(first);
            }

            @Override
            void onFailed() {
                bannerLoadFailed(first);
            }

            @Override
            public void setLayoutParams(ViewGroup.LayoutParams params) {
                super.setLayoutParams(params);
                layoutParams = params;
                setUpGravity(layoutParams);
                setUpLayoutParams(layoutParams, first);
            }
        };
        // Both banners start hidden; later visibility comes from swapBanners and setVisibility,
        // which act only on the current banner.
        first.setVisibility(View.INVISIBLE);
        second = new Banner(activity, params, listener) {
            @Override
            protected void onLoad() {
                setReadyToSwap(false);
                onLoadBanner(second);
            }

            @Override
            void onFailed() {
                bannerLoadFailed(second);
            }

            @Override
            public void setLayoutParams(ViewGroup.LayoutParams params) {
                super.setLayoutParams(params);
                layoutParams = params;
                setUpGravity(layoutParams);
                setUpLayoutParams(layoutParams, second);
            }
        };
        second.setVisibility(View.INVISIBLE);

        setAdUnitId(params.adUnitBanner);

        setPrecacheDelays(params.bannerDelayLoad, params.bannerShowTime);
        // Refresh inside each banner is off because rotation is driven by this class's handlers.
        first.setAutorefreshEnabled(false);
        second.setAutorefreshEnabled(false);
        currentBanner = first;

        placeBanner(layout);
    }

    public void setPlacement(String placement) {
        if (first != null) first.setPlacement(placement);
        if (second != null) second.setPlacement(placement);
    }

    public void setAnalyticsTag(String tag) {
        if (first != null) first.setAnalyticsTag(tag);
        if (second != null) second.setAnalyticsTag(tag);
    }

    // While false, the delayed reloads and the refresh-driven loads are skipped; destroy sets it
    // back to false.
    public void setActive(boolean isPrecacheActive) {
        this.isActiveLoad = isPrecacheActive;
    }

    /**
     * Размещаем оба баннера в layout
     */
    protected void placeBanner(final ViewGroup layout) {

        // Both banners are added in order and stay stacked in the same container; only their
        // visibility decides which one is seen.
        this.layout = layout;
        this.layout.addView(first);
        this.layout.addView(second);

        // Reapplies stored params so both banners share the same size and gravity.
        if (layoutParams != null) {
            first.setLayoutParams(layoutParams);
            second.setLayoutParams(layoutParams);
        }
    }

    protected void setAdUnitId(String adUnitBanner) {
        first.setAdUnitId(adUnitBanner);
        second.setAdUnitId(adUnitBanner);
    }

    // When refresh is not currently possible, the load result is not acted on here; a later
    // setAutorefreshEnabled(true) checks isLoaded and can swap the banner in then.
    private void onLoadBanner(final Banner banner) {

        //нужно ещё раз проверить актуальность refresh при вызове callback'а
        if (!isNotInPauseMode()) return;

        //восстанавливаем layout, если из него были удалены баннеры
        if (layoutParams != null
                && layout.getChildCount() != 2) {

            FAdsUtils.writeLogs("banner layout's children count: " + layout.getChildCount() + "\nResetting layout...");

            layout.removeAllViews();
            if (first.getParent() == null) {
                layout.addView(first, layoutParams);
                first.setVisibility(View.INVISIBLE);
            }
            if (second.getParent() == null) {
                layout.addView(second, layoutParams);
                second.setVisibility(View.INVISIBLE);
            }

            //возвращаем видимость текущему баннеру, если он должен быть на экране
            if (needOnScreen) {
                getCurrentBanner().setVisibility(View.VISIBLE);
            }
        }

        // Routes the loaded banner to the swap decision; layout repair above runs first so the
        // swap acts on attached views.
        swamBannerIfBothBannersAreReady(banner);
    }

    /*
     * делает swap, если текущий баннер готов к смене и загрузился другой баннер
     */

    private void swamBannerIfBothBannersAreReady(Banner banner) {

        //нужно ещё раз проверить актуальность refresh при вызове callback'а
        if (!isNotInPauseMode()) return;

        // Swaps when the current banner has finished its show period, or on the very first swap,
        // and the loaded banner is not the one already current. Example: first is current and
        // second loads, so the view switches to second and first reloads after its load time.
        if ((currentBanner.isReadyToSwap() || firstSwap)
                && !banner.equals(currentBanner)) {

            firstSwap = false;
            swapBanners();

        } else {
            // Covers the current banner loading itself before any swap. Example: first is current
            // and loads; swapBanners then reaches its third branch, starts first's show period and
            // begins loading second, while firstSwap stays true.
            if (!currentBanner.isReadyToSwap()
                    && firstSwap
                    && currentBanner.isActive()) {
                swapBanners();
            }
        }
    }

    private void swapBanners() {

        // With no current banner, it is reset to first and nothing swaps in this call.
        if (currentBanner == null) {
            currentBanner = first;
            return;
        }

        //cейчас показываем first, then swap first-second
        // cейчас показываем second, then swap second-first
        if (!currentBanner.getIsBannerShowing() && currentBanner.equals(first) && second.isLoaded()) {

            // Clearing first's loaded flag lets isAllowLoadBanner accept first for the reload
            // scheduled below.
            first.setLoaded(false);

            first.setReadyToSwap(false);
            second.setReadyToSwap(false);

            // The delay is first's load time, since currentBanner still points at first here; the
            // runnable rechecks the active flag and load allowance when it fires.
            handlerRequestBanner.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isActiveLoad && isAllowLoadBanner(first)) {
                        loadBannerWithAuction(first);
                    }
                }
            }, currentBanner.getTimeLoad());

            // Views switch only while first is still attached; otherwise only currentBanner
            // changes.
            if (first.getParent() != null) {
                first.setVisibility(View.INVISIBLE);
                second.setLayoutParams(layoutParams);
                second.setVisibility(View.VISIBLE);
            }

            FAdsUtils.writeLogs("banner swap uuid = " + first.UID + " to banner uuid = " + second.UID);

            currentBanner = second;

            // Marks the new banner as inside its show period, which blocks further swaps until the
            // show timer below fires.
            currentBanner.startShowing(true);

            // Show timer that drives the rotation loop: it ends the show period, marks the banner
            // ready and swaps again if refresh is still possible. It reads currentBanner when it
            // fires, not when posted.
            handlerShowBanner.postDelayed(new Runnable() {

                @Override
                public void run() {
                    currentBanner.startShowing(false);
                    currentBanner.setReadyToSwap(true);

                    if (PreCachedBanner.this.isRefresh()) {
                        PreCachedBanner.this.swapBanners();
                    }
                }
            }, currentBanner.getTimeShow());

            currentBanner.onBannerSwaped();

            return;
        }

        // Mirror of the branch above, moving from second back to first.
        if (!currentBanner.getIsBannerShowing() && currentBanner.equals(second) && first.isLoaded()) {

            second.setLoaded(false);

            first.setReadyToSwap(false);
            second.setReadyToSwap(false);

            handlerRequestBanner.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isActiveLoad && isAllowLoadBanner(second)) {
                        loadBannerWithAuction(second);
                    }
                }
            }, currentBanner.getTimeLoad());

            if (second.getParent() != null) {
                second.setVisibility(View.INVISIBLE);
                first.setLayoutParams(layoutParams);
                first.setVisibility(View.VISIBLE);
            }

            FAdsUtils.writeLogs("banner swap uuid = " + second.UID + " to banner uuid = " + first.UID);
            currentBanner = first;

            currentBanner.startShowing(true);

            handlerShowBanner.postDelayed(new Runnable() {

                @Override
                public void run() {
                    currentBanner.startShowing(false);
                    currentBanner.setReadyToSwap(true);

                    if (PreCachedBanner.this.isRefresh()) {
                        PreCachedBanner.this.swapBanners();
                    }
                }
            }, currentBanner.getTimeShow());

            currentBanner.onBannerSwaped();

        } else if (!currentBanner.getIsBannerShowing() && !currentBanner.equals(second) && first.isLoaded() && !first.isBannerSwamped()) {

            startShowingFirstBanner(first);
            loadCurrentBannerAfterPause(second);
        }
    }

    protected void setVisibility(int visibility) {
        // Only this entry point records the requested visibility; onPause and onResume use
        // setVisibilityInternal so the request survives them.
        needOnScreen = (visibility == View.VISIBLE);
        setVisibilityInternal(visibility);
    }

    protected void setVisibilityInternal(int visibility) {
        boolean visibilityChanged = visibility != currentBanner.getVisibility();
        currentBanner.setVisibility(visibility);
        // Any value other than VISIBLE, whether INVISIBLE or GONE, turns refresh off. VISIBLE
        // turns it on, which can swap banners or start loads at once.
        if (visibility != View.VISIBLE) {
            setAutorefreshEnabled(false);
            if (visibilityChanged) {
                FAdsUtils.writeLogs("banner hide with uuid = " + currentBanner.UID);
            }
            return;
        }

        setAutorefreshEnabled(true);

        if (visibilityChanged) {
            FAdsUtils.writeLogs("banner show with uuid = " + currentBanner.UID);
        }
    }

    // Banners are deactivated and destroyed before the handler queues are cleared, so no queued
    // swap or reload runs against them afterwards.
    protected void destroy() {

        activity = null;
        setActive(false);

        first.setActive(false);
        second.setActive(false);

        first.destroy();
        second.destroy();

        layout.removeAllViews();

        handlerRequestBanner.removeCallbacksAndMessages(null);
        handlerShowBanner.removeCallbacksAndMessages(null);
        restartLoadBannerAfterFailed.removeCallbacksAndMessages(null);

        fadsCache.clearAll();
    }

    protected Banner getCurrentBanner() {
        return currentBanner;
    }

    protected Activity getCurrentActivity() {
        return activity;
    }

    protected void setCurrentActivity(Activity activity) {
        this.activity = activity;
    }

    private boolean isRefresh() {
        // All four conditions must hold. Example: refresh is true but pause is true, so a
        // finishing show timer does not swap.
        return refresh && getCurrentBanner().getVisibility() == View.VISIBLE && !pause && isActiveLoad;
    }

    private void setAutorefreshEnabled(boolean isEnable) {

        // The flag is stored even while inactive or paused, so a later call can act on it.
        if (isEnable != refresh) {
            FAdsUtils.writeLogs("auto refresh = " + isEnable);
            refresh = isEnable;
        }

        // Without an active load state or while paused, only the flag changes.
        if (!isActiveLoad || pause) return;

        if (refresh) {

            FAdsUtils.writeLogs("setAutorefreshEnabled is this.refresh: " + refresh);

            // With second current, swap if first holds an ad; otherwise start second's show period
            // if it loaded but was never swapped in, then load first or restart a banner whose
            // waterfall may have stalled.
            if (currentBanner.equals(second)) {

                if (second != null) {
                    second.setActive(true);
                }

                if (first.isLoaded()) {
                    swapBanners();
                } else {
                    if (!currentBanner.isReadyToSwap()
                            && currentBanner.isLoaded()
                            && !currentBanner.getIsBannerShowing()
                            && !currentBanner.isBannerSwamped()) {

                        startShowingFirstBanner(currentBanner);
                    }
                    if (!currentBanner.getIsBannerLoading() && second != null && second.isLoaded()) {

                        first.setActive(true);
                        loadCurrentBannerAfterPause(first);
                    } else {
                        // A banner with no child views is treated as having no ad, so it is the
                        // one checked for a stalled load.
                        if (second != null && second.getChildCount() == 0) {
                            checkIfWfBannerPotentialStopped(second, 2);
                        } else {
                            checkIfWfBannerPotentialStopped(first, 1);
                        }
                    }
                }
            } else if (currentBanner.equals(first)) {

                // Mirror of the branch above with first current; swapping needs second to hold an
                // ad.
                if (first != null) {
                    first.setActive(true);
                }

                if (second != null) {
                    if (second.isLoaded()) {
                        swapBanners();
                    } else {
                        if (!currentBanner.isReadyToSwap()
                                && currentBanner.isLoaded()
                                && !currentBanner.getIsBannerShowing()
                                && !currentBanner.isBannerSwamped()) {

                            startShowingFirstBanner(currentBanner);
                        }
                        if (!currentBanner.getIsBannerLoading() && first != null && first.isLoaded()) {

                            second.setActive(true);
                            loadCurrentBannerAfterPause(second);
                        } else {
                            if (first != null && first.getChildCount() == 0) {
                                checkIfWfBannerPotentialStopped(first, 1);
                            } else {
                                checkIfWfBannerPotentialStopped(second, 2);
                            }
                        }
                    }
                }

                FAdsUtils.writeLogs("second banner is null = " + (second == null));
            }
        }
    }

    // Starts a show period in place, with no view change. The timer captures this banner rather
    // than reading currentBanner, then marks it ready and swaps if refresh is still possible.
    private void startShowingFirstBanner(final Banner banner) {
        banner.onBannerSwaped();
        banner.setReadyToSwap(false);

        banner.startShowing(true);

        handlerShowBanner.postDelayed(new Runnable() {

            @Override
            public void run() {
                banner.setReadyToSwap(true);
                banner.startShowing(false);

                if (PreCachedBanner.this.isRefresh()) {
                    swapBanners();
                }
            }
        }, banner.getTimeShow());
    }

    protected void onPause() {
        // Deactivating both banners makes isAllowLoadBanner reject them until
        // setAutorefreshEnabled reactivates one.
        pause = true;

        if (first != null) {
            first.setActive(false);
        }
        if (second != null) {
            second.setActive(false);
        }

        //мы самостоятельно скрываем баннер
        if (needOnScreen) setVisibilityInternal(View.INVISIBLE);
    }

    protected void onResume() {
        pause = false;

        // Re-shows only when visibility was requested; this re-enables refresh, which can resume
        // swapping and loading.
        if (needOnScreen) setVisibilityInternal(View.VISIBLE);
    }

    protected void setCustomPause(boolean isPause) {
        // Unlike onPause, banners stay active and visibility is untouched; only the pause checks
        // are affected.
        pause = isPause;
        FAdsUtils.writeLogs("setCustomPause " + isPause);
    }

    protected boolean isNotInPauseMode() {
        // Needs both the refresh conditions of isRefresh and the app being in the foreground.
        return isRefresh() && SystemDeviceManager.isAppInForegroundMode();
    }

    //Значение паузы
    protected boolean isBannerInPause() {
        return pause;
    }

    protected boolean isNeedOnScreen() {
        return needOnScreen;
    }

    protected void setPrecacheDelays(long bannerDelayLoad, long bannerShowTime) {
        first.setPrecacheDefault(bannerDelayLoad, bannerShowTime);
        second.setPrecacheDefault(bannerDelayLoad, bannerShowTime);
    }

    /**
     * Слушатель событий баннера
     *
     * @param listener Слушатель
     */
    @SuppressWarnings("unused")
    protected void setListener(FAdsListener listener) {
        if (first != null) first.setListener(listener);
        if (second != null) second.setListener(listener);
    }

    protected void setFadsParamsUpdated(FAds.FAdsParams fadsParams) {
        if (first != null) {
            first.setFadsParamsUpdated(fadsParams);
            FAdsUtils.writeLogs("banner first setFadsParamsUpdated ok");
        }
        if (second != null) {
            second.setFadsParamsUpdated(fadsParams);
            FAdsUtils.writeLogs("banner second setFadsParamsUpdated ok");
        }
    }

    @SuppressWarnings("WeakerAccess")
    private void setUpLayoutParams(ViewGroup.LayoutParams layoutParams, Banner banner) {
        try {
            ((android.widget.FrameLayout.LayoutParams) layoutParams).width = banner.getBannerWidthPx();
            ((android.widget.FrameLayout.LayoutParams) layoutParams).height = banner.getBannerHeightPx();
        } catch (Exception e) {
            FAdsUtils.writeLogs("banner setUpWidthParams = " + e.getLocalizedMessage());
        }
    }

    private void setUpGravity(ViewGroup.LayoutParams layoutParams) {
        // Same cast rule as setUpLayoutParams; for other param types gravity is left as is.
        try {
            ((android.widget.FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM | Gravity.CENTER;
        } catch (Exception e) {
            FAdsUtils.writeLogs("banner setUpGravity = " + e.getLocalizedMessage());
        }
    }

    // Loads at once when the current banner has finished its show period, or when neither banner
    // holds an ad and nothing is loading or retrying. Otherwise it waits this banner's load time
    // and rechecks. Example: first is mid-show and second is empty, so second loads after the
    // delay.
    protected void loadCurrentBannerAfterPause(final Banner banner) {
        if (isActiveLoad && isAllowLoadBanner(banner)) {
            FAdsUtils.writeLogs("loadCurrentBannerAfterPause isAllowLoadBanner ok ");
            if ((checkIsNeedRunColdLoadAfterShowing()) || (checkIsNeedRunColdLoadIfEmptyState())) {

                FAdsUtils.writeLogs("try to loadBannerWithAuction");
                loadBannerWithAuction(banner);
            } else if (handlerRequestBanner != null && banner != null) {

                FAdsUtils.writeLogs("try to loadBannerWithAuction with pause");
                handlerRequestBanner.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (isActiveLoad && isAllowLoadBanner(banner)) {
                            loadBannerWithAuction(banner);
                        } else {
                            FAdsUtils.writeLogs("loadCurrentBannerAfterPause state error after timer: ");
                            printErrorState(banner);
                        }
                    }
                }, banner.getTimeLoad());
            }
        } else {
            FAdsUtils.writeLogs("loadCurrentBannerAfterPause state error: ");
            printErrorState(banner);
        }
    }

    private boolean checkIsNeedRunColdLoadAfterShowing() {
        return currentBanner.isReadyToSwap() && !currentBanner.getIsBannerShowing();
    }

    // The empty state means neither banner holds an ad, the current one is not loading and no
    // failure retry is pending.
    private boolean checkIsNeedRunColdLoadIfEmptyState() {
        return (isActiveLoad
                && !currentBanner.getIsBannerLoading()
                && (first != null && !first.isLoaded())
                && (second != null && !second.isLoaded())
                && !isTimerRestartBannerStarted);
    }

    // A banner is loadable only if it is active, idle, outside its show period and without a
    // loaded ad, while no retry timer is pending and the app is foreground and unpaused.
    // isActiveLoad is not checked here, so most callers add it.
    private boolean isAllowLoadBanner(Banner banner) {
        return (SystemDeviceManager.isAppInForegroundMode()
                && !pause
                && banner != null
                && banner.isActive()
                && !banner.getIsBannerLoading()
                && !isTimerRestartBannerStarted
                && !banner.getIsBannerShowing()
                && !banner.isLoaded());
    }

    // A second failure while a retry is pending is ignored. The flag is cleared before the retry's
    // recheck, so a failing retry can schedule another.
    private void bannerLoadFailed(final Banner banner) {
        if (isAllowLoadBanner(banner)
                && !isTimerRestartBannerStarted
                && restartLoadBannerAfterFailed != null) {

            // The retry delay comes from the banner itself, so it can change between failures.
            long bannerBidDelay = banner.readRequestDelay();
            FAdsUtils.writeLogs("banner delay is: " + bannerBidDelay);

            isTimerRestartBannerStarted = true;
            restartLoadBannerAfterFailed.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isTimerRestartBannerStarted = false;
                    if (isAllowLoadBanner(banner)) {
                        loadBannerWithAuction(banner);
                    } else {
                        FAdsUtils.writeLogs("banner error restart banner load isAllowLoadBanner: false");
                    }
                }
            }, bannerBidDelay);
        }
    }

    private boolean isBannerExist(Banner banner) {
        return banner != null && banner.readFAdsParams() != null;
    }

    // Has three outcomes: with no bidders allowed the banner loads with a null bid string; while
    // the ad unit is rate-limited, the banner's lazy timer calls back into this method; otherwise
    // a header-bidding auction runs.
    private void loadBannerWithAuction(final Banner banner) {

        if (!isBannerExist(banner)) {
            FAdsUtils.writeLogs("banner error, banner is not exist");
            return;
        }

        if (HeaderBiddingBanner.isAllowStartAuction(banner.readFAdsParams().getBannerBidders())) {

            if (AdUnitRateLimitManager.isAdUnitNotBlockedByRateLimit(banner.readFAdsParams().adUnitBanner)) {

                banner.cancelRestartLoadIfAdUnitBlocked();

                // The bid string arrives through this callback; if loading is no longer allowed by
                // then, the result is dropped and nothing loads.
                HeaderBiddingBanner.startTimerBidding(new FunctionBiddingCallback() {

                    public void invoke(String hbString) {

                        if (isActiveLoad && isAllowLoadBanner(banner)) {
                            banner.load(hbString);
                            HeaderBiddingBanner.sendEventResultOfBidding();
                        }
                    }
                });

                HeaderBiddingBanner.startAuction(
                        banner.readFAdsBannerSize().getBannerWidthDp(),
                        banner.readFAdsBannerSize().getBannerHeightDp(),
                        banner.readFAdsParams().getBannerBidders(),
                        banner.readFAdsParams());

            } else {

                banner.startTimerLazyLoadIfAdUnitBlocked(new FunctionCallback() {

                    @Override
                    public void invoke() {
                        loadBannerWithAuction(banner);
                    }
                });
            }
        } else {
            banner.load(null);
        }
    }

    /*
     * Особый кейс: перезапускаем загрузку баннера, если водопад (WF) мог остановиться
     */
    private void checkIfWfBannerPotentialStopped(Banner potentialStoppedBanner, int bannerNum) {
        // Restarts a load only when nothing is loading, the given banner has no ad, the app is in
        // the foreground and neither a failure retry nor a bidding timer is running; bannerNum
        // only labels the log.
        if (!currentBanner.getIsBannerLoading()
                && (potentialStoppedBanner != null && !potentialStoppedBanner.isLoaded())
                && SystemDeviceManager.isAppInForegroundMode()
                && !isTimerRestartBannerStarted
                && !HeaderBiddingBanner.isTimeBidderStarted()) {

            potentialStoppedBanner.setActive(true);
            loadCurrentBannerAfterPause(potentialStoppedBanner);

            FAdsUtils.writeLogs("special case when WF banner is potential stopped, banner is: " + bannerNum);
        }
    }

    // Logs most of the conditions checked by isAllowLoadBanner, so a rejected load can be traced.
    private void printErrorState(Banner banner) {
        if (banner != null) {
            FAdsUtils.writeLogs("loadCurrentBannerAfterPause isActiveLoad " + isActiveLoad);
            FAdsUtils.writeLogs("loadCurrentBannerAfterPause banner isActive " + banner.isActive());
            FAdsUtils.writeLogs("loadCurrentBannerAfterPause getIsBannerLoading " + banner.getIsBannerLoading());
            FAdsUtils.writeLogs("loadCurrentBannerAfterPause isTimerRestartBannerStarted " + isTimerRestartBannerStarted);
            FAdsUtils.writeLogs("loadCurrentBannerAfterPause getIsBannerShowing " + banner.getIsBannerShowing());
            FAdsUtils.writeLogs("loadCurrentBannerAfterPause banner isLoaded " + banner.isLoaded());
        }
    }
}
