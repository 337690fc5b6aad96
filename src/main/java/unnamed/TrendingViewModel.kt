/*
 * Loads trending wallpapers for the UI. fetchTrending sets uiState to Loading, runs the request on
 * IO and stores the result in trendingData on Main. trendingWallpapers exposes a mapped copy whose
 * list is sorted with WallpaperComparator.
 */
package unnamed

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections

class TrendingViewModel(dataRepo: DataRepository) : BaseViewModel() {

    val repository = dataRepo
    val trendingData = MutableLiveData<WallpaperResponse?>()

    /**
     * Transformations.map runs the mapper each time trendingData changes while the LiveData is
     * observed.
     */
    val trendingWallpapers: LiveData<WallpaperResponse?> = Transformations.map(
        trendingData,
        TrendingResponseMapper()
    )

    fun fetchTrending() {
        scope.launch(Dispatchers.Main) {
            uiState.value = ViewState.Loading
            try {
                val response = withContext(Dispatchers.IO) {
                    repository.apiService.getTrendingWallpapers()
                }
                // This runs on Main because LiveData.setValue must be called from the main thread.
                trendingData.value = response
            } catch (e: Exception) {
                // The error state carries a retry callback that starts the whole fetch again.
                uiState.value = ViewState.Error(ViewState.ErrorType.TRY_AGAIN) { fetchTrending() }
            } finally {
                // This runs after both success and failure.
                onRequestFinished()
            }
        }
    }

    class TrendingResponseMapper : Function<WallpaperResponse?, WallpaperResponse?> {
        override fun apply(input: WallpaperResponse?): WallpaperResponse? {
            // Collections.sort reorders this list in place, so the list inside trendingData's
            // value is sorted too. Lists with zero or one item are left as they are.
            val mWallpapers = input!!.response
            if (mWallpapers.size > 1) {
                Collections.sort(
                    mWallpapers,
                    WallpaperComparator()
                )
            }
            // The new wrapper shares the same sorted list, not a copy.
            val tResponse = WallpaperResponse()
            tResponse.response = input.response
            return tResponse
        }
    }
}
