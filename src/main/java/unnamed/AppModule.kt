/*
 * One ApiService and one DataRepository are shared app-wide, and TrendingViewModel receives that
 * repository.
 */
package unnamed

import org.koin.androidx.viewmodel.dsl.viewModel

/** What the app resolves from Koin. */
val appModule = module {
    single { ApiService() }
    single { DataRepository(get()) }
    viewModel { TrendingViewModel(get()) }
    viewModel { ExportViewModel() }
}
