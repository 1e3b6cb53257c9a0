// Stand-in for the AppLovin SDK's configuration (com.applovin.sdk.AppLovinSdkConfiguration); system property applovin.consentDialogState sets the state.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    public ConsentDialogState getConsentDialogState() {
        return ConsentDialogState.valueOf(System.getProperty("applovin.consentDialogState", "UNKNOWN"));
    }
}
