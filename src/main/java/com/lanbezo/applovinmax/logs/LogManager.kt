/*
 * Exposes a fixed tag prefix string to the module through getFadsTag.
 */
package com.lanbezo.applovinmax.logs

import androidx.annotation.Keep

internal fun getFadsTag(): String {
    return FADS_TAG
}

@Keep
private val FADS_TAG: String = "ApplovinMax[F]: "
