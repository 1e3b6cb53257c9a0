/*
 * Native ad container view that keeps a "Sponsored" label view and an optional touch listener, and
 * passes the ad value held by its parent class out through two getters. Each entry point logs a
 * SafeDK execution line and checks DexBridge.isSDKEnabled for "com.yandex.mobile.ads". When that
 * check passes, it calls a matching ...Impl method between StartTimeStats startMeasure and
 * stopMeasure; when it fails, it skips the Impl method and returns a fallback or does nothing.
 * Each public constructor delegates to a private twin that calls super, logs and starts timing,
 * and then logs and stops that timing itself. getNativeAd reaches the parent value through
 * getNativeAdUnit, so their two timings nest.
 */
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class NativeAdUnitView extends v {

    /**
     * Label view supplied through setSponsoredView; it stays null until that call runs with the
     * SDK enabled, and getSponsoredView returns it exactly as stored.
     */
    private TextView sponsoredView;

    /**
     * Listener shown every event that reaches onInterceptTouchEvent; null until set, and a null
     * value simply turns the notification off.
     */
    private View.OnTouchListener touchListener;

    public NativeAdUnitView(Context context) {
        // The private constructor runs super and starts the timing; only after it returns can this
        // constructor log and stop the timing, since Java allows no statement before this(...).
        this(context, StartTimeStats.getInstance());
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;-><init>(Landroid/content/Context;)V");
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;-><init>(Landroid/content/Context;)V");
    }

    public NativeAdUnitView(Context context, AttributeSet attrs) {
        // Same two-step timing as the one-argument constructor, used when the view is inflated
        // from XML attributes.
        this(context, attrs, StartTimeStats.getInstance());
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }

    public NativeAdUnitView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, StartTimeStats.getInstance());
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }

    /**
     * @return TextView, that should display "Sponsored" title.
     */
    final TextView getSponsoredView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->a()Landroid/widget/TextView;");
        // When the SDK is disabled, this returns a fresh TextView on the application context
        // instead of the stored field, so callers get a non-null view that is neither attached to
        // this layout nor kept.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
        StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->a()Landroid/widget/TextView;");
        TextView textView = getSponsoredViewImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->a()Landroid/widget/TextView;");
        return textView;} else {return new TextView(SafeDK.getInstance().getApplicationContext());}
    }

    /**
     * @param touchListener OnTouchListener to be placed on ad unit, in order to intercept touch events.
     */
    final void setTouchListener(View.OnTouchListener touchListener) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->a(Landroid/view/View$OnTouchListener;)V");
        // With the SDK disabled, the argument is discarded and onInterceptTouchEvent keeps
        // notifying whatever listener was stored earlier.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
        StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->a(Landroid/view/View$OnTouchListener;)V");
        setTouchListenerImpl(touchListener);
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->a(Landroid/view/View$OnTouchListener;)V");
    }
    }

    /**
     * Sets the "Sponsored" label view.
     *
     * @param sponsoredView TextView.
     */
    public void setSponsoredView(TextView sponsoredView) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->setSponsoredView(Landroid/widget/TextView;)V");
        // With the SDK disabled, the argument is discarded and the field keeps its earlier value,
        // null if none was set.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
        StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->setSponsoredView(Landroid/widget/TextView;)V");
        setSponsoredViewImpl(sponsoredView);
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->setSponsoredView(Landroid/widget/TextView;)V");
    }
    }

    public ah getNativeAdUnit() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/ah;");
        // Enabled: returns the parent's getNativeAd value cast to ah, which throws
        // ClassCastException if it is a non-null object of another type. Disabled: still calls the
        // parent getter, drops its result and returns an empty ah built by DexBridge.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
        StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/ah;");
        ah nativeAdUnit = getNativeAdUnitImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/ah;");
        return nativeAdUnit;} else {super.getNativeAd(); return (ah) DexBridge.generateEmptyObject("Lcom/yandex/mobile/ads/nativeads/ah;");}
    }

    @Override
    public bg getNativeAd() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/bg;");
        // The enabled path runs getNativeAdImpl and then getNativeAdUnit, so this method's timing
        // wraps that inner timing and the result is the same parent value. The disabled path calls
        // the parent getter but returns null, unlike the empty object from getNativeAdUnit.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
        StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/bg;");
        bg nativeAd = getNativeAdImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/bg;");
        return nativeAd;} else {super.getNativeAd(); return null;}
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->onInterceptTouchEvent(Landroid/view/MotionEvent;)Z");
        // Returning false on the disabled path leaves every touch to the child views, and the
        // listener is not called then.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
        StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->onInterceptTouchEvent(Landroid/view/MotionEvent;)Z");
        boolean intercepted = onInterceptTouchEventImpl(ev);
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;->onInterceptTouchEvent(Landroid/view/MotionEvent;)Z");
        return intercepted;} else {super.onInterceptTouchEvent(ev); return false;}

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes no space while the SDK is disabled.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
        // onMeasure must end with a setMeasuredDimension call or the framework throws
        // IllegalStateException, so this branch sets 0 by 0 instead of calling super.
        setMeasuredDimension(0, 0);
    }
    }

    // Starts measuring the constructor when the SDK is enabled.
    private NativeAdUnitView(Context context, StartTimeStats startTimeStats) {
        // super must run first; the StartTimeStats argument gives this constructor a signature
        // distinct from the public one-argument constructor.
        super(context);
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;-><init>(Landroid/content/Context;)V");
        DexBridge.startMeasureIfSDKEnabled("com.yandex.mobile.ads|Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;-><init>(Landroid/content/Context;)V");
    }

    private NativeAdUnitView(Context context, AttributeSet attrs, StartTimeStats startTimeStats) {
        super(context, attrs);
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
        DexBridge.startMeasureIfSDKEnabled("com.yandex.mobile.ads|Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }

    private NativeAdUnitView(Context context, AttributeSet attrs, int defStyleAttr, StartTimeStats startTimeStats) {
        super(context, attrs, defStyleAttr);
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
        DexBridge.startMeasureIfSDKEnabled("com.yandex.mobile.ads|Lcom/yandex/mobile/ads/nativeads/NativeAdUnitView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }

    /**
     * Returns the ah value typed as bg, so ah must be assignable to bg. It goes back through the
     * public getNativeAdUnit and its SDK check rather than straight to getNativeAdUnitImpl.
     */
    public bg getNativeAdImpl() {
        return getNativeAdUnit();
    }

    public void setSponsoredViewImpl(TextView sponsoredView) {
        this.sponsoredView = sponsoredView;
    }

    TextView getSponsoredViewImpl() {
        return sponsoredView;
    }

    public ah getNativeAdUnitImpl() {
        return (ah) super.getNativeAd();
    }

    public boolean onInterceptTouchEventImpl(MotionEvent ev) {
        View.OnTouchListener listener = this.touchListener;
        if (listener != null) {
            // The listener's boolean result is ignored: it only observes the event, and the parent
            // class's onInterceptTouchEvent still decides interception.
            listener.onTouch(this, ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    void setTouchListenerImpl(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

}
