/*
 * When the IS_IMMEDIATELY_EVENTS flag is on and params are present, sends a copy of the params
 * again as an immediate ad_sdk_data event with the instance id.
 */
package usecase

import com.almedex.applovinmax.FAdsApplovinMaxListener
import featureflag.FAdsFeatureFlag
import featureflag.FAdsFeatureFlagProvider

internal class FAdsImmediatelyEvents {

    companion object {
        @Synchronized
        fun sendImmediately(callback: FAdsApplovinMaxListener?, featureFlagProvider: FAdsFeatureFlagProvider, eventName: String?, params: HashMap<String, String>?, instanceId: Int) {
            if (featureFlagProvider.isEnabled(FAdsFeatureFlag.IS_IMMEDIATELY_EVENTS) && params != null) {
                // Working on a copy leaves the caller's map unchanged.
                val paramsImmediately = HashMap<String, String>().apply { putAll(params) }

                // Any existing event value is saved as originalEvent before it is overwritten.
                paramsImmediately["event"]
                    ?.let { originalEvent ->
                        paramsImmediately["originalEvent"] = originalEvent
                    }

                // A null eventName gives "immediately_null" through the string template.
                paramsImmediately["event"] = "immediately_$eventName"
                callback?.FAdsEventImmediately("ad_sdk_data", paramsImmediately, instanceId)
            }
        }
    }
}
