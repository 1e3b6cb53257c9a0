/*
 * Holds and exposes the number of days since install.
 */
package com.almedex.admobmediation.usecases

interface FAdsCountDaysFromInstallUseCase {
    fun getDays(): Int
    fun setDays(countDays: Int)
}
