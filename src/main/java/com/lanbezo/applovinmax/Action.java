/*
 * Declares a callback that takes no arguments and returns nothing.
 */
package com.lanbezo.applovinmax;

public interface Action {
    void invoke();
}
