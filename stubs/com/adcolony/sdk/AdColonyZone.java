// Stand-in for AdColony's zone (the AdColony SDK can't be had here).
package com.adcolony.sdk;

public class AdColonyZone {
    private final boolean valid;

    AdColonyZone(boolean valid) { this.valid = valid; }

    public boolean isValid() { return valid; }
}
