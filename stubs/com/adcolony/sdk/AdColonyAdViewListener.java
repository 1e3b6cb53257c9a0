// Stand-in for AdColony's banner listener (the AdColony SDK can't be had here).
package com.adcolony.sdk;

public abstract class AdColonyAdViewListener {
    public abstract void onRequestFilled(AdColonyAdView ad);
    public void onRequestNotFilled(AdColonyZone zone) { }
    public void onOpened(AdColonyAdView ad) { }
    public void onClosed(AdColonyAdView ad) { }
    public void onClicked(AdColonyAdView ad) { }
    public void onLeftApplication(AdColonyAdView ad) { }
}
