package unnamed

/** Where the view models get their data: the wallpaper API. */
class DataRepository(val apiService: ApiService)
