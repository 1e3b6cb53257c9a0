/*
 * Receives ad lifecycle events, each as a string map of parameters. The events cover request,
 * load, load failure, show, shown, show failure, click, close, reward and revenue.
 */
package com.almedex.applovinmax

interface FAdsAdEventTracker {
    fun trackRequest(params: HashMap<String, String>)
    fun trackLoaded(params: HashMap<String, String>)
    fun trackLoadFailed(params: HashMap<String, String>)
    fun trackShow(params: HashMap<String, String>)
    fun trackShown(params: HashMap<String, String>)
    fun trackShowFailed(params: HashMap<String, String>)
    fun trackClick(params: HashMap<String, String>)
    fun trackClose(params: HashMap<String, String>)
    fun trackReward(params: HashMap<String, String>)
    fun trackRevenue(params: HashMap<String, String>)
}
