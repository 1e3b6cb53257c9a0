/*
 * Gives every FAdsEventParamsListener callback an empty default body and adds onAdEvent, which
 * also receives the possibly null MaxAd. Implementers therefore override only the events they care
 * about.
 */
package com.lanbezo.applovinmax

import com.applovin.mediation.MaxAd

import java.util.HashMap

interface FAdsMaxEventParamsListener: FAdsEventParamsListener {
    override fun onStart(eventParams: HashMap<*, *>) {
        return
    }

    override fun onStop(eventParams: HashMap<*, *>) {
        return
    }

    override fun onPause(eventParams: HashMap<*, *>) {
        return
    }

    override fun onResume(eventParams: HashMap<*, *>) {
        return
    }

    override fun onShow(eventParams: HashMap<*, *>) {
        return
    }

    override fun onError(eventParams: HashMap<*, *>) {
        return
    }

    fun onAdEvent(eventParams: HashMap<*, *>, ad: MaxAd?) {
        return
    }
}
