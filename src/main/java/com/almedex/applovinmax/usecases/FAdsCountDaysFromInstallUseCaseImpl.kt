/*
 * Plain storage for the day count; it reads -1 until something assigns it.
 */
package com.almedex.applovinmax.usecases

internal class FAdsCountDaysFromInstallUseCaseImpl : FAdsCountDaysFromInstallUseCase {
    private var countDays: Int = -1

    override var days: Int
        get() = countDays
        set(value) {
            countDays = value
        }
}
