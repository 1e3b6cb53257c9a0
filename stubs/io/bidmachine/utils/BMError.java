// Stand-in for BidMachine's error.
package io.bidmachine.utils;

public class BMError {
    public static final BMError Expired = new BMError("Expired");
    private final String message;

    public BMError(String message) { this.message = message; }
    public String getMessage() { return message; }
}
