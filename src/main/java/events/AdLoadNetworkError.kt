/*
 * Holds one mediated network's load failure, with equality and hashing over all three fields so
 * that sets and lists of them compare by content.
 */
package events

class AdLoadNetworkError(
    val name: String,
    val errorCode: Int,
    val errorMessage: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdLoadNetworkError) return false
        if (name != other.name) return false
        if (errorCode != other.errorCode) return false
        if (errorMessage != other.errorMessage) return false
        return true
    }

    /**
     * Combines all three fields with the 31 multiplier, matching equals, so equal errors hash
     * alike in the HashSet.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + errorCode.hashCode()
        result = 31 * result + errorMessage.hashCode()
        return result
    }

    override fun toString(): String {
        return "AdLoadNetworkError(name=$name, errorCode=$errorCode, errorMessage=$errorMessage)"
    }
}
