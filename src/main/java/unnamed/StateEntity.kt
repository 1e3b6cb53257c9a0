/*
 * Immutable state result: status text, a GDPR flag, an optional dialog URI and an optional write
 * map.
 */
package unnamed

data class StateEntity(
    val status: String,
    val gdprApplies: Boolean,
    val dialogUri: String?,
    val actionWrite: Map<String, Any?>?,
)
