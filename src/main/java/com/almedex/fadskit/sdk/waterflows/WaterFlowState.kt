/*
 * Defines six named states as an enum, with no transitions or ordering enforced here.
 */
package com.almedex.fadskit.sdk.waterflows

enum class WaterFlowState {
    LOADED,
    PREPARING,
    STARTED,
    ERROR,
    ALL_NETWORKS_FAILED,
    NONE,
}
