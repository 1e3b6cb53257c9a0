/*
 * A callback that takes no arguments and returns nothing, usable as a lambda or method reference.
 */
package com.almedex.admobmediation;

@FunctionalInterface
public interface FAdsCallback {
    void invoke();
}
