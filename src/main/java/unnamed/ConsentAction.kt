package unnamed

/**
 * Resets the stored consent.
 */
interface ConsentAction {
    operator fun invoke()
}
