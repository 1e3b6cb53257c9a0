package unnamed

/**
 * Typed reads and writes of one preferences file.
 */
interface FailToShowUseCase {
    fun putValue(key: String, value: Any?)

    fun getValue(key: String, clazz: Class<*>, stringDefaultValue: Boolean): Any?
}
