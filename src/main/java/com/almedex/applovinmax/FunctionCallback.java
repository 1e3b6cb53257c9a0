/*
 * Parameterless callback with a single invoke method, usable as lambda.
 */
package com.almedex.applovinmax;

@FunctionalInterface
public interface FunctionCallback {
    void invoke();
}
