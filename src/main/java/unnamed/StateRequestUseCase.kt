/*
 * Builds the StateRequest that loadConsent sends for the consent state.
 */
package unnamed

interface StateRequestUseCase {
    fun invoke(): StateRequest
}
