/*
 * Runs a Leanback search over DataModule.channelsInfo and shows the matches as one row of channel
 * cards. Query changes and submits both go through processQuery, which builds the row on a
 * background coroutine and adds it on the main thread; the activity reads contentFound through
 * hasResults. Selection listeners remember the focused card so a ten-second timer can refresh it,
 * and a click points DataModule at the chosen channel and opens playback. The timer is started in
 * onCreate and cancelled in onDestroy.
 */
package ru.priralia.priralia_tv.android_tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.lifecycle.lifecycleScope

import java.util.Locale
import java.util.Timer

import kotlin.concurrent.fixedRateTimer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.priralia.priralia_tv.DataModule
import ru.priralia.priralia_tv.R
import ru.priralia.priralia_tv.updateSelectedItemTVCard

class ContentSearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {

    /**
     * The one results adapter handed to the fragment through getResultsAdapter; processQuery
     * clears it and then adds one ListRow per query.
     */
    private var listRowAdapter = ArrayObjectAdapter(ListRowPresenter())
    private var contentFound = false
    private var updateNowTVProgramTimer: Timer? = null
    /**
     * Last focused card and its item, which the timer refreshes; processQuery resets both whenever
     * the rows are cleared.
     */
    private var selectedItemViewHolder: Presenter.ViewHolder? = null
    private var selectedItem: Any? = null
    private var searchJob: Job? = null

    /**
     * Runs on the timer's own thread, so the card update is moved onto the main thread through
     * lifecycleScope.
     */
    private fun updateNowTVProgram() {
        lifecycleScope.launch(Dispatchers.Main) {
            selectedItemViewHolder?.let { viewHolder ->
                selectedItem?.let { item ->
                    updateSelectedItemTVCard(viewHolder, item, lifecycleScope)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSearchResultProvider(this)
        title = "PriraLia TV"
        setOnItemViewSelectedListener { itemViewHolder: Presenter.ViewHolder?, item: Any?, _, _ ->
            item?.let { it ->
                itemViewHolder?.let { ivh ->
                    updateSelectedItemTVCard(
                        ivh,
                        it,
                        lifecycleScope
                    )
                    selectedItemViewHolder = ivh
                    selectedItem = item
                }
            }
        }
        setOnItemViewClickedListener { _, item:Any?, _, _ ->
            if (item != null)
            {
                // Items are the Pair(category, channel) values added in processQuery, so the
                // second element is the channel id.
                val channelId = (item as Pair<Int, Int>).second

                // Ids of 0 or below open nothing.
                if (channelId > 0)
                {
                    // The channel's category comes from findSuitableCategory, and the program id
                    // and program info are reset before playback starts.
                    DataModule.categoryId = DataModule.findSuitableCategory(channelId)
                    DataModule.channelId = channelId
                    DataModule.tvprogramId = 0
                    DataModule.currentTVProgramInfo = null
                    startActivity(Intent(activity, TVPlaybackActivityVLC::class.java))
                }
            }
        }

        // A timer left from an earlier onCreate is cancelled first, so only one keeps firing.
        updateNowTVProgramTimer?.cancel()
        // Fires first after 10 s and then every 10 s.
        updateNowTVProgramTimer = fixedRateTimer(name = "updateNowTVProgramTimer3", initialDelay = TIMER_TASK_PERIOD_MS, period = TIMER_TASK_PERIOD_MS) {
            updateNowTVProgram()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        if (updateNowTVProgramTimer != null) {
            updateNowTVProgramTimer?.cancel()
            updateNowTVProgramTimer = null
        }
    }

    override fun getResultsAdapter(): ObjectAdapter {
        return listRowAdapter
    }

    override fun onQueryTextChange(newQuery: String?): Boolean {
        processQuery(newQuery)
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        processQuery(query)
        return true
    }

    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        // On success the recognized speech becomes the query and is submitted; otherwise focus
        // goes back to the speech orb.
        if (requestCode == REQUEST_SPEECH) {
            when (resultCode) {
                Activity.RESULT_OK -> setSearchQuery(data, true)
                else -> view?.findViewById<View>(R.id.lb_search_bar_speech_orb)?.requestFocus()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Called on every keystroke and on submit; each call cancels the search still running, clears
     * the rows at once and starts a new background search.
     */
    private fun processQuery(query: String?) {
        // withContext checks for cancellation, so a cancelled earlier search never adds its stale
        // row after this clear.
        searchJob?.cancel()
        listRowAdapter.clear()
        selectedItem = null
        selectedItemViewHolder = null
        contentFound = false
        if (query != null && query.isNotEmpty()) {
            searchJob = lifecycleScope.launch(Dispatchers.IO) {
                // addedChannels keeps a channel from being added twice within one search.
                var addedChannels: MutableSet<Int> = mutableSetOf();
                var listItemAdapter = ArrayObjectAdapter(CardPresenter())
                // For a channel with order 5 named "Sport", the queries "sp", "5", "news 5" and "5
                // hd" all match, while "15" does not; the name test ignores case.
                DataModule.channelsInfo.forEach { (key, value) ->
                    var channelMatches = false
                    if (!addedChannels.contains(key)) {
                        // A channel matches by name or by its number standing alone or at either end of the query
                        channelMatches =
                            (value.channelName.lowercase(Locale.getDefault()).contains(
                                query.lowercase(
                                    Locale.getDefault()
                                )
                            ) || query == value.order.toString() || query.endsWith(" ${value.order}") || query.startsWith(
                                "${value.order} "
                            ))

                    }
                    if (channelMatches) {
                        // Every match is tagged with DataModule.ID_CATEGORY_ALL, and the click
                        // handler reads only the second element.
                        listItemAdapter.add(Pair(DataModule.ID_CATEGORY_ALL, key))
                        addedChannels.add(key)
                    }
                }
                // The row is added even with no matches, so its header tells the user that nothing
                // was found.
                withContext(Dispatchers.Main)
                {
                    val header: String =
                        if (listItemAdapter.size() > 0) {
                            // contentFound becomes true only once at least one card was found and
                            // the search has reached the main thread.
                            contentFound = true
                            "Результаты поиска \"$query\""
                        } else {
                            "Ничего не найдено по запросу \"$query\""
                        }
                    listRowAdapter.add(
                        ListRow(
                            HeaderItem(
                                0, header
                            ), listItemAdapter
                        )
                    )
                }
            }
        }
    }

    /**
     * Also false while a search is still running.
     */
    fun hasResults(): Boolean {
        return contentFound
    }

    fun focusOnSearch() {
        view?.findViewById<View>(R.id.lb_search_bar)?.requestFocus()
    }

    companion object {
        private  const val TIMER_TASK_PERIOD_MS = 10000L
        /**
         * Request code that onActivityResult checks for speech recognition results.
         */
        private const val REQUEST_SPEECH = 16
    }
}
