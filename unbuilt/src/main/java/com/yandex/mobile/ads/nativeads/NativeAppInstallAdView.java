/*
 * Stores one reference per ad element view (title, body, icon, media, rating and so on), each read
 * and written through a pair of accessors. The plain ...Internal accessor touches the field
 * directly. Its final wrapper logs the call, checks DexBridge.isSDKEnabled for the ads package
 * key, opens a StartTimeStats measurement, calls the internal accessor and closes the measurement.
 * When the gate is off, the setters return without storing, most getters return a fresh
 * placeholder instead of the stored field, getNativeAd returns null, and onMeasure reports a zero
 * size. The constructors pass through private overloads, so logging and measurement start before
 * the superclass constructor and stop after it returns.
 */
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.safedk.android.SafeDK;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 * The class is final and every wrapper is final, so a subclass cannot override the gated
 * accessors. The ad object itself is read from the superclass through super.getNativeAd().
 */
public final class NativeAppInstallAdView extends v {
    /**
     * Each view field starts null and changes only through its set...Internal method. A getter
     * therefore returns null for any slot that was never stored while the gate was on, or that was
     * stored only through a gated setter while the gate was off.
     */
    private TextView bodyView;

    private Button callToActionView;

    private MediaView mediaView;

    private TextView ageView;

    private TextView domainView;

    private Button feedbackView;

    private TextView priceView;

    /**
     * Declared as View, so the Rating bound that setRatingView enforces is not kept in the field's
     * type; code reading it back needs a cast to use it as a Rating.
     */
    private View ratingView;

    private ImageView iconView;

    private TextView reviewCountView;

    private TextView sponsoredView;

    private TextView titleView;

    private TextView warningView;

    // Logging and measuring must happen before the superclass constructor runs,
    // so it is done in static helpers evaluated as constructor arguments.
    private static StartTimeStats logConstructorCall(String message) {
        // Logs the constructor entry and returns the StartTimeStats singleton, so the call can
        // appear as an argument inside this(...). The returned instance becomes the private
        // constructors' trailing parameter.
        Logger.d(message);
        return StartTimeStats.getInstance();
    }

    /**
     * Returns context unchanged, so the superclass receives exactly the Context the caller passed.
     * Logging and DexBridge.startMeasureIfSDKEnabled happen as side effects of evaluating the
     * super(...) argument.
     */
    private static Context startConstructorMeasure(Context context, String message, String measureKey) {
        Logger.d(message);
        DexBridge.startMeasureIfSDKEnabled(measureKey);
        return context;
    }

    /**
     * The trailing StartTimeStats parameter gives this constructor a signature distinct from the
     * public Context-only one, so the public constructor can delegate here without calling itself.
     */
    private NativeAppInstallAdView(Context context, StartTimeStats stats) {
        super(startConstructorMeasure(context,
                "YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;-><init>(Landroid/content/Context;)V",
                "com.yandex.mobile.ads|Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;-><init>(Landroid/content/Context;)V"));
    }

    /**
     * attrs is forwarded untouched after the measured context. The message and key strings differ
     * from the other overloads only in the constructor signature, so each overload logs and
     * measures under its own key.
     */
    private NativeAppInstallAdView(Context context, AttributeSet attrs, StartTimeStats stats) {
        super(startConstructorMeasure(context,
                "YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V",
                "com.yandex.mobile.ads|Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V"),
                attrs);
    }

    /**
     * Same pattern with defStyleAttr also forwarded to the superclass. The extra StartTimeStats
     * parameter again separates this overload from the public three-argument constructor.
     */
    private NativeAppInstallAdView(Context context, AttributeSet attrs, int defStyleAttr, StartTimeStats stats) {
        super(startConstructorMeasure(context,
                "YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V",
                "com.yandex.mobile.ads|Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V"),
                attrs, defStyleAttr);
    }

    /**
     * Call order for new NativeAppInstallAdView(ctx): logConstructorCall logs, then the private
     * overload runs startConstructorMeasure, which logs again and starts the measurement. The
     * superclass constructor then runs, and only after that does the stopMeasure below close the
     * measurement, so the timed span covers superclass construction.
     */
    public NativeAppInstallAdView(Context context) {
        this(context, logConstructorCall("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;-><init>(Landroid/content/Context;)V"));
        // Runs only after this(...) returns normally. If the superclass constructor throws, this
        // line is never reached and the measurement opened in the private constructor is not
        // stopped.
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;-><init>(Landroid/content/Context;)V");
    }

    /**
     * This is the overload Android's layout inflater calls when the view is declared in XML, so
     * inflated instances take this logged and measured path.
     */
    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        this(context, attrs, logConstructorCall("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V"));
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;)V");
    }

    /**
     * Used when a caller supplies a default style attribute. The measurement is closed under the
     * three-argument signature that matches the key its private overload started.
     */
    public NativeAppInstallAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, logConstructorCall("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V"));
        StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;-><init>(Landroid/content/Context;Landroid/util/AttributeSet;I)V");
    }

    /**
     * When the gate is off the view measures as 0x0, so a parent gives it no space. The else
     * branch must still call setMeasuredDimension, because Android throws IllegalStateException
     * when onMeasure returns without setting a measured size.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    /**
     * Ungated, untimed read of the field. It returns whatever setWarningView or
     * setWarningViewInternal last stored, or null if neither did.
     */
    TextView getWarningViewInternal() {
        return warningView;
    }

    /**
     * @return View Object that displays a warning label.
     */
    final TextView getWarningView() {
        // Logging happens before the gate check, so calls made while the gate is off are logged
        // too.
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->m()Landroid/widget/TextView;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            // The start and stop pair brackets only the internal getter, so each enabled call
            // records one short span under this method's key.
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->m()Landroid/widget/TextView;");
            TextView view = getWarningViewInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->m()Landroid/widget/TextView;");
            return view;
        } else {
            // The disabled path builds a new TextView on each call. It is not attached to this
            // view or kept in warningView, so text set on it is never shown, and two calls return
            // different objects.
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
    }

    /**
     * Plain field access, also reachable from code in the same package without the gate.
     */
    TextView getBodyViewInternal() {
        return bodyView;
    }

    /**
     * @return View Object that displays short description of an app.
     */
    final TextView getBodyView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->b()Landroid/widget/TextView;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->b()Landroid/widget/TextView;");
            // This can be null if no body view was stored while the gate was on; only the disabled
            // branch guarantees a non-null result.
            TextView view = getBodyViewInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->b()Landroid/widget/TextView;");
            return view;
        } else {
            // The fallback is built on the application context from SafeDK.getInstance() rather
            // than on this view's context, so the hosting activity's theme does not apply to it.
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
    }

    /**
     * Returns the stored Button directly; no listener or state is added on the way out.
     */
    Button getCallToActionViewInternal() {
        return callToActionView;
    }

    /**
     * @return View Object that displays the call to action button.
     */
    final Button getCallToActionView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->c()Landroid/widget/Button;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->c()Landroid/widget/Button;");
            Button button = getCallToActionViewInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->c()Landroid/widget/Button;");
            return button;
        } else {
            // The fallback type matches the declared return type, so callers that invoke Button
            // methods get a usable, if detached, object when the gate is off.
            return new Button(SafeDK.getInstance().getApplicationContext());
        }
    }

    /**
     * Reads ageView with no logging, which keeps the timed span in getAgeView limited to this
     * field read.
     */
    TextView getAgeViewInternal() {
        return ageView;
    }

    /**
     * @return View Object that displays user's age restrictions.
     */
    final TextView getAgeView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->a()Landroid/widget/TextView;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->a()Landroid/widget/TextView;");
            // The stored reference is returned as is, including null when setAgeView ran only
            // while the gate was off.
            TextView view = getAgeViewInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->a()Landroid/widget/TextView;");
            return view;
        } else {
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
    }

    /**
     * Ungated read. It is the only path that returns the real domain view regardless of the gate
     * state.
     */
    TextView getDomainViewInternal() {
        return domainView;
    }

    /**
     * @return View Object that displays the app's domain.
     */
    final TextView getDomainView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->d()Landroid/widget/TextView;");
        // The gate is checked on every call rather than once per instance, so the same view can
        // switch between returning the stored field and a placeholder as the gate changes.
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->d()Landroid/widget/TextView;");
            TextView view = getDomainViewInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->d()Landroid/widget/TextView;");
            return view;
        } else {
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
    }

    /**
     * Returns feedbackView as stored, with no null check.
     */
    Button getFeedbackViewInternal() {
        return feedbackView;
    }

    /**
     * @return View Object that displays advertisement feedback functionality.
     */
    final Button getFeedbackView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->e()Landroid/widget/Button;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->e()Landroid/widget/Button;");
            // With the gate on, this is the same object last passed to setFeedbackView or
            // setFeedbackViewInternal.
            Button button = getFeedbackViewInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->e()Landroid/widget/Button;");
            return button;
        } else {
            // The placeholder Button has no text or listener, and clicks on it reach nothing in
            // this class.
            return new Button(SafeDK.getInstance().getApplicationContext());
        }
    }

    /**
     * Plain read of iconView with no fallback, unlike getIconView.
     */
    ImageView getIconViewInternal() {
        return iconView;
    }

    /**
     * @return View Object that displays application icon.
     */
    final ImageView getIconView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->f()Landroid/widget/ImageView;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->f()Landroid/widget/ImageView;");
            ImageView view = getIconViewInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->f()Landroid/widget/ImageView;");
            return view;
        } else {
            // The fallback is an empty ImageView with no drawable, created anew on each disabled
            // call.
            return new ImageView(SafeDK.getInstance().getApplicationContext());
        }
    }

    /**
     * Returns the stored MediaView, which can be null.
     */
    MediaView getMediaViewInternal() {
        return mediaView;
    }

    /**
     * @return View Object that displays main image or "cover".
     */
    final MediaView getMediaView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->g()Lcom/yandex/mobile/ads/nativeads/MediaView;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->g()Lcom/yandex/mobile/ads/nativeads/MediaView;");
            // The result comes straight from the field; this method neither creates nor copies a
            // MediaView.
            MediaView view = getMediaViewInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->g()Lcom/yandex/mobile/ads/nativeads/MediaView;");
            return view;
        } else {
            // No MediaView is constructed here. DexBridge.generateEmptyObject is asked for an
            // instance by type descriptor, and the cast throws ClassCastException if it returns
            // another type, while null passes through unchanged.
            return (MediaView) DexBridge.generateEmptyObject("Lcom/yandex/mobile/ads/nativeads/MediaView;");
        }
    }

    /**
     * Ungated read of priceView.
     */
    TextView getPriceViewInternal() {
        return priceView;
    }

    /**
     * @return View Object that displays price label.
     */
    final TextView getPriceView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->h()Landroid/widget/TextView;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->h()Landroid/widget/TextView;");
            TextView view = getPriceViewInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->h()Landroid/widget/TextView;");
            return view;
        } else {
            // Each disabled call yields a separate empty TextView; holding on to it does not
            // connect it to priceView.
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
    }

    /**
     * Returns the rating view as a plain View, without its Rating type.
     */
    View getRatingViewInternal() {
        return ratingView;
    }

    /**
     * @return View Object that displays rating.
     */
    final View getRatingView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->i()Landroid/view/View;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->i()Landroid/view/View;");
            // The result is typed View even though setRatingView required a Rating, so callers
            // need a cast to use the Rating side.
            View view = getRatingViewInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->i()Landroid/view/View;");
            return view;
        } else {
            // The fallback is a bare View. It does not implement Rating, so casting the disabled
            // result to Rating throws ClassCastException.
            return new View(SafeDK.getInstance().getApplicationContext());
        }
    }

    /**
     * Plain read of reviewCountView.
     */
    TextView getReviewCountViewInternal() {
        return reviewCountView;
    }

    /**
     * @return View Object that displays a number of reviews.
     */
    final TextView getReviewCountView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->j()Landroid/widget/TextView;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->j()Landroid/widget/TextView;");
            // This can be null if no review count view was stored while the gate was on.
            TextView view = getReviewCountViewInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->j()Landroid/widget/TextView;");
            return view;
        } else {
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
    }

    /**
     * Ungated read of sponsoredView.
     */
    TextView getSponsoredViewInternal() {
        return sponsoredView;
    }

    /**
     * @return View Object that displays sponsored label.
     */
    final TextView getSponsoredView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->k()Landroid/widget/TextView;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->k()Landroid/widget/TextView;");
            // Returns the reference last stored by either setSponsoredView or
            // setSponsoredViewInternal.
            TextView view = getSponsoredViewInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->k()Landroid/widget/TextView;");
            return view;
        } else {
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
    }

    /**
     * Plain read of titleView.
     */
    TextView getTitleViewInternal() {
        return titleView;
    }

    /**
     * @return View Object that displays application name.
     */
    final TextView getTitleView() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->l()Landroid/widget/TextView;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->l()Landroid/widget/TextView;");
            // With the gate on, the result is the latest title view stored; earlier ones are not
            // kept.
            TextView view = getTitleViewInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->l()Landroid/widget/TextView;");
            return view;
        } else {
            return new TextView(SafeDK.getInstance().getApplicationContext());
        }
    }

    /**
     * Delegates to the gated getNativeAppInstallAd rather than to its internal variant. Each
     * enabled getNativeAd call therefore logs twice, checks the gate twice and nests one
     * measurement inside another.
     */
    public bg getNativeAdInternal() {
        return getNativeAppInstallAd();
    }

    /**
     * Overrides the superclass accessor. When the gate is off it still calls super.getNativeAd(),
     * discards the result and returns null, so callers of this override must handle null.
     */
    @Override
    public final bg getNativeAd() {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/bg;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/bg;");
            // Goes through getNativeAdInternal and then the gated getNativeAppInstallAd, so the
            // inner span is recorded while this method's span is still open.
            bg nativeAd = getNativeAdInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/bg;");
            return nativeAd;
        } else {
            super.getNativeAd();
            return null;
        }
    }

    /**
     * Casts the superclass's ad to aw. A bound ad of any other type raises ClassCastException
     * here, and null passes through unchanged.
     */
    public aw getNativeAppInstallAdInternal() {
        return (aw) super.getNativeAd();
    }

    /**
     * @return The bound native app install ad.
     */
    public final aw getNativeAppInstallAd() {
        // Its log message and measure key name the method getNativeAd with return type aw, which
        // keeps them distinct from the override's key, whose return type is bg.
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/aw;");
        if (DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.yandex.mobile.ads",
                    "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/aw;");
            aw appInstallAd = getNativeAppInstallAdInternal();
            instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->getNativeAd()Lcom/yandex/mobile/ads/nativeads/aw;");
            return appInstallAd;
        } else {
            // Unlike getNativeAd, the disabled path still invokes the superclass getter but
            // returns a generated empty aw instead of null.
            super.getNativeAd();
            return (aw) DexBridge.generateEmptyObject("Lcom/yandex/mobile/ads/nativeads/aw;");
        }
    }

    /**
     * Public and ungated: unlike setSponsoredView, it stores the view even when the gate is off,
     * and passing null clears the slot.
     */
    public void setSponsoredViewInternal(TextView advertiser) {
        sponsoredView = advertiser;
    }

    /**
     * Set internal View Object that displays {@link #getSponsoredView()} label.
     * @param advertiser Advertiser content view.
     */
    public final void setSponsoredView(TextView advertiser) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setSponsoredView(Landroid/widget/TextView;)V");
        // With the gate off the call does nothing: the previous view, or null, stays in place and
        // nothing is measured.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setSponsoredView(Landroid/widget/TextView;)V");
        setSponsoredViewInternal(advertiser);
        instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setSponsoredView(Landroid/widget/TextView;)V");
    }

    /**
     * Overwrites iconView unconditionally; there is no check that the new view differs from the
     * old one.
     */
    public void setIconViewInternal(ImageView icon) {
        iconView = icon;
    }

    /**
     * Set internal View Object that displays {@link #getIconView()}.
     * @param icon Icon content view.
     */
    public final void setIconView(ImageView icon) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setIconView(Landroid/widget/ImageView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setIconView(Landroid/widget/ImageView;)V");
        // Only the reference is stored. Nothing here adds the ImageView to the view hierarchy or
        // loads an image into it.
        setIconViewInternal(icon);
        instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setIconView(Landroid/widget/ImageView;)V");
    }

    /**
     * this. is needed because the parameter shadows the field of the same name.
     */
    public void setMediaViewInternal(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    /**
     * Set internal View Object that displays {@link #getMediaView()}.
     * @param mediaView Main content view.
     */
    public final void setMediaView(final MediaView mediaView) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setMediaView(Lcom/yandex/mobile/ads/nativeads/MediaView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setMediaView(Lcom/yandex/mobile/ads/nativeads/MediaView;)V");
        // Passing null stores null, after which getMediaView returns null while the gate stays on.
        setMediaViewInternal(mediaView);
        instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setMediaView(Lcom/yandex/mobile/ads/nativeads/MediaView;)V");
    }

    /**
     * Assignment only, with no logging or gate check.
     */
    public void setTitleViewInternal(TextView title) {
        titleView = title;
    }

    /**
     * Set internal View Object that displays {@link #getTitleView()}.
     * @param title Title content view.
     */
    public final void setTitleView(TextView title) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setTitleView(Landroid/widget/TextView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setTitleView(Landroid/widget/TextView;)V");
        // Replacing the title view keeps no link to the old one; getTitleView returns only the
        // latest stored view.
        setTitleViewInternal(title);
        instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setTitleView(Landroid/widget/TextView;)V");
    }

    /**
     * Stores the domain view even when the gate is off, which setDomainView would not.
     */
    public void setDomainViewInternal(TextView domain) {
        domainView = domain;
    }

    /**
     * Set internal View Object that displays {@link #getDomainView()}.
     * @param domain Domain view.
     */
    public final void setDomainView(TextView domain) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setDomainView(Landroid/widget/TextView;)V");
        // A domain view passed while the gate is off is dropped, not queued, so it must be set
        // again after the gate turns on.
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setDomainView(Landroid/widget/TextView;)V");
        setDomainViewInternal(domain);
        instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setDomainView(Landroid/widget/TextView;)V");
    }

    /**
     * Ungated write to bodyView.
     */
    public void setBodyViewInternal(TextView body) {
        bodyView = body;
    }

    /**
     * Set internal View Object that displays {@link #getBodyView()}.
     * @param body Body content view.
     */
    public final void setBodyView(TextView body) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setBodyView(Landroid/widget/TextView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setBodyView(Landroid/widget/TextView;)V");
        // The measurement wraps a single field assignment, so the recorded span covers only this
        // setter's own work.
        setBodyViewInternal(body);
        instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setBodyView(Landroid/widget/TextView;)V");
    }

    /**
     * Stores the age view directly and accepts null.
     */
    public void setAgeViewInternal(TextView age) {
        ageView = age;
    }

    /**
     * Set internal View Object that displays {@link #getAgeView()}.
     * @param age Age content view.
     */
    public final void setAgeView(TextView age) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setAgeView(Landroid/widget/TextView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setAgeView(Landroid/widget/TextView;)V");
        // Gate on: ageView now holds the argument, and getAgeView returns this same object.
        setAgeViewInternal(age);
        instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setAgeView(Landroid/widget/TextView;)V");
    }

    /**
     * Ungated write to priceView.
     */
    public void setPriceViewInternal(TextView price) {
        priceView = price;
    }

    /**
     * Set internal View Object that displays {@link #getPriceView()}.
     * @param price Price content view.
     */
    public final void setPriceView(TextView price) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setPriceView(Landroid/widget/TextView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setPriceView(Landroid/widget/TextView;)V");
        // The price view's content is not touched here; only the reference is kept for
        // getPriceView.
        setPriceViewInternal(price);
        instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setPriceView(Landroid/widget/TextView;)V");
    }

    /**
     * Stores the button reference directly, without adding any listener.
     */
    public void setCallToActionViewInternal(Button callToAction) {
        callToActionView = callToAction;
    }

    /**
     * Set internal View Object that displays {@link #getCallToActionView()}.
     * @param callToAction Action content view.
     */
    public final void setCallToActionView(Button callToAction) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setCallToActionView(Landroid/widget/Button;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setCallToActionView(Landroid/widget/Button;)V");
        // Storing the button does not attach a click listener or change its text here.
        setCallToActionViewInternal(callToAction);
        instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setCallToActionView(Landroid/widget/Button;)V");
    }

    /**
     * Ungated write to feedbackView.
     */
    public void setFeedbackViewInternal(Button feedback) {
        feedbackView = feedback;
    }

    /**
     * Set internal View Object that displays {@link #getFeedbackView()}.
     * @param feedback Feedback content view.
     */
    public final void setFeedbackView(Button feedback) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setFeedbackView(Landroid/widget/Button;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setFeedbackView(Landroid/widget/Button;)V");
        // A null argument clears feedbackView, so getFeedbackView returns null afterwards while
        // the gate is on.
        setFeedbackViewInternal(feedback);
        instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setFeedbackView(Landroid/widget/Button;)V");
    }

    /**
     * Ungated write to reviewCountView.
     */
    public void setReviewCountViewInternal(TextView reviewCount) {
        reviewCountView = reviewCount;
    }

    /**
     * Set internal View Object that displays {@link #getReviewCountView()}.
     * @param reviewCount Review count content view.
     */
    public final void setReviewCountView(TextView reviewCount) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setReviewCountView(Landroid/widget/TextView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setReviewCountView(Landroid/widget/TextView;)V");
        // Gate on: reviewCountView is replaced by the argument, whatever it held before.
        setReviewCountViewInternal(reviewCount);
        instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setReviewCountView(Landroid/widget/TextView;)V");
    }

    /**
     * The intersection bound T extends View & Rating is checked only at compile time; the field
     * keeps the value as View.
     */
    public <T extends View & Rating> void setRatingViewInternal(T ratingView) {
        this.ratingView = ratingView;
    }

    /**
     * Set internal View Object that displays {@link #getRatingView()}.
     * @param ratingView Rating content view.
     */
    public final <T extends View & Rating> void setRatingView(final T ratingView) {
        // The log message and measure key name the parameter type View because View, the first
        // bound of T, is its erasure.
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setRatingView(Landroid/view/View;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setRatingView(Landroid/view/View;)V");
        // Passes the bounded value on unchanged, so the Rating requirement is enforced at the
        // caller's compile time, not here.
        setRatingViewInternal(ratingView);
        instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setRatingView(Landroid/view/View;)V");
    }

    /**
     * Ungated write to warningView, visible afterwards through getWarningViewInternal even while
     * the gate is off.
     */
    public void setWarningViewInternal(TextView warning) {
        warningView = warning;
    }

    /**
     * Set internal View Object that displays {@link #getWarningView()}.
     * @param warning Warning content view.
     */
    public final void setWarningView(TextView warning) {
        Logger.d("YandexMobileAds|SafeDK: Execution> Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setWarningView(Landroid/widget/TextView;)V");
        if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.yandex.mobile.ads",
                "Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setWarningView(Landroid/widget/TextView;)V");
        // The stored warning view is returned by getWarningView only while the gate is on; with
        // the gate off that getter returns a placeholder instead.
        setWarningViewInternal(warning);
        instance.stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAppInstallAdView;->setWarningView(Landroid/widget/TextView;)V");
    }
}
