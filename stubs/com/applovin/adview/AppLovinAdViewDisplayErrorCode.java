// Stand-in for the AppLovin SDK's banner display errors.
package com.applovin.adview;

public enum AppLovinAdViewDisplayErrorCode { UNSPECIFIED }
