// Stand-in for Google Mobile Ads' own adapter class (the key of its extras bundle).
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
