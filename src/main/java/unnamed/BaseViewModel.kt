/*
 * Coroutines launched in scope run on the main thread and are all cancelled in onCleared; the
 * SupervisorJob keeps one failing request from cancelling the others.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Base of the view models: a coroutine scope that ends with the model, and the UI state of its requests. */
open class BaseViewModel : ViewModel() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val uiState = MutableLiveData<ViewState>()

    /** Called on the main thread when a request ends: an error stays shown, any other state becomes Finished. */
    fun onRequestFinished() {
        if (uiState.value !is ViewState.Error) uiState.value = ViewState.Finished
    }

    override fun onCleared() {
        scope.cancel()
    }
}
