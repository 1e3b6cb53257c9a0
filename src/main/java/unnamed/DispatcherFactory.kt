package unnamed

import dagger.internal.Factory
import kotlinx.coroutines.CoroutineDispatcher

/**
 * The view model runs on the main dispatcher, so the listeners are called on the main thread; the
 * repository's blocking server calls run on the IO dispatcher.
 */
class DispatcherFactory(private val dispatcher: CoroutineDispatcher) : Factory<CoroutineDispatcher> {
    override fun get(): CoroutineDispatcher = dispatcher
}
