package unnamed

import com.dalmelio.xcmp.data.common.remote.dto.FormError
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps the fetched dialog HTML for the web view, then reports success; a failed fetch is mapped
 * to a FormError.
 */
class ConsentUrlCollector(
    private val interactor: ConsentInteractor,
    private val onSuccess: () -> Unit,
    private val onError: (FormError) -> Unit
) : FlowCollector<ApiResult<*, *>> {
    override suspend fun emit(value: ApiResult<*, *>) {
        when (value) {
            is ApiResult.SuccessResult -> {
                interactor.stateLocalRepository.setDialogUri(value.data.toString())
                onSuccess()
            }
            is ApiResult.ErrorResult -> onError(interactor.generateFormErrorUseCase.map(value.rawResponse))
        }
    }
}
