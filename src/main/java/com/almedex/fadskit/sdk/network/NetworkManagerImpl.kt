/*
 * Builds OkHttp POST requests with JSON bodies for fetching configuration and for sending
 * analytics, enqueues them on the client from NetworkModule, and hands each outcome to a caller
 * lambda as a Result. The config and analytics bodies come from RequestConfigFactory and
 * RequestAnalyticsFactory using the injected DeviceManager, and response bodies are parsed through
 * JsonManager. Most methods are @Synchronized on this instance, so building and enqueueing are
 * serialized, but the calls run asynchronously and the lambdas are invoked from OkHttp's callback
 * threads. initCertificate registers Conscrypt as the first-ranked security provider for lookups
 * made after it runs.
 */
package com.almedex.fadskit.sdk.network

import com.almedex.fadskit.sdk.analytics.AnalyticsDataModel
import com.almedex.fadskit.sdk.analytics.RequestAnalyticsFactory
import com.almedex.fadskit.sdk.common.system.DeviceManager
import com.almedex.fadskit.sdk.config.RequestConfigFactory
import com.almedex.fadskit.sdk.injection.NetworkModule
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.conscrypt.Conscrypt
import org.json.JSONObject
import java.io.IOException
import java.security.Provider
import java.security.Security

/**
 * Creates queries that return the request settings and collect information on impressions.
 */
class NetworkManagerImpl(
    private val deviceManager: DeviceManager,
    internal val jsonManager: JsonManager
) : NetworkManager {

    /**
     * Nullable and computed once, on the first request built; both request builders share it as
     * the body's content type.
     */
    private val mediaType: MediaType? by lazy { tryToParse() }

    @Synchronized
    private fun createCallback(lambda: (Result<JSONObject>) -> Unit): Callback {
        return object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Transport failures such as timeouts or refused connections carry only text, with
                // a null message becoming an empty string.
                lambda(Result.ErrorMessage(e.localizedMessage.orEmpty()))
            }

            override fun onResponse(call: Call, response: Response) {
                var body: ResponseBody? = null
                val readBody = { body = response.body }
                readBody()
                // json stays null if the body is absent or not valid JSON; JsonManager logs the
                // parse failure.
                val json = body?.string()?.let { jsonManager.createJsonObject(it) }
                // Success needs both a 2xx code and parsable JSON: a 200 with non-JSON text gives
                // Error with the HTTP message and null data, while a 500 with a JSON body gives
                // Error carrying that body.
                if (response.isSuccessful && json != null) {
                    lambda(Result.Success(json))
                } else {
                    lambda(Result.Error(response.message, json))
                }
            }
        }
    }

    @Synchronized
    @Throws(Exception::class)
    private fun creteBodyConfig(
        uniqueID: String,
        wfId: String?,
        appVersion: String,
        isTabletScreen: Boolean
    ): JSONObject {
        // Config fragment that goes into analytics requests; anything the factory throws
        // propagates out of the request builder.
        return RequestConfigFactory.creteBodyConfig(
            uniqueID,
            deviceManager,
            wfId,
            appVersion,
            isTabletScreen
        )
    }

    /**
     * Reports a missing request configuration synchronously on the calling thread, as an Error
     * holding an empty JSON object; anything the lambda throws is caught and logged.
     */
    @Synchronized
    override fun createErrorReason(lambda: (Result<JSONObject>) -> Unit) {
        try {
            lambda(
                Result.Error(
                    exception = LogMessages.EMPTY_REQUEST_CONFIGURATION.text,
                    data = jsonManager.createJSONObject()
                )
            )
        } catch (e: Exception) {
            LogManager.log(LogMessages.CREATE_CUSTOM_CALLBACK_ERROR_RESPONSE.text, e.localizedMessage)
        }
    }

    @Synchronized
    @Throws(Exception::class)
    override fun createRequestAnalyticsBuilder(
        uniqueID: String,
        wfId: String?,
        appVersion: String,
        isTabletScreen: Boolean,
        fadsUrlStatistics: String,
        models: List<AnalyticsDataModel>
    ): Request {
        // The analytics body combines the models with the device and config fragment from
        // creteBodyConfig, serialized to a string and POSTed to fadsUrlStatistics.
        return Request.Builder()
            .post(
                body = RequestBody.create(
                    contentType = mediaType,
                    content = RequestAnalyticsFactory.createRequestAnalytics(
                        models = models,
                        creteBodyConfig(
                            uniqueID,
                            wfId,
                            appVersion,
                            isTabletScreen
                        )
                    ).toString()
                )
            )
            .url(fadsUrlStatistics)
            .build()
    }

    @Synchronized
    @Throws(Exception::class)
    override fun createRequestConfigBuilder(
        urlConfig: String,
        uniqueID: String,
        wfId: String?,
        appVersion: String,
        isTabletScreen: Boolean
    ): Request {
        // Unlike the analytics request, this body comes from createRequestConfig, not
        // creteBodyConfig, and is POSTed to urlConfig.
        return Request.Builder()
            .post(
                body = RequestBody.create(
                    contentType = mediaType,
                    content = RequestConfigFactory.createRequestConfig(
                        uniqueID = uniqueID,
                        deviceManager,
                        wfId = wfId,
                        appVersion = appVersion,
                        isTabletScreen = isTabletScreen
                    ).toString()
                )
            )
            .url(urlConfig)
            .build()
    }

    override fun initCertificate() {
        try {
            val provider: Provider = Conscrypt.newProvider()
            // The insert happens only when no provider with that name is registered, so repeated
            // calls add no duplicates; position 1 puts it ahead of every other provider.
            if (Security.getProvider(provider.name) == null) {
                Security.insertProviderAt(provider, 1)
                LogManager.log(LogMessages.INSERT_CERTIFICATE_OKHTTP_SUCCESS.text)
            }
        } catch (e: Exception) {
            LogManager.log(LogMessages.INSERT_CERTIFICATE_OKHTTP_ERROR.text, e.localizedMessage)
        }
    }

    @Synchronized
    override fun makeNewRequest(
        request: Request,
        lambda: (Result<JSONObject>) -> Unit
    ) {
        try {
            // If okHttpClient() returns null, the safe calls skip enqueueing and the lambda is
            // never invoked, yet the log line below still runs.
            NetworkModule.okHttpClient()
                ?.newCall(request)
                ?.enqueue(createCallback(lambda))

            LogManager.log(LogMessages.CONFIG_REQUEST.text, request.toString())
        } catch (e: Exception) {
            // Exceptions while building the call or enqueueing are only logged, and the lambda is
            // not invoked.
            LogManager.log(LogMessages.CREATE_CALLBACK_RESPONSE_ERROR.text, request, e.localizedMessage)
        }
    }

    override fun createErrorRequest(): Request? {
        // required impl.
        return null
    }
}
