/*
 * Native image ad container, typed on bh through its parent, that stores a feedback Button and a
 * MediaView set by the app. Setters and getters follow one pattern: log a SafeDK execution line,
 * check DexBridge.isSDKEnabled for "com.yandex.mobile.ads", and when enabled call the matching
 * ...Impl method between StartTimeStats startMeasure and stopMeasure. When disabled, setters drop
 * their argument and getters return a placeholder instead of the stored view. Public constructors
 * delegate to private twins that call super, log and start timing, and the public constructor then
 * logs and stops that timing.
 */
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class NativeImageAdView extends v<bh> {

    /**
     * Null until setFeedbackView runs while the SDK is enabled; getFeedbackView returns it as
     * stored only on the enabled path.
     */
    private Button feedbackView;

    /**
     * Null until setMediaView runs while the SDK is enabled.
     */
    private MediaView mediaView;

    public NativeImageAdView(Context context) {
        // The private twin starts the timing after super; this constructor can stop it only once
        // that call returns, because nothing may precede this(...).
        this(context, StartTimeStats.getInstance());
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;-><init>(Landroid/content/Context;)V");
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;-><init>(Landroid/content/Context;)V");
    }

    public NativeImageAdView(Context context, AttributeSet attrs) {
        this(context, attrs, StartTimeStats.getInstance());
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }

    public NativeImageAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, StartTimeStats.getInstance());
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }

    /**
     * @return Button, that should display ad's feedback.
     */
    final Button getFeedbackView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;->a()Landroid/widget/Button;");
        // Disabled: returns a new Button on the application context rather than the stored field,
        // so callers get a non-null view that is not part of this layout.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
        StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;->a()Landroid/widget/Button;");
        Button button = getFeedbackViewImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;->a()Landroid/widget/Button;");
        return button;} else {return new Button(SafeDK.getInstance().getApplicationContext());}
    }

    /**
     * @return View, that should display ad's media content.
     */
    final MediaView getMediaView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;->b()Lcom/yandex/mobile/ads/nativeads/MediaView;");
        // Disabled: returns an empty MediaView produced by DexBridge instead of the stored one,
        // and the field is left untouched.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
        StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;->b()Lcom/yandex/mobile/ads/nativeads/MediaView;");
        MediaView mediaView = getMediaViewImpl();
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;->b()Lcom/yandex/mobile/ads/nativeads/MediaView;");
        return mediaView;} else {return (MediaView) DexBridge.generateEmptyObject("Lcom/yandex/mobile/ads/nativeads/MediaView;");}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes no space while the SDK is disabled.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
        // A measured size must still be set, or the framework throws IllegalStateException.
        setMeasuredDimension(0, 0);
    }
    }

    public void setFeedbackView(Button feedbackView) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;->setFeedbackView(Landroid/widget/Button;)V");
        // Disabled: the button is discarded and the field keeps its previous value.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
        StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;->setFeedbackView(Landroid/widget/Button;)V");
        setFeedbackViewImpl(feedbackView);
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;->setFeedbackView(Landroid/widget/Button;)V");
    }
    }

    public void setMediaView(MediaView mediaView) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;->setMediaView(Lcom/yandex/mobile/ads/nativeads/MediaView;)V");
        // Disabled: the media view is discarded and the field keeps its previous value.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
        StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;->setMediaView(Lcom/yandex/mobile/ads/nativeads/MediaView;)V");
        setMediaViewImpl(mediaView);
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;->setMediaView(Lcom/yandex/mobile/ads/nativeads/MediaView;)V");
    }
    }

    // Starts measuring the constructor when the SDK is enabled.
    private NativeImageAdView(Context context, AttributeSet attrs, int defStyleAttr, StartTimeStats startTimeStats) {
        // super runs first, as Java requires; the StartTimeStats argument makes this overload
        // distinct from the public three-argument constructor.
        super(context, attrs, defStyleAttr);
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
        DexBridge.startMeasureIfSDKEnabled("com.yandex.mobile.ads|Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }

    private NativeImageAdView(Context context, AttributeSet attrs, StartTimeStats startTimeStats) {
        super(context, attrs);
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
        DexBridge.startMeasureIfSDKEnabled("com.yandex.mobile.ads|Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }

    private NativeImageAdView(Context context, StartTimeStats startTimeStats) {
        super(context);
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;-><init>(Landroid/content/Context;)V");
        DexBridge.startMeasureIfSDKEnabled("com.yandex.mobile.ads|Lcom/yandex/mobile/ads/nativeads/NativeImageAdView;-><init>(Landroid/content/Context;)V");
    }

    /**
     * The Impl methods skip logging, timing and the SDK check, so calling them directly bypasses
     * the disabled-SDK handling of the public methods.
     */
    public void setMediaViewImpl(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    public void setFeedbackViewImpl(Button feedbackView) {
        this.feedbackView = feedbackView;
    }

    /**
     * Returns the field as stored, which is null if setMediaView never ran with the SDK enabled.
     */
    MediaView getMediaViewImpl() {
        return mediaView;
    }

    Button getFeedbackViewImpl() {
        return feedbackView;
    }

}
