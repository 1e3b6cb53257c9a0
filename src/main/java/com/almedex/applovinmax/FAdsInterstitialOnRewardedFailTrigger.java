/*
 * Falls back to an interstitial when a rewarded ad fails to show. If the module reports its
 * interstitial as loaded, it sends a rewardedOnFailShow event with the connection name when a
 * listener exists, then shows the interstitial. In any other state, it does nothing.
 */
package com.almedex.applovinmax;

import android.app.Activity;

import com.almedex.admobmediation.FadsCommonKeys;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class FAdsInterstitialOnRewardedFailTrigger
        implements Function0<Unit> {
  final FAdsModule owner;
  final Activity activity;

  FAdsInterstitialOnRewardedFailTrigger(FAdsModule controller, Activity activity) {
    this.owner = controller;
    this.activity = activity;
  }

  @Override
  public Unit invoke() {
    if (this.owner.getInterstitialState("") == FadsCommonKeys.READY_STATE_LOADED) {
      if (this.owner.listener != null) {
        HashMap<String, String> paramsLogs = new HashMap<>();
        paramsLogs.put("connection", FAdsConnectivity.getConnectionName(this.activity, false));
        FAdsUtils.setMediationVersionV3(paramsLogs);
        paramsLogs.put("event", "rewardedOnFailShow");
        FAdsApplovinMaxListener amaxListener = this.owner.listener;
        amaxListener.FAdsEvent("ad_sdk_data", paramsLogs, EventLevel.DEFAULT.level());
      }
      // The interstitial reuses the rewarded adapter's placement and analytics tag; both are empty
      // strings when no rewarded adapter is set.
      String placement = this.owner.rewardedAdapter != null ? this.owner.rewardedAdapter.getPlacement() : "";
      String tag = this.owner.rewardedAdapter != null ? this.owner.rewardedAdapter.getAnalyticsTag() : "";
      this.owner.showInterstitial(placement, tag);
    }
    return Unit.INSTANCE;
  }
}
