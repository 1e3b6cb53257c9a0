// Stand-in for Amazon Publisher Services' AdError (the Amazon SDK can't be had here).
package com.amazon.device.ads;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
