package f

/** Tracks a tapped ad's event and the time until the app resumes; BackgroundTimeTracker2 does it. */
interface BackgroundTimeTracker {
    fun trackCoordinates(x: Float, y: Float)
    fun trackEvent(event: String, params: Map<String, String>)
    fun recordClickResume()
    fun onAppResumed()
}
