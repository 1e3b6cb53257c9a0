// Stand-in for the MibeFen SDK's ad formats.
package com.mibefen.sdk.engine.adformat;

public enum AdFormat { BANNER, INTERSTITIAL, REWARDED }
