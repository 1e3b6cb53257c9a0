// Stand-in for Vungle's VungleException (the Vungle SDK can't be had here).
package com.vungle.warren.error;

public class VungleException extends Exception {
    public VungleException(String message) {
        super(message);
    }
}
