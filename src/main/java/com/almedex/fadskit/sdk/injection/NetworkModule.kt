/*
 * Creates one OkHttpClient on the first call and keeps it in the companion for every later call.
 * The log flag is read from the service locator's repository only while the client is being built.
 * When logging is on, a body-level logging interceptor is added ahead of an interceptor that sets
 * a JSON Content-Type header. Both client variants use 60-second read and write timeouts.
 */
package com.almedex.fadskit.sdk.injection

import com.almedex.fadskit.sdk.common.toJsonString
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * This class provides the [OkHttpClient], which is used for connection
 * between sdk and server.
 */
class NetworkModule private constructor() {

    companion object {
        private var okHttpClient: OkHttpClient? = null

        /**
         * Every message is looked up through the service locator and checked against the log flag
         * again, so a missing locator or repository, or disabled logging, drops the message
         * without output.
         */
        private val logger = object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                FadsKitServiceLocator.serviceLocator?.let { sdkLocator ->
                    sdkLocator.fadsKitRepository()?.let { repository ->
                        if (!repository.isLogEnabled()) return
                        // If toJsonString throws, the raw message is logged together with the
                        // exception text instead.
                        try {
                            LogManager.log(
                                LogMessages.OKHTTP_INTERCEPTER_MESSAGES.text,
                                message.toJsonString()
                            )
                        } catch (e: Exception) {
                            LogManager.log(
                                LogMessages.OKHTTP_INTERCEPTER_MESSAGES_ERROR.text,
                                message,
                                e.localizedMessage
                            )
                        }
                    }
                }
            }
        }

        private fun provideHttpLoggingInterceptorBody(): HttpLoggingInterceptor {
            return HttpLoggingInterceptor(logger).apply {
                // At BODY level, the headers and bodies of both requests and responses are passed
                // to the logger.
                level = HttpLoggingInterceptor.Level.BODY
            }
        }

        fun okHttpClient(): OkHttpClient? {
            return okHttpClient ?: run {
                // A missing locator or repository counts as logging disabled.
                val isLogEnabled =
                    FadsKitServiceLocator.serviceLocator?.fadsKitRepository()?.isLogEnabled()
                        ?: false
                // Interceptors run in the order they are added, so the logger sees each request
                // before the Content-Type header below is set.
                val client = if (isLogEnabled) {
                    OkHttpClient.Builder()
                        .addInterceptor(provideHttpLoggingInterceptorBody())
                        .addInterceptor(provideRequestInterceptor())
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS).build()
                } else {
                    OkHttpClient.Builder()
                        .addInterceptor(provideRequestInterceptor())
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS).build()
                }
                // Because the client is cached here, a later change to the log flag does not
                // install or remove the logging interceptor. It only changes whether the logger
                // prints.
                okHttpClient = client
                client
            }
        }

        private fun provideRequestInterceptor(): Interceptor {
            return Interceptor { chain ->
                val original = chain.request()
                val requestBuilder = original.newBuilder()
                // header() replaces any Content-Type the request already has rather than adding a
                // second value.
                requestBuilder.header("Content-Type", "application/json")
                val request = requestBuilder.build()
                chain.proceed(request)
            }
        }
    }
}
