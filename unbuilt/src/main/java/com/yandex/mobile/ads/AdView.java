/*
 * Wraps the ad view base class e so that each overridden ad method (all but onMeasure) first logs
 * its bytecode signature through Logger, then asks DexBridge whether "com.yandex.mobile.ads" is
 * enabled. When it is enabled, the call goes through a public superX helper to e's code, bracketed
 * by StartTimeStats startMeasure and stopMeasure on the same signature string. When it is
 * disabled, setters and lifecycle calls still reach e directly but untimed, and getters run e's
 * method yet return null or a DexBridge empty object instead. Constructors log and time the same
 * way during argument evaluation, and onMeasure collapses the view to zero size while the SDK is
 * disabled.
 */
package com.yandex.mobile.ads;

import android.content.Context;
import android.util.AttributeSet;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.yandex.mobile.ads.impl.a_2;
import com.yandex.mobile.ads.impl.c;
import com.yandex.mobile.ads.impl.e;
import com.yandex.mobile.ads.impl.eb;

/**
 * Each timed method passes the package name and signature to startMeasure but only the signature
 * to stopMeasure, so the signature text must be kept identical in both calls when editing.
 */
public final class AdView extends e {
    @Override // com.yandex.mobile.ads.impl.e
    protected final a_2 a(Context context, c adViewParams, eb adViewSettings) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->a(Landroid/content/Context;Lcom/yandex/mobile/ads/impl/c;Lcom/yandex/mobile/ads/impl/eb;)Lcom/yandex/mobile/ads/impl/a;");
        // Disabled path returns an empty a_2 from DexBridge without calling createImplementation,
        // so no a_2 is built for this view.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return (a_2) DexBridge.generateEmptyObject("Lcom/yandex/mobile/ads/impl/a;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/AdView;->a(Landroid/content/Context;Lcom/yandex/mobile/ads/impl/c;Lcom/yandex/mobile/ads/impl/eb;)Lcom/yandex/mobile/ads/impl/a;");
        // createImplementation constructs a new a_2 from the context, this view and both
        // arguments; only its construction falls inside the timed span.
        a_2 implementation = createImplementation(context, adViewParams, adViewSettings);
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->a(Landroid/content/Context;Lcom/yandex/mobile/ads/impl/c;Lcom/yandex/mobile/ads/impl/eb;)Lcom/yandex/mobile/ads/impl/a;");
        return implementation;
    }

    @Override // com.yandex.mobile.ads.impl.e
    public final void destroy() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->destroy()V");
        // Both branches end in e's destroy: the disabled branch calls it directly and untimed, the
        // enabled branch reaches it through superDestroy inside a measurement.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.destroy();
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/AdView;->destroy()V");
        superDestroy();
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->destroy()V");
    }

    @Override // com.yandex.mobile.ads.impl.e
    public final AdEventListener getAdEventListener() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->getAdEventListener()Lcom/yandex/mobile/ads/AdEventListener;");
        // Disabled: e's getter still runs, but its value is dropped and null is returned, so
        // callers must cope with a null listener.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.getAdEventListener();
            return null;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/AdView;->getAdEventListener()Lcom/yandex/mobile/ads/AdEventListener;");
        // The listener comes from e's stored value through superGetAdEventListener, not from any
        // field of this class.
        AdEventListener listener = superGetAdEventListener();
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->getAdEventListener()Lcom/yandex/mobile/ads/AdEventListener;");
        return listener;
    }

    @Override // com.yandex.mobile.ads.impl.e
    public final AdSize getAdSize() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->getAdSize()Lcom/yandex/mobile/ads/AdSize;");
        // Disabled: e's getAdSize is still called, but the caller receives DexBridge's empty
        // AdSize object rather than e's value.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.getAdSize();
            return (AdSize) DexBridge.generateEmptyObject("Lcom/yandex/mobile/ads/AdSize;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/AdView;->getAdSize()Lcom/yandex/mobile/ads/AdSize;");
        AdSize size = superGetAdSize();
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->getAdSize()Lcom/yandex/mobile/ads/AdSize;");
        return size;
    }

    @Override // com.yandex.mobile.ads.impl.e
    public final String getBlockId() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->getBlockId()Ljava/lang/String;");
        // Same pattern as getAdSize, with an empty String object from DexBridge replacing e's
        // block id.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.getBlockId();
            return (String) DexBridge.generateEmptyObject("Ljava/lang/String;");
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/AdView;->getBlockId()Ljava/lang/String;");
        String blockId = superGetBlockId();
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->getBlockId()Ljava/lang/String;");
        return blockId;
    }

    @Override // com.yandex.mobile.ads.impl.e
    public final VideoController getVideoController() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->getVideoController()Lcom/yandex/mobile/ads/VideoController;");
        // Like getAdEventListener, the disabled branch returns null rather than an empty object,
        // so callers may receive a null controller.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.getVideoController();
            return null;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/AdView;->getVideoController()Lcom/yandex/mobile/ads/VideoController;");
        VideoController controller = superGetVideoController();
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->getVideoController()Lcom/yandex/mobile/ads/VideoController;");
        return controller;
    }

    @Override // com.yandex.mobile.ads.impl.e
    public final void loadAd(AdRequest adRequest) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->loadAd(Lcom/yandex/mobile/ads/AdRequest;)V");
        // Disabled: the request is still handed to e's loadAd; only the timing is skipped, and the
        // log line has already been written above.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.loadAd(adRequest);
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/AdView;->loadAd(Lcom/yandex/mobile/ads/AdRequest;)V");
        superLoadAd(adRequest);
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->loadAd(Lcom/yandex/mobile/ads/AdRequest;)V");
    }

    @Override
    protected void onMeasure(int i, int i2) {
        // Unlike the other overrides, this writes no log and takes no timing. Enabled: e measures
        // from the two MeasureSpec ints; disabled: the measured size is 0 by 0, so the view takes
        // no layout space while staying in the hierarchy.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.onMeasure(i, i2);
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    @Override // com.yandex.mobile.ads.impl.e
    public final void pause() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->pause()V");
        // Disabled: e's pause runs directly, so lifecycle state still changes; only the
        // measurement is skipped.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.pause();
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/AdView;->pause()V");
        superPause();
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->pause()V");
    }

    @Override // com.yandex.mobile.ads.impl.e
    public final void resume() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->resume()V");
        // Mirrors pause: e's resume is reached in both branches, timed only when enabled.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.resume();
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/AdView;->resume()V");
        superResume();
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->resume()V");
    }

    @Override // com.yandex.mobile.ads.impl.e
    public final void setAdEventListener(AdEventListener adEventListener) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->setAdEventListener(Lcom/yandex/mobile/ads/AdEventListener;)V");
        // Both branches hand the listener to e's setAdEventListener, so the stored listener is the
        // same either way; only timing differs.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.setAdEventListener(adEventListener);
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/AdView;->setAdEventListener(Lcom/yandex/mobile/ads/AdEventListener;)V");
        superSetAdEventListener(adEventListener);
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->setAdEventListener(Lcom/yandex/mobile/ads/AdEventListener;)V");
    }

    @Override // com.yandex.mobile.ads.impl.e
    public final void setAdSize(AdSize adSize) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->setAdSize(Lcom/yandex/mobile/ads/AdSize;)V");
        // The size is passed to e in both branches; a later getAdSize may still return DexBridge's
        // empty object if the SDK is disabled by then.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.setAdSize(adSize);
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/AdView;->setAdSize(Lcom/yandex/mobile/ads/AdSize;)V");
        superSetAdSize(adSize);
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->setAdSize(Lcom/yandex/mobile/ads/AdSize;)V");
    }

    @Override // com.yandex.mobile.ads.impl.e
    public final void setAutoRefreshEnabled(boolean z) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->setAutoRefreshEnabled(Z)V");
        // The flag is forwarded to e unchanged in both branches.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.setAutoRefreshEnabled(z);
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/AdView;->setAutoRefreshEnabled(Z)V");
        superSetAutoRefreshEnabled(z);
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->setAutoRefreshEnabled(Z)V");
    }

    @Override // com.yandex.mobile.ads.impl.e
    public final void setBlockId(String str) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->setBlockId(Ljava/lang/String;)V");
        // The block id reaches e in both branches, but getBlockId only returns it while the SDK is
        // enabled.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.setBlockId(str);
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/AdView;->setBlockId(Ljava/lang/String;)V");
        superSetBlockId(str);
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->setBlockId(Ljava/lang/String;)V");
    }

    @Override // com.yandex.mobile.ads.impl.e
    public final void shouldOpenLinksInApp(boolean z) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;->shouldOpenLinksInApp(Z)V");
        // The flag is forwarded to e in both branches; the enabled branch is timed.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.shouldOpenLinksInApp(z);
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/AdView;->shouldOpenLinksInApp(Z)V");
        superShouldOpenLinksInApp(z);
        instance.stopMeasure("Lcom/yandex/mobile/ads/AdView;->shouldOpenLinksInApp(Z)V");
    }

    public AdView(Context context) {
        // Order for new AdView(ctx): logAndGetStats logs, then the private constructor's argument
        // logAndStartMeasure logs a second time and hands its joined key to DexBridge, then e's
        // constructor runs, and last this body calls stopMeasure. The stopMeasure here runs
        // whatever DexBridge decided at start.
        this(context, logAndGetStats("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;-><init>(Landroid/content/Context;)V"));
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/AdView;-><init>(Landroid/content/Context;)V");
    }

    public AdView(Context context, AttributeSet attributeSet) {
        // Same order as the Context-only constructor, with the attribute set carried through to
        // e's two-argument constructor.
        this(context, attributeSet, logAndGetStats("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V"));
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/AdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }

    public AdView(Context context, AttributeSet attributeSet, int i) {
        // Same order again; the int passes to e's three-argument constructor unchanged.
        this(context, attributeSet, i, logAndGetStats("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V"));
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/AdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }

    private AdView(Context context, StartTimeStats stats) {
        // The measure key joins package name and signature with "|" into one string, unlike the
        // two-argument startMeasure calls in the methods.
        super(logAndStartMeasure(context,
                "YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;-><init>(Landroid/content/Context;)V",
                "com.yandex.mobile.ads|Lcom/yandex/mobile/ads/AdView;-><init>(Landroid/content/Context;)V"));
    }

    private AdView(Context context, AttributeSet attributeSet, StartTimeStats stats) {
        super(logAndStartMeasure(context,
                "YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V",
                "com.yandex.mobile.ads|Lcom/yandex/mobile/ads/AdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V"),
                attributeSet);
    }

    private AdView(Context context, AttributeSet attributeSet, int i, StartTimeStats stats) {
        // Only the Context goes through logAndStartMeasure; attributeSet and the int reach e
        // untouched.
        super(logAndStartMeasure(context,
                "YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/AdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V",
                "com.yandex.mobile.ads|Lcom/yandex/mobile/ads/AdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V"),
                attributeSet, i);
    }

    // Statements cannot precede an explicit constructor call, so logging runs while the arguments are evaluated.
    private static StartTimeStats logAndGetStats(String message) {
        // Returning StartTimeStats.getInstance() lets this call sit in the this(...) argument
        // list, so the log is written before the private constructor is entered.
        Logger.d(message);
        return StartTimeStats.getInstance();
    }

    /**
     * Returns context unchanged so the call can wrap super's first argument; the joined key goes
     * to DexBridge.startMeasureIfSDKEnabled.
     */
    private static Context logAndStartMeasure(Context context, String message, String measureKey) {
        Logger.d(message);
        DexBridge.startMeasureIfSDKEnabled(measureKey);
        return context;
    }

    /**
     * These public helpers call e's implementation directly and bypass this class's overrides, so
     * calling one skips the log, the SDK check and the timing; the enabled branches route through
     * them.
     */
    public void superLoadAd(AdRequest adRequest) {
        super.loadAd(adRequest);
    }

    public void superSetAdEventListener(AdEventListener adEventListener) {
        super.setAdEventListener(adEventListener);
    }

    public AdEventListener superGetAdEventListener() {
        return super.getAdEventListener();
    }

    public VideoController superGetVideoController() {
        return super.getVideoController();
    }

    public void superSetAutoRefreshEnabled(boolean z) {
        super.setAutoRefreshEnabled(z);
    }

    public void superSetAdSize(AdSize adSize) {
        super.setAdSize(adSize);
    }

    public AdSize superGetAdSize() {
        return super.getAdSize();
    }

    public void superSetBlockId(String str) {
        super.setBlockId(str);
    }

    public String superGetBlockId() {
        return super.getBlockId();
    }

    /**
     * destroy's enabled branch calls this; calling it from outside runs e's destroy even when the
     * SDK is disabled, with no log or measurement.
     */
    public void superDestroy() {
        super.destroy();
    }

    public void superPause() {
        super.pause();
    }

    public void superResume() {
        super.resume();
    }

    /**
     * Forwards the flag straight to e with no check, like the other superX helpers.
     */
    public void superShouldOpenLinksInApp(boolean z) {
        super.shouldOpenLinksInApp(z);
    }

    /**
     * Builds a new a_2 on every call, passing this view as the second argument; in the code shown,
     * a() is its only caller and reaches it only when the SDK is enabled.
     */
    protected a_2 createImplementation(Context context, c adViewParams, eb adViewSettings) {
        return new a_2(context, this, adViewParams, adViewSettings);
    }
}
