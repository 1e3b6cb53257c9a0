package unnamed

/**
 * @property name - Test name
 * @property group - Test group name
*/
data class AbTestInfo(
    val name: String,
    val group: String
)
