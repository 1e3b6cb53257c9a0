/*
 * Looks up the advertising ID and limit-ad-tracking flag on HappyColorTaskExecutor and stores each
 * as a success or failure result. Both fields hold failure(null) until a load finishes. The
 * callback runs after the lookup succeeds or after a caught exception has been handled, so callers
 * should read the fields once it fires.
 */
package com.unity3d.player

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException

import java.io.IOException

object AdvertisingId {
    var id: StringResult = StringResult.failure(null)
        private set

    var isLimitAdTrackingEnabled: BooleanResult = BooleanResult.failure(null)
        private set

    fun load(callback: AsyncCallback) {
        HappyColorTaskExecutor.execute {
            try {
                val advertisingIdInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity)
                isLimitAdTrackingEnabled = BooleanResult.success(advertisingIdInfo.isLimitAdTrackingEnabled)
                id = StringResult.success(advertisingIdInfo.id)
            } catch (e: IOException) {
                fail(e)
            } catch (e: GooglePlayServicesNotAvailableException) {
                fail(e)
            } catch (e: Exception) {
                // Only this general branch records the exception; IOException and missing Play
                // Services just mark both results as failed.
                recordException(e)
                fail(e)
            }
            callback.run()
        }
    }

    /**
     * Sets both fields to failure with the same exception, so neither keeps a value from an
     * earlier successful load.
     */
    fun fail(e: Exception) {
        id = StringResult.failure(e)
        isLimitAdTrackingEnabled = BooleanResult.failure(e)
    }
}
