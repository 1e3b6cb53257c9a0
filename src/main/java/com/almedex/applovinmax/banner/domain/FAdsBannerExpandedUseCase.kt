/*
 * Declares the banner expand/collapse event contract: record a tap position, then report expanded
 * and collapsed events to a listener.
 */
package com.almedex.applovinmax.banner.domain

import com.almedex.applovinmax.FAdsApplovinMaxListener

import java.util.HashMap

interface FAdsBannerExpandedUseCase {
    fun clickOnView(x: Float, y: Float)
    fun collapsed(listener: FAdsApplovinMaxListener?, eventsMap: HashMap<String, String>)
    fun expanded(listener: FAdsApplovinMaxListener?, hashMap: HashMap<String, String>)
}
