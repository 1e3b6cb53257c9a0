/*
 * Returns the validator's verdict on the provider's current state. Both collaborators default to
 * instances built from the given context.
 */
package com.yandex.mobile.ads.impl

import android.content.Context
import kotlin.jvm.JvmOverloads

/**
 * Facade that combines [o1] and [n1]
 */
internal class l1 @JvmOverloads constructor(
    context: Context,
    private val adBlockerStateProvider: o1 = o1(context),
    private val adBlockerStateExpiredValidator: n1 = n1(context),
) {
    fun a(): Boolean {
        val state = adBlockerStateProvider.a()
        return adBlockerStateExpiredValidator.a(state)
    }
}
