// Stand-in for Vungle's banner settings (the Vungle SDK can't be had here).
package com.vungle.warren;

public class BannerAdConfig extends AdConfig {
}
