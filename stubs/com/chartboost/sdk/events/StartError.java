// Stand-in for Chartboost's start error.
package com.chartboost.sdk.events;

public class StartError {
    public enum Code { INVALID_CREDENTIALS }

    private final Code code;

    public StartError(Code code) {
        this.code = code;
    }
}
