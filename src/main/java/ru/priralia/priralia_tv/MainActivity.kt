/*
 * Shows the touch UI's channel list and reads and writes its state through the shared DataModule
 * object. When DataModule.channelsAllChanged fires, loadChannels rebuilds the filtered id list
 * `channels`, and ChannelAdapter reads that list by position. tvProgramsInChannelsChanged only
 * redraws the rows, since the channel list itself is unchanged. openChannel stores the chosen
 * channel in DataModule before it starts the player or programme screen. The favourite menu items
 * change DataModule and then call saveFavorites, which stores them and reloads the list.
 */
package ru.priralia.priralia_tv

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.RadioButton

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.threeten.bp.Instant
import org.threeten.bp.format.DateTimeFormatter

import ru.priralia.priralia_tv.databinding.ActivityChannelCategoriesBinding
import ru.priralia.priralia_tv.databinding.ActivityMainBinding
import ru.priralia.priralia_tv.databinding.LayoutChannelItemBinding

/**
 * The touch UI's channel list: the channels of DataModule.categoryId, one row each. A tap plays the
 * channel, the info button opens its programme, a long press edits the favourites.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Item ids are added in onCreateOptionsMenu and matched again in onOptionsItemSelected, so
     * both places must use these same constants.
     */
    companion object {
        private const val MENU_CATEGORIES = 1
        private const val MENU_SETTINGS = 2
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * The ids shown, in display order. Only loadChannels replaces this list; adapter positions and
     * the popup menu's neighbour lookups both index into it.
     */
    private var channels: List<Int> = listOf()
    private val adapterChannels = ChannelAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.rvChannels.layoutManager = LinearLayoutManager(this)
        binding.rvChannels.adapter = adapterChannels

        // A new channel set needs the full reload with filtering. A programme update only changes
        // row contents, so redrawing the rows is enough.
        DataModule.channelsAllChanged.observe(this) { loadChannels() }
        DataModule.tvProgramsInChannelsChanged.observe(this) { adapterChannels.notifyDataSetChanged() }
    }

    override fun onResume() {
        super.onResume()
        // DataModule.isMainActivityForeground is true only between onResume and onPause of this
        // activity.
        DataModule.isMainActivityForeground = true
        checkBlocking(this)
        // The list is rebuilt on every resume, so a category, lock or favourite changed on another
        // screen shows up on return.
        loadChannels()
    }

    override fun onPause() {
        DataModule.isMainActivityForeground = false
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // "Категории" may appear in the action bar when there is room; "Настройки" has no
        // show-as-action flag and stays in the overflow menu.
        menu.add(0, MENU_CATEGORIES, 1, "Категории")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, MENU_SETTINGS, 2, "Настройки")
        return true
    }

    /**
     * Returns true for both of its own items; any other id goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_CATEGORIES -> chooseCategory()
            MENU_SETTINGS -> startActivity(Intent(this, SettingsActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * A channel without info counts as age 0. The test is inclusive, so an ageLimit equal to
     * ADULT_AGE already counts as adult.
     */
    private fun isAdult(channelId: Int) = (DataModule.channelsInfo[channelId]?.ageLimit ?: 0) >= DataModule.ADULT_AGE

    private fun loadChannels() {
        // Any busy indicator is hidden, and the message line is shown only while
        // DataModule.lastError is non-empty.
        binding.pbBusy.visibility = View.GONE
        binding.tvMsgMain.text = DataModule.lastError
        binding.tvMsgMain.visibility = if (DataModule.lastError.isEmpty()) View.GONE else View.VISIBLE

        // A locked adult category is not offered, so the list falls back to the favourites.
        if (DataModule.adultCategories.contains(DataModule.categoryId) && !DataModule.isAdultContentUnlocked)
            DataModule.categoryId = DataModule.ID_CATEGORY_FAVORITE
        // The title becomes null if the category id has no name in idCategoryToName.
        title = DataModule.idCategoryToName[DataModule.categoryId]

        // As in the TV browse rows: unknown ids are skipped, and adult favourites while locked.
        channels = DataModule.channelsInCategories[DataModule.categoryId]?.filter {
            DataModule.channelsInfo.containsKey(it) && (DataModule.categoryId != DataModule.ID_CATEGORY_FAVORITE
                    || DataModule.isAdultContentUnlocked || !isAdult(it))
        } ?: listOf()
        adapterChannels.notifyDataSetChanged()
    }

    private fun chooseCategory() {
        // The dialog is created before the radio buttons so the change listener can dismiss it.
        val categoriesBinding = ActivityChannelCategoriesBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this)
            .setTitle("Категории телеканалов")
            .setView(categoriesBinding.root)
            .setNegativeButton("Отменить", null)
            .create()

        DataModule.idCategories.forEach { categoryId ->
            // While adult content is locked, adult categories are not listed.
            if (DataModule.adultCategories.contains(categoryId) && !DataModule.isAdultContentUnlocked)
                return@forEach
            val radioButton = RadioButton(this)
            // The radio button id is the category id, so check(categoryId) and the listener's
            // checkedId map straight back to categories.
            radioButton.id = categoryId
            radioButton.text = DataModule.idCategoryToName[categoryId]
            categoriesBinding.rgCategories.addView(radioButton)
        }
        // The current category is checked before the listener is set, so this first selection does
        // not call loadChannels or dismiss the dialog.
        categoriesBinding.rgCategories.check(DataModule.categoryId)
        categoriesBinding.rgCategories.setOnCheckedChangeListener { _, checkedId ->
            DataModule.categoryId = checkedId
            loadChannels()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Plays the channel live, or with showTVProgram opens its programme list. An adult channel
     * asks for the password first.
     */
    private fun openChannel(channelId: Int, showTVProgram: Boolean) {
        // Runs on the main dispatcher in lifecycleScope, so the work ends when the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            if (isAdult(channelId) && !DataModule.isAdultContentUnlocked) {
                // If the unlock is refused, the channel is not opened. If
                // DataModule.isPasswordRequested is set, requestPassword runs on the IO
                // dispatcher.
                if (!unlockAdultContentDialog(this@MainActivity)) {
                    if (DataModule.isPasswordRequested) {
                        launch(Dispatchers.IO) { requestPassword(this@MainActivity) }
                    }
                    return@launch
                }
            }

            // When the current gateway differs from DataModule.defaultGateway, a message dialog is
            // shown and no screen is opened.
            if (DataModule.getCurrentGateway(this@MainActivity) != DataModule.defaultGateway) {
                showMessageDialog(this@MainActivity, getString(R.string.gateway_changed), true)
                return@launch
            }

            // The channel is stored, and any programme chosen earlier is cleared before the next
            // screen starts.
            DataModule.channelId = channelId
            DataModule.tvprogramId = 0
            DataModule.currentTVProgramInfo = null
            startActivity(Intent(this@MainActivity,
                if (showTVProgram) TVProgramActivity::class.java else FullscreenPlayActivity::class.java))
        }
    }

    private fun popupChannelMenu(anchor: View, channelId: Int) {
        // While favourite setup is blocked, a long press shows no menu at all.
        if (DataModule.isFavoriteSetupBlocked)
            return

        val popup = PopupMenu(this, anchor)
        // Moving is offered only inside the favourites category.
        if (DataModule.categoryId == DataModule.ID_CATEGORY_FAVORITE) {
            // The index is -1 for a channel not in the list; then both move conditions fail and no
            // move item is added.
            val index = channels.indexOf(channelId)
            if (index > 0) {
                popup.menu.add(1, 1, 1, "Переместить вверх").setOnMenuItemClickListener {
                    // The neighbour comes from the displayed list, which skips adult favourites
                    // while locked, so the move is relative to the visible row.
                    DataModule.moveFavoriteUp(channelId, channels[index - 1])
                    saveFavorites()
                }
            }
            if (index >= 0 && index < channels.size - 1) {
                popup.menu.add(1, 2, 2, "Переместить вниз").setOnMenuItemClickListener {
                    DataModule.moveFavoriteDown(channelId, channels[index + 1])
                    saveFavorites()
                }
            }
        }

        // Both items use id 3; only the label and the action depend on whether the channel is
        // already a favourite.
        if (DataModule.channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]?.contains(channelId) == true) {
            popup.menu.add(1, 3, 3, "Убрать из любимых").setOnMenuItemClickListener {
                DataModule.removeFavorite(channelId)
                saveFavorites()
            }
        } else {
            popup.menu.add(1, 3, 3, "Добавить в любимые").setOnMenuItemClickListener {
                DataModule.addFavorite(channelId)
                saveFavorites()
            }
        }
        popup.show()
    }

    /**
     * Returns true so it can serve directly as the menu item listener's "consumed" result.
     */
    private fun saveFavorites(): Boolean {
        DataModule.saveFavorites(this)
        loadChannels()
        return true
    }

    inner class ChannelHolder(val item: LayoutChannelItemBinding) : RecyclerView.ViewHolder(item.root)

    inner class ChannelAdapter : RecyclerView.Adapter<ChannelHolder>() {

        override fun getItemCount(): Int = channels.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ChannelHolder(LayoutChannelItemBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(holder: ChannelHolder, position: Int) {
            val channelId = channels[position]
            val channelInfo = DataModule.channelsInfo[channelId]
            val item = holder.item

            item.tvChannelOrder.text = channelInfo?.order?.toString() ?: ""
            item.tvChannelName.text = channelInfo?.channelName ?: ""
            val logoUrl = channelInfo?.logoUrl?.trim() ?: ""
            if (logoUrl.isNotEmpty()) {
                // The transparent colour is loaded on the else branch so a recycled row does not
                // keep the previous channel's logo.
                Glide.with(item.ivChannelLogoChI).load(logoUrl).into(item.ivChannelLogoChI)
            } else {
                Glide.with(item.ivChannelLogoChI).load(android.R.color.transparent).into(item.ivChannelLogoChI)
            }

            // Null when the channel has no programme data or no entry for the id
            // findNowTVProgramId returns.
            val tvProgram = DataModule.tvProgramsInChannels[channelId]?.tvprograms?.get(DataModule.findNowTVProgramId(channelId))
            item.pbNowTVProgram.max = DataModule.MAX_PROGRESS
            // A locked adult channel shows only the placeholder text, with no end time and zero
            // progress.
            if (isAdult(channelId) && !DataModule.isAdultContentUnlocked) {
                item.tvProgramName.text = DataModule.CHANNEL_FOR_ADULTS
                item.tvBroadcastUntil.text = ""
                item.pbNowTVProgram.progress = 0
            } else {
                item.tvProgramName.text = tvProgram?.programName ?: ""
                item.tvBroadcastUntil.text = tvProgram?.let {
                    // For example, a programme ending at 21:30 shows "до 21:30".
                    String.format("до %s", it.timeEnd.format(DateTimeFormatter.ofPattern("HH:mm")))
                } ?: ""
                // Progress in thousandths of the programme at server time, 0 once it has ended.
                val currentTime = (Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()) / DataModule.MILLIS_PER_SEC
                val startTime = tvProgram?.timeStart?.toEpochSecond() ?: 0
                val endTime = tvProgram?.timeEnd?.toEpochSecond() ?: 0
                item.pbNowTVProgram.progress = if (endTime > currentTime)
                    ((currentTime - startTime) * DataModule.MAX_PROGRESS / (endTime - startTime)).toInt()
                else
                    0
            }

            // The icons use INVISIBLE rather than GONE, so they keep their space and the row
            // layout does not shift.
            item.ivDvrLogo.visibility = if (DataModule.isChannelArchived(channelId)) View.VISIBLE else View.INVISIBLE
            item.ivFav.visibility = if (DataModule.channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]
                    ?.contains(channelId) == true) View.VISIBLE else View.INVISIBLE
            item.ivLockOpen.visibility = if (isAdult(channelId) && DataModule.isAdultContentUnlocked) View.VISIBLE else View.INVISIBLE

            // Listeners are set again on every bind, so a recycled row acts on the channel it now
            // shows.
            item.root.setOnClickListener { openChannel(channelId, false) }
            item.fabPlayInfoChI.setOnClickListener { openChannel(channelId, true) }
            item.root.setOnLongClickListener {
                popupChannelMenu(item.tvChannelName, channelId)
                // Returning true consumes the long press, so the click listener does not also open
                // the channel.
                true
            }
        }
    }
}
