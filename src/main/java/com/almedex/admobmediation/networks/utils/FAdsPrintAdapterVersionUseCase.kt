/*
 * Contract for writing the mediation adapter version report to the log.
 */
package com.almedex.admobmediation.networks.utils

interface FAdsPrintAdapterVersionUseCase {
    fun printLog()
}
