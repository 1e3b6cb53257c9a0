/*
 * Declares an empty public interface, so implementing it requires no methods.
 */
package com.almedex.fadskit.sdk.api;

public interface FAdsKitConsentDelegate {
    
}
