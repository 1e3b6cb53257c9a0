/*
 * Keeps references to the child widgets that make up a native content ad layout (age, body, call
 * to action, domain, feedback, icon, media, sponsored, title and warning) and returns the ad held
 * by the superclass. Every public setter, package getter and ad accessor logs a trace line and
 * checks whether the ads SDK is enabled before doing anything. When it is enabled, the call is
 * timed by a start and stop measurement around a plain field store or read in the matching apply
 * or read method. When it is disabled, setters do nothing, getters return placeholder objects or
 * null, and onMeasure gives the view zero size. Public constructors log, start a measurement
 * before the superclass constructor runs, and stop it once that constructor has finished.
 */
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public final class NativeContentAdView extends v {
    /**
     * Each of these fields is written only through its apply method and read only through its read
     * method, and stays null until a setter runs while the SDK is enabled.
     */
    private TextView ageView;
    private TextView bodyView;
    private Button callToActionView;
    private TextView domainView;
    private Button feedbackView;
    private ImageView iconView;
    private com.yandex.mobile.ads.nativeads.MediaView mediaView;
    private TextView sponsoredView;
    private TextView titleView;
    private TextView warningView;

    /**
     * Hands off to getNativeContentAd, so one getNativeAd call runs two nested measurements, one
     * under each signature key, before reaching the superclass ad.
     */
    public bg readNativeAd() {
        return getNativeContentAd();
    }

    /**
     * The trailing StartTimeStats parameter gives this constructor a signature distinct from the
     * public one taking only a Context, so the public constructor can route through it with
     * this(...) and still run work before super.
     */
    private NativeContentAdView(Context context, StartTimeStats startTimeStats) {
        // Java requires super(...) to be the first statement, so the logging and measurement start
        // happen inside the argument expression, before the superclass constructor body runs.
        super(traceConstructor(context,
                "YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;-><init>(Landroid/content/Context;)V",
                "com.yandex.mobile.ads|Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;-><init>(Landroid/content/Context;)V"));
    }

    /**
     * Same routing as the single-argument form, with the attribute set passed on to the superclass
     * unchanged.
     */
    private NativeContentAdView(Context context, AttributeSet attributeSet, StartTimeStats startTimeStats) {
        super(traceConstructor(context,
                "YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V",
                "com.yandex.mobile.ads|Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V"),
                attributeSet);
    }

    /**
     * Same routing again, with the attribute set and the style value i passed on to the superclass
     * unchanged.
     */
    private NativeContentAdView(Context context, AttributeSet attributeSet, int i, StartTimeStats startTimeStats) {
        super(traceConstructor(context,
                "YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V",
                "com.yandex.mobile.ads|Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V"),
                attributeSet, i);
    }

    // Logs and starts the SafeDK measurement before the superclass constructor runs.
    private static Context traceConstructor(Context context, String logMessage, String measureKey) {
        // Runs during argument evaluation for super(...), so the trace line is written before any
        // superclass constructor work.
        Logger.d(logMessage);
        // The measurement starts only when the SDK is enabled, and its key is the package name
        // joined to the constructor signature with a bar.
        DexBridge.startMeasureIfSDKEnabled(measureKey);
        // Returning the same context lets the whole helper sit inside the super(...) argument
        // list.
        return context;
    }

    // Logs the constructor call before delegating to the measured constructor.
    private static StartTimeStats logAndGetStartTimeStats(String logMessage) {
        // Evaluated as an argument of this(...), so this trace line is written before the private
        // constructor and its own trace line.
        Logger.d(logMessage);
        // The returned instance only fills the extra parameter that picks the private constructor
        // overload.
        return StartTimeStats.getInstance();
    }

    /**
     * The apply methods store the widget with no SDK check or timing; the public setters call them
     * only after the enabled check passes.
     */
    public void applyAgeView(TextView textView) {
        this.ageView = textView;
    }

    public void applyBodyView(TextView textView) {
        this.bodyView = textView;
    }

    public void applyCallToActionView(Button button) {
        this.callToActionView = button;
    }

    public void applyDomainView(TextView textView) {
        this.domainView = textView;
    }

    public void applyFeedbackView(Button button) {
        this.feedbackView = button;
    }

    public void applyIconView(ImageView imageView) {
        this.iconView = imageView;
    }

    public void applyMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    public void applySponsoredView(TextView textView) {
        this.sponsoredView = textView;
    }

    public void applyTitleView(TextView textView) {
        this.titleView = textView;
    }

    public void applyWarningView(TextView textView) {
        this.warningView = textView;
    }

    /**
     * The read methods return the stored field with no SDK check, so they return null for any
     * widget that was never set.
     */
    TextView readAgeView() {
        return ageView;
    }

    TextView readBodyView() {
        return bodyView;
    }

    Button readCallToActionView() {
        return callToActionView;
    }

    TextView readDomainView() {
        return domainView;
    }

    Button readFeedbackView() {
        return feedbackView;
    }

    ImageView readIconView() {
        return iconView;
    }

    MediaView readMediaView() {
        return mediaView;
    }

    TextView readSponsoredView() {
        return sponsoredView;
    }

    TextView readTitleView() {
        return titleView;
    }

    TextView readWarningView() {
        return warningView;
    }

    /**
     * Casts whatever ad the superclass holds to bc; if the superclass holds an ad of another type,
     * the cast throws ClassCastException.
     */
    public bc readNativeContentAd() {
        return (bc) super.getNativeAd();
    }

    /**
     * Order for this constructor: trace log here, then a second trace log and a measurement start
     * in traceConstructor, then the superclass constructor, then the stop below.
     */
    public NativeContentAdView(Context context) {
        this(context, logAndGetStartTimeStats("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;-><init>(Landroid/content/Context;)V"));
        // Reached only after the superclass constructor has returned, so the measured span covers
        // the superclass setup.
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;-><init>(Landroid/content/Context;)V");
    }

    /**
     * Follows the same log, start, superclass constructor, stop order as the single-argument
     * constructor, with the inflation attribute set added.
     */
    public NativeContentAdView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, logAndGetStartTimeStats("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V"));
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }

    /**
     * Follows the same order again, adding the style value i to the arguments passed to the
     * superclass.
     */
    public NativeContentAdView(Context context, AttributeSet attributeSet, int i) {
        this(context, attributeSet, i, logAndGetStartTimeStats("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V"));
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }

    /**
     * When the SDK is disabled, this returns a fresh TextView built on the application context
     * instead of the stored field, so callers get a non-null widget that is not part of this
     * layout.
     */
    final TextView getAgeView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->a()Landroid/widget/TextView;");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            // A new TextView is created on every disabled call, so two calls never return the same
            // instance.
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->a()Landroid/widget/TextView;");
        // When enabled, the result may be null if setAgeView was never called while the SDK was
        // enabled.
        TextView textView = readAgeView();
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->a()Landroid/widget/TextView;");
        return textView;
    }

    /**
     * Same gating as getAgeView: a fresh detached TextView when disabled, the stored body view,
     * possibly null, when enabled.
     */
    final TextView getBodyView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->b()Landroid/widget/TextView;");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->b()Landroid/widget/TextView;");
        TextView textView = readBodyView();
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->b()Landroid/widget/TextView;");
        return textView;
    }

    /**
     * Same gating, but the disabled placeholder is a new Button, matching the declared return
     * type.
     */
    final Button getCallToActionView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->c()Landroid/widget/Button;");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return new Button(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->c()Landroid/widget/Button;");
        Button button = readCallToActionView();
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->c()Landroid/widget/Button;");
        return button;
    }

    final TextView getDomainView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->d()Landroid/widget/TextView;");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->d()Landroid/widget/TextView;");
        TextView textView = readDomainView();
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->d()Landroid/widget/TextView;");
        return textView;
    }

    /**
     * Same Button placeholder pattern as getCallToActionView, here for the stored feedback button.
     */
    final Button getFeedbackView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->e()Landroid/widget/Button;");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return new Button(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->e()Landroid/widget/Button;");
        Button button = readFeedbackView();
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->e()Landroid/widget/Button;");
        return button;
    }

    /**
     * Same gating, with a new ImageView built on the application context as the disabled
     * placeholder.
     */
    final ImageView getIconView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->f()Landroid/widget/ImageView;");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return new ImageView(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->f()Landroid/widget/ImageView;");
        ImageView imageView = readIconView();
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->f()Landroid/widget/ImageView;");
        return imageView;
    }

    /**
     * Unlike the widget getters, the disabled case cannot simply construct a widget here, so
     * DexBridge.generateEmptyObject supplies the placeholder, cast to MediaView.
     */
    final MediaView getMediaView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->g()Lcom/yandex/mobile/ads/nativeads/MediaView;");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return (MediaView) DexBridge.generateEmptyObject("Lcom/yandex/mobile/ads/nativeads/MediaView;");
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->g()Lcom/yandex/mobile/ads/nativeads/MediaView;");
        // When enabled, the result is the stored media view, or null if setMediaView never stored
        // one.
        MediaView mediaView = readMediaView();
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->g()Lcom/yandex/mobile/ads/nativeads/MediaView;");
        return mediaView;
    }

    /**
     * Times the cast read of the superclass ad; the stop call uses the same signature string as
     * the start call.
     */
    public final bc getNativeContentAd() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/bc;");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            // When disabled the superclass getter is still called, but its result is discarded and
            // an empty object from DexBridge is returned instead.
            super.getNativeAd();
            return (bc) DexBridge.generateEmptyObject("Lcom/yandex/mobile/ads/nativeads/bc;");
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/bc;");
        // Goes through readNativeContentAd, so a superclass ad of an unexpected type fails here
        // with ClassCastException.
        bc nativeContentAd = readNativeContentAd();
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/bc;");
        return nativeContentAd;
    }

    /**
     * Same TextView gating as the other text getters, here for the stored sponsored label.
     */
    final TextView getSponsoredView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->h()Landroid/widget/TextView;");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->h()Landroid/widget/TextView;");
        TextView textView = readSponsoredView();
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->h()Landroid/widget/TextView;");
        return textView;
    }

    /**
     * Same TextView gating as the other text getters, here for the stored title.
     */
    final TextView getTitleView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->i()Landroid/widget/TextView;");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->i()Landroid/widget/TextView;");
        TextView textView = readTitleView();
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->i()Landroid/widget/TextView;");
        return textView;
    }

    /**
     * Overrides the superclass accessor, so superclass code calling getNativeAd on this view also
     * passes through this gate.
     */
    @Override
    public final bg getNativeAd() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/bg;");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            // The superclass getter still runs when disabled, but this override then returns null
            // rather than a placeholder, unlike getNativeContentAd.
            super.getNativeAd();
            return null;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/bg;");
        // Starts a second, nested measurement through readNativeAd and getNativeContentAd before
        // the outer stop call below runs.
        bg nativeAd = readNativeAd();
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/bg;");
        return nativeAd;
    }

    /**
     * Same TextView gating as the other text getters, here for the stored warning text.
     */
    final TextView getWarningView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->j()Landroid/widget/TextView;");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->j()Landroid/widget/TextView;");
        TextView textView = readWarningView();
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->j()Landroid/widget/TextView;");
        return textView;
    }

    @Override
    protected void onMeasure(int i, int i2) {
        // No trace log is written here, only the enabled check.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            // Android requires onMeasure to call setMeasuredDimension; setting 0 by 0 satisfies
            // that and makes the view take no space, whatever the width and height specs i and i2
            // request.
            setMeasuredDimension(0, 0);
        } else {
            // When enabled, the superclass handles the width and height specs i and i2 unchanged.
            super.onMeasure(i, i2);
        }
    }

    /**
     * When disabled, the call returns before storing, so the field keeps its earlier value, which
     * is null if nothing was stored while enabled.
     */
    public final void setAgeView(TextView textView) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setAgeView(Landroid/widget/TextView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setAgeView(Landroid/widget/TextView;)V");
        // The store happens between start and stop, so the measured span covers only the
        // assignment.
        applyAgeView(textView);
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setAgeView(Landroid/widget/TextView;)V");
    }

    /**
     * Same pattern as setAgeView: no store when disabled, a timed store through applyBodyView when
     * enabled.
     */
    public final void setBodyView(TextView textView) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setBodyView(Landroid/widget/TextView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setBodyView(Landroid/widget/TextView;)V");
        applyBodyView(textView);
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setBodyView(Landroid/widget/TextView;)V");
    }

    /**
     * Same pattern, storing the call to action button through applyCallToActionView.
     */
    public final void setCallToActionView(Button button) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setCallToActionView(Landroid/widget/Button;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setCallToActionView(Landroid/widget/Button;)V");
        applyCallToActionView(button);
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setCallToActionView(Landroid/widget/Button;)V");
    }

    /**
     * Same pattern, storing the domain text view through applyDomainView.
     */
    public final void setDomainView(TextView textView) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setDomainView(Landroid/widget/TextView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setDomainView(Landroid/widget/TextView;)V");
        applyDomainView(textView);
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setDomainView(Landroid/widget/TextView;)V");
    }

    /**
     * Same pattern, storing the feedback button through applyFeedbackView.
     */
    public final void setFeedbackView(Button button) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setFeedbackView(Landroid/widget/Button;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setFeedbackView(Landroid/widget/Button;)V");
        applyFeedbackView(button);
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setFeedbackView(Landroid/widget/Button;)V");
    }

    /**
     * Same pattern, storing the icon image view through applyIconView.
     */
    public final void setIconView(ImageView imageView) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setIconView(Landroid/widget/ImageView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setIconView(Landroid/widget/ImageView;)V");
        applyIconView(imageView);
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setIconView(Landroid/widget/ImageView;)V");
    }

    /**
     * Same pattern, storing the media view through applyMediaView; while disabled, getMediaView
     * returns the DexBridge placeholder instead of this value.
     */
    public final void setMediaView(MediaView mediaView) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setMediaView(Lcom/yandex/mobile/ads/nativeads/MediaView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setMediaView(Lcom/yandex/mobile/ads/nativeads/MediaView;)V");
        applyMediaView(mediaView);
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setMediaView(Lcom/yandex/mobile/ads/nativeads/MediaView;)V");
    }

    /**
     * Same pattern, storing the sponsored text view through applySponsoredView.
     */
    public final void setSponsoredView(TextView textView) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setSponsoredView(Landroid/widget/TextView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setSponsoredView(Landroid/widget/TextView;)V");
        applySponsoredView(textView);
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setSponsoredView(Landroid/widget/TextView;)V");
    }

    /**
     * Same pattern, storing the title text view through applyTitleView.
     */
    public final void setTitleView(TextView textView) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setTitleView(Landroid/widget/TextView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setTitleView(Landroid/widget/TextView;)V");
        applyTitleView(textView);
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setTitleView(Landroid/widget/TextView;)V");
    }

    /**
     * Same pattern, storing the warning text view through applyWarningView; getWarningView returns
     * this value only while the SDK is enabled.
     */
    public final void setWarningView(TextView textView) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setWarningView(Landroid/widget/TextView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats startTimeStats = StartTimeStats.getInstance();
        startTimeStats.startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setWarningView(Landroid/widget/TextView;)V");
        applyWarningView(textView);
        startTimeStats.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeContentAdView;->setWarningView(Landroid/widget/TextView;)V");
    }
}
