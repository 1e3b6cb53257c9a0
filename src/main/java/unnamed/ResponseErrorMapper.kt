/*
 * Turns a server ResponseError into the FormError that onError listeners receive.
 */
package unnamed

import com.dalmelio.xcmp.data.common.remote.dto.FormError

interface ResponseErrorMapper {
    fun map(responseError: ResponseError): FormError
}
