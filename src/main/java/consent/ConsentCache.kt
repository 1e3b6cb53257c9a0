/*
 * Class with no fields or methods; each service locator creates one instance lazily.
 */
package consent

import java.util.concurrent.atomic.AtomicBoolean

internal class ConsentCache {
    init {
        AtomicBoolean(false)
    }
}
