/*
 * Builds the JSON body for a config request from device, app and identifier data.
 * createRequestConfig puts the map made by creteBodyConfig under the "id" key of one shared
 * companion JSONObject. Every call therefore overwrites that key on the same instance and returns
 * that instance. Both methods are synchronized on the companion object.
 */
package com.almedex.fadskit.sdk.config

import android.os.Build
import com.almedex.fadskit.sdk.common.system.DeviceManager
import org.json.JSONObject

class RequestConfigFactory {

    companion object {

        private val base = JSONObject()

        private fun getBuiltManufacture(): String {
            // The comparison ignores case, so any casing of that manufacturer name gives "amazon";
            // every other device reports "android" as os_name.
            return if ("Amazon".equals(Build.MANUFACTURER, ignoreCase = true)) {
                "amazon"
            } else {
                "android"
            }
        }

        @Synchronized
        fun createRequestConfig(
            uniqueID: String,
            deviceManagerImpl: DeviceManager,
            wfId: String? = null,
            appVersion: String,
            isTabletScreen: Boolean,
        ): JSONObject {
            base.put(
                "id",
                creteBodyConfig(uniqueID, deviceManagerImpl, wfId, appVersion, isTabletScreen)
            )
            return base
        }

        @Synchronized
        fun creteBodyConfig(
            uniqueID: String,
            deviceManagerImpl: DeviceManager,
            wfId: String? = null,
            appVersion: String,
            isTabletScreen: Boolean
        ): JSONObject {
            // uniqueID fills both idfv and udgid. api_version and sdk_version are fixed strings
            // here rather than values read from the build.
            return mutableMapOf<String, Any?>(
                "adtracking" to 1,
                "app_ver" to appVersion,
                "device_model" to deviceManagerImpl.getDeviceModel(),
                "device_type" to if (isTabletScreen) "tablet" else "phone",
                "os_name" to getBuiltManufacture(),
                "os_version" to deviceManagerImpl.getDeviceVersion(),
                "api_version" to "1.0.0",
                "idfa" to deviceManagerImpl.readAdvertisingIdClient(),
                "idfv" to uniqueID,
                "udgid" to uniqueID,
                "package_name" to deviceManagerImpl.getPackageName(),
                "sdk_version" to "1.8.9"
            ).also {
                // wf_id is added only when a non-blank value is given; null, empty or
                // whitespace-only values leave the key out.
                if (!wfId.isNullOrBlank()) {
                    it.put("wf_id", wfId)
                }
            }
                .toMap().let {
                    JSONObject(it)
                }
        }
    }
}
