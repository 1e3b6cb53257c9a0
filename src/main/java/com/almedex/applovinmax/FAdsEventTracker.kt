/*
 * Receives request, load and failure events as string parameter maps.
 */
package com.almedex.applovinmax

interface FAdsEventTracker {
    fun trackRequest(params: HashMap<String, String>)
    fun trackLoaded(params: HashMap<String, String>)
    fun trackFailed(params: HashMap<String, String>)
}
