/*
 * Exposes the user's region classification as a `UserRegionStatus`.
 */
package com.dalmelio.xcmp.domain.region

import com.dalmelio.xcmp.data.state.region.UserRegionStatus

interface UserRegion {
    fun getRegionStatus(): UserRegionStatus
}
