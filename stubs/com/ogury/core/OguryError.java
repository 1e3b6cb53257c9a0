// Stand-in for Ogury's error: a code and a message.
package com.ogury.core;

public class OguryError extends Exception {
    private final int errorCode;

    public OguryError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
