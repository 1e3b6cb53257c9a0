/*
 * Supplies the user id string, by getUserId or by invoking it.
 */
package unnamed

interface UserIdUseCase {
    fun getUserId(): String
    operator fun invoke(): String
}
