/*
 * Wraps a one-shot HTML fetch in a cold Flow: each collection runs ConsentFetchCallable on the
 * repository's dispatcher and emits its result at most once.
 */
package unnamed

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

import retrofit2.Response

class FetchConsentFlowLambda(
    private val dataSource: ConsentRepository,
    private val url: String,
) {
    companion object {
        fun fetchHtml(dataSource: ConsentRepository, url: String): Response<String> {
            return dataSource.stateApi.fetchHtml(url).execute()
        }
    }

    fun invoke() = flow {
        val fetchCall = ConsentFetchCallable(dataSource, url)
        // withContext moves only the call onto the dispatcher; the emission stays in the
        // collector's context, as flow requires.
        val result = withContext(dataSource.dispatcher) {
            fetchCall.call()
        }
        // A null result completes the flow without emitting.
        result?.let {
            emit(it)
        }
    }

}
