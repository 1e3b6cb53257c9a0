/*
 * Callback with no arguments and no result, usable as a lambda.
 */
package com.almedex.applovinmax;

@FunctionalInterface
public interface Action {
    void invoke();
}
