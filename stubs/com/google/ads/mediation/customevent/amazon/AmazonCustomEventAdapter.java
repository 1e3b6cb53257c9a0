// Stand-in for Amazon's AdMob custom event adapter class (the key of its extras bundle).
package com.google.ads.mediation.customevent.amazon;

public class AmazonCustomEventAdapter {
}
