package expiration

/**
 * Pairs a network name with the delay in milliseconds before its expiration task runs.
 */
internal data class NetworkExpired(
    val network: String,
    val expiredInMs: Long,
)
