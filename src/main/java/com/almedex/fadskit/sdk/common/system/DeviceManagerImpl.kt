/*
 * Gathers device and app facts for the SDK, logging most lookups and returning fixed fallbacks
 * such as "unknown", "0.0.0" or -1 when one fails. The advertising id lives in a volatile field
 * mirrored into FadsKitCache through writeAdvertisingIdClient. The constructor seeds both with
 * "unknown", and createAdvertisingIdClient later replaces it from secure settings on Amazon
 * devices or from Google Play services elsewhere. A unique user id is generated once and kept in
 * SystemStorage.
 */
package com.almedex.fadskit.sdk.common.system

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.storage.FadsKitCache
import com.almedex.fadskit.sdk.storage.SystemStorage
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID

/**
 * Getting general device information.
 */
class DeviceManagerImpl(
    private val context: Context,
    private val resources: Resources,
    private val fadsKitCache: FadsKitCache,
    private val systemStorage: SystemStorage,
    private val connectionManager: FadsKitConnectionManager
) : DeviceManager {

    /**
     * Last advertising id written. readAdvertisingIdClient returns this field, not the cache.
     */
    @Volatile
    private var advertisingIdClient: String = "unknown"

    /**
     * While this holds "0.0.0", getAppClientVersion queries the package manager on each call.
     */
    @Volatile
    private var clientAppVersionName: String = "0.0.0"

    /**
     * Seeds the cache so readers see "unknown" before any lookup completes.
     */
    init {
        writeAdvertisingIdClient(advertisingIdClient)
    }

    @Synchronized
    private fun writeAdvertisingIdClient(value: String) {
        advertisingIdClient = value
        fadsKitCache.writeAdvertisingIdClient(value)
    }

    /**
     * The callback runs once on every path, success or failure, before the id is returned. On
     * success the return value is read back from the cache. On failure "unknown" is returned, but
     * the field and cache keep their previous value.
     */
    @Synchronized
    override fun createAdvertisingIdClient(callback: () -> Unit): String {
        return try {
            var isTracking = false
            // Amazon devices expose the id and the opt-out flag as secure settings. The id is
            // stored even when tracking is limited, and a missing setting throws into the catch.
            if ("Amazon" == Build.MANUFACTURER) {
                val contentResolver: ContentResolver = context.contentResolver
                isTracking = Settings.Secure.getInt(contentResolver,
                        "limit_ad_tracking") == 1
                val adId: String = Settings.Secure.getString(contentResolver,
                        "advertising_id")
                writeAdvertisingIdClient(adId)
                LogManager.log(
                        LogMessages.ADVERTISING_ID_OK.text,
                        fadsKitCache.readAdvertisingIdClient(),
                        AdvertisingIdClient.getIsAdIdFakeForDebugLogging(context),
                        isTracking)
            } else {
                // Play services is reached by reflection, and the static call ignores its
                // receiver. When ad tracking is limited the id is not read, and the previous value
                // stays.
                val adInfo = AdvertisingIdClient::class.java.getMethod(
                        "getAdvertisingIdInfo", Context::class.java)
                        .invoke(AdvertisingIdClient::class.java, context)
                val getId = adInfo.javaClass.getMethod("getId")
                isTracking = adInfo.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(
                        adInfo) as Boolean
                if (!isTracking) {
                    val adId = getId.invoke(adInfo)
                    writeAdvertisingIdClient(adId?.toString() ?: "unknown")
                }
                LogManager.log(
                        LogMessages.ADVERTISING_ID_OK.text,
                        fadsKitCache.readAdvertisingIdClient(),
                        AdvertisingIdClient.getIsAdIdFakeForDebugLogging(context),
                        isTracking)
            }
            callback()
            fadsKitCache.readAdvertisingIdClient()
        } catch (error: Exception) {
            callback()
            LogManager.log(LogMessages.ADVERTISING_ID_ERROR.text, error.localizedMessage)
            "unknown"
        } catch (error: NoClassDefFoundError) {
            // Errors are not Exceptions, so a Play services class absent at runtime needs this
            // separate branch.
            callback()
            LogManager.log(LogMessages.ADVERTISING_ID_ERROR.text, error.localizedMessage)
            "unknown"
        }
    }

    override fun getAppClientVersion(): String {
        return try {
            val appVersion = if (clientAppVersionName == "0.0.0") {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.0"
            } else {
                clientAppVersionName
            }
            appVersion
        } catch (e: Exception) {
            "0.0.0"
        }
    }

    /**
     * Free bytes are available blocks times block size, divided down to whole MiB. For example,
     * 2000000 blocks of 4096 bytes give 7812.
     */
    override fun getAvailableDataDirSpaceInMB(): Long {
        return try {
            Environment.getDataDirectory().absolutePath.run {
                StatFs(this).run {
                    (availableBlocksLong * blockSizeLong) / (1024 * 1024)
                }
            }
        } catch (e: Exception) {
            LogManager.log(LogMessages.ERROR.text, e.localizedMessage)
            -1
        }
    }

    override fun getDeviceModel(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    override fun getDeviceVersion(): String {
        return Build.VERSION.RELEASE
    }

    override fun getInternetConnectionName(): String {
        return connectionManager.connectionName
    }

    override fun getPackageName(): String {
        return context.packageName.also {
            LogManager.log(LogMessages.APPLICATION_PACKAGE_NAME.text, it)
        }
    }

    /**
     * Creates an id only when none is stored, so later calls keep the first one. The random UUID
     * gets the current thread's hash code appended with no separator.
     */
    override fun initUniqueID() {
        if (systemStorage.getUniqueID().isEmpty()) {
            val uuid = try {
                UUID.randomUUID().toString() + Thread.currentThread().hashCode()
            } catch (e: Exception) {
                UUID.randomUUID().toString()
            }
            LogManager.log(LogMessages.UUID_USER_ID.text, uuid)
            systemStorage.saveUUID(uuid)
        }
    }

    /**
     * The threshold is 600 dp of smallest width, which does not change with rotation.
     */
    override fun isTabletScreen() = resources.configuration.smallestScreenWidthDp >= 600

    override fun readAdvertisingIdClient(): String = advertisingIdClient

}
