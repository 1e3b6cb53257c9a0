package com.almedex.admobmediation;

/**
 * An API interface for executing a function.
 */
@FunctionalInterface
public interface FunctionCallback {
    /**
     * API interface for executing a function.
     */
    void invoke();
}
