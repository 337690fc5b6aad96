/*
 * Orders wallpapers by download count, comparing b to a so that 9 comes before 5. Names are
 * compared only when the counts are equal.
 */
package unnamed

import com.belnenor.wallpapers.models.VWModel

/** Feed order: most downloads first; equal downloads by name, A to Z ignoring case, nameless last. */
class WallpaperComparator : Comparator<VWModel> {
    override fun compare(a: VWModel, b: VWModel): Int =
        if (a.downloads != b.downloads) b.downloads.compareTo(a.downloads)
        else nullsLast(String.CASE_INSENSITIVE_ORDER).compare(a.name, b.name)
}
