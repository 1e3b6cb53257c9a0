/*
 * Declares only a private name constant, CUSTOM, visible inside this file.
 */
package com.almedex.admobmediation.networks

private const val customNetworkName = "CUSTOM"
