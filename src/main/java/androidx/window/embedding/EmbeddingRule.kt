package androidx.window.embedding

/**
 * A base class to define the embedding behavior.
 * We can set rules to control how to split the Activities.
 */
abstract class EmbeddingRule internal constructor(
    val tag: String?
) {

    /**
     * Equality and hashCode depend only on tag, so any two rules with the same tag are equal, and
     * two untagged rules are equal too.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EmbeddingRule) return false

        return tag == other.tag
    }

    override fun hashCode(): Int {
        return tag?.hashCode() ?: 0
    }
}
