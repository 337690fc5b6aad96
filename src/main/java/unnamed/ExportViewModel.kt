package unnamed

import androidx.lifecycle.ViewModel

/** View model of the export screen (LivePhotoExportActivity resolves it from Koin; it holds no state yet). */
class ExportViewModel : ViewModel()
