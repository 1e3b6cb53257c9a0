/*
 * Invoking it suspends on component.stateUseCase.start, forwarding the captured onSuccess and
 * onError callbacks, which carry its only result.
 */
package unnamed

import android.content.Context
import com.dalmelio.xcmp.data.common.remote.dto.FormError

class ShowConsentLambda(
	private val component: ConsentViewModel,
	private val context: Context,
	private val onSuccess: () -> Unit,
	private val onError: (FormError) -> Unit
) {
	suspend operator fun invoke() {
		component.stateUseCase.start(
			onSuccess = onSuccess,
			onError = onError
		)
	}
}
