/*
 * A mutable day count that the impression use case reads to gate its event.
 */
package com.almedex.applovinmax.usecases

internal interface FAdsCountDaysFromInstallUseCase {
    var days: Int
}
