package com.dalmelio.xcmp.data.state.gcm

/**
 * Внутреннее свойство int XCmpSdkConsentStatus
 * @param status - состояние consent
 */
enum class GCMConsentStatus(private val status: Int) {

    /**
     * toValue() returns the int code; here it equals declaration order, 0 to 4.
     */
    NOT_AVAILABLE_YET(0),
    GRANTED(1),
    DENIED(2),
    NOT_APPLY(3),
    NOT_CONFIGURED(4);

    fun toValue(): Int {
        return status
    }

}
