// Stand-in for Smaato's interstitial request error (the Smaato SDK can't be had here).
package com.smaato.sdk.interstitial;

public class InterstitialRequestError {
}
