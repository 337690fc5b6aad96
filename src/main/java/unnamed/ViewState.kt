/*
 * Models the screen state of one request; Error carries the action that repeats the request.
 */
package unnamed

/** State of a view model's request: Loading, then Finished, or Error with a retry. */
sealed class ViewState {
    object Loading : ViewState()
    object Finished : ViewState()
    class Error(val errorType: ErrorType, val retry: () -> Unit) : ViewState()

    enum class ErrorType { TRY_AGAIN }
}
