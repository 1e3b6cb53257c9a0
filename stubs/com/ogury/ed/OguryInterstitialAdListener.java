// Stand-in for Ogury's interstitial listener.
package com.ogury.ed;

public interface OguryInterstitialAdListener extends OguryAdListener {
}
