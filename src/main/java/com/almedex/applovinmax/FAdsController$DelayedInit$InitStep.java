/*
 * Finishes the deferred ad SDK startup for the callback that created it, using that callback's
 * module and activity. While the module is not yet initialized, it stamps the waterfall init end
 * time. It then passes the client user id and audio-mute setting to the AppLovin network wrapper,
 * and routes completion through the CTR protection use case according to a feature flag.
 */
package com.almedex.applovinmax;

import android.app.Activity;

import com.almedex.applovinmax.featureprovider.FeatureFlagProvider;
import com.almedex.applovinmax.featureprovider.FeatureFlags;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class FAdsController$DelayedInit$InitStep implements Function0<Unit> {
  final FAdsSdkInitializationCallback outer;

  FAdsController$DelayedInit$InitStep(FAdsSdkInitializationCallback delayedInit) {
    this.outer = delayedInit;
  }

  @Override
  public Unit invoke() {
    if (!outer.owner.initialized) {
      outer.owner.getWaterfallInitUseCase(outer.activity).setEndTimeFAdsInit();
    }
    FadsApplovinNetwork.Companion.setUpUserId(outer.activity, outer.owner.getParams().getUserIdFromClient());
    FadsApplovinNetwork.Companion.muteAudio(outer.activity, outer.owner.getParams().getIsAudioMuted());
    FeatureFlagProvider featureFlagProvider = outer.owner.getFeatureFlagProvider(outer.owner.getParams());
    Activity activity = outer.activity;
    // Completion is wrapped as a block so the flag-on branch can hand it off to run later, while
    // the flag-off branch calls it directly.
    Function0<Unit> block = () -> {
      outer.owner.completeInitialization(activity);
      return Unit.INSTANCE;
    };
    // With click treatment enabled, the block is handed to the CTR protection use case, which
    // decides when it runs. Otherwise it runs right after the disabled state is handled.
    if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_CLICK_TREATMENT_FOR_BANNER)) {
      outer.owner.getCtrProtectionUseCase(outer.activity).initialize(block, outer.owner.listener);
    } else {
      outer.owner.getCtrProtectionUseCase(outer.activity).handleFeatureDisabledState();
      block.invoke();
    }
    return Unit.INSTANCE;
  }
}
