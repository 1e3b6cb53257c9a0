// Stand-in for Smaato's banner errors (the Smaato SDK can't be had here).
package com.smaato.sdk.banner.widget;

public enum BannerError { NO_AD_AVAILABLE }
