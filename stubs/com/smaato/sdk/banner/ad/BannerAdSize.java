// Stand-in for Smaato's banner sizes (the Smaato SDK can't be had here).
package com.smaato.sdk.banner.ad;

public enum BannerAdSize { XX_LARGE_320x50, MEDIUM_RECTANGLE_300x250, LEADERBOARD_728x90 }
