/*
 * Builds the Retrofit instance for dependency injection: each get() call takes an OkHttpClient
 * from the provider, adds one converter factory that wraps the Gson and scalar converters, then
 * sets the base URL and the client. Nothing is cached here, so every call returns a newly built
 * Retrofit.
 */
package unnamed

import com.dalmelio.xcmp.data.common.module.JsonOrHtmlConverterFactory

import dagger.internal.DaggerGenerated
import dagger.internal.Factory
import dagger.internal.Preconditions
import dagger.internal.QualifierMetadata
import dagger.internal.ScopeMetadata

import javax.inject.Provider

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
class ProvideRetrofitFactory(
  private val clientProvider: Provider<OkHttpClient>
) : Factory<Retrofit> {
  override fun get(): Retrofit {
    val client = clientProvider.get()
    val builder = Retrofit.Builder()
    // This is the only converter factory added here, so Gson and scalar handling both pass through
    // this wrapper.
    val converterFactory = JsonOrHtmlConverterFactory(GsonConverterFactory.create(), ScalarsConverterFactory.create())
    val build = builder.addConverterFactory(converterFactory)
    // Retrofit rejects a base URL without a trailing slash. The system property xcmp.url points a run
    // at another server.
    return Preconditions.checkNotNullFromProvides(build.baseUrl(System.getProperty("xcmp.url", "https://consent.example/api/")).client(client).build())
  }

}
