package usecase

/**
 * Lifecycle and touch hooks used to time how long the app spent away.
 */
internal interface FAdsBackgroundTimeTracking {
    /**
     * Handle collected tracking params.
     */
    fun onTrackingStart(event: String, params: Map<String, String>)

    /**
     * Handle the releasing coordinates.
     */
    fun onTouch(realX: Float, realY: Float)

    /**
     * Handle the lifecycle pause.
     */
    fun onPause()

    /**
     * Handle the lifecycle resume.
     */
    fun onResume()
}
