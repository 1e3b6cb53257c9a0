/*
 * Declares a callback that takes no arguments and returns nothing, as a fun interface so a Kotlin
 * lambda can be passed where it is expected.
 */
package com.almedex.applovinmax

import androidx.annotation.VisibleForTesting

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal interface FAdsFunctionalInterfaces {

    @FunctionalInterface
    fun interface ActionFunction {
        fun invoke()
    }
}
