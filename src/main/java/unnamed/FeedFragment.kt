/*
 * Only the "trending" tab gets data: onViewCreated binds a two-column grid to TrendingViewModel.
 * Each trendingWallpapers emission is copied into items, and uiState picks which of the loading,
 * error or empty views is visible. The adapter and open both read items, so a tap hands the whole
 * current list and the tapped position to PreviewActivity.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnenor.wallpapers.R
import com.belnenor.wallpapers.models.VWModel
import com.belnenor.wallpapers.models.VWModelContainer
import com.belnenor.wallpapers.ui.activities.PreviewActivity
import com.facebook.drawee.view.SimpleDraweeView
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * One home tab. "trending" shows TrendingViewModel's sorted wallpapers in a two-column grid, with loading
 * and error (retry) states; the other types have no data source and show the empty feed.
 */
class FeedFragment : Fragment() {
    /**
     * Lives as long as the fragment, not its view, and is refilled from scratch on every emission.
     */
    private val items = ArrayList<VWModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        inflater.inflate(R.layout.fragment_feed, container, false)

    override fun onViewCreated(view: View, state: Bundle?) {
        val empty = view.findViewById<View>(R.id.feed_empty)!!
        // Missing arguments count as another type: only the empty view is shown and nothing is
        // observed.
        if (arguments?.getString("type") != "trending") {
            empty.isVisible = true
            return
        }
        val loading = view.findViewById<View>(R.id.feed_loading)!!
        val error = view.findViewById<View>(R.id.feed_error)!!
        val grid = view.findViewById<RecyclerView>(R.id.feed_list)!!
        val adapter = WallpaperAdapter()
        grid.layoutManager = GridLayoutManager(context, 2)
        grid.adapter = adapter
        val vm = getViewModel<TrendingViewModel>()
        // Both observers call this, because the empty view depends on the state and on the list:
        // Finished with zero items shows it, while Finished with items, or any other state, hides
        // it.
        fun render(state: ViewState?) {
            loading.isVisible = state is ViewState.Loading
            error.isVisible = state is ViewState.Error
            empty.isVisible = state is ViewState.Finished && items.isEmpty()
            // The button is rebound on each Error, so it always calls the latest error's retry.
            if (state is ViewState.Error) view.findViewById<View>(R.id.feed_retry)!!.setOnClickListener { state.retry() }
        }
        vm.trendingWallpapers.observe(viewLifecycleOwner) { data ->
            items.clear()
            // A null emission leaves the grid empty.
            data?.let { items.addAll(it.response) }
            adapter.notifyDataSetChanged()
            render(vm.uiState.value)
        }
        vm.uiState.observe(viewLifecycleOwner) { render(it) }
        // A fetch starts only while the view model has no state yet; when the view is recreated,
        // the observers just replay what it holds.
        if (vm.uiState.value == null) vm.fetchTrending()
    }

    private fun open(position: Int) {
        // Every item is wrapped, so the preview can page through the whole list starting from
        // position.
        val pages = items.mapTo(ArrayList()) { VWModelContainer(it) }
        startActivity(
            Intent(requireContext(), PreviewActivity::class.java)
                .putParcelableArrayListExtra("vw_list", pages)
                .putExtra("selected_pos", position)
        )
    }

    private inner class WallpaperAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, type: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_wallpaper, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = holder.itemView
            item.findViewById<SimpleDraweeView>(R.id.wallpaper_image)!!.setImageURI(items[position].thumbnail)
            item.findViewById<TextView>(R.id.wallpaper_name)!!.text = items[position].name
            // The captured position stays correct because each data change rebinds every cell.
            item.setOnClickListener { open(position) }
        }
    }
}
