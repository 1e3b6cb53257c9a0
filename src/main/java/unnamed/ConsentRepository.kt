/*
 * Fetches and submits consent state through ConsentApi and exposes each result as a cold Flow.
 * Both request paths read the user id, the package name and a shared store value guarded by
 * StoreHolder.lock. They run the blocking Retrofit call on the injected dispatcher and turn the
 * HTTP outcome, or any thrown error, into an ApiResult. State responses are then reduced to a
 * StateEntity whose map merges the JSON payload of every "write" action.
 */
package unnamed

import android.content.Context
import com.dalmelio.xcmp.data.state.remote.Store
import com.google.gson.Gson
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Response

class ConsentRepository(internal val stateApi: ConsentApi, private val getUserIdUseCase: UserIdUseCase, internal val dispatcher: CoroutineDispatcher) : ConsentDataSource {

    /**
     * Delegates to FetchConsentFlowLambda, which gets this repository and can therefore use the
     * internal stateApi and dispatcher.
     */
    override fun fetchConsentUrl(url: String) = FetchConsentFlowLambda(this, url).invoke()
    
    /**
     * Emits the given id once and completes; no request is made.
     */
    override fun observeUser(userId: String) = flow {
        emit(userId)
    }
    
    override fun observeState(params: StateRequest, context: Context) = flow {
        
        val userId = getUserIdUseCase()
        val packageName = AppInfo.getPackageName(context)
        // Falls back to the Google store when none has been set
        val store = synchronized(StoreHolder.lock) {
            // Writing the default back inside the lock means later readers see the same store. The
            // elvis below is still needed because the shared property reads as nullable.
            if (StoreHolder.store == null) {
                StoreHolder.store = Store.GOOGLE
            }
            StoreHolder.store ?: Store.GOOGLE
        }
        
        val call = stateApi.startSession(
            userId,
            packageName,
            store.value(),
            params
        )
        
        // execute() blocks, so the call runs on dispatcher rather than on the collector's context.
        val result = withContext(dispatcher) {
            try {
                val response = executeCall(call)
                if (response.isSuccessful) {
                    response.body()?.let {
                        return@let ApiResult.SuccessResult(it)
                    } ?: if (response.code() == 204) {
                        ApiResult.SuccessResult(response.message())
                    } else null
                } else {
                    val error = response.errorBody()?.string()
                    val errorResult = Gson().fromJson(error, ResponseError::class.java)
                    ApiResult.ErrorResult(errorResult)
                }
            } catch (ex: Throwable) {
                // Connection, DNS, timeout and any other failure, including an unparsable error
                // body, all become ErrorResult with status 5, so the flow does not throw for them.
                when (ex) {
                    is ConnectException, is UnknownHostException -> ApiResult.ErrorResult(ResponseError(title = "ConnectException", detail = ex.message, status = 5))
                    is SocketTimeoutException -> ApiResult.ErrorResult(ResponseError(title = "Timeout", detail = ex.message, status = 5))
                    else -> ApiResult.ErrorResult(ResponseError(title = "Internal error", detail = ex.message, status = 5))
                }
            }
        }
        
        when (result) {
            is ApiResult.SuccessResult -> {
                (result.data as? StateResponse)?.let { data ->
                    val map = HashMap<String, Any?>()
                    runCatching {
                        data.actions?.forEach { action ->
                            if (action?.type == "write") {
                                // Each write action's value is a JSON object merged into one map,
                                // and a key repeated in a later action overwrites the earlier
                                // value.
                                val items = Gson().fromJson<Map<String, Any?>>(action.value, ConsentMapTypeToken().type)
                                map.putAll(items)
                            }
                        }
                    }.onFailure {
                        // Any parse failure discards every merged entry, so the entity carries
                        // null values rather than a partial map.
                        map.clear()
                    }
                    emit(
                        ApiResult.SuccessResult(
                            StateEntity(data.status, data.gdprApplies, data.dialogUri, map.ifEmpty { null })
                        )
                    )
                }
            }

            is ApiResult.ErrorResult ->
                emit(result)

            else ->
                Unit
        }
        
    }
    
    /**
     * Submits one consent update and emits its outcome, or emits nothing when a non-204 success
     * has no body.
     */
    override fun observeConsent(consentType: String, update: RegistrationConsentRequest, context: Context) = flow {
        val result = withContext(dispatcher) {
            try {
                val response = executeRequest(consentType, update, context)
                if (response.isSuccessful) {

                    response.body()?.let {
                        ApiResult.SuccessResult(it)
                    } ?: if (response.code() == 204) {
                        ApiResult.SuccessResult(response.message())
                    } else null
                } else {
                    val error = response.errorBody()?.string()
                    val errorResult = Gson().fromJson(error, ResponseError::class.java)
                    ApiResult.ErrorResult(errorResult)
                }
            } catch (ex: Throwable) {
                when (ex) {
                    is ConnectException, is UnknownHostException -> ApiResult.ErrorResult(ResponseError(title = "ConnectException", detail = ex.message, status = 5))
                    is SocketTimeoutException -> ApiResult.ErrorResult(ResponseError(title = "Timeout", detail = ex.message, status = 5))
                    else -> ApiResult.ErrorResult(ResponseError(title = "Internal error", detail = ex.message, status = 5))
                }
            }
        }

        result?.let {
            emit(it)
        }

    }

    /**
     * Runs synchronously, so callers must already be off the main thread, as observeConsent is
     * through withContext.
     */
    private fun executeRequest(consentType: String, update: RegistrationConsentRequest, context: Context): Response<Void> {
        val userId = getUserIdUseCase()
        val packageName = AppInfo.getPackageName(context)
        // Falls back to the Google store when none has been set
        val store = synchronized(StoreHolder.lock) {
            if (StoreHolder.store == null) {
                StoreHolder.store = Store.GOOGLE
            }
            StoreHolder.store ?: Store.GOOGLE
        }
        return stateApi.updateConsent(
            userId,
            packageName,
            consentType,
            store.value(),
            update
        ).execute()
    }

    private fun executeCall(call: Call<StateResponse>): Response<StateResponse> {
        return call.execute()
    }
}
