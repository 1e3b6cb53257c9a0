package usecase

/**
 * Tracks the time the app spends in the background after a banner click (BackgroundTimeTrackingUseCaseImpl).
 */
interface BackgroundTimeTrackingUseCase {
    fun start()

    fun stop()

    fun resize(x: Float, y: Float)

    fun trackEvent(name: String, adInfo: Map<Any?, Any?>)
}
