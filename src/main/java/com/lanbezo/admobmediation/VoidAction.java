package com.lanbezo.admobmediation;

/**
 * Simple {@code void} callback.
 *
 * A method that takes no parameter and returns nothing.
 */
@FunctionalInterface
public interface VoidAction {
    /**
     * The only abstract method, so a lambda or method reference can implement it.
     */
    void invoke();
}
