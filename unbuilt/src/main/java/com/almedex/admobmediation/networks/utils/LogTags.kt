/*
 * Defines a log tag string, visible only inside this file.
 */
package com.almedex.admobmediation.networks.utils

private const val versionLogTag = "[FAdsPrintVersion]"
