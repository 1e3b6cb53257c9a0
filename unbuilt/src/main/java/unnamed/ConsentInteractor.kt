package unnamed

import android.content.Context
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import kotlinx.coroutines.flow.FlowCollector
import unnamed.ApiResult.ErrorResult
import unnamed.ApiResult.SuccessResult

/**
 * Drives the consent flow: loads state, stores the status code and dialog URL locally, then
 * fetches the dialog content.
 */
class ConsentInteractor(
    val stateRepository: ConsentDataSource,
    val stateLocalRepository: LocalRepository,
    val generateFormErrorUseCase: GenerateFormErrorUseCase,
    val keyStorageRepository: KeyStorageRepository
) : ConsentStateUseCase {

	override suspend fun start(
		onSuccess: () -> Unit,
		onError: (FormError) -> Unit
	) {
		// Reuses the URL saved by an earlier load or fetch; a null or blank value ends in onError.
		val url = stateLocalRepository.getDialogUrl()
		requestConsentUrl(url, onSuccess, onError)
	}

    override suspend fun registerConsent(
        url: String,
		request: RegisterConsentRequest,
		context: Context
    ) {
		stateRepository
            .register(url, request, context = context)
            .collect(
                ConsentResultLogger
            )
    }

    /**
     * The cast is needed because actionWrite's declared type is not Map<String, Any>.
     */
    @Suppress("UNCHECKED_CAST")
	override suspend fun loadConsent(
		request: StateRequest,
		context: Context,
		onSuccess: () -> Unit,
		onError: (FormError) -> Unit
	) {
        stateRepository
			.loadState(request, context)
			.collect { result ->
				when(result) {
					is ErrorResult -> {
						AppLogger.i("BaseResult.Error, ${result.rawResponse}", null)
						onError(generateFormErrorUseCase.execute(result.rawResponse))
					}

					is SuccessResult -> {
						AppLogger.i("BaseResult.Success, status = ${result.data.status}, stateRequest: ${request}" + "\nwebViewUrl: ${result.data.dialogUri}", null)
						when(result.data.status) {
							"resurface-required" -> {
								val url = result.data.dialogUri
								handleResurface(url, onSuccess, onError)
							}

							"resurface-optional" -> {
								// Status codes used here: 1 means not required, 2 means required,
								// 3 means optional or up-to-date.
								stateLocalRepository.setStatus(3)
								stateLocalRepository.saveDialogUrl(result.data.dialogUri)
								onSuccess()
							}

							"resurface-not-required" -> {
								stateLocalRepository.setStatus(1)
								stateLocalRepository.saveDialogUrl(null)
								onSuccess()
							}

							"up-to-date" -> {
								stateLocalRepository.setStatus(3)
								stateLocalRepository.saveDialogUrl(result.data.dialogUri)
								onSuccess()
							}
						}
						// Runs after the status branch, so onSuccess has already fired before
						// these values are stored.
						result.data.actionWrite?.let {
							keyStorageRepository.putAllValues(it as Map<String, Any>)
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
		// Status is set to 2 before the URL check, so it stays 2 even when the URL is missing.
		stateLocalRepository.setStatus(2)
		requestConsentUrl(url, onSuccess, onError)
	}

	suspend fun requestConsentUrl(
		url: String?,
		onSuccess: () -> Unit,
		onError: (FormError) -> Unit
	) {
		if (url == null || url.isBlank() || url.length <= 0) {
			AppLogger.i("Response dialog content not success: url null or empty", null)
			onError(FormError(1, "Url null or empty"))
			return
		}
		// Saved before fetching, so start() can retry the same URL even if this fetch fails.
		stateLocalRepository.saveDialogUrl(url)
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
	 * Registration results are only logged; no callback reports them to the caller.
	 */
	object ConsentResultLogger : FlowCollector<ApiResult> {
		override suspend fun emit(value: ApiResult) {
			when(value) {
				is SuccessResult -> AppLogger.i("Successful consent registration", null)
				is ErrorResult -> AppLogger.i("Consent registration error: ${value.rawResponse}", null)
			}
		}
	}
}
