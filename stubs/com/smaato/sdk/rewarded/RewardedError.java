// Stand-in for Smaato's rewarded display errors (the Smaato SDK can't be had here).
package com.smaato.sdk.rewarded;

public enum RewardedError { AD_UNLOADED }
