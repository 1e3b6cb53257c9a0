// Stand-in for the MibeFen SDK's reason for a failed start.
package com.mibefen.sdk.engine;

public class InitializationFailureReason {
    private final String readableHumanReason;

    public InitializationFailureReason(String readableHumanReason) { this.readableHumanReason = readableHumanReason; }
    public String getReadableHumanReason() { return readableHumanReason; }
}
