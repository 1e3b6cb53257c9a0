/*
 * Turns native ads of type ympa into Yandex NativeAdView containers for the MoPub native ad
 * pipeline. createAdView inflates the layout chosen by the YandexViewBinder and wraps it in a
 * NativeAdView tagged with a fixed id. renderAdView accepts only views carrying that id, and it
 * reuses or creates a ympd holder cached per view. It then feeds thirteen holder values into a
 * NativeAdViewBinder.Builder chain and binds the ad through it. Each builder, setId and
 * bindNativeAd call goes through a static wrapper that logs, checks DexBridge.isSDKEnabled for the
 * Yandex package, and times the call with StartTimeStats; when the check fails the wrapper returns
 * null or does nothing.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mopub.common.logging.MoPubLog;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

import java.util.WeakHashMap;

/**
 * The same binder supplies the layout inflated in createAdView and is handed to every new ympd
 * built in renderAdView. The only state that changes after construction is the view-to-holder
 * cache.
 */
public class YandexNativeAdRenderer implements MoPubAdRenderer<ympa> {
  private final YandexViewBinder binder;
  /**
   * Keys are held weakly, so an entry can be dropped once its view is otherwise unreachable. A
   * view rendered a second time reuses the holder made on its first render instead of building a
   * new one.
   */
  private final WeakHashMap<View, ympd> viewHolders;
  private final ympe helper;

  /**
   * Nothing is inflated or bound here. The binder is first used when createAdView calls
   * binder.a().
   */
  public YandexNativeAdRenderer(YandexViewBinder binder) {
    this.binder = binder;
    this.viewHolders = new WeakHashMap();
    this.helper = new ympe();
  }

  public View createAdView(Context context, ViewGroup parent) {
    // The parent is passed only so the inflated root gets its layout parameters; attachToRoot is
    // false, so the content is not added to parent and can be placed inside the NativeAdView
    // below.
    View contentView = LayoutInflater.from(context).inflate(this.binder.a(), parent, false);
    // The container is created directly, without a wrapper, so it exists even when the SDK check
    // fails; only the id assignment that follows depends on that check.
    NativeAdView adView = new NativeAdView(context);
    // id that marks views created by this renderer
    safedk_NativeAdView_setId_f9c6687b8ba424460b0c6222a91c9cd3(adView, 2415);
    // The content is added only when inflation produced a view; otherwise an empty NativeAdView is
    // returned.
    if(contentView != null) {
      adView.addView(contentView);
    }

    // Returns the NativeAdView wrapper, not the inflated content. renderAdView only works with
    // views that are this wrapper type and carry the id set above.
    return adView;
  }

  @Override
  public void renderAdView(View view, ympa ad) {
    // Both tests must pass. A view from another renderer fails them, and so does one whose setId
    // wrapper skipped the call because the SDK was disabled. In either case the method returns
    // without binding anything and without changing visibility.
    if(view instanceof NativeAdView && view.getId() == 2415) {
      NativeAdView adView = (NativeAdView)view;
      ympd viewHolder = this.viewHolders.get(adView);
      // The first render of a given view builds the holder from the view and binder and caches it.
      // Later renders of the same view take the cached holder.
      if(viewHolder == null) {
        viewHolder = new ympd(adView, this.binder);
        this.viewHolders.put(adView, viewHolder);
      }

      NativeGenericAd nativeGenericAd = ad.a();
      // Reads inside out: the innermost call creates a builder for adView, and each setter passes
      // the builder on. The holder values go in this order: a to age, b to body, c to call to
      // action, d to domain, e to favicon, f to icon, g to media, h to price, i to rating, j to
      // review count, k to sponsored, l to title and m to warning. build is applied last. If the
      // SDK check fails, the first wrapper returns null and every later wrapper returns null
      // before touching it, so nativeBinder ends up null.
      NativeAdViewBinder nativeBinder = safedk_NativeAdViewBinder$Builder_build_e443062f48fca63b383460c51eb0af24(safedk_NativeAdViewBinder$Builder_setWarningView_c8094355f380db3c8b54dbfe1f667937(safedk_NativeAdViewBinder$Builder_setTitleView_7a523da9f7f3f544a19b2a2a7c823add(safedk_NativeAdViewBinder$Builder_setSponsoredView_9c88956437ed9d06145030aa7791f32d(safedk_NativeAdViewBinder$Builder_setReviewCountView_b6a51aaa777413a3f4ff990f8ec6cd41(safedk_NativeAdViewBinder$Builder_setRatingView_dd7c1dba475a6c32a04e16615b40e625(safedk_NativeAdViewBinder$Builder_setPriceView_49f89a24a66ad78d0a761540f23aa154(safedk_NativeAdViewBinder$Builder_setMediaView_3679e8d86aca5f651dad044a3265df58(safedk_NativeAdViewBinder$Builder_setIconView_09cdb59ebd3712243e6e2fe71faf5d18(safedk_NativeAdViewBinder$Builder_setFaviconView_b681c6e739d30ece82d5bf02c9b80a6f(safedk_NativeAdViewBinder$Builder_setDomainView_f2f429b6bd8859c51b4b1304681b28af(safedk_NativeAdViewBinder$Builder_setCallToActionView_0f0abf7c6dd2ea60d9fae1d8f59435e3(safedk_NativeAdViewBinder$Builder_setBodyView_2cae46e69a2e955e4026b64b715c196c(safedk_NativeAdViewBinder$Builder_setAgeView_6ca80f7a28733cc5ab55f1c4e484b928(safedk_NativeAdViewBinder$Builder_init_c02125a8f40544aa512795459d0942bc(adView), viewHolder.a()), viewHolder.b()), viewHolder.c()), viewHolder.d()), viewHolder.e()), viewHolder.f()), viewHolder.g()), viewHolder.h()), viewHolder.i()), viewHolder.j()), viewHolder.k()), viewHolder.l()), viewHolder.m()));

      try {
        // With the SDK disabled, the wrapper returns before calling bindNativeAd, so a null
        // nativeBinder from the chain above is never passed to the ad.
        safedk_NativeGenericAd_bindNativeAd_638b707d862312c64192400c1cf7526a(nativeGenericAd, nativeBinder);
      } catch (NativeAdException e) {
        // A bind failure is only logged and not rethrown, so the caller sees renderAdView complete
        // normally.
        MoPubLog.e(e.toString(), e);
      }

      // This runs after the try block, so the view is made visible whether binding succeeded, was
      // skipped or threw.
      view.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Only ympa instances are accepted, which matches the ad type renderAdView is declared to take.
   */
  public boolean supports(BaseNativeAd nativeAd) {
    return nativeAd instanceof ympa;
  }

  /**
   * Last step of the chain in renderAdView. It logs the call, returns null when the Yandex package
   * is reported disabled, and otherwise brackets builder.build() with startMeasure and stopMeasure
   * under the same call signature string. Each wrapper below follows this pattern.
   */
  public static NativeAdViewBinder safedk_NativeAdViewBinder$Builder_build_e443062f48fca63b383460c51eb0af24(NativeAdViewBinder.Builder builder) {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->build()Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder;");
    // The SDK check comes before any use of builder. This lets a null builder from an earlier
    // wrapper in the chain pass through as null instead of being dereferenced.
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    // startMeasure takes the package name and the call signature, while stopMeasure takes only the
    // signature. The two signature strings must stay identical for the pair to match.
    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->build()Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder;");
    NativeAdViewBinder localNativeAdViewBinder = builder.build();
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->build()Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder;");
    return localNativeAdViewBinder;
  }

  /**
   * First step of the chain. It returns a new Builder tied to adView, or null when the SDK is
   * disabled, and that null then flows through every setter wrapper.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_init_c02125a8f40544aa512795459d0942bc(NativeAdView adView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;-><init>(Lcom/yandex/mobile/ads/nativeads/NativeAdView;)V");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;-><init>(Lcom/yandex/mobile/ads/nativeads/NativeAdView;)V");
    NativeAdViewBinder.Builder localBuilder = new NativeAdViewBinder.Builder(adView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;-><init>(Lcom/yandex/mobile/ads/nativeads/NativeAdView;)V");
    return localBuilder;
  }

  /**
   * Receives holder value a. The TextView is handed to setAgeView unchanged, and the returned
   * builder is passed to the body setter.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_setAgeView_6ca80f7a28733cc5ab55f1c4e484b928(NativeAdViewBinder.Builder builder, TextView ageView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setAgeView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setAgeView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    NativeAdViewBinder.Builder localBuilder = builder.setAgeView(ageView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setAgeView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    return localBuilder;
  }

  /**
   * Receives holder value b. The result feeds the call-to-action setter.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_setBodyView_2cae46e69a2e955e4026b64b715c196c(NativeAdViewBinder.Builder builder, TextView bodyView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setBodyView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setBodyView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    NativeAdViewBinder.Builder localBuilder = builder.setBodyView(bodyView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setBodyView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    return localBuilder;
  }

  /**
   * This is the only setter wrapper that takes a Button. Holder value c must therefore be a Button
   * for the chain in renderAdView to compile.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_setCallToActionView_0f0abf7c6dd2ea60d9fae1d8f59435e3(NativeAdViewBinder.Builder builder, Button callToActionView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setCallToActionView(Landroid/widget/Button;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setCallToActionView(Landroid/widget/Button;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    NativeAdViewBinder.Builder localBuilder = builder.setCallToActionView(callToActionView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setCallToActionView(Landroid/widget/Button;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    return localBuilder;
  }

  /**
   * Receives holder value d as a TextView. It returns whatever setDomainView returns, or null when
   * the SDK check fails.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_setDomainView_f2f429b6bd8859c51b4b1304681b28af(NativeAdViewBinder.Builder builder, TextView domainView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setDomainView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setDomainView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    NativeAdViewBinder.Builder localBuilder = builder.setDomainView(domainView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setDomainView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    return localBuilder;
  }

  /**
   * Takes an ImageView, holder value e. The builder it returns goes next to the icon setter.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_setFaviconView_b681c6e739d30ece82d5bf02c9b80a6f(NativeAdViewBinder.Builder builder, ImageView faviconView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setFaviconView(Landroid/widget/ImageView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setFaviconView(Landroid/widget/ImageView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    NativeAdViewBinder.Builder localBuilder = builder.setFaviconView(faviconView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setFaviconView(Landroid/widget/ImageView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    return localBuilder;
  }

  /**
   * Receives holder value f, the second ImageView in the chain. Its result feeds setMediaView.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_setIconView_09cdb59ebd3712243e6e2fe71faf5d18(NativeAdViewBinder.Builder builder, ImageView iconView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setIconView(Landroid/widget/ImageView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setIconView(Landroid/widget/ImageView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    NativeAdViewBinder.Builder localBuilder = builder.setIconView(iconView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setIconView(Landroid/widget/ImageView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    return localBuilder;
  }

  /**
   * This wrapper takes the Yandex MediaView type rather than a platform widget. Holder value g
   * must be that type.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_setMediaView_3679e8d86aca5f651dad044a3265df58(NativeAdViewBinder.Builder builder, MediaView mediaView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setMediaView(Lcom/yandex/mobile/ads/nativeads/MediaView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setMediaView(Lcom/yandex/mobile/ads/nativeads/MediaView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    NativeAdViewBinder.Builder localBuilder = builder.setMediaView(mediaView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setMediaView(Lcom/yandex/mobile/ads/nativeads/MediaView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    return localBuilder;
  }

  /**
   * Receives holder value h as a TextView. The result is passed on to the rating setter.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_setPriceView_49f89a24a66ad78d0a761540f23aa154(NativeAdViewBinder.Builder builder, TextView priceView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setPriceView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setPriceView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    NativeAdViewBinder.Builder localBuilder = builder.setPriceView(priceView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setPriceView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    return localBuilder;
  }

  /**
   * The rating slot is typed as a plain View, unlike the TextView and ImageView slots. Holder
   * value i may therefore be any View subclass.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_setRatingView_dd7c1dba475a6c32a04e16615b40e625(NativeAdViewBinder.Builder builder, View ratingView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setRatingView(Landroid/view/View;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setRatingView(Landroid/view/View;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    NativeAdViewBinder.Builder localBuilder = builder.setRatingView(ratingView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setRatingView(Landroid/view/View;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    return localBuilder;
  }

  /**
   * Receives holder value j as a TextView. Its result feeds setSponsoredView.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_setReviewCountView_b6a51aaa777413a3f4ff990f8ec6cd41(NativeAdViewBinder.Builder builder, TextView reviewCountView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setReviewCountView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setReviewCountView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    NativeAdViewBinder.Builder localBuilder = builder.setReviewCountView(reviewCountView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setReviewCountView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    return localBuilder;
  }

  /**
   * Receives holder value k. The result goes to the title setter.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_setSponsoredView_9c88956437ed9d06145030aa7791f32d(NativeAdViewBinder.Builder builder, TextView sponsoredView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setSponsoredView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setSponsoredView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    NativeAdViewBinder.Builder localBuilder = builder.setSponsoredView(sponsoredView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setSponsoredView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    return localBuilder;
  }

  /**
   * Receives holder value l. The builder it returns is the input to the warning setter, the last
   * setter before build.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_setTitleView_7a523da9f7f3f544a19b2a2a7c823add(NativeAdViewBinder.Builder builder, TextView titleView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setTitleView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setTitleView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    NativeAdViewBinder.Builder localBuilder = builder.setTitleView(titleView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setTitleView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    return localBuilder;
  }

  /**
   * Outermost setter, taking holder value m. Its return value is what the build wrapper receives.
   */
  public static NativeAdViewBinder.Builder safedk_NativeAdViewBinder$Builder_setWarningView_c8094355f380db3c8b54dbfe1f667937(NativeAdViewBinder.Builder builder, TextView warningView)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setWarningView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return null;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setWarningView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    NativeAdViewBinder.Builder localBuilder = builder.setWarningView(warningView);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;->setWarningView(Landroid/widget/TextView;)Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder$Builder;");
    return localBuilder;
  }

  /**
   * Void wrapper: when the SDK is disabled the id is left at its default. renderAdView's id test
   * then rejects the view, so nothing gets bound to it.
   */
  public static void safedk_NativeAdView_setId_f9c6687b8ba424460b0c6222a91c9cd3(NativeAdView adView, int id)
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeAdView;->setId(I)V");
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeAdView;->setId(I)V");
    adView.setId(id);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeAdView;->setId(I)V");
  }

  /**
   * The throws clause lets NativeAdException from bindNativeAd leave this wrapper, and
   * renderAdView catches and logs it. When that happens, the exception passes out before the
   * stopMeasure call is reached.
   */
  public static void safedk_NativeGenericAd_bindNativeAd_638b707d862312c64192400c1cf7526a(NativeGenericAd nativeGenericAd, NativeAdViewBinder nativeBinder) throws NativeAdException
  {
    Logger.d("YandexMobileAds|SafeDK: Call> Lcom/yandex/mobile/ads/nativeads/NativeGenericAd;->bindNativeAd(Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder;)V");
    // Returning here means no binding happens, and no exception is thrown, when the SDK is
    // disabled.
    if (!DexBridge.isSDKEnabled("com.yandex.mobile.ads")) {
      return;
    }

    StartTimeStats.getInstance().startMeasure("com.yandex.mobile.ads", "Lcom/yandex/mobile/ads/nativeads/NativeGenericAd;->bindNativeAd(Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder;)V");
    nativeGenericAd.bindNativeAd(nativeBinder);
    StartTimeStats.getInstance().stopMeasure("Lcom/yandex/mobile/ads/nativeads/NativeGenericAd;->bindNativeAd(Lcom/yandex/mobile/ads/nativeads/NativeAdViewBinder;)V");
  }
}
