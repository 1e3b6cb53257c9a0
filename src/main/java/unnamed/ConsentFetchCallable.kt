/*
 * Runs one blocking fetch of the consent dialog's HTML through FetchConsentFlowLambda and turns
 * every outcome into an ApiResult, so the caller never sees an exception: a successful response
 * with a body becomes a SuccessResult, and everything else an ErrorResult.
 */
package unnamed

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Callable

/**
 * Fetches the dialog's HTML; failures become an ErrorResult as in ConsentRepository.
 */
class ConsentFetchCallable(
    private val dataSource: ConsentRepository,
    private val url: String,
) : Callable<ApiResult<*, *>?> {
    override fun call(): ApiResult<*, *>? = try {
        val response = FetchConsentFlowLambda.fetchHtml(dataSource, url)
        val body = response.body()
        // A successful status with a null body still counts as a failure and is reported with the
        // HTTP code and message.
        if (response.isSuccessful && body != null) {
            ApiResult.SuccessResult(body)
        } else {
            ApiResult.ErrorResult<Nothing>(ResponseError(title = "Internal error", status = response.code(), detail = response.message()))
        }
    } catch (ex: Throwable) {
        // Network failures differ only in title; each carries status 5 and the exception's
        // message.
        when (ex) {
            is ConnectException, is UnknownHostException -> ApiResult.ErrorResult<Nothing>(ResponseError(title = "ConnectException", detail = ex.message, status = 5))
            is SocketTimeoutException -> ApiResult.ErrorResult<Nothing>(ResponseError(title = "Timeout", detail = ex.message, status = 5))
            else -> ApiResult.ErrorResult<Nothing>(ResponseError(title = "Internal error", detail = ex.message, status = 5))
        }
    }
}
