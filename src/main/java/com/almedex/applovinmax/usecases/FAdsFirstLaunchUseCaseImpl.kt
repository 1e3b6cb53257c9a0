/*
 * Stores a timestamp once, off the caller's thread: it reads the Long under SP_FIRST_LAUNCH and
 * saves the current epoch milliseconds when that value is negative.
 */
package com.almedex.applovinmax.usecases

import com.almedex.applovinmax.FadsSystemStorage
import com.almedex.applovinmax.FadsTaskExecutor
import com.almedex.applovinmax.trySafety

internal class FAdsFirstLaunchUseCaseImpl(private val fadsTaskExecutor: FadsTaskExecutor) : FAdsFirstLaunchUseCase {

    override fun invoke(fadsSystemStorage: FadsSystemStorage) {
        fadsTaskExecutor.runOnBackgroundThread {
            trySafety {
                val appInstallTs = fadsSystemStorage.getLong(SP_FIRST_LAUNCH)
                // A zero or positive value counts as an existing timestamp and is kept, so
                // repeated calls do not overwrite it.
                if (appInstallTs < 0) {
                    fadsSystemStorage.saveLong(SP_FIRST_LAUNCH, System.currentTimeMillis())
                }
            }
        }
    }
}
