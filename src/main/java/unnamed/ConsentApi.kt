/*
 * Retrofit interface for the consent backend: two PUT calls on a per-user, per-store, per-bundle
 * path for consent and session, and a GET of an arbitrary address that returns the body as a
 * String. Each returns a Call the caller must execute or enqueue.
 */
package unnamed

import com.dalmelio.xcmp.data.common.module.Html
import com.dalmelio.xcmp.data.common.module.Json

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url

interface ConsentApi {

    /**
     * The siteId argument fills the {userId} path segment, and the response body is ignored
     * because the type is Void.
     */
    @Json
    @PUT("v1/users/{userId}/platforms/android/stores/{store}/bundles/{bundleId}/consent/{consentId}")
    fun updateConsent(
        @Path("userId") siteId: String,
        @Path("bundleId") bundleId: String,
        @Path("consentId") consentId: String,
        @Path("store") store: String,
        @Body request: RegistrationConsentRequest
    ): Call<Void>

    @Html
    @GET()
    fun fetchHtml(
        @Url url: String,
    ): Call<String>

    @Json
    @PUT("v1/users/{userId}/platforms/android/stores/{store}/bundles/{bundleId}/session")
    fun startSession(
        @Path("userId") siteId: String,
        @Path("bundleId") bundleId: String,
        @Path("store") store: String,
        @Body request: StateRequest,
    ): Call<StateResponse>
}
