// Stand-in for OneTrust's headless SDK OTUIDisplayReason (the consent service can't be had here): why
// a screen shows.
package com.onetrust.otpublishers.headless.Public.OTUIDisplayReason;

public class OTUIDisplayReason {
    private final int responseCode;
    private final String responseMessage;

    public OTUIDisplayReason(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    @Override
    public String toString() {
        return responseCode + " " + responseMessage;
    }
}
