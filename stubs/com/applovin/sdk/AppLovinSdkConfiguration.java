// Stand-in for the AppLovin SDK's configuration (com.applovin.sdk.AppLovinSdkConfiguration), which the SDK hands to its init listener.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
