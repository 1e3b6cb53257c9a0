// Stand-in for Amazon's AdMob adapter class (the key of its extras bundle).
package com.amazon.admob_adapter;

public class APSAdMobCustomEvent {
}
