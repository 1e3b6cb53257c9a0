package com.lanbezo.admobmediation.networks.utils

/**
 * Implemented by AdapterVersionReporter, which writes the report only through logIfDebug.
 */
internal interface VersionPrinter {
    /**
     * Prints a list of all available networks along with their
     * sdk versions and adapter versions
     */
    fun print()
}
