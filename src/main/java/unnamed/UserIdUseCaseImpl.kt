/*
 * Returns a persistent user id from the private preferences store. When the stored value is empty,
 * it generates a random UUID and saves it.
 */
package unnamed

import java.util.UUID

class UserIdUseCaseImpl(
    privateSharedPref: PrivateSharedPreferencesStore
) : UserIdUseCase {

    private val privateSharedPref: FailToShowUseCase = privateSharedPref

    override fun getUserId(): String {
        return privateSharedPref.getValue(
            "userID",
            String::class.java,
            false
        ) as String
    }

    override fun invoke(): String {
        var userId = getUserId()
        // Only an empty stored value triggers generation, so later calls return the saved id.
        if (userId.isEmpty()) {
            userId = UUID.randomUUID().toString()
            privateSharedPref.putValue("userID", userId)
        }
        return userId
    }
}
