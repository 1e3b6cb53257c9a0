/*
 * One-boolean callback; FadsInitializedNetworks passes true in each call.
 */
package com.almedex.applovinmax;

@FunctionalInterface
interface Function {
    public void invoke(boolean value);
}
