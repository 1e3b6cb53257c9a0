/*
 * Read-only view over four consent stores. For each store it pairs a boolean lookup with a
 * key-presence check, so callers can tell a stored false from no record at all.
 */
package consent

internal interface ConsentStorage {
    fun getStorageFlag(key: String): Boolean
    fun hasStorageKey(key: String): Boolean
    fun getFadskitFlag(key: String): Boolean
    fun hasFadskitKey(key: String): Boolean
    fun getV3Flag(key: String): Boolean
    fun hasV3Key(key: String): Boolean
    fun getV4Flag(key: String): Boolean
    fun hasV4Key(key: String): Boolean
}
