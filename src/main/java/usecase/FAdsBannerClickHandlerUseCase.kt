package usecase

/**
 * Relates a touch on the banner view to the network shown there (FAdsBannerClickHandlerUseCaseImpl).
 */
interface FAdsBannerClickHandlerUseCase {
    fun onSizeChanged(x: Float, y: Float)

    fun onMessage(network: String)
}
