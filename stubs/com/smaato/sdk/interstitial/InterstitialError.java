// Stand-in for Smaato's interstitial display errors (the Smaato SDK can't be had here).
package com.smaato.sdk.interstitial;

public enum InterstitialError { AD_UNLOADED }
