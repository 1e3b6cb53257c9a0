/*
 * Turns each show event from a flow into the matching call on the show use case, timing every call
 * from one shared start mark. An error becomes an ERROR completion once the show has started.
 * Before that, it becomes an operative error plus a show-error report. A throwable raised while
 * handling one event is reported as an uncaught internal error and is not thrown back to the flow.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.UnityAds
import com.unity3d.ads.adplayer.model.ShowStatus
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.Listeners
import com.unity3d.ads.core.data.model.ShowEvent
import com.unity3d.ads.core.extensions.getShortenedStackTrace
import gatewayprotocol.v1.OperativeEventRequestOuterClass
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.TimeSource

internal class ShowEventCollector(
    private val lsuc: LegacyShowUseCase,
    private val startTime: TimeSource.Monotonic.ValueTimeMark,
    private val placement: String,
    private val listeners: Listeners,
    private val adObject: AdObject,
    private val reportShowError: suspend (String, UnityAds.UnityAdsShowError, String, Int?, String) -> Unit,
): FlowCollector<ShowEvent> {
    override suspend fun emit(event: ShowEvent) {
        try {
            when (event) {
                is ShowEvent.Started -> {
                    // Elapsed time is taken when each event arrives, so each handler gets the
                    // duration since startTime.
                    lsuc.showStarted(startTime.elapsedNow(), placement, listeners)
                }
                is ShowEvent.Clicked -> {
                    lsuc.showClicked(startTime.elapsedNow(), placement, listeners)
                }
                is ShowEvent.Completed -> {
                    lsuc.showCompleted(
                        startTime.elapsedNow(),
                        placement,
                        event.status,
                        listeners,
                        event.reason,
                        event.reasonDebug
                    )
                }
                is ShowEvent.Error -> {
                    // hasStarted picks the path. For example, an error after Started completes the
                    // show with ERROR status, while one before it counts as a failed show.
                    if(lsuc.hasStarted.value) {
                        lsuc.showCompleted(
                            startTime.elapsedNow(),
                            placement,
                            ShowStatus.ERROR,
                            listeners,
                            event.reason,
                            event.message
                        )
                    } else {
                        // The error type is always unspecified here, and the event's message
                        // serves as the error text.
                        lsuc.sendOperativeError(
                            OperativeEventRequestOuterClass.OperativeEventErrorType.OPERATIVE_EVENT_ERROR_TYPE_UNSPECIFIED,
                            event.message,
                            adObject
                        )

                        // The event's message is passed both as the message and as the detail.
                        reportShowError(
                            event.reason, UnityAds.UnityAdsShowError.INTERNAL_ERROR,
                            event.message, event.errorCode, event.message
                        )
                    }
                }
                is ShowEvent.CancelTimeout -> lsuc.cancelTimeout(startTime.elapsedNow())
                is ShowEvent.LeftApplication -> {
                    lsuc.bannerLeftApplication(
                        startTime.elapsedNow(),
                        placement,
                        listeners
                    )
                }
                else -> {}
            }
        } catch (error: Throwable) {
            // Throwables from any branch, including the error paths above, end up here.
            reportUncaught(error)
        }
    }

    /**
     * Uses a fixed reason and message, no error code, and a shortened stack trace as the detail.
     */
    private suspend fun reportUncaught(error: Throwable) {
        reportShowError(
            "uncaught_exception",
            UnityAds.UnityAdsShowError.INTERNAL_ERROR,
            "Internal error",
            null,
            error.getShortenedStackTrace()
        )
    }
}
