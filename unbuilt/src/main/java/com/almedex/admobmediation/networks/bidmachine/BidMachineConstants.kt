/*
 * Holds a five-second delay in milliseconds, visible only inside this file.
 */
package com.almedex.admobmediation.networks.bidmachine

private const val delayMillis = 5_000L
