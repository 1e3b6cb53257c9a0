// Stand-in for Chartboost's show error.
package com.chartboost.sdk.events;

public class ShowError {
    public enum Code { NO_CACHED_AD }

    private final Code code;

    public ShowError(Code code) {
        this.code = code;
    }
}
