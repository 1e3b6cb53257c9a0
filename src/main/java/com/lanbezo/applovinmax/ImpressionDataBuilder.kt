/*
 * Builds one ad's impression map with a fixed platform "ApplovinMax" and currency "USD", turning
 * null arguments into empty strings. Any Throwable raised while filling the map is logged, and the
 * keys written up to that point are returned.
 */
package com.lanbezo.applovinmax

import logging.Logger

abstract class ImpressionDataBuilder {

    companion object {

        fun buildImpressionData(adSource: String?, adUnitName: String?, adFormat: String?, value: String?, precision: String?): HashMap<String, String> {
            val params = HashMap<String, String>()

            try {
                params["ad_platform"] = "ApplovinMax"
                params["ad_source"] = adSource.orEmpty()
                params["ad_unit_name"] = adUnitName.orEmpty()
                params["ad_format"] = adFormat.orEmpty()
                params["value"] = value.orEmpty()
                params["currency"] = "USD"
                params["precision"] = precision.orEmpty()
            } catch (throwable: Throwable) {
                Logger.printLog("imp list: Error, impression data: %s ", throwable.localizedMessage)
            }

            return params
        }
    }
}
