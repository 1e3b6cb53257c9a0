// Stand-in for Smaato's banner reload intervals (the Smaato SDK can't be had here).
package com.smaato.sdk.banner.ad;

public enum AutoReloadInterval { DISABLED }
