// Stand-in for the AppLovin SDK's settings (com.applovin.sdk.AppLovinSdkSettings): plain values.
package com.applovin.sdk;

import android.content.Context;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinSdkSettings {
    private boolean verboseLogging;
    private boolean creativeDebuggerEnabled;
    private boolean muted;
    private List<String> testDeviceAdvertisingIds;
    private List<String> initializationAdUnitIds;
    private String userIdentifier;
    private final Map<String, String> extraParameters = new HashMap<>();

    public AppLovinSdkSettings(Context context) {
    }

    public void setVerboseLogging(boolean verboseLogging) { this.verboseLogging = verboseLogging; }
    public boolean isVerboseLogging() { return verboseLogging; }
    public void setCreativeDebuggerEnabled(boolean enabled) { this.creativeDebuggerEnabled = enabled; }
    public void setMuted(boolean muted) { this.muted = muted; }
    public boolean isMuted() { return muted; }
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public Map<String, String> getExtraParameters() { return extraParameters; }
    public void setTestDeviceAdvertisingIds(List<String> ids) { this.testDeviceAdvertisingIds = ids; }
    public List<String> getTestDeviceAdvertisingIds() { return testDeviceAdvertisingIds; }
    public void setInitializationAdUnitIds(List<String> ids) { this.initializationAdUnitIds = ids; }
    public List<String> getInitializationAdUnitIds() { return initializationAdUnitIds; }
    public boolean isCreativeDebuggerEnabled() { return creativeDebuggerEnabled; }
    public void setUserIdentifier(String userIdentifier) { this.userIdentifier = userIdentifier; }
    public String getUserIdentifier() { return userIdentifier; }
}
