/*
 * Drives the consent flow and reports every outcome through onSuccess and onError callbacks rather
 * than return values. loadConsent fetches the consent state, stores a status code and a pending
 * dialog URI from it, and for a required resurface goes on to fetch the dialog URL. start later
 * retries that stored pending URI. registerConsent sends a registration and only logs its result.
 */
package unnamed

import android.content.Context
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import kotlinx.coroutines.flow.FlowCollector
import unnamed.ApiResult.ErrorResult
import unnamed.ApiResult.SuccessResult

class ConsentInteractor(
    val stateRepository: ConsentDataSource,
    val stateLocalRepository: LocalRepository,
    val generateFormErrorUseCase: ResponseErrorMapper,
    val keyStorageRepository: KeyStorageRepository
) : ConsentStateUseCase {

	override suspend fun start(
		onSuccess: () -> Unit,
		onError: (FormError) -> Unit
	) {
		// The stored URI is null after a "resurface-not-required" result, so start then ends in
		// onError(FormError(1, ...)).
		val url = stateLocalRepository.getPendingUri()
		requestConsentUrl(url, onSuccess, onError)
	}

    override suspend fun registerConsent(
        url: String,
		request: RegistrationConsentRequest,
		context: Context
    ) {
		stateRepository
            .observeConsent(url, request, context = context)
            .collect(
                ConsentResultLogger
            )
    }

    /**
     * Covers the cast of actionWrite below, which checks only that the value is a Map, not its key
     * and value types.
     */
    @Suppress("UNCHECKED_CAST")
	override suspend fun loadConsent(
		request: StateRequest,
		context: Context,
		onSuccess: () -> Unit,
		onError: (FormError) -> Unit
	) {
        stateRepository
			.observeState(request, context)
			.collect { result ->
				when(result) {
					is ErrorResult -> {
						Logger.log("BaseResult.Error, ${result.rawResponse}", null)
						onError(generateFormErrorUseCase.map(result.rawResponse))
					}

					is SuccessResult -> {
						Logger.log("BaseResult.Success, status = ${result.data.status}, stateRequest: ${request}" + "\nwebViewUrl: ${result.data.dialogUri}", null)
						// Stored status codes: 1 for not required, 2 for required (set in
						// handleResurface), 3 for optional and up-to-date. Any other status
						// matches no branch, so neither callback runs, though actionWrite is still
						// saved.
						when(result.data.status) {
							"resurface-required" -> {
								val url = result.data.dialogUri
								handleResurface(url, onSuccess, onError)
							}

							"resurface-optional" -> {
								stateLocalRepository.setConsentStatus(3)
								stateLocalRepository.setPendingUri(result.data.dialogUri)
								onSuccess()
							}

							"resurface-not-required" -> {
								stateLocalRepository.setConsentStatus(1)
								stateLocalRepository.setPendingUri(null)
								onSuccess()
							}

							"up-to-date" -> {
								stateLocalRepository.setConsentStatus(3)
								stateLocalRepository.setPendingUri(result.data.dialogUri)
								onSuccess()
							}
						}
						// Runs after whichever branch ran; for "resurface-required" that is after
						// the dialog URL flow has been collected.
						result.data.actionWrite?.let {
							keyStorageRepository.saveMap(it as Map<String, Any>)
						}
					}
				}
			}
    }

	suspend fun handleResurface(
		url: String?,
		onSuccess: () -> Unit,
		onError: (FormError) -> Unit
	) {
		// Set before the URL check, so a null dialog URI still leaves status 2 while onError is
		// called.
		stateLocalRepository.setConsentStatus(2)
		requestConsentUrl(url, onSuccess, onError)
	}

	suspend fun requestConsentUrl(
		url: String?,
		onSuccess: () -> Unit,
		onError: (FormError) -> Unit
	) {
		// A URI of "   " is blank and fails here with error code 1 before anything is stored or
		// fetched.
		if (url == null || url.isBlank() || url.length <= 0) {
			Logger.log("Response dialog content not success: url null or empty", null)
			onError(FormError(1, "Url null or empty"))
			return
		}
		// Saved before the fetch, so start can retry this URI even if the fetch fails.
		stateLocalRepository.setPendingUri(url)
		stateRepository
			.fetchConsentUrl(url)
			.collect(
				ConsentUrlCollector(
					this,
					onSuccess,
					onError
				)
			)
	}

	/**
	 * One stateless collector shared by all registerConsent calls; each emitted result is only
	 * logged.
	 */
	object ConsentResultLogger : FlowCollector<ApiResult<*, *>> {
		override suspend fun emit(value: ApiResult<*, *>) {
			when(value) {
				is SuccessResult -> Logger.log("Successful consent registration", null)
				is ErrorResult -> Logger.log("Consent registration error: ${value.rawResponse}", null)
			}
		}
	}
}
