/*
 * Shows a TV programme guide for the channels of one category, or for a single channel, on top of
 * ProgramGuideFragment, reading channels and programmes from DataModule's shared maps. When the
 * library asks for a day, requestingProgramGuideFor loads two TV-programme days per channel on the
 * IO dispatcher. It then builds that calendar day's channels and schedules on the main thread and
 * passes them to setData. Clicks lead to live or archive playback or to TVProgramInfoActivity, and
 * selecting a programme fills the detail panel. Day boundaries use the fixed UTC+03 offset, and
 * "now" is the device clock shifted by DataModule.syncDeltaTime.
 */
package ru.priralia.priralia_tv.android_tv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Spanned
import android.text.SpannedString
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.ui.unit.Density
import androidx.ui.unit.dp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.egeniq.androidtvprogramguide.ProgramGuideFragment
import com.egeniq.androidtvprogramguide.entity.ProgramGuideChannel
import com.egeniq.androidtvprogramguide.entity.ProgramGuideSchedule
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.priralia.priralia_tv.DataModule
import ru.priralia.priralia_tv.R
import ru.priralia.priralia_tv.TVProgramInfo
import ru.priralia.priralia_tv.TVProgramInfoActivity
import ru.priralia.priralia_tv.TVProgramItemType

/**
 * categoryId picks the channel list and is copied to DataModule on click. When channelId and
 * tvProgramId are both positive, they choose the starting day and the scroll target.
 * isSingleChannel limits the guide to channelId alone.
 */
class EPGFragment (
    private var categoryId: Int = 0,
    private var channelId: Int = 0,
    private var tvProgramId: Int = 0,
    var isSingleChannel: Boolean = false
) : ProgramGuideFragment<EPGFragment.SimpleProgram>() {
    /**
     * The id keys are intent extra names read by the activities started here; the hour constants
     * fix the day boundaries used when loading.
     */
    companion object {
        const val TVPROGRAM_ID = "tvprogram_id"
        const val SINGLE_CHANNEL = "single_channel"
        const val CATEGORY_ID = "category_id"
        const val CHANNEL_ID = "channel_id"
        const val EPG_LOCALDATE = "epg_localdate"

        private const val DAY_STARTS_AT_HOUR = 0
        private const val DAY_ENDS_NEXT_DAY_AT_HOUR = 0
        private const val TVPROGRAM_AT_HOUR = 6   // Одни сутки ТВ-программы начинаются в 6 утра и идут до 6 утра следующего дня
        private val TAG = EPGFragment::class.java.name
    }
    /**
     * This is the day that refresh reloads. It starts as today in UTC+03 by the synced clock, and
     * onCreate moves it to the date of the target programme.
     */
    private var epgLocalDate: LocalDate = LocalDateTime.ofInstant(
        Instant.ofEpochMilli(Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()),
        ZoneId.of("UTC+03")
    ).toLocalDate()

    /**
     * The id is the numeric channel id as text and is also the key in schedulesByChannelId.
     * isArchive is true only for a non-empty DVR stream name and is null when the channel has no
     * info or no DVR name.
     */
    data class SimpleChannel (
        override val id: String,
        override val name: Spanned?,
        override val imageUrl: String?,
        override val isArchive: Boolean?
    ) : ProgramGuideChannel

    /**
     * These ids let a click open playback or the info screen for this programme; metadata is the
     * start-time line shown in the detail panel.
     */
    data class SimpleProgram (
        val channelId: Int,
        val tvProgramId: Int,
        val description: String,
        val metadata: String
    )
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (channelId > 0 && tvProgramId > 0) {
            val tvProgramsInChannel = DataModule.tvProgramsInChannels.get(channelId)
            if(tvProgramsInChannel != null) {
                val tvProgramInfo = tvProgramsInChannel.tvprograms?.get(tvProgramId)
                if (tvProgramInfo != null) {
                    epgLocalDate = tvProgramInfo.timeStart.toLocalDate()
                    val currentLocalDate = LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()),
                        ZoneId.of("UTC+03")
                    ).toLocalDate()
                    // The filter index counts up from the oldest selectable day. A programme two
                    // days before today gives SELECTABLE_DAYS_IN_PAST - 2, and one today gives
                    // SELECTABLE_DAYS_IN_PAST. If the programme is not already in DataModule, the
                    // default day stays.
                    val currentlySelectedFilterIndex = (SELECTABLE_DAYS_IN_PAST - (currentLocalDate.toEpochDay() - epgLocalDate.toEpochDay())).toInt()
                    setCurrentlySelectedFilterIndex(currentlySelectedFilterIndex)
                 }
            }
        }
    }
    /**
     * Stores the category and channel in DataModule before either activity starts, so both see the
     * clicked channel.
     */
    override fun onScheduleClicked(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>) {
        val program = programGuideSchedule.program ?: run { Log.w(TAG, "Unable to open schedule: ${programGuideSchedule.program}"); return }
        DataModule.categoryId = categoryId
        DataModule.channelId = program.channelId
        if (!programGuideSchedule.isCurrentProgram) {
            val tvProgramsInChannel = DataModule.tvProgramsInChannels.get(program.channelId)
            val tvProgramInfo = tvProgramsInChannel?.tvprograms?.get(program.tvProgramId)
            // The info screen opens instead of playback when the programme data is missing, when
            // the programme has not yet ended by the synced clock, or when the channel has no
            // archive. Only a finished programme on an archived channel is played from the
            // archive.
            if(tvProgramsInChannel == null || tvProgramInfo == null || tvProgramInfo.endEpochsMilli >= Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get() || !DataModule.isChannelArchived(program.channelId)) {
                val intent = Intent(context, TVProgramInfoActivity::class.java)
                intent.putExtra(CHANNEL_ID, program.channelId)
                intent.putExtra(TVPROGRAM_ID, program.tvProgramId)
                startActivity(intent)
                return
            } else {
                // A nonzero tvprogramId selects archive playback of this programme.
                DataModule.tvprogramId = program.tvProgramId
            }
        } else {
            // Zero is stored for the programme that is on now, which is played live.
            DataModule.tvprogramId = 0
        }
        DataModule.currentTVProgramInfo = null
        val intent = Intent(activity, TVPlaybackActivityVLC::class.java)
        // CLEAR_TOP removes any activities stacked above an existing playback activity in the
        // task, so repeated clicks do not pile up players.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }
    /**
     * A long press offers a single menu item that opens the info screen for the pressed programme.
     */
    override fun onScheduleLongClicked(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>, v: View) {
        val popup = PopupMenu(requireContext(), v)
        popup.menu.add("О телепередаче").apply {
            setIcon(R.drawable.ic_baseline_info_48)
            setOnMenuItemClickListener {
                val intent = Intent(context, TVProgramInfoActivity::class.java)
                intent.putExtra(CHANNEL_ID, programGuideSchedule.program?.channelId)
                intent.putExtra(TVPROGRAM_ID, programGuideSchedule.program?.tvProgramId)
                startActivity(intent)
                return@setOnMenuItemClickListener true
            }
        }
        // PopupMenu hides item icons by default, so its private mPopup field is reached by
        // reflection to call setForceShowIcon(true). Any failure is only logged, and the finally
        // block shows the menu in every case.
        try {
            val mPopupField = PopupMenu::class.java.getDeclaredField("mPopup")
            mPopupField.isAccessible = true
            val mPopup = mPopupField.get(popup)
            mPopup.javaClass
                .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                .invoke(mPopup, true)
        } catch (e: Exception) {
            Log.e("Main", "Ошибка при показе значков всплывающего меню.", e)
        } finally {
            popup.show()
        }
    }
    /**
     * If the schedule has no program, both extras are put as null.
     */
    override fun onSchedulerInfo(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>) {
        val intent = Intent(context, TVProgramInfoActivity::class.java)
        intent.putExtra(CHANNEL_ID, programGuideSchedule.program?.channelId)
        intent.putExtra(TVPROGRAM_ID, programGuideSchedule.program?.tvProgramId)
        startActivity(intent)
    }
    /**
     * A null selection sets all three texts to null and clears the image.
     */
    override fun onScheduleSelected(programGuideSchedule: ProgramGuideSchedule<SimpleProgram>?) {
        view?.findViewById<TextView>(R.id.programguide_detail_title)?.text = programGuideSchedule?.displayTitle
        view?.findViewById<TextView>(R.id.programguide_detail_metadata)?.text = programGuideSchedule?.program?.metadata
        view?.findViewById<TextView>(R.id.programguide_detail_description)?.text = programGuideSchedule?.program?.description
        val imageArt = view?.findViewById<ImageView>(R.id.programguide_detail_image)
        if (imageArt != null) {
            if(programGuideSchedule != null) {
                // Channel id 0 is used when the schedule has no program. A missing channel or logo
                // gives an empty URL, and a failed load shows the placeholder.
                val channelInfo = DataModule.channelsInfo.get(programGuideSchedule.program?.channelId ?: 0)
                val logoUrl = channelInfo?.logoUrl?.trim() ?: ""
                Glide
                    .with(imageArt)
                    .load(logoUrl)
                    .error(R.drawable.programguide_icon_placeholder)
                    .transform(RoundedCorners(with(Density(requireContext())) { 10.dp.toIntPx() }))
                    .into(imageArt)
            } else {
                // The logo drawn last is cleared along with the background.
                imageArt.setBackgroundResource(android.R.color.transparent)
                Glide.with(imageArt).clear(imageArt)
            }
        }
    }
    override fun requestingProgramGuideFor(localDate: LocalDate) {
        setState(State.Loading)
        // With no category, the guide stays in the Loading state and nothing is requested.
        if (categoryId <= 0)
            return
        val channels = mutableListOf<ProgramGuideChannel>()
        val schedulesByChannelId = mutableMapOf<String, MutableList<ProgramGuideSchedule<SimpleProgram>>>()
        // The display window is the calendar day from 00:00 to the next 00:00 at UTC+03, in
        // milliseconds. withHour(0) leaves the start of day unchanged.
        val startOfDayEpochMilli =
            localDate
                .atStartOfDay()
                .withHour(DAY_STARTS_AT_HOUR)
                .atZone(ZoneId.of("UTC+03"))
                .toEpochSecond() * 1000L
        val endOfDayEpochMilli =
            localDate
                .atStartOfDay()
                .withHour(DAY_STARTS_AT_HOUR)
                .atZone(ZoneId.of("UTC+03"))
                .plusDays(1)
                .toEpochSecond() * 1000L

        // The load keys are in seconds. A TV-programme day runs from 06:00 to 06:00, so the one
        // starting at 06:00 of the previous date covers 00:00–06:00 of the requested date, and the
        // one starting at 06:00 of that date covers the rest.
        val startOfDayEpochSecond =
            localDate
                .atStartOfDay().plusDays(-1)
                .withHour(TVPROGRAM_AT_HOUR)
                .atZone(ZoneId.of("UTC+03"))
                .toEpochSecond()

        val endOfDayEpochSecond =
            localDate
                .atStartOfDay()
                .withHour(TVPROGRAM_AT_HOUR)
                .atZone(ZoneId.of("UTC+03"))
                .toEpochSecond()

        // This is null when the category is unknown, which ends in an empty guide in the Content
        // state.
        val channelsInCategory = if (isSingleChannel) {
            listOf(channelId)
        } else {
            DataModule.channelsInCategories.get(categoryId)?.toList()
        }

        // Загружаем телепрограммы за 2 дня в фоновом потоке, а затем показываем их в основном потоке
        lifecycleScope.launch(Dispatchers.IO) {
            channelsInCategory?.let {
                for (channelId in it) {
                    // Both loads for every channel finish before the main-thread step reads
                    // tvProgramsInChannels.
                    DataModule.getTVProgramForArchive(channelId, startOfDayEpochSecond)
                    DataModule.getTVProgramForArchive(channelId, endOfDayEpochSecond)
                }
            }
            withContext(Dispatchers.Main) {
                channelsInCategory?.let {
                    for (channelId in it) {
                        Log.d("__Q__", "isSingleChannel = $isSingleChannel     channelId = " + channelId)
                        // Channels with an age limit of 18 or more are skipped unless adult
                        // content is unlocked. A channel without info counts as age 0 and is
                        // shown with an empty name.
                        if(DataModule.isAdultContentUnlocked || (DataModule.channelsInfo.get(channelId)?.ageLimit ?: 0) < DataModule.ADULT_AGE) {
                            channels.add(
                                SimpleChannel(
                                    channelId.toString(),
                                    SpannedString(DataModule.channelsInfo.get(channelId)?.channelName ?: ""),
                                    DataModule.channelsInfo.get(channelId)?.logoUrl,
                                    DataModule.channelsInfo.get(channelId)?.dvrStreamName?.let { name -> name.isNotEmpty() }
                                )
                            )
                            val schedules = mutableListOf<ProgramGuideSchedule<SimpleProgram>>()
                            val tvProgramsInChannel = DataModule.tvProgramsInChannels.get(channelId)
                            if (tvProgramsInChannel != null) {
                                // Programmes are visited in the order of tvprogramsListStartTime,
                                // and each start time is mapped to a programme id, with 0 when
                                // none is found.
                                for (startTime in tvProgramsInChannel.tvprogramsListStartTime) {
                                    val programId =
                                        tvProgramsInChannel.tvprogramsByStartTime.get(startTime) ?: 0
                                    val tvProgramInfo =
                                        tvProgramsInChannel.tvprograms.get(programId)
                                    // Only REAL items are kept. An item counts if it starts inside
                                    // the window or ends inside it. The +1 drops an item ending
                                    // exactly at midnight: 23:00–00:00 of the previous day has an
                                    // end equal to startOfDayEpochMilli and is not shown.
                                    if (tvProgramInfo.itemType == TVProgramItemType.REAL &&
                                        ((startOfDayEpochMilli <= tvProgramInfo.startEpochsMilli &&
                                                    tvProgramInfo.startEpochsMilli < endOfDayEpochMilli) ||
                                                (startOfDayEpochMilli + 1 <= tvProgramInfo.endEpochsMilli &&
                                                    tvProgramInfo.endEpochsMilli < endOfDayEpochMilli))
                                    ) {
                                        schedules.add(createSchedule(channelId, tvProgramInfo))
                                    }
                                }
                            }
                            // Each channel shown gets a list, possibly empty, under the same
                            // string id as its SimpleChannel.
                            schedulesByChannelId[channelId.toString()] = schedules
                        }
                    }
                }
                // The data is handed over and the state switched only on the main thread, after
                // all loads have finished.
                setData(channels, schedulesByChannelId, localDate)
                setState(State.Content)
            }
        }
    }
    override fun onSchedulesUpdated() {
        super.onSchedulesUpdated()
        if (channelId > 0) {
            // The scroll is posted on a Handler and runs 100 ms after the schedules update.
            Handler().postDelayed({
                Log.i("__egeniq__", "__scroll to tvProgramId = " + tvProgramId)
                if (tvProgramId > 0)
                    scrollToChannelWithId(channelId.toString(), tvProgramId)
                // In multi-channel mode, channelId is cleared so later schedule updates do not
                // scroll again. In single-channel mode it must stay, because
                // requestingProgramGuideFor builds the channel list from it.
                if (!isSingleChannel)
                    channelId = 0
            }, 100)
        }
    }
    /**
     * Builds one schedule whose id is the programme id and whose span is the programme's start and
     * end. The archive flag comes from the channel, the description is empty, and the metadata is
     * the formatted start time.
     */
    fun createSchedule(
        channelId:Int,
        progInfo:TVProgramInfo
    ) : ProgramGuideSchedule<SimpleProgram> {
        val startTimeString = DateTimeFormatter.ofPattern("Начало в HH:mm").format(progInfo.timeStart);
        return ProgramGuideSchedule.createScheduleWithProgram<SimpleProgram>(
            progInfo.tvProgramId.toLong(),
            progInfo.timeStart.toInstant(),
            progInfo.timeEnd.toInstant(),
            true,
            progInfo.programName,
            DataModule.isChannelArchived(channelId),
            SimpleProgram(channelId = channelId, tvProgramId = progInfo.tvProgramId, "", startTimeString)
        )
    }
    /**
     * Refresh always reloads epgLocalDate, the day fixed at construction or by onCreate.
     */
    override fun requestRefresh() {
        Log.i("__egeniq__", "in requestRefresh epgLocalDate = " + epgLocalDate)
        requestingProgramGuideFor(epgLocalDate)
    }
    /**
     * Returning false hides the library's top menu.
     */
    override fun isTopMenuVisible(): Boolean {
        return false
    }
}
