/*
 * Holds the parsed wallpaper list, which starts empty rather than null.
 */
package unnamed

import com.belnenor.wallpapers.models.VWModel

/** Gson model of the API's wallpaper list: {"response": [wallpaper, ...]}. */
class WallpaperResponse {
    var response: ArrayList<VWModel> = ArrayList()
}
