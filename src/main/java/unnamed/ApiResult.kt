/*
 * Models an API call's outcome as SuccessResult with data or ErrorResult with a raw ResponseError;
 * Nothing fills the unused type slot.
 */
package unnamed

sealed class ApiResult<out T, out U> {
    data class SuccessResult<out T>(val data: T) : ApiResult<T, Nothing>() {
        override fun toString(): String = "Success(data=$data)"
    }

    data class ErrorResult<out U>(val rawResponse: ResponseError) : ApiResult<Nothing, U>() {
        override fun toString(): String = "Error(rawResponse=$rawResponse)"
    }
}
