/*
 * Declares a callback that takes no arguments and returns nothing.
 */
package com.lanbezo.applovinmax;

public interface VoidAction {
    void invoke();
}
