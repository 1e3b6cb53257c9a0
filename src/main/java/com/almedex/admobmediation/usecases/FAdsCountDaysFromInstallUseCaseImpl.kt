/*
 * Keeps the days-since-install count in memory and logs each change; it reads -1 until setDays is
 * called.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.FAdsUtils

class FAdsCountDaysFromInstallUseCaseImpl : FAdsCountDaysFromInstallUseCase {

    private var countDays = -1

    override fun getDays(): Int {
        return countDays
    }

    override fun setDays(countDays: Int) {
        FAdsUtils.writeLogs("$PRE_MESSAGE_TAG Set number of days: $countDays")
        this.countDays = countDays
    }

}
