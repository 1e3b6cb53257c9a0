/*
 * Converts a ResponseError into a FormError code chosen by exact match on its title, keeping the
 * detail as the message.
 */
package unnamed

import com.dalmelio.xcmp.data.common.remote.dto.FormError

class ResponseErrorMapperImpl : ResponseErrorMapper {

    /**
     * Example: the title "Timeout" gives code 4 and "ConnectException" gives 2; any other title,
     * including a different case, gives 1.
     */
    override fun map(responseError: ResponseError): FormError {
        return when (responseError.title) {
            "ConnectException" -> FormError(
                2,
                responseError.detail.toString()
            )

            "Timeout" -> FormError(
                4,
                responseError.detail.toString()
            )

            else -> FormError(
                1,
                responseError.detail.toString()
            )
        }
    }
}
