package unnamed

import com.dalmelio.xcmp.data.state.remote.Store

/**
 * The app store the server is told about, set once.
 */
object StoreHolder {
    val lock = Any()
    var store: Store? = null
}
