/*
 * Plays one TV channel full-screen, live or from its archive, and drives the on-screen popup
 * (timeline, actions, aspect-ratio buttons) and a program-guide list. Playback uses either an
 * ExoPlayer or a LibVLC player, chosen once from DataModule.useVLC. onCreate initialises
 * DataModule on the IO dispatcher, then runs onCreateMain on the main thread. The selected
 * channel, the archived program id (0 means live), the current program info and per-program resume
 * positions live in DataModule and are shared by every method here. A channel or program change
 * runs in this order: stopMedia, update DataModule ids, channelIdChanged, updateCurrentTVProgram,
 * playVideo.
 */
package ru.priralia.priralia_tv.android_tv

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.transition.Slide
import androidx.transition.TransitionManager
import androidx.ui.unit.Density
import androidx.ui.unit.Dp

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import java.util.ArrayList
import java.util.Timer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IVLCVout

import ru.priralia.priralia_tv.DataModule
import ru.priralia.priralia_tv.EventType
import ru.priralia.priralia_tv.R
import ru.priralia.priralia_tv.TVProgramInfoActivity
import ru.priralia.priralia_tv.TVProgramItem
import ru.priralia.priralia_tv.TVProgramItemType
import ru.priralia.priralia_tv.checkBlocking
import ru.priralia.priralia_tv.prepareMedia
import ru.priralia.priralia_tv.databinding.ActivityTvPlaybackVlcBinding

/**
 * Full-screen TV player activity. Remote-control keys go through dispatchKeyEvent, which handles
 * popup modes, the guide, timeline seeking across program boundaries and channel switching. The
 * player callbacks handle errors and end of stream: they resume an archive, move to the next
 * program, or fall back to live.
 */
class TVPlaybackActivityVLC : AppCompatActivity() {

    companion object {
        private val TAG: String = this.javaClass.toString()

        /**
         * Intent extra keys. onCreate and onNewIntent copy them into DataModule, and
         * showTVProgramInfo sends the channel and program ids to TVProgramInfoActivity under the
         * same keys.
         */
        const val CATEGORY_ID = "category_id"
        const val CHANNEL_ID = "channel_id"
        const val TVPROGRAM_ID = "tvprogram_id"

        const val TIMER_TASK_PERIOD_MS = 5000L
        /**
         * Delay that resetInactiveTimer waits before it posts hidePopup.
         */
        const val INACTIVE_PERIOD_MS = 5000L

        private const val MAX_RIGHT_BORDER_INDENT_MS = 5000 * 60L         // промежуток в 5 минут
        /**
         * Each D-pad left/right key-down on the timeline moves seekPosition by 30 000 ms.
         */
        private const val SEEK_INTERVAL1_MS = 30 * 1000L
        /**
         * seekStart switches from live to the archive only when the current program started more
         * than 8 000 ms before the synced current time.
         */
        private const val SEEK_INDENT_MS = 8 * 1000
        /**
         * Slide duration for the popup and guide panels; the ratio panel's width animation uses
         * the shorter value below.
         */
        private const val ANIMATION_DURATION_POPUP = 500L
        private const val ANIMATION_DURATION_RATIOS = 300L
    }

    /**
     * onDestroy cancels and clears this timer. The end-of-stream handlers call updateNowTVProgram
     * only while it is non-null.
     */
    internal var updateNowTVProgramTimer: Timer? = null
    /**
     * Gates showPopup, hidePopup and all key handling. While false, dispatchKeyEvent passes every
     * key straight to the default handling.
     */
    internal var isReady = false
    internal lateinit var binding: ActivityTvPlaybackVlcBinding

    private var exoPlayer: ExoPlayer? = null
    private var vlcMediaPlayer: MediaPlayer? = null
    private var libVLC: LibVLC? = null

    /**
     * Read once when the activity is constructed. It decides which player every play, pause, stop,
     * seek and fit method uses, and which player onDestroy releases.
     */
    internal var isVLC = DataModule.useVLC
    /**
     * Channel last passed to playVideo. All statistics calls use this id rather than
     * DataModule.channelId, so STOP and UPDATE events name the channel that was actually playing.
     */
    private var currentChannelId = 0
    /**
     * Intended play state, set by playMedia, pauseMedia, stopMedia and playVideo. For VLC, the
     * deferred seek in the Buffering handler reads it to decide between real playback and
     * play-then-pause.
     */
    private var isMediaPlaying = false
    private var isControllerShown = false
    private var isEpgShown = false
    /**
     * Seek state. isSeeking is true from the first left/right key-down on the timeline until its
     * key-up. seekPosition is the target offset in ms from the program start. flagSeekFromLive
     * marks a seek begun while live, so the key-up starts archive playback through playVideo
     * instead of seeking inside the current media.
     */
    private var isSeeking = false
    private var seekPosition = 0L
    private var flagSeekFromLive = false
    /**
     * Set while an older-guide request started from onGetFocus is pending, so repeated focus
     * events do not start more. updateEpgList clears it.
     */
    private var doRequestArchive = false
    /**
     * Mirrors the spinner. While it is true, timeline seek keys fall through to the default
     * handling.
     */
    private var isLoading = false
    /**
     * VLC only. playVideo sets it when a stored resume position exists, so the media starts
     * paused. The Buffering handler applies the position once buffering reaches 100.
     */
    private var needSeeking = false
    /**
     * Last VLC time that fell inside the current program's length. It is returned when the player
     * reports a value outside that range.
     */
    private var vlcTime = 0L

    private var videoStreamUrl: String = ""         // URL видео-потока
    private var currentAspectRatioIndex = 0
    /**
     * Ratio for each ratio-button index. channelIdChanged overwrites index 0 with the channel's
     * own ratio, or 16:9 when the channel is unknown. setAspectRatioByIndex and channelIdChanged
     * highlight a button only for indices 0 to 3.
     */
    private var aspectRatio = mutableListOf<Float>(
        16f / 9f,                    // по умолчанию, задаётся телеканалом
        16f / 9f,                    // 16:9 - широкоэкранный FullHD
        5f / 4f,                     // 5:4
        4f / 3f,                     // 4:3 - TV
        8f / 5f,                     // 16:10
        1f,                          // 1:1  - квадратное видео
    )
    private val ratioSelectedTint = Color.rgb(102, 187, 106)

    /**
     * Largest width measured for the ratio panel. animateRatios expands to this width, because the
     * panel is collapsed to width 0 before each expansion.
     */
    private var ratiosWidth = 0
    /**
     * Set by channelIdChanged so that the next showPopup rebuilds the guide list once.
     */
    private var doUpdateEpg = false
    /**
     * Set by channelIdChanged. The first ready signal after that (Exo STATE_READY, or VLC
     * buffering at 100) shows the popup in channel-switch mode and clears the flag.
     */
    private var doShowPopup = true

    /**
     * No-argument Handler, so it posts to the looper of the thread that constructs the activity.
     * resetInactiveTimer schedules hidePopupRunnable on it.
     */
    private val hidePopupHandler = Handler()
    private val hidePopupRunnable = Runnable { hidePopup() }

    /**
     * True for the compact popup, where up/down switch channels. False for the expanded popup with
     * enabled timeline and action buttons, where up/down move focus and down opens the guide.
     */
    private var dpadUpDownCanSwitchChannel = true
    /**
     * hidePopup stores the popup's focused child here, and channelIdChanged clears it.
     */
    private var lastFocused: View? = null

    /**
     * Maps a program id to its row in the guide list. updateEpgList rebuilds it. Other methods use
     * it to refresh the old and new highlighted rows and to preselect a row in showEpg.
     */
    private val mapProgramIdToIndex = mutableMapOf<Int, Int>()

    /**
     * Registered as a property initializer because registerForActivityResult must run before the
     * activity is started. The result is the channel number typed on the remote. It is matched
     * first against channel order numbers, then against positions in the favorites list.
     */
    private val launcherInputChannel = registerForActivityResult(
        ChannelNumberContract()
    ) { result ->
        var channelId = 0
        // Stays "all channels" unless the number is resolved through the favorites list.
        var newCategoryId = DataModule.ID_CATEGORY_ALL

        // The iteration does not stop at a match, so if several channels share the same order
        // number, the last one visited wins.
        DataModule.channelsInfo.forEach { key, value ->
            if (value.order == result) {
                channelId = key
            }
        }
        if (channelId == 0) {
            // Favorites fallback: the number is a 1-based position counting only ids present in
            // channelsInfo. Example: favorites [7, 99, 12] with 99 unknown gives 7 for 1 and 12
            // for 2, because 99 does not advance the index.
            val playlist = DataModule.channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]
            if (playlist != null) {
                var index = 0
                for (id in playlist) {
                    if (DataModule.channelsInfo.containsKey(id)) {
                        index += 1
                    }
                    if (result == index) {
                        channelId = id
                        newCategoryId = DataModule.ID_CATEGORY_FAVORITE
                        break
                    }
                }
            }
        }

        // Runs before the channelId > 0 check. An unresolved id falls back to age limit 0 and
        // passes here.
        if (!DataModule.isAdultContentUnlocked) {
            val ageLimit = DataModule.channelsInfo[channelId]?.ageLimit ?: 0
            if (ageLimit >= DataModule.ADULT_AGE) {
                Toast.makeText(this, "Телеканал для взрослых заблокирован.", Toast.LENGTH_LONG).show()
                return@registerForActivityResult
            }
        }

        if (channelId > 0) {
            // Choosing the channel already playing does nothing. stopMedia runs before the ids
            // change, so its STOP statistics use the outgoing program state.
            if (DataModule.channelId != channelId) {
                stopMedia()
                DataModule.categoryId = newCategoryId
                DataModule.channelId = channelId
                DataModule.tvprogramId = 0
                DataModule.currentTVProgramInfo = null
                channelIdChanged()
                updateCurrentTVProgram()
                playVideo()
            }
        } else {
            // A result of 0 or less closes the input silently, without a toast.
            if (result > 0) {
                Toast.makeText(
                    this,
                    "Нет телеканала с номером ${result}.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash background is set before super.onCreate, and the loading layout is shown,
        // only while DataModule has no data yet.
        if (!DataModule.haveInfo.get()) {
            window.setBackgroundDrawableResource(R.drawable.background_splash)
        }
        super.onCreate(savedInstanceState)
        // Edge-to-edge window with hidden system bars, plus FLAG_FULLSCREEN and
        // FLAG_KEEP_SCREEN_ON below, so playback stays full-screen and the display does not sleep.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemBars()

        if (!DataModule.haveInfo.get()) {
            setContentView(R.layout.layout_loading)
        }

        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // Each extra overrides the DataModule selection only when present. Missing keys keep the
        // previous values, and 0 is used only when a key is present without an int value.
        if (intent.hasExtra(CATEGORY_ID)) {
            DataModule.categoryId = intent.getIntExtra(CATEGORY_ID, 0)
        }
        if (intent.hasExtra(CHANNEL_ID)) {
            DataModule.channelId = intent.getIntExtra(CHANNEL_ID, 0)
        }
        if (intent.hasExtra(TVPROGRAM_ID)) {
            DataModule.tvprogramId = intent.getIntExtra(TVPROGRAM_ID, 0)
        }

        // Data initialisation runs off the main thread. onCreateMain is switched back to
        // Dispatchers.Main because it works with views and players.
        lifecycleScope.launch(Dispatchers.IO) {
            DataModule.initDataModule(
                this@TVPlaybackActivityVLC, DataModule.isAndroidTV(this@TVPlaybackActivityVLC)
            )
            withContext(Dispatchers.Main) {
                onCreateMain(this@TVPlaybackActivityVLC)
            }
        }
    }

    /**
     * Applies the new selection and restarts playback without calling stopMedia first. playVideo
     * replaces the current media itself (ExoPlayer stop and prepare, or VLC setMedia).
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.hasExtra(CATEGORY_ID)) {
            DataModule.categoryId = intent.getIntExtra(CATEGORY_ID, 0)
        }
        if (intent.hasExtra(CHANNEL_ID)) {
            DataModule.channelId = intent.getIntExtra(CHANNEL_ID, 0)
        }
        if (intent.hasExtra(TVPROGRAM_ID)) {
            DataModule.tvprogramId = intent.getIntExtra(TVPROGRAM_ID, 0)
        }

        channelIdChanged()
        updateCurrentTVProgram()
        playVideo()
    }

    /**
     * Installs the guide adapter and its callbacks, and rebuilds the list whenever DataModule
     * signals that the program data changed.
     */
    internal fun initEpg() {
        binding.rvEpg.adapter = EpgAdapter(
            object : EpgAdapter.Callbacks
            {
                // Selecting a program plays it from the archive only when the channel is archived
                // and the program has started by the synced current time. Otherwise, including
                // unknown programs, it opens the program info screen.
                override fun onSelectedItemClicked(idProgram: Int) {
                    if (DataModule.isChannelArchived(DataModule.channelId)) {
                        val programInfo = DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(idProgram)
                        if (programInfo != null) {
                            if (programInfo.startEpochsMilli < Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()) {
                                // The old highlighted row is the archived program, or the live
                                // program when none is archived. Both old and new rows are
                                // refreshed so the highlight moves.
                                val oldIndex =
                                    if (DataModule.tvprogramId > 0) mapProgramIdToIndex[DataModule.tvprogramId]
                                    else DataModule.currentTVProgramInfo?.let { mapProgramIdToIndex[it.tvProgramId] }
                                if (oldIndex != null) binding.rvEpg.adapter?.notifyItemChanged(oldIndex)

                                DataModule.tvprogramId = idProgram
                                // Resume position 1 ms: playVideo treats any stored value above 0
                                // as a position to seek to, so the program plays from its start.
                                DataModule.watchTVProgramItems[DataModule.tvprogramId] = 1L
                                val newIndex = mapProgramIdToIndex[DataModule.tvprogramId]
                                if (newIndex != null) binding.rvEpg.adapter?.notifyItemChanged(newIndex)

                                updateCurrentTVProgram()
                                playVideo()
                            } else {
                                onSelectedItemLongClicked(idProgram)
                            }
                        } else {
                            onSelectedItemLongClicked(idProgram)
                        }
                    } else {
                        onSelectedItemLongClicked(idProgram)
                    }
                }

                override fun onSelectedItemLongClicked(idProgram: Int) {
                    showTVProgramInfo(idProgram)
                }

                // When the selection reaches the first two rows and no request is pending, older
                // guide data is loaded from the start time of the first row. This happens only if
                // that start plus ARCHIVE_DEPTH_EPOCHS is still after the synced now, in seconds.
                // currentList[0] exists because updateEpgList never submits an empty list.
                override fun onGetFocus() {
                    Log.d("__Q__", "call onGetFocus: ${binding.rvEpg.getSelectedPosition()}    $doRequestArchive")
                    if (binding.rvEpg.getSelectedPosition() < 2 && !doRequestArchive) {
                        val currentEpochs = (Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()) / 1000L
                        val programEpochs = (binding.rvEpg.adapter as EpgAdapter).currentList[0].startTime?.toEpochSecond() ?: 0L
                        if (programEpochs > 0 && programEpochs + DataModule.ARCHIVE_DEPTH_EPOCHS > currentEpochs) {      //прошло не более недели
                            doRequestArchive = true
                            lifecycleScope.launch(Dispatchers.IO) {
                                DataModule.loadArchiveEpg(programEpochs)
                            }
                        }
                    }
                }

            }
        )

        //подключение наблюдателя
        DataModule.tvProgramsInChannelsChanged.observe(this, {
            // The observer is tied to this activity's lifecycle, so the list is rebuilt only while
            // the activity is active.
            updateEpgList()
        })
    }

    /**
     * Builds the guide from the channel's start-time list in order. Each start time is resolved to
     * a program id, and only REAL items are kept, each recording its row in mapProgramIdToIndex.
     * Ids of 0 or missing info are skipped.
     */
    private fun updateEpgList() {
        val newList = mutableListOf<TVProgramItem>()
        mapProgramIdToIndex.clear()
        DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsListStartTime?.forEach { startTime ->
            val id = DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsByStartTime?.get(startTime) ?: 0
            if (id > 0) {
                val info = DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(id)
                if (info != null && info.itemType == TVProgramItemType.REAL) {
                    newList.add(
                        TVProgramItem(
                            DataModule.channelId,
                            id,
                            info.programName,
                            info.timeStart,
                            info.timeEnd,
                            TVProgramItemType.REAL
                        )
                    )
                    mapProgramIdToIndex[id] = newList.size - 1
                }
            }
        }
        // Placeholder row when the channel has no guide. It uses the channel id as its program id
        // and spans the current day in the UTC+03 zone, from midnight to the next midnight. It
        // gets no mapProgramIdToIndex entry.
        if (newList.isEmpty()) {
            val currentDate = Instant.ofEpochMilli(Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get() - 60L).atZone(ZoneId.of("UTC+03")).truncatedTo(ChronoUnit.DAYS)
            val nextDate = currentDate.plusDays(1)
            val item = TVProgramItem(
                DataModule.channelId, DataModule.channelId, "Нет программы передач",
                currentDate, nextDate, TVProgramItemType.REAL
            )
            newList.add(item)
        }

        (binding.rvEpg.adapter as EpgAdapter?)?.submitList(newList)
        // Clearing the flag after each rebuild lets onGetFocus request the next older block.
        doRequestArchive = false
    }

    /**
     * Removing before posting keeps at most one pending hide, so each call restarts the full 5 000
     * ms countdown.
     */
    private fun resetInactiveTimer() {
        hidePopupHandler.removeCallbacks(hidePopupRunnable)
        hidePopupHandler.postDelayed(hidePopupRunnable, INACTIVE_PERIOD_MS)
    }

    /**
     * beginDelayedTransition has to be called before the visibility change it animates. Callers
     * change the popup's visibility right after this call.
     */
    private fun animatePopup() {
        val transition = Slide(Gravity.BOTTOM).apply {
            duration = ANIMATION_DURATION_POPUP
            addTarget(binding.clTVPopup)
        }
        TransitionManager.beginDelayedTransition(binding.root, transition)

    }

    private fun animateEpg() {
        val transition = Slide(Gravity.BOTTOM).apply {
            duration = ANIMATION_DURATION_POPUP
            addTarget(binding.epgLayout)
        }
        TransitionManager.beginDelayedTransition(binding.root, transition)
    }

    /**
     * Toggles the ratio panel. Collapsing animates the width to 0 and makes the buttons
     * unfocusable at once. Expanding first remembers the widest measured width, then forces the
     * width to 0 and animates back to that width. Example: a first measured width of 240 px is
     * reused on every later opening.
     */
    internal fun animateRatios() {
        if (binding.layoutRatios.visibility == View.VISIBLE) {
            val resAnim = ResizeWidthAnimation(binding.layoutRatios, 0)
            resAnim.duration = ANIMATION_DURATION_RATIOS
            binding.layoutRatios.startAnimation(resAnim)
            hideRatios()

        } else {
            if (binding.layoutRatios.width > ratiosWidth) {
                ratiosWidth = binding.layoutRatios.width
            }
            binding.layoutRatios.layoutParams.width = 0
            binding.layoutRatios.requestLayout()

            val resAnim = ResizeWidthAnimation(binding.layoutRatios, ratiosWidth)
            resAnim.duration = ANIMATION_DURATION_RATIOS
            binding.layoutRatios.startAnimation(resAnim)

            showRatios()
        }
    }

    /**
     * Does nothing until isReady. canSwitch = true gives the compact popup (timeline and actions
     * disabled, up/down switch channels). false gives the expanded popup, with focus on the info
     * button. The spinner is brought to the front so it stays above the popup, and a pending guide
     * rebuild runs here.
     */
    private fun showPopup(canSwitch: Boolean) {
        if (isReady) {
            animatePopup()

            isControllerShown = true
            binding.clTVPopup.visibility = View.VISIBLE
            resetInactiveTimer()

            if (canSwitch) {
                dpadUpDownCanSwitchChannel = true
                binding.sbTVTimeline.setEnabled(false)
                binding.layoutActions.visibility = View.GONE
                binding.layoutActions.isEnabled = false
            } else {
                dpadUpDownCanSwitchChannel = false
                binding.sbTVTimeline.setEnabled(true)
                binding.layoutActions.visibility = View.VISIBLE
                binding.layoutActions.isEnabled = true

                val params = binding.clTVPopup.layoutParams as ConstraintLayout.LayoutParams
                params.bottomMargin = 0
                binding.ibTVInfo.requestFocus()
            }
            binding.pbTVLoading.bringToFront()

            if (doUpdateEpg) {
                doUpdateEpg = false
                updateEpgList()
            }
        }
    }

    /**
     * The focused child is saved before the popup becomes GONE. Hiding always returns to
     * channel-switch mode for up/down.
     */
    private fun hidePopup() {
        if (!isReady) return

        animatePopup()
        lastFocused = binding.clTVPopup.focusedChild
        binding.clTVPopup.visibility = View.GONE
        isControllerShown = false
        dpadUpDownCanSwitchChannel = true
    }

    /**
     * The popup is faded to alpha 0, not removed. FOCUS_BLOCK_DESCENDANTS stops D-pad focus from
     * reaching its invisible buttons while the guide is open. The guide preselects the archived
     * program, or the live one, when it has a row.
     */
    private fun showEpg() {
        binding.clTVPopup.animate()
            .alpha(0f)
            .setDuration(300L)
        animateEpg()
        isEpgShown = true
        binding.epgLayout.visibility = View.VISIBLE
        binding.epgLayout.bringToFront()

        val programId = if (DataModule.tvprogramId > 0) DataModule.tvprogramId
            else DataModule.findNowTVProgramId(DataModule.channelId)
        val position = mapProgramIdToIndex[programId]
        if (position != null) {
            binding.rvEpg.setSelectedPosition(position)
            binding.rvEpg.scrollToPosition(position)
        }
        binding.rvEpg.requestFocus()
        binding.clTVPopup.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    /**
     * Reverses showEpg: the popup fades back in, its buttons become focusable again, and focus
     * returns to the guide button.
     */
    private fun hideEpg() {
        binding.clTVPopup.animate()
            .alpha(1f)
            .setDuration(300L)
        animateEpg()
        binding.epgLayout.visibility = View.GONE
        isEpgShown = false
        binding.clTVPopup.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        binding.ibTVGuide.requestFocus()
    }

    /**
     * Sets the timeline's next-down focus target only while the timeline has focus. Otherwise the
     * call is ignored.
     */
    internal fun setTimelineFocusDown(id: Int) {
        if (binding.sbTVTimeline.hasFocus()) {
            binding.sbTVTimeline.nextFocusDownId = id
        }
    }

    /**
     * Creates the ExoPlayer path and hides the VLC surface. Extension renderers are enabled, and
     * decoder fallback lets playback try another decoder when the first one fails to initialise.
     * Log lines from EventLogger are also forwarded to the app's own log functions.
     */
    internal fun initExoPlayer() {
        lifecycleScope.launch {
            logExoInit()
        }
        binding.vlcTVLayout.visibility = View.INVISIBLE

        val renderersFactory = DefaultRenderersFactory(this)
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        renderersFactory.setEnableDecoderFallback(true)

        exoPlayer = ExoPlayer.Builder(this, renderersFactory).build()
        exoPlayer?.addAnalyticsListener(object : EventLogger() {
            override fun logd(msg: String) {
                super.logd(msg)
                Log.d("__L__", msg)
                lifecycleScope.launch {
                    logExoDebug(msg)
                }
            }

            override fun loge(msg: String) {
                super.loge(msg)
                Log.d("__E__", msg)
                lifecycleScope.launch {
                    logExoError(msg)
                }
            }

            override fun onLoadCompleted(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData
            ) {
                super.onLoadCompleted(eventTime, loadEventInfo, mediaLoadData)
                val uri = loadEventInfo.uri
                val start = mediaLoadData.mediaStartTimeMs
                val end = mediaLoadData.mediaEndTimeMs
                Log.d("__L__", "loaded uri: $uri    start = $start       end = $end")
            }

            override fun onIsLoadingChanged(
                eventTime: AnalyticsListener.EventTime,
                isLoading: Boolean
            ) {
                super.onIsLoadingChanged(eventTime, isLoading)
                Log.d("__L__", "loading changed: eventPlaybackPosition = ${eventTime.eventPlaybackPositionMs}     currentPlaybackPosition = ${eventTime.currentPlaybackPositionMs}")
            }
        })

        exoPlayer?.addListener(
            object : Player.Listener {

                // ERROR_CODE_BEHIND_LIVE_WINDOW is recovered in place by jumping to the live edge
                // and preparing again. Any other error stops the player and opens
                // AppErrorActivity, with an archive or live message depending on tvprogramId, then
                // ends this task.
                override fun onPlayerError(error: PlaybackException) {
                    super.onPlayerError(error)

                    Log.i("__Q__", "__type: ${error.errorCode}; __error: ${error.message}")
                    lifecycleScope.launch {
                        reportExoError(error)
                    }
                    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        exoPlayer?.seekToDefaultPosition()
                        exoPlayer?.prepare()
                    } else {
                        exoPlayer?.stop()
                        stopLoading()
                        binding.tvTVListenRadio.visibility = View.INVISIBLE
                        binding.ivTVRadioBG.visibility = View.INVISIBLE

                        val message: CharSequence = if (DataModule.tvprogramId > 0)
                            resources.getText(R.string.playback_error_archive)
                        else
                            resources.getText(R.string.playback_error_live)
                        val intent = Intent(this@TVPlaybackActivityVLC, AppErrorActivity::class.java)
                        intent.putExtra("error-message", message)
                        startActivity(intent)
                        finishAndRemoveTask()
                    }
                }

                // Only archive playback reacts to STATE_ENDED. totalTime is the stream length in
                // seconds, and program start and end come from the guide in epoch seconds, falling
                // back to 0 when the program is unknown.
                override fun onPlaybackStateChanged(state: Int) {
                    super.onPlaybackStateChanged(state)
                    Log.d("__Q__", "onPlaybackStateChanged: state = $state")
                    if (state == Player.STATE_ENDED && DataModule.tvprogramId > 0) {
                        val totalTime = exoPlayer!!.duration / 1000L
                        val currentEpochs = (Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()) / 1000L
                        val programTimeStart =
                            DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(DataModule.tvprogramId)?.timeStart?.toEpochSecond() ?: 0L
                        val programTimeEnd =
                            DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(DataModule.tvprogramId)?.timeEnd?.toEpochSecond() ?: 0L

                        // Unusable program times, including missing info where both are 0: the
                        // archive position is dropped and playback returns to live.
                        if (programTimeEnd <= programTimeStart) {
                            stopMedia(totalTime * 1000L)
                            DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)
                            DataModule.tvprogramId = 0
                            if (updateNowTVProgramTimer != null) updateNowTVProgram()
                            playVideo()
                            return
                        }

                        // stopMedia gets the stream length so the STOP statistic reports where the
                        // stream ended.
                        if (totalTime > 0) {
                            stopMedia(totalTime * 1000L)
                            // The stream is shorter than the program and the program is still on
                            // air, so the archive ended at its recorded edge. The length is stored
                            // as the resume position and the stream is reloaded. Example: program
                            // 20:00 to 21:00, now 20:40, stream 2 400 s gives a resume position of
                            // 2 400 000 ms.
                            if (totalTime < programTimeEnd - programTimeStart && currentEpochs < programTimeEnd) {
                                DataModule.watchTVProgramItems[DataModule.tvprogramId] = totalTime * 1000L      //уточняем длительность просмотра
                                playVideo()
                            } else {
                                // программа закончилась, переключаемся на следующую
                                DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)
                                // The program is over: the row that starts at this program's end
                                // time is looked up, stored with resume position 1 ms, shown with
                                // a reset timeline and played. If nothing is found, playback stays
                                // stopped.
                                val programInfo = DataModule.currentTVProgramInfo
                                if (programInfo != null) {
                                    val nextIndex = DataModule.findIndexByEpochs(DataModule.channelId, programInfo.endEpochsMilli / 1000L)
                                    if (nextIndex >= 0) {
                                        val nextStartTime = DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsListStartTime?.get(nextIndex) ?: 0L
                                        DataModule.tvprogramId =
                                            DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsByStartTime?.get(nextStartTime) ?: 0
                                        if (DataModule.tvprogramId > 0) {
                                            DataModule.watchTVProgramItems[DataModule.tvprogramId] = 1L
                                            updateCurrentTVProgram()
                                            binding.sbTVTimeline.progress = 0
                                            binding.sbTVTimeline.secondaryProgress = 0
                                            playVideo()
                                        }
                                    }
                                }
                            }
                        } else if (currentEpochs < programTimeEnd) {
                            // проблемы с архивом
                            stopMedia(totalTime * 1000L)
                            // With no stream length while the program is still on air, the archive
                            // is treated as unavailable and playback returns to live. When the
                            // program is already over, only the spinner and radio overlay are
                            // cleared.
                            DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)
                            DataModule.tvprogramId = 0
                            if (updateNowTVProgramTimer != null) updateNowTVProgram()
                            playVideo()
                        } else {
                            stopLoading()
                            binding.tvTVListenRadio.visibility = View.INVISIBLE
                            binding.ivTVRadioBG.visibility = View.INVISIBLE
                        }
                    }
                    // On every READY the spinner is cleared, the view shown and sized. Only the
                    // first READY after a channel change opens the compact popup.
                    if (state == Player.STATE_READY) {
                        stopLoading()
                        binding.exoPlayerTVView.visibility = View.VISIBLE
                        fitOnScreen()
                        if (doShowPopup) {
                            doShowPopup = false
                            showPopup(true)
                        }
                    }
                }
            }
        )

        // The view's own controller is disabled because this activity draws its own popup.
        // RESIZE_MODE_FILL is used because fitOnScreen sizes the surrounding layout to the chosen
        // ratio.
        binding.exoPlayerTVView.player = exoPlayer
        binding.exoPlayerTVView.useController = false    // контроллер не используем
        binding.exoPlayerTVView.setControllerAutoShow(false)
        binding.exoPlayerTVView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
    }

    /**
     * Creates the LibVLC path and hides the Exo layout. The options enable HTTP reconnects, a 5
     * 000 ms network cache and quiet logging. The player renders into vlcTVLayout, and all
     * playback feedback arrives through the single event listener below.
     */
    internal fun initVLCPlayer() {
        lifecycleScope.launch {
            logVlcInit()
        }
        binding.exoPlayerTVLayout.visibility = View.INVISIBLE

        val options = ArrayList<String>()
        options.add("--http-reconnect")
        options.add("--network-caching=5000")
        options.add("--verbose=0")
        libVLC = LibVLC(this, options)
        vlcMediaPlayer = MediaPlayer(libVLC)
        vlcMediaPlayer!!.attachViews(
            binding.vlcTVLayout, null,
            false, false
        )
        // TimeChanged keeps vlcTime only when the reported time lies inside the current program's
        // length, then refreshes the timeline.
        vlcMediaPlayer!!.setEventListener { event ->
            if (event.type == MediaPlayer.Event.TimeChanged) {       // сигнал о смене позиции показа
                val programInfo = DataModule.currentTVProgramInfo
                if (programInfo != null) {
                    val time =
                        vlcMediaPlayer?.time ?: 0L
                    if (0L <= time && time < programInfo.endEpochsMilli - programInfo.startEpochsMilli) {
                        vlcTime = time
                    }
                }
                updateProgress()
            }
            // Below 100 % the spinner is shown. At 100 % the spinner goes, the first popup after a
            // channel change may open, and a deferred resume position is applied. Every Buffering
            // event restarts the popup's hide countdown.
            if (event.type == MediaPlayer.Event.Buffering) {          // сигнал о буферизации
                if (event.buffering < 100f) {
                    startLoading()
                } else {
                    stopLoading()
                    if (doShowPopup) {
                        doShowPopup = false
                        showPopup(true)
                    }
                    // The media was started paused by playVideo. After the stored position is set,
                    // playMedia sends START and plays, or play followed by pause leaves it paused
                    // at that position when pause was intended.
                    if (needSeeking) {
                        needSeeking = false
                        if (DataModule.tvprogramId > 0) {
                            val position = DataModule.watchTVProgramItems[DataModule.tvprogramId]
                            if (position != null) {
                                vlcMediaPlayer?.time = position
                                vlcTime = position
                                updateProgress()
                            }
                        }
                        if (isMediaPlaying) {
                            playMedia()
                        } else {
                            vlcMediaPlayer?.play()
                            vlcMediaPlayer?.pause()
                        }
                    }
                }
                resetInactiveTimer()
            }
            // A new video output appears when the stream's video starts, so the surface is fitted
            // to the chosen ratio then.
            if (event.type == MediaPlayer.Event.Vout) {               // подгоняем размер видео под экран
                fitOnScreenVLC()
            }
            // Any VLC error ends this screen the same way as a non-recoverable Exo error: the
            // error activity opens with an archive or live message and the task is removed.
            if (event.type == MediaPlayer.Event.EncounteredError) {
                Log.i(TAG, "Ошибка VLC")
                vlcMediaPlayer?.stop()
                stopLoading()
                binding.tvTVListenRadio.visibility = View.INVISIBLE
                binding.ivTVRadioBG.visibility = View.INVISIBLE

                val message: CharSequence = if (DataModule.tvprogramId > 0)
                    resources.getText(R.string.playback_error_archive)
                else
                    resources.getText(R.string.playback_error_live)
                lifecycleScope.launch {
                    logVlcError(message)
                }
                val intent = Intent(this, AppErrorActivity::class.java)
                intent.putExtra("error-message", message)
                startActivity(intent)
                finishAndRemoveTask()
            }
            // Same end-of-stream rules as the Exo STATE_ENDED branch, with the stream length taken
            // from the VLC media length.
            if (event.type == MediaPlayer.Event.EndReached) {         // показ закончился
                if (DataModule.tvprogramId > 0) {
                    val totalTime = (vlcMediaPlayer?.length ?: 0L) / 1000L
                    val currentEpochs = (Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()) / 1000L
                    val programTimeStart =
                        DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(DataModule.tvprogramId)?.timeStart?.toEpochSecond() ?: 0L
                    val programTimeEnd =
                        DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(DataModule.tvprogramId)?.timeEnd?.toEpochSecond() ?: 0L

                    // Unusable or missing program times: drop the archive state and go live.
                    if (programTimeEnd <= programTimeStart) {
                        stopMedia(totalTime * 1000L)
                        DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)
                        DataModule.tvprogramId = 0
                        if (updateNowTVProgramTimer != null) updateNowTVProgram()
                        playVideo()
                        return@setEventListener
                    }

                    if (totalTime > 0) {
                        stopMedia(totalTime * 1000L)
                        // The archive ended at its recorded edge while the program is still
                        // airing: store the length as the resume position and reload.
                        if (totalTime < programTimeEnd - programTimeStart && currentEpochs < programTimeEnd) {
                            DataModule.watchTVProgramItems[DataModule.tvprogramId] = totalTime * 1000L      //уточняем длительность просмотра
                            playVideo()
                        } else {
                            // программа закончилась, переключаемся на следующую
                            DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)
                            // The program has finished: continue with the program that starts at
                            // its end time, from position 1 ms.
                            val programInfo = DataModule.currentTVProgramInfo
                            if (programInfo != null) {
                                val nextIndex = DataModule.findIndexByEpochs(DataModule.channelId, programInfo.endEpochsMilli / 1000L)
                                if (nextIndex >= 0) {
                                    val nextStartTime = DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsListStartTime?.get(nextIndex) ?: 0L
                                    DataModule.tvprogramId =
                                        DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsByStartTime?.get(nextStartTime) ?: 0
                                    if (DataModule.tvprogramId > 0) {
                                        DataModule.watchTVProgramItems[DataModule.tvprogramId] = 1L
                                        updateCurrentTVProgram()
                                        binding.sbTVTimeline.progress = 0
                                        binding.sbTVTimeline.secondaryProgress = 0
                                        playVideo()
                                    }
                                }
                            }
                        }
                    } else if (currentEpochs < programTimeEnd) {
                        // проблемы с архивом
                        stopMedia(totalTime * 1000L)
                        // No stream length while the program is still on air: go back to live.
                        // After the program's end, only the overlays are cleared.
                        DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)
                        DataModule.tvprogramId = 0
                        if (updateNowTVProgramTimer != null) updateNowTVProgram()
                        playVideo()
                    } else {
                        stopLoading()
                        binding.tvTVListenRadio.visibility = View.INVISIBLE
                        binding.ivTVRadioBG.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * isLoading is read by the timeline seek code, so the spinner and the flag are always changed
     * together.
     */
    private fun startLoading() {
        Log.d("__Q__", "startLoading")
        isLoading = true
        binding.pbTVLoading.visibility = View.VISIBLE
    }

    private fun stopLoading() {
        Log.d("__Q__", "stopLoading")
        isLoading = false
        binding.pbTVLoading.visibility = View.INVISIBLE
    }

    /**
     * Returns the VLC position in ms, clamped to the current program. A reported value below 0 or
     * at least the program length keeps the previous vlcTime. Example: program length 3 600 000
     * and a reported -1 returns the last valid time. Without program info, the last value is
     * returned unchanged.
     */
    private fun vlcGetTime(): Long {
        val programInfo = DataModule.currentTVProgramInfo
        if (programInfo != null) {
            val time = vlcMediaPlayer?.time ?: 0L
            if (0L <= time && time < programInfo.endEpochsMilli - programInfo.startEpochsMilli) {
                vlcTime = time
            }
        }
        return vlcTime
    }

    private fun isPlaying(): Boolean {
        return if (isVLC) vlcMediaPlayer?.isPlaying == true
        else exoPlayer?.isPlaying == true
    }

    /**
     * Offset into the current media in ms, for whichever player is active. VLC values go through
     * the clamp in vlcGetTime.
     */
    private fun getCurrentPosition(): Long {
        return if (isVLC) vlcGetTime()
        else exoPlayer?.currentPosition ?: 0L
    }

    /**
     * Only the four ratio buttons in the layout exist, so indices 4 and 5 leave none tinted.
     */
    private fun clearRatioSelection() {
        binding.ibTVRatioDefault.drawable.setTintList(null)
        binding.ibTVRatio169.drawable.setTintList(null)
        binding.ibTVRatio54.drawable.setTintList(null)
        binding.ibTVRatio43.drawable.setTintList(null)
    }

    /**
     * Stores the choice in the channel info and passes it to DataModule.changeAspectRatioSettings.
     * Then it moves the highlight and refits the active player's surface at once.
     */
    internal fun setAspectRatioByIndex(index: Int) {
        currentAspectRatioIndex = index
        DataModule.channelsInfo[DataModule.channelId]?.currentAspectRatioIndex = currentAspectRatioIndex
        DataModule.changeAspectRatioSettings(this, DataModule.channelId, currentAspectRatioIndex)
        clearRatioSelection()
        if (currentAspectRatioIndex == 0) {
            binding.ibTVRatioDefault.drawable.setTint(ratioSelectedTint)
        } else if (currentAspectRatioIndex == 1) {
            binding.ibTVRatio169.drawable.setTint(ratioSelectedTint)
        } else if (currentAspectRatioIndex == 2) {
            binding.ibTVRatio54.drawable.setTint(ratioSelectedTint)
        } else if (currentAspectRatioIndex == 3) {
            binding.ibTVRatio43.drawable.setTint(ratioSelectedTint)
        }
        if (isVLC) fitOnScreenVLC() else fitOnScreen()
    }

    /**
     * With no id given, it falls back to the current program, and nothing happens unless both the
     * channel and program ids are positive. If the current gateway differs from the default one,
     * an exiting error screen opens instead of the info screen.
     */
    internal fun showTVProgramInfo(initialProgramId: Int = 0) {
        val channelId: Int = DataModule.channelId
        var programId: Int = initialProgramId
        if (programId <= 0) {
            val programInfo = DataModule.currentTVProgramInfo
            programId = programInfo?.tvProgramId ?: 0
        }
        if (channelId > 0 && programId > 0) {
            if (DataModule.getCurrentGateway(this) != DataModule.defaultGateway) {
                // шлюз изменён
                val intent = Intent(this, AppErrorActivity::class.java)
                intent.putExtra("error-message", getString(R.string.gateway_changed))
                intent.putExtra("exit-app", true)
                startActivity(intent)
            } else {
                val intent = Intent(this, TVProgramInfoActivity::class.java)
                intent.putExtra(CHANNEL_ID, channelId)
                intent.putExtra(TVPROGRAM_ID, programId)
                startActivity(intent)
            }
        }
    }

    /**
     * Same gateway check as showTVProgramInfo, then opens the in-place guide.
     */
    internal fun showTVGuide() {
        if (DataModule.getCurrentGateway(this) != DataModule.defaultGateway) {
            // шлюз изменён
            val intent = Intent(this, AppErrorActivity::class.java)
            intent.putExtra("error-message", getString(R.string.gateway_changed))
            intent.putExtra("exit-app", true)
            startActivity(intent)
        } else {
            showEpg()
        }
    }

    /**
     * While an archive is playing, the position is saved for resuming. Example: a 3 600 000 ms
     * program at 1 200 000 stores 1 200 000, while a position at or past the length removes the
     * entry. Playback is then stopped, which also sends the STOP statistic.
     */
    override fun onStop() {
        super.onStop()

        if (DataModule.tvprogramId > 0) {
            val programInfo = DataModule.currentTVProgramInfo
            if (programInfo != null) {
                val currentTVPosition = getCurrentPosition()
                if (0L <= currentTVPosition && currentTVPosition < programInfo.endEpochsMilli - programInfo.startEpochsMilli) {
                    DataModule.watchTVProgramItems.put(DataModule.tvprogramId, currentTVPosition)
                } else {
                    DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)
                }
            }
        }
        stopMedia()
    }

    /**
     * The timer is cancelled first, then media is stopped. VLC views are detached and the player
     * released before LibVLC itself. Only the player matching isVLC is released.
     */
    override fun onDestroy() {
        super.onDestroy()

        updateNowTVProgramTimer?.cancel()
        updateNowTVProgramTimer = null
        stopMedia()
        if (isVLC) {
            lifecycleScope.launch {
                logVlcDeinit()
            }
            vlcMediaPlayer?.detachViews()
            vlcMediaPlayer?.release()
            vlcMediaPlayer = null
            libVLC?.release()
            libVLC = null
        } else {
            lifecycleScope.launch {
                logExoDeinit()
            }
            exoPlayer?.release()
            exoPlayer = null
        }
    }

    /**
     * Key routing. Until isReady everything falls through. On key-down the order is: guide open,
     * popup focus rules, mapped center and back keys, timeline seeking, then other remote buttons.
     * Key-up only completes a timeline seek.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!isReady) {
            // во время инициализации ничего не делаем
            return super.dispatchKeyEvent(event)
        }

        if (event.action == KeyEvent.ACTION_DOWN) {
            // While the guide is open only up and back are handled here, and both close it. Every
            // other key goes to the guide list.
            if (isEpgShown) {
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                    event.keyCode == KeyEvent.KEYCODE_BACK
                ) {
                    hideEpg()
                    return true
                } else {
                    return super.dispatchKeyEvent(event)
                }
            }

            if (isControllerShown) {
                // Any key while the popup is visible cancels the pending auto-hide. It is not
                // re-armed here, so the popup stays until hidden or until resetInactiveTimer runs
                // again.
                hidePopupHandler.removeCallbacksAndMessages(null)
                if (!binding.sbTVTimeline.hasFocus()) {
                    // In the expanded popup, down from anywhere except the timeline opens the
                    // guide.
                    if (!dpadUpDownCanSwitchChannel && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        showEpg()
                        return true
                    }
                }
            }

            // The checks below use the mapped code, while the key-up branch uses the raw
            // event.keyCode.
            val keyCode = DataModule.mapKeyCode(event.keyCode)

            if (!isControllerShown && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                showPopup(false)
                return true
            }
            // Center in the compact popup expands it in place: up/down stop switching channels,
            // the timeline and actions are enabled, and focus moves to the info button.
            if (isControllerShown && dpadUpDownCanSwitchChannel && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                dpadUpDownCanSwitchChannel = false
                binding.sbTVTimeline.setEnabled(true)
                binding.layoutActions.visibility = View.VISIBLE
                binding.layoutActions.isEnabled = true
                val params = binding.clTVPopup.layoutParams as ConstraintLayout.LayoutParams
                params.bottomMargin = 0
                binding.layoutActions.requestLayout()
                binding.ibTVInfo.requestFocus()
                return true
            }
            // Back hides a visible popup. With the popup hidden, playback is paused and the key
            // still falls through to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (isControllerShown) {
                    hidePopup()
                    return true
                } else {
                    pauseMedia()
                }
            }

            // Keys in remoteControlKeyCodes, and up/down while in channel-switch mode, go to
            // dispatchAdditionalRemoteControlButtons. Every other key may drive the timeline, but
            // only on archived channels.
            if (!DataModule.remoteControlKeyCodes.contains(keyCode) &&
                ((isControllerShown && !dpadUpDownCanSwitchChannel) ||
                        (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN))
            ) {
                if (DataModule.isChannelArchived(DataModule.channelId)) {
                    // Seeking needs timeline focus and no loading in progress. Left is always
                    // allowed, but right only during archive playback, because live is already the
                    // newest point.
                    if (!binding.sbTVTimeline.hasFocus()) return super.dispatchKeyEvent(event)

                    if (isLoading) return super.dispatchKeyEvent(event)

                    if (!(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || (
                                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && DataModule.tvprogramId > 0
                                        )
                        )
                    ) return super.dispatchKeyEvent(event)
                    val programInfo = DataModule.currentTVProgramInfo ?: return super.dispatchKeyEvent(event)

                    val programTimeStartMilli = programInfo.startEpochsMilli
                    val programTimeEndMilli = programInfo.endEpochsMilli
                    val currentEpochMilli = Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()

                    // The first key-down of a seek fixes its start. In the archive it is the
                    // player position. From live, the current program becomes the archived one and
                    // the start is the time elapsed in it. Example: program started at 20:00, now
                    // 20:25, so seekPosition is 1 500 000.
                    if (!isSeeking) {
                        isSeeking = true
                        if (DataModule.tvprogramId > 0) {        //seek по архиву
                            flagSeekFromLive = false
                            seekPosition = getCurrentPosition()
                        } else {
                            DataModule.tvprogramId = programInfo.tvProgramId
                            flagSeekFromLive = true
                            seekPosition = currentEpochMilli - programTimeStartMilli
                        }
                    }

                    // Left steps back 30 000 ms. Going below 0 moves to the previous program and
                    // carries the remainder into it. Example: 10 000 becomes -20 000, and a
                    // previous program of 3 600 000 ms gives 3 580 000. With no previous program
                    // the position is held at 1 ms.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        seekPosition -= SEEK_INTERVAL1_MS
                        if (seekPosition < 0L) {
                            DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)
                            val prevIndex = DataModule.findIndexByEpochs(DataModule.channelId, programInfo.startEpochsMilli / 1000L) - 1
                            if (prevIndex >= 0) {
                                val prevStartTime = DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsListStartTime?.get(prevIndex) ?: 0L
                                val prevProgramId =
                                    DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsByStartTime?.get(prevStartTime) ?: 0
                                if (prevProgramId > 0 && prevProgramId != DataModule.tvprogramId) {
                                    DataModule.tvprogramId = prevProgramId
                                    val prevProgramInfo = DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(prevProgramId)
                                    if (prevProgramInfo != null) {
                                        seekPosition += prevProgramInfo.endEpochsMilli - prevProgramInfo.startEpochsMilli     // вычисляем новую позицию в предыдущей передаче
                                        DataModule.watchTVProgramItems[DataModule.tvprogramId] = seekPosition
                                        updateCurrentTVProgram(false)
                                        binding.sbTVTimeline.progress = seekPosition.toInt()
                                        binding.sbTVTimeline.secondaryProgress =
                                            (prevProgramInfo.endEpochsMilli - prevProgramInfo.startEpochsMilli).toInt()
                                        playVideo()
                                    }
                                } else {
                                    seekPosition = 1L
                                }
                            } else {
                                seekPosition = 1L
                            }
                        }
                        updateProgress()
                    } else {
                        // Right steps forward 30 000 ms. Passing the current time switches to
                        // live. isSeeking is cleared first because playVideo starts a fresh
                        // playback.
                        seekPosition += SEEK_INTERVAL1_MS
                        if (seekPosition + programTimeStartMilli > currentEpochMilli) {
                            seekPosition = currentEpochMilli - programTimeStartMilli      //остановка на эфире
                            stopMedia()
                            DataModule.tvprogramId = 0
                            startLoading()
                            isSeeking = false          //отключаем процедуру seek, так как вызывается playVideo()
                            playVideo()
                        } else {
                            // Otherwise the position is capped 1 ms before the program end.
                            // Example: length 3 600 000 and 3 590 000 + 30 000 gives 3 599 999.
                            if (seekPosition >= programTimeEndMilli - programTimeStartMilli - 1L) {
                                seekPosition = programTimeEndMilli - programTimeStartMilli - 1L
                            }
                            updateProgress()
                        }
                    }

                    // Consumed, so the D-pad does not also move focus off the timeline.
                    return true
                }
            } else {
                if (dispatchAdditionalRemoteControlButtons(keyCode)) return true
            }
        }

        if (event.action == KeyEvent.ACTION_UP) {
            val keyCode = event.keyCode

            // Releasing left/right on the timeline commits the accumulated position. A seek begun
            // on live stores it as the program's resume position and starts archive playback. An
            // archive seek moves within the current media.
            if (isSeeking) {
                if (binding.sbTVTimeline.hasFocus() &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                ) {
                    val programInfo = DataModule.currentTVProgramInfo ?: return super.dispatchKeyEvent(event)

                    isSeeking = false
                    startLoading()
                    if (flagSeekFromLive) {
                        Log.d("__Q__", "from live, seek = $seekPosition")
                        DataModule.watchTVProgramItems.put(programInfo.tvProgramId, seekPosition)
                        playVideo(true)
                    } else {
                        seekMediaTo(seekPosition)
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Handles digit keys (channel number input starting with the pressed digit), info, guide and
     * channel stepping. The four up/down and channel keys are always consumed, even when no other
     * channel is found.
     */
    private fun dispatchAdditionalRemoteControlButtons(keyCode: Int): Boolean {
        val keyCodes = ChannelNumberContract.digitKeyCodes
        val index = keyCodes.map { it.first }.indexOf(keyCode)
        if (index >= 0) {
            launcherInputChannel.launch(keyCodes[index].second)
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_INFO) {
            showTVProgramInfo()
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_GUIDE) {
            showTVGuide()
            return true
        }

        if (!(keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    keyCode == KeyEvent.KEYCODE_CHANNEL_UP ||
                    keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
                    )
        ) {
            return false
        }

        var newCategoryId  = DataModule.categoryId
        var newChannelId   = DataModule.channelId
        var channelFound   = false

        // Category 0 is treated as all channels. Down keys walk the list backwards.
        if (newCategoryId == 0) newCategoryId = DataModule.ID_CATEGORY_ALL
        // направление перебора телеканалов по списку
        val step =
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) -1 else 1
        val channels = DataModule.channelsInCategories[newCategoryId]
        // Favorites skip ids missing from channelsInfo as well as locked adult channels. Other
        // categories skip only locked adult channels. Both wrap around. Example: [5, 8, 3] at 5
        // with step -1 wraps to index 2, giving 3. Reaching the start index again means no channel
        // was found.
        if (newCategoryId == DataModule.ID_CATEGORY_FAVORITE) {
            if (channels != null) {
                val currentIndex = channels.indexOf(newChannelId)
                if (currentIndex >= 0 && channels.size > 1) {
                    var newIndex = currentIndex + step
                    while (newIndex != currentIndex) {
                        if (newIndex < 0) newIndex = channels.size - 1
                        if (newIndex >= channels.size) newIndex = 0
                        if (newIndex == currentIndex) break
                        val channelId = channels[newIndex]
                        if (DataModule.channelsInfo.containsKey(channelId) &&
                            (DataModule.isAdultContentUnlocked || (DataModule.channelsInfo[channelId]?.ageLimit ?: 0) < DataModule.ADULT_AGE)
                        ) {
                            newChannelId = channelId
                            channelFound = true
                            break
                        }
                        newIndex += step
                    }
                }
            }
        } else {
            if (channels != null) {
                val currentIndex = channels.indexOf(newChannelId)
                if (currentIndex >= 0 && channels.size > 1) {
                    var newIndex = currentIndex + step
                    while (newIndex != currentIndex) {
                        if (newIndex < 0) newIndex = channels.size - 1
                        if (newIndex >= channels.size) newIndex = 0
                        if (newIndex == currentIndex) break
                        val channelId = channels[newIndex]
                        if (!DataModule.isAdultContentUnlocked && (DataModule.channelsInfo[channelId]?.ageLimit ?: 0) >= DataModule.ADULT_AGE) {
                            newIndex += step
                            continue
                        }
                        newChannelId = channelId
                        channelFound = true
                        break
                    }
                }
            }
        }

        if (channelFound && DataModule.channelId != newChannelId) {
            // clearScreen hides the Exo view so the old picture is not shown until the new stream
            // reports READY.
            stopMedia(clearScreen = true)
            DataModule.categoryId = newCategoryId
            DataModule.channelId = newChannelId
            DataModule.tvprogramId = 0
            DataModule.currentTVProgramInfo = null
            channelIdChanged()
            updateCurrentTVProgram()
            playVideo()
        }
        return true
    }

    /**
     * Focusability is switched together with visibility so the D-pad cannot land on hidden ratio
     * buttons.
     */
    private fun hideRatios() {
        binding.layoutRatios.visibility = View.INVISIBLE
        binding.ibTVRatioDefault.isFocusable = false
        binding.ibTVRatio169.isFocusable = false
        binding.ibTVRatio54.isFocusable = false
        binding.ibTVRatio43.isFocusable = false
    }

    private fun showRatios() {
        binding.layoutRatios.visibility = View.VISIBLE
        binding.ibTVRatioDefault.isFocusable = true
        binding.ibTVRatio169.isFocusable = true
        binding.ibTVRatio54.isFocusable = true
        binding.ibTVRatio43.isFocusable = true
    }

    /**
     * Sends a START statistic, live or archive with a non-negative position, then plays and
     * switches the button to pause. ExoPlayer does this only when not already playing, while VLC
     * does it whenever a player exists.
     */
    private fun playMedia() {
        if (isVLC) {
            if (vlcMediaPlayer != null) {
                if (DataModule.tvprogramId == 0) {
                    DataModule.sendLiveStatistics(currentChannelId, EventType.START)
                } else {
                    DataModule.sendArchiveStatistics(
                        currentChannelId,
                        EventType.START,
                        if (vlcMediaPlayer!!.time >= 0L) vlcMediaPlayer!!.time else 0L
                    )
                }
                vlcMediaPlayer?.play()
                isMediaPlaying = true
                binding.ibTVPlayPause.setImageResource(R.drawable.lb_ic_pause)
                binding.ibTVPlayPause.contentDescription = resources.getString(R.string.descr_pause)
            }
        } else {
            if (exoPlayer != null && exoPlayer!!.isPlaying == false) {
                if (DataModule.tvprogramId == 0) {
                    DataModule.sendLiveStatistics(currentChannelId, EventType.START)
                } else {
                    DataModule.sendArchiveStatistics(
                        currentChannelId,
                        EventType.START,
                        if (exoPlayer?.currentPosition ?: 0L >= 0L) exoPlayer?.currentPosition ?: 0L else 0L
                    )
                }
                exoPlayer?.play()
                isMediaPlaying = true
                binding.ibTVPlayPause.setImageResource(R.drawable.lb_ic_pause)
                binding.ibTVPlayPause.contentDescription = resources.getString(R.string.descr_pause)
            }
        }
    }

    /**
     * A STOP statistic is sent only if media is actually playing. The pause itself and the play
     * icon are applied in every case.
     */
    private fun pauseMedia() {
        lifecycleScope.launch {
            logPauseMedia()
        }
        if (isPlaying()) {
            if (DataModule.tvprogramId == 0) {
                DataModule.sendLiveStatistics(currentChannelId, EventType.STOP)
            } else {
                DataModule.sendArchiveStatistics(currentChannelId, EventType.STOP, getCurrentPosition())
            }
        }
        if (isVLC) {
            vlcMediaPlayer?.pause()
        } else {
            exoPlayer?.pause()
        }
        isMediaPlaying = false
        binding.ibTVPlayPause.setImageResource(R.drawable.lb_ic_play)
        binding.ibTVPlayPause.contentDescription = resources.getString(R.string.descr_play)
    }

    /**
     * A positive playerPosition replaces the player's own position in the archive STOP statistic,
     * and the end-of-stream handlers pass the stream length here. On Exo, nothing is sent or
     * stopped unless it is playing or a position is given. clearScreen affects only the Exo view.
     */
    private fun stopMedia(playerPosition: Long = 0L, clearScreen: Boolean = false) {
        lifecycleScope.launch {
            logStopMedia()
        }
        if (isVLC) {
            if (vlcMediaPlayer != null) {
                if (DataModule.tvprogramId == 0) {
                    DataModule.sendLiveStatistics(currentChannelId, EventType.STOP)
                } else {
                    DataModule.sendArchiveStatistics(
                        currentChannelId,
                        EventType.STOP,
                        if (playerPosition > 0L) playerPosition else vlcMediaPlayer!!.time
                    )
                }
                vlcMediaPlayer?.stop()
                isMediaPlaying = false
                binding.ibTVPlayPause.setImageResource(R.drawable.lb_ic_play)
                binding.ibTVPlayPause.contentDescription = resources.getString(R.string.descr_play)
            }
        } else {
            if (exoPlayer != null && (exoPlayer!!.isPlaying || playerPosition > 0L)) {
                if (DataModule.tvprogramId == 0) {
                    DataModule.sendLiveStatistics(currentChannelId, EventType.STOP)
                } else {
                    DataModule.sendArchiveStatistics(
                        currentChannelId,
                        EventType.STOP,
                        if (playerPosition > 0L) playerPosition else exoPlayer?.currentPosition
                            ?: 0L
                    )
                }
                exoPlayer?.stop()
                if (clearScreen) binding.exoPlayerTVView.visibility = View.GONE
                isMediaPlaying = false
                binding.ibTVPlayPause.setImageResource(R.drawable.lb_ic_play)
                binding.ibTVPlayPause.contentDescription = resources.getString(R.string.descr_play)
            }
        }
    }

    /**
     * While playing, a seek is reported as a STOP at the old position followed by a START at the
     * new one. The position in ms is then set on the active player.
     */
    private fun seekMediaTo(newPosition: Long) {
        if (isVLC) {
            if (vlcMediaPlayer != null) {
                if (isMediaPlaying) {
                    DataModule.sendArchiveStatistics(currentChannelId, EventType.STOP, vlcMediaPlayer!!.time)
                    DataModule.sendArchiveStatistics(currentChannelId, EventType.START, newPosition)
                }
                vlcMediaPlayer?.time = newPosition
            }
        } else {
            if (exoPlayer != null) {
                if (isMediaPlaying) {
                    DataModule.sendArchiveStatistics(
                        currentChannelId,
                        EventType.STOP,
                        exoPlayer?.currentPosition ?: 0L
                    )
                    DataModule.sendArchiveStatistics(currentChannelId, EventType.START, newPosition)
                }
                Log.d("__Q__", "seek to position $newPosition")
                exoPlayer?.seekTo(newPosition)
            }
        }
    }

    /**
     * In the archive it restarts the media from 0 and plays. On live it switches to the archive of
     * the current program at 1 ms, but only if that program started more than 8 000 ms ago.
     * Example: a program that began 5 s ago stays live.
     */
    internal fun seekStart() {
        val programInfo = DataModule.currentTVProgramInfo ?: return

        val programTimeStartMilli = programInfo.startEpochsMilli
        val currentEpochMilli = Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()

        if (DataModule.tvprogramId != 0) {        //seek по архиву
            isMediaPlaying = true
            seekMediaTo(0)
            if (isVLC) {
                vlcMediaPlayer?.play()
                vlcTime = 0L
            } else {
                exoPlayer?.play()
            }
            binding.ibTVPlayPause.setImageResource(R.drawable.lb_ic_pause)
            binding.ibTVPlayPause.contentDescription = resources.getString(R.string.descr_pause)
        } else {
            if (programTimeStartMilli + SEEK_INDENT_MS < currentEpochMilli) {
                val programId = DataModule.findNowTVProgramId(DataModule.channelId)
                if (programId > 0) stopMedia()
                DataModule.tvprogramId = programId
                updateCurrentTVProgram()
                if (DataModule.tvprogramId > 0) {
                    DataModule.watchTVProgramItems.put(DataModule.tvprogramId, 1L)
                    playVideo()
                }
            }
        }
    }

    /**
     * Has no effect when already live. Otherwise it stops the archive, clears tvprogramId and
     * reloads the live stream.
     */
    internal fun goLive() {
        if (DataModule.tvprogramId > 0) {
            stopMedia()
            DataModule.tvprogramId = 0
            updateCurrentTVProgram()
            playVideo()
        }
    }

    /**
     * Refreshes everything that depends on the channel: number, name, logo, radio overlay, ratio
     * selection and archive controls. It also resets popup state, so the next ready signal opens
     * the compact popup and the next showPopup rebuilds the guide.
     */
    internal fun channelIdChanged() {
        binding.tvTVChannelNumber.text = DataModule.channelsInfo[DataModule.channelId]?.order?.toString() ?: ""
        binding.tvTVChannelName.text = DataModule.channelsInfo[DataModule.channelId]?.channelName

        lifecycleScope.launch {
            DataModule.addLog("Смена телеканала: channel_id = ${DataModule.channelId}    [${binding.tvTVChannelNumber.text}] ${binding.tvTVChannelName.text}")
        }

        val url = DataModule.channelsInfo[DataModule.channelId]?.logoUrl?.trim() ?: ""
        if (url.isNotEmpty()) {
            // The logo is loaded with 5 dp rounded corners, and the memory cache is skipped.
            Glide.with(binding.ivTVChannelLogo).load(url)
                .transform(RoundedCorners(Density(this).run { Dp(5f).toIntPx() }))
                .skipMemoryCache(true)
                .into(binding.ivTVChannelLogo)
        }

        if (DataModule.channelsInfo[DataModule.channelId]?.isRadio == true) {
            binding.tvTVListenRadio.visibility = View.VISIBLE
            binding.ivTVRadioBG.visibility = View.VISIBLE
            hideRatios()
        } else {
            binding.tvTVListenRadio.visibility = View.INVISIBLE
            binding.ivTVRadioBG.visibility = View.INVISIBLE
            showRatios()
        }

        // Each channel keeps its own ratio index. Index 0 uses the channel's ratio, or 16:9 when
        // the channel is unknown.
        currentAspectRatioIndex = DataModule.channelsInfo[DataModule.channelId]?.currentAspectRatioIndex ?: 0
        aspectRatio[0] = 16f / 9f
        DataModule.channelsInfo[DataModule.channelId]?.let { channelInfo -> aspectRatio[0] = channelInfo.ratio.toFloat() }
        clearRatioSelection()
        if (currentAspectRatioIndex == 0) {
            binding.ibTVRatioDefault.drawable.setTint(ratioSelectedTint)
        } else if (currentAspectRatioIndex == 1) {
            binding.ibTVRatio169.drawable.setTint(ratioSelectedTint)
        } else if (currentAspectRatioIndex == 2) {
            binding.ibTVRatio54.drawable.setTint(ratioSelectedTint)
        } else if (currentAspectRatioIndex == 3) {
            binding.ibTVRatio43.drawable.setTint(ratioSelectedTint)
        }

        // Only archived channels get a seekable timeline knob and the play/pause, to-start and
        // go-live buttons. Other channels have the listener removed and those buttons hidden.
        if (DataModule.isChannelArchived(DataModule.channelId)) {
            binding.sbTVTimeline.isFocusable = true
            binding.sbTVTimeline.setDrawKnob(true)
            binding.ibTVPlayPause.visibility = View.VISIBLE
            // On live, the button freezes the picture into the archive. The current program is
            // stored with the elapsed offset as its resume position, loaded through
            // playVideo(false) and paused. Example: start 20:00, now 20:10 stores 600 000. In the
            // archive it toggles; with VLC in playerState 5 the stream is reloaded through
            // playVideo instead of resumed.
            binding.ibTVPlayPause.setOnClickListener {
                if (DataModule.tvprogramId == 0) {
                    //запускаем от текущего времени - момент перехода с прямой передачи на архив
                    val programId = DataModule.findNowTVProgramId(DataModule.channelId)
                    if (programId > 0) pauseMedia()
                    DataModule.tvprogramId = programId
                    updateCurrentTVProgram()
                    if (DataModule.tvprogramId > 0) {
                        val programInfo = DataModule.currentTVProgramInfo
                        if (programInfo != null) {
                            DataModule.watchTVProgramItems.put(
                                DataModule.tvprogramId,
                                Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get() - programInfo.startEpochsMilli
                            )
                        }
                        playVideo(false)
                        pauseMedia()
                    }
                } else {
                    if (isVLC) {
                        if (isMediaPlaying) pauseMedia() else {
                            if (vlcMediaPlayer != null &&
                                vlcMediaPlayer!!.playerState == 5
                            ) playVideo() else playMedia()
                        }
                    } else {
                        if (exoPlayer?.isPlaying == true) pauseMedia() else playMedia()
                    }
                }

                showDescription(binding.ibTVPlayPause)
            }

            binding.ibTVToStart.visibility = View.VISIBLE
            binding.ibTVGoLive.visibility = View.VISIBLE
        } else {
            binding.sbTVTimeline.isFocusable = false
            binding.sbTVTimeline.setDrawKnob(false)
            binding.ibTVPlayPause.visibility = View.GONE
            binding.ibTVPlayPause.setOnClickListener(null)
            binding.ibTVToStart.visibility = View.GONE
            binding.ibTVGoLive.visibility = View.GONE
        }

        binding.layoutRatios.visibility = View.INVISIBLE
        doShowPopup = true
        dpadUpDownCanSwitchChannel = true
        if (isControllerShown) resetInactiveTimer()
        lastFocused = null
        doUpdateEpg = true
    }

    /**
     * Resolves the program being shown: the archived one, or the current program found by time. If
     * it is not in the guide, playback is treated as live and placeholder texts are shown. The
     * timeline max is duration + 1 ms, so 20:00 to 21:00 gives 3 600 001. doUpdateProgress is
     * false during seeking so the player position does not overwrite the seek target.
     */
    internal fun updateCurrentTVProgram(doUpdateProgress: Boolean = true) {
        val prevProgramInfo = DataModule.currentTVProgramInfo
        val programId = if (DataModule.tvprogramId > 0) DataModule.tvprogramId else DataModule.findNowTVProgramId(DataModule.channelId)
        DataModule.currentTVProgramInfo =
            DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(programId)
        if (DataModule.currentTVProgramInfo == null) {
            DataModule.tvprogramId = 0
            binding.tvTVProgramName.text = resources.getString(R.string.tvprogram_not_loaded)
            binding.sbTVTimeline.progress = 0
            binding.sbTVTimeline.secondaryProgress = 0
            binding.tvTVProgress.text = resources.getString(R.string.tvprogram_no_time)
        }

        val currentProgramInfo = DataModule.currentTVProgramInfo ?: return
        // When the program changes, both the old and the new guide rows are refreshed so the
        // highlight follows.
        if (prevProgramInfo != null && prevProgramInfo.tvProgramId != currentProgramInfo.tvProgramId) {
            val prevIndex = mapProgramIdToIndex[prevProgramInfo.tvProgramId]
            val currentIndex = mapProgramIdToIndex[currentProgramInfo.tvProgramId]
            if (prevIndex != null) binding.rvEpg.adapter?.notifyItemChanged(prevIndex)
            if (currentIndex != null) binding.rvEpg.adapter?.notifyItemChanged(currentIndex)
        }

        var channelName = DataModule.channelsInfo[DataModule.channelId]?.channelName
        // During archive playback the channel name carries the program's date. The text is
        // reassigned only when it differs.
        if (DataModule.tvprogramId > 0) channelName += " [архив от ${currentProgramInfo.timeStart.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}]"
        if (channelName != binding.tvTVChannelName.text) binding.tvTVChannelName.text = channelName

        binding.sbTVTimeline.max = (currentProgramInfo.endEpochsMilli - currentProgramInfo.startEpochsMilli + 1L).toInt()
        val programName = currentProgramInfo.programName
        val timeStart = currentProgramInfo.timeStart.format(DateTimeFormatter.ofPattern("HH:mm"))
        val timeEnd = currentProgramInfo.timeEnd.format(DateTimeFormatter.ofPattern("HH:mm"))
        binding.tvTVProgramName.text = resources.getString(R.string.tvprogram_text, timeStart, timeEnd, programName)

        if (doUpdateProgress) updateProgress()
    }

    /**
     * Runs on Dispatchers.Main and skips a finishing activity. checkBlocking runs before the
     * program refresh and the statistics update.
     */
    internal fun updateNowTVProgram() {       // работает с основного потока
        lifecycleScope.launch(Dispatchers.Main) {
            if (isFinishing) return@launch

            // ----- проверяем блокировку -----
            checkBlocking(this@TVPlaybackActivityVLC)

            updateCurrentTVProgram()

            updateStatistics()
        }
    }

    /**
     * Computes the position as an absolute epoch time in ms: program start plus player offset in
     * the archive, the synced now on live, or start plus seekPosition while seeking. The bar moves
     * only for positions after the start and not past the end. Any exception is logged and
     * otherwise ignored.
     */
    private fun updateProgress() {
        try {
            val programInfo = DataModule.currentTVProgramInfo ?: return

            val programTimeStartMilli = programInfo.startEpochsMilli
            val programTimeEndMilli = programInfo.endEpochsMilli
            val currentEpochMilli = Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()
            var newTVPosition =
                if (DataModule.tvprogramId > 0) programTimeStartMilli + getCurrentPosition()
                else currentEpochMilli
            if (isSeeking) newTVPosition = programTimeStartMilli + seekPosition

            if (programTimeStartMilli < newTVPosition && newTVPosition <= programTimeEndMilli) {
                val progress = (newTVPosition - programTimeStartMilli)
                binding.sbTVTimeline.progress = progress.toInt()
                updateTextProgress(progress, programTimeEndMilli - programTimeStartMilli)
            }

            // For an archived program still on air, the secondary bar marks the live edge.
            // Example: 20:00 to 21:00 at position 600 000 with now at 20:30 gives 1 800 000.
            // Otherwise it equals the primary progress.
            if (currentEpochMilli < programInfo.endEpochsMilli && DataModule.tvprogramId > 0)
                binding.sbTVTimeline.secondaryProgress = (currentEpochMilli - programTimeStartMilli).toInt()
            else
                binding.sbTVTimeline.secondaryProgress = binding.sbTVTimeline.progress
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Formats hours and minutes of position and duration, dropping seconds. Example: 5 430 000 ms
     * is 5 430 s, which is 1 h 30 min.
     */
    private fun updateTextProgress(position: Long, duration: Long) {
        val positionInSec = position / 1000L
        val hPos = positionInSec / 3600L
        val mPos = (positionInSec - hPos * 3600L) / 60L
        val durationInSec = duration / 1000L
        val hDur = durationInSec / 3600L
        val mDur = (durationInSec - hDur * 3600L) / 60L

        binding.tvTVProgress.text = String.format(getString(R.string.playback_progress), hPos, mPos, hDur, mDur)
    }

    /**
     * Loads the current channel's stream for the active player and starts it. With doPlay = false
     * it is meant to end paused. Nothing happens for channel 0. A stored resume position for an
     * archived program is applied: deferred until buffering for VLC, or by an immediate seek for
     * Exo.
     */
    internal fun playVideo(doPlay: Boolean = true) {
        Log.d("__Q__", "call playVideo: doPlay = $doPlay")

        if (DataModule.channelId == 0) return
        currentChannelId = DataModule.channelId

        if (doPlay) startLoading()

        videoStreamUrl = DataModule.getVideoStreamUrl(isVLC)

        if (isVLC) {
            if (vlcMediaPlayer == null) return
            val vlcVout: IVLCVout? = vlcMediaPlayer!!.vlcVout
            // Views are re-attached when detached, so the VLC player has its surface before new
            // media is set.
            if (vlcVout != null && !vlcVout.areViewsAttached()) {
                vlcMediaPlayer!!.attachViews(
                     binding.vlcTVLayout, null,
                    false, false
                )
            }
            try {
                val media = Media(libVLC, Uri.parse(videoStreamUrl))
                media.addOption(":codec=all")
                Log.i("__Q__", "Медиа: $videoStreamUrl")
                needSeeking = false
                if (DataModule.tvprogramId > 0) {
                    val position = DataModule.watchTVProgramItems[DataModule.tvprogramId] ?: 0L
                    if (position > 0) needSeeking = true
                }
                // Media starts paused when pause is wanted or a resume seek is pending. In the
                // seek case play() only starts buffering, and the Buffering handler later decides
                // between playMedia and play-then-pause.
                if (!doPlay || needSeeking) media.addOption(":start-paused")
                if (DataModule.channelsInfo[DataModule.channelId]?.isRadio == true) {
                    // Radio channels load without video and show the radio overlay instead.
                    media.addOption(":no-video")
                    binding.tvTVListenRadio.visibility = View.VISIBLE
                    binding.ivTVRadioBG.visibility = View.VISIBLE
                } else {
                    binding.tvTVListenRadio.visibility = View.INVISIBLE
                    binding.ivTVRadioBG.visibility = View.INVISIBLE
                }
                vlcMediaPlayer?.setMedia(media)
                media.release()
                vlcMediaPlayer?.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL)
                if (doPlay && !needSeeking) playMedia() else vlcMediaPlayer?.play()
                isMediaPlaying = doPlay
                startLoading()
            } catch (e: Exception) {
                Toast.makeText(this, "Ошибка при загрузке видео потока!", Toast.LENGTH_LONG)
                    .show()
            }
        } else {
            val player = exoPlayer
            if (player != null) {
                // Any previous Exo media is stopped before prepareMedia loads the new URL.
                player.stop()
                prepareMedia(player, videoStreamUrl)
                val isRadio = DataModule.channelsInfo[DataModule.channelId]?.isRadio == true
                if (isRadio) {
                    binding.tvTVListenRadio.visibility = View.VISIBLE
                    binding.ivTVRadioBG.visibility = View.VISIBLE
                } else {
                    binding.tvTVListenRadio.visibility = View.INVISIBLE
                    binding.ivTVRadioBG.visibility = View.INVISIBLE
                }
                // для радио видео-рендереры отключаются
                for (i in 0 until player.rendererCount) {
                    // Each video renderer is disabled for radio and re-enabled otherwise, through
                    // the default track selector when it is one.
                    if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                        val trackSelector = player.trackSelector as? DefaultTrackSelector
                        trackSelector?.setParameters(
                            trackSelector.buildUponParameters().setRendererDisabled(i, isRadio)
                        )
                    }
                }
                // With doPlay = false the player is still started, but without a START statistic.
                // The play/pause listener then pauses it through pauseMedia.
                if (doPlay) playMedia() else player.play()
                isMediaPlaying = doPlay

                if (DataModule.tvprogramId > 0) {
                    val position = DataModule.watchTVProgramItems[DataModule.tvprogramId] ?: 0L
                    if (position > 0L) {
                        Log.d("__Q__", "seek media to $position")
                        seekMediaTo(position)
                    }
                }
            }
        }

        if (doPlay) {
            binding.ibTVPlayPause.setImageResource(R.drawable.lb_ic_pause)
            binding.ibTVPlayPause.contentDescription = resources.getString(R.string.descr_pause)
        } else {
            binding.ibTVPlayPause.setImageResource(R.drawable.lb_ic_play)
            binding.ibTVPlayPause.contentDescription = resources.getString(R.string.descr_play)
        }
    }

    /**
     * Sizes and centres the Exo layout for the chosen ratio. Without center crop a narrower video
     * fills the height and a wider one fills the width. DataModule.isCenterCrop swaps the cases so
     * the video overflows instead. Example: 1920x1080 with 4:3 gives 1440x1080 at translationX
     * 240, while with crop it gives 1920x1440 at translationY -180.
     */
    private fun fitOnScreen() {
        val params = binding.exoPlayerTVLayout.layoutParams as ConstraintLayout.LayoutParams

        val ratio  = aspectRatio[currentAspectRatioIndex]
        val screen = Point()
        windowManager.defaultDisplay.getRealSize(screen)
        val screenRatio = screen.x.toFloat() / screen.y

        if (screen.x > 0 && screen.y > 0) {
            if ((screenRatio > ratio) xor DataModule.isCenterCrop) {
                params.width = (ratio * screen.y).toInt()
                params.height = screen.y
                binding.exoPlayerTVLayout.translationX = ((screen.x - params.width) / 2).toFloat()
                binding.exoPlayerTVLayout.translationY = 0f
            } else {
                params.width = screen.x
                params.height = (screen.x / ratio).toInt()
                binding.exoPlayerTVLayout.translationX = 0f
                binding.exoPlayerTVLayout.translationY = ((screen.y - params.height) / 2).toFloat()
            }
        }
        binding.exoPlayerTVLayout.setLayoutParams(params)
    }

    /**
     * Same sizing as fitOnScreen, applied to the VLC layout with an explicit requestLayout. Before
     * that it logs the VLC surface size when the frame and surface are found.
     */
    private fun fitOnScreenVLC() {
        val frame = binding.vlcTVLayout.findViewById<FrameLayout>(R.id.player_surface_frame)
        if (frame != null) {
            val surfaceVideo = frame.findViewById<SurfaceView>(R.id.surface_video)
            if (surfaceVideo != null) {
                Log.d("__Q__", "    Surface resolution: ${surfaceVideo.width}x${surfaceVideo.height}")
            }
        }

        val params = binding.vlcTVLayout.layoutParams as ConstraintLayout.LayoutParams

        val ratio = aspectRatio[currentAspectRatioIndex]
        val screen = Point()
        windowManager.defaultDisplay.getRealSize(screen)
        val screenRatio = screen.x.toFloat() / screen.y

        if (screen.x > 0 && screen.y > 0) {
            if ((screenRatio > ratio) xor DataModule.isCenterCrop) {
                params.width = (ratio * screen.y).toInt()
                params.height = screen.y
                binding.vlcTVLayout.translationX = ((screen.x - params.width) / 2).toFloat()
                binding.vlcTVLayout.translationY = 0f
            } else {
                params.width = screen.x
                params.height = (screen.x / ratio).toInt()
                binding.vlcTVLayout.translationX = 0f
                binding.vlcTVLayout.translationY = ((screen.y - params.height) / 2).toFloat()
            }
        }
        binding.vlcTVLayout.setLayoutParams(params)
        binding.vlcTVLayout.requestLayout()
    }

    /**
     * Sends a periodic UPDATE statistic only while media is playing, and only once
     * lastSentStatisticsEpochs plus statisticsInterval is earlier than the synced now in seconds.
     * Available and total memory are logged in GiB each time. Live sends the epoch time, while the
     * archive sends the playback position in ms.
     */
    private fun updateStatistics() {
        if (isVLC && vlcMediaPlayer == null) return
        val currentTime = (Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()) / 1000L
        if (DataModule.lastSentStatisticsEpochs + DataModule.statisticsInterval < currentTime) {
            if (isVLC) {
                if (vlcMediaPlayer == null || !vlcMediaPlayer!!.isPlaying) return
            } else {
                if (exoPlayer == null || exoPlayer?.isPlaying == false) return
            }
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            val availGigaBytes = memoryInfo.availMem.toDouble() / (1024.0 * 1024 * 1024)
            val totalGigaBytes = memoryInfo.totalMem.toDouble() / (1024.0 * 1024 * 1024)
            lifecycleScope.launch {
                logMemoryInfo(availGigaBytes, totalGigaBytes)
            }

            if (DataModule.tvprogramId == 0) {
                DataModule.sendStatistics(currentChannelId, EventType.UPDATE, currentTime)
            } else {
                DataModule.sendArchiveStatistics(currentChannelId, EventType.UPDATE, getCurrentPosition())
            }
        }
    }

    private fun hideSystemBars() {
        // Hides status and navigation bars through the insets controller, working together with
        // the edge-to-edge setup in onCreate.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Shows the view's content description in the description text, for example "pause" or "play"
     * after the play/pause button toggles.
     */
    internal fun showDescription(view: View) {
        binding.tvDescription.text = view.contentDescription
    }

}
