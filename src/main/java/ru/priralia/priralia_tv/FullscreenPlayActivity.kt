/*
 * Plays one TV channel full screen, live or from its archive, through one of two engines chosen
 * once from DataModule.useVLC: Media3 ExoPlayer or LibVLC. Playback state is shared through
 * DataModule, where tvprogramId 0 means live and a positive id means an archived programme, and
 * watchTVProgramItems keeps saved archive positions in milliseconds per programme. playVideo loads
 * the stream URL into the active engine, and playMedia, pauseMedia, stopMedia and seekMediaTo wrap
 * engine calls with START and STOP statistics. The seek bar, seek buttons and end-of-media events
 * move playback between live, an archive position and the next programme, while a five-second
 * timer refreshes statistics and the programme caption. onStart starts playback and restores the
 * saved archive position, onStop saves it and stops, and onDestroy releases the engine.
 */
package ru.priralia.priralia_tv

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.threeten.bp.Instant
import org.threeten.bp.format.DateTimeFormatter
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.VLCVideoLayout
import ru.priralia.priralia_tv.android_tv.logExoDebug
import ru.priralia.priralia_tv.android_tv.logExoError
import ru.priralia.priralia_tv.android_tv.logVlcDeinit

/**
 * Also a CoroutineScope through MainScope, so a bare launch such as the one in
 * renewLiveRecommendations runs in a scope that cancel() ends in onDestroy; lifecycleScope is used
 * separately for logging and reports.
 */
class FullscreenPlayActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    /**
     * The three ExoPlayer fields are set only when isVLC is false; reading a lateinit field before
     * it is set throws UninitializedPropertyAccessException.
     */
    private lateinit var exoPlayerView: PlayerView
    private lateinit var exoPlayer: ExoPlayer
    private lateinit var exoPlayerLayout: AspectRatioFrameLayout

    /**
     * Read once when the activity is constructed; the layout, the engine and every later branch
     * follow this value, so a later change to DataModule.useVLC affects only new activities.
     */
    private var isVLC = DataModule.useVLC
    private var vlcMediaPlayer: MediaPlayer? = null
    private var libVLC: LibVLC? = null
    /**
     * Last VLC position in milliseconds that lay inside the current programme's length;
     * TimeChanged events and vlcGetTime refresh it, and the seek code sets it directly so the bar
     * does not jump back before VLC reports the new time.
     */
    private var vlcTime = 0L
    private lateinit var vlcVideoLayout: VLCVideoLayout

    /**
     * Wall-clock time of the last STOP/START pair sent for a seek; seekMediaTo sends a new pair
     * only when more than SEEK_STATISTICS_MIN_INTERVAL_MS has passed since then.
     */
    private var lastSeekStatisticsEpochsMilli = 0L

    private lateinit var tvListenRadio: TextView
    private lateinit var ivRadioBG: ImageView
    private lateinit var fullscreenLayout: ConstraintLayout

    private lateinit var spinnerRatio: Spinner
    private lateinit var fabOnScreen: FloatingActionButton
    private lateinit var fabPausePlay: FloatingActionButton
    private lateinit var fabSeekForward: FloatingActionButton
    private lateinit var fabSeekBackward: FloatingActionButton
    private lateinit var fabPlayInfoFSP: FloatingActionButton
    private lateinit var pbLoading: ProgressBar
    private lateinit var tvError: TextView

    /**
     * Height of the recommendations bar taken from its layout params, kept so the bar can be
     * shrunk to 1 px when hidden and given its height back when shown.
     */
    private var lrBarHeight = 0
    private lateinit var bLRBarManager: Button
    private lateinit var rvLiveRecommendations: RecyclerView
    private lateinit var llmLiveRecommendations: LinearLayoutManager
    private lateinit var adapterLiveRecommendations: LiveRecommendationsAdapter

    private lateinit var clPopup: ConstraintLayout
    private lateinit var tvChannelNameFSP: TextView
    private lateinit var ivChannelLogoFSP: ImageView
    private lateinit var tvArchive: TextView
    private lateinit var fabChannelUp: FloatingActionButton
    private lateinit var fabChannelDown: FloatingActionButton
    private lateinit var fabEPG: FloatingActionButton
    private lateinit var sbPlayingProgress: SeekBar
    private lateinit var tvTimeProgress: TextView
    private lateinit var tvPlayProgInfo: TextView

    /**
     * URL last loaded by playVideo; checkMovableRightBorder looks at it to decide whether it runs
     * at all.
     */
    private var videoStreamUrl: String = ""
    /**
     * Channel captured by playVideo; every statistics call reports this id rather than
     * DataModule.channelId.
     */
    private var currentChannelId = 0

    /**
     * Scheduled on a daemon Timer in onCreate, run once directly after VLC EndReached falls back
     * to live, and cancelled in onDestroy.
     */
    private var taskUpdateNowTVProgram: TimerTask? = null

    /**
     * Set by playMedia, pauseMedia, stopMedia and the VLC branch of playVideo; the VLC play/pause
     * button, the resume after a VLC seek and the seek statistics in seekMediaTo all read it.
     */
    private var isMediaPlaying = false
    /**
     * True while the popup is visible; the tap listeners on the video and the root layout use it
     * to toggle between showSystemUI and hideSystemUI.
     */
    private var isControllerShown = false

    /**
     * Index into aspectRatio, equal to the spinner position; restored per channel in
     * channelIdChanged.
     */
    private var currentAspectRatioIndex = 0

    /**
     * Entry 0 is replaced in channelIdChanged by the current channel's own ratio and falls back to
     * 16:9; the spinner position is used directly as the index, so the list needs an entry for
     * each spinner item.
     */
    private val aspectRatio = mutableListOf(16f / 9f, 16f / 9f, 5f / 4f, 4f / 3f, 16f / 10f, 1f)

    /**
     * A no-argument Handler uses the looper of the thread that creates it, here the main thread.
     * hidePopupRunnable posted on it hides the popup after INACTIVE_PERIOD_MS, and
     * resetInactiveTimer reposts it on each interaction.
     */
    private val hidePopupHandler = Handler()
    private val hidePopupRunnable = Runnable { hideSystemUI() }

    /**
     * Attached to the seek bar only for archived channels in channelIdChanged and removed for the
     * rest.
     */
    private lateinit var sbListener: SeekBar.OnSeekBarChangeListener

    /**
     * VLC only: set when media is opened with :start-paused so that the saved archive position is
     * applied once buffering reaches 100%; the Buffering handler then clears it and either resumes
     * or stays paused according to isMediaPlaying.
     */
    private var needSeeking = false
    /**
     * Set after a channel change so that the popup appears only when the new stream is ready, on
     * ExoPlayer STATE_READY or on VLC buffering at 100%.
     */
    private var doShowPopup = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Keeps the screen on during playback and asks for a full-screen window; the system bars
        // are hidden separately through the insets controller.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Both layouts must hold every id looked up below; vlcVideoLayout exists only in the VLC
        // layout and exoPlayerLayout only in the other, which is why each is looked up under the
        // same isVLC branch.
        setContentView(if (isVLC) R.layout.activity_fullscreen_play_vlc else R.layout.activity_fullscreen_play)

        val rootView: View = window.decorView.rootView

        if (isVLC)
            vlcVideoLayout = rootView.findViewById(R.id.vlcVideoLayout)
        else
            exoPlayerLayout = rootView.findViewById(R.id.exoPlayerLayout)

        tvListenRadio = rootView.findViewById(R.id.tvListenRadio)
        ivRadioBG = rootView.findViewById(R.id.ivRadioBG)
        tvError = rootView.findViewById(R.id.tvError)

        sbPlayingProgress = rootView.findViewById(R.id.sbPlayingProgress)
        fullscreenLayout = rootView.findViewById(R.id.fullscreenLayout)
        pbLoading = rootView.findViewById(R.id.pbLoading)
        spinnerRatio = rootView.findViewById(R.id.spinnerRatio)
        fabOnScreen = rootView.findViewById(R.id.fabOnScreen)
        fabPausePlay = rootView.findViewById(R.id.fabPausePlay)
        fabSeekForward = rootView.findViewById(R.id.fabSeekForward)
        fabSeekBackward = rootView.findViewById(R.id.fabSeekBackward)
        fabPlayInfoFSP = rootView.findViewById(R.id.fabPlayInfoFSP)
        fabChannelDown = rootView.findViewById(R.id.fabChannelDown)
        fabChannelUp = rootView.findViewById(R.id.fabChannelUp)
        fabEPG = rootView.findViewById(R.id.fabEPG)
        clPopup = rootView.findViewById(R.id.clPopup)
        rvLiveRecommendations = rootView.findViewById(R.id.rvLiveRecommendations)
        tvChannelNameFSP = rootView.findViewById(R.id.tvChannelNameFSP)
        ivChannelLogoFSP = rootView.findViewById(R.id.ivChannelLogoFSP)
        tvArchive = rootView.findViewById(R.id.tvArchive)
        bLRBarManager = rootView.findViewById(R.id.bLRBarManager)
        tvTimeProgress = rootView.findViewById(R.id.tvTimeProgress)
        tvPlayProgInfo = rootView.findViewById(R.id.tvPlayProgInfo)

        window.setBackgroundDrawableResource(R.color.black)
        // Hides the popup and system bars from the start, so isControllerShown begins as false and
        // the first tap shows the popup.
        hideSystemUI()

        // The engine is set up after all views are found, because both init methods register tap
        // listeners on fullscreenLayout and the video layout.
        if (isVLC)
            initVLCPlayer()
        else
            initExoPlayer()

        // Makes the popup clickable so taps on its empty area are consumed there and do not reach
        // the show/hide toggle on fullscreenLayout underneath.
        clPopup.setOnClickListener {}

        llmLiveRecommendations = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvLiveRecommendations.layoutManager = llmLiveRecommendations
        // Starts with five empty placeholder items with channel id 0; updateLiveRecommendationsBar
        // clears them once the liveRecommendations data arrives.
        adapterLiveRecommendations = LiveRecommendationsAdapter(
            mutableListOf(
                LiveRecommendations(0, 0, "", 0L, 0L, ""),
                LiveRecommendations(0, 0, "", 0L, 0L, ""),
                LiveRecommendations(0, 0, "", 0L, 0L, ""),
                LiveRecommendations(0, 0, "", 0L, 0L, ""),
                LiveRecommendations(0, 0, "", 0L, 0L, "")
            ),
            callback = object : LiveRecommendationsAdapter.Callback {
                // Switches only when a different channel is chosen; in every case it then rebuilds
                // the bar, refreshes the programme caption and calls playVideo, so clicking the
                // current channel restarts its stream.
                override fun onItemClicked(channelId: Int) {
                    if (channelId != DataModule.channelId) {
                        tvChannelNameFSP.text = DataModule.channelsInfo[channelId]?.channelName
                        val logoUrl = DataModule.channelsInfo[channelId]?.logoUrl?.trim()
                        if (!logoUrl.isNullOrEmpty())
                            Glide.with(ivChannelLogoFSP).load(logoUrl)
                                .error(android.R.color.transparent)
                                .into(ivChannelLogoFSP)
                        else
                            Glide.with(ivChannelLogoFSP).load(android.R.color.transparent)
                                .into(ivChannelLogoFSP)
                        // stopMedia runs before channelId and tvprogramId change because it picks
                        // live or archive statistics from tvprogramId and reports
                        // currentChannelId, so the STOP goes to the channel that was playing.
                        stopMedia()
                        DataModule.channelId = channelId
                        // A channel picked here always starts live; the category is chosen so that
                        // channel up and down in changeTVChannel walk a list that contains the new
                        // channel.
                        DataModule.tvprogramId = 0
                        DataModule.categoryId = DataModule.findSuitableCategory(DataModule.channelId)
                        startLoading()
                        channelIdChanged()
                    }
                    updateLiveRecommendationsBar()
                    updateCurrentTVProgram()
                    playVideo()
                }
            })
        rvLiveRecommendations.adapter = adapterLiveRecommendations

        // The observer is bound to this activity's lifecycle; each new list rebuilds the bar and
        // leaves out the channel now playing.
        DataModule.liveRecommendations.observe(this)
        {
            updateLiveRecommendationsBar()
        }

        // The bar works on a 0..MAX_PROGRESS scale; updateProgress and sbListener convert between
        // it and positions within the programme.
        sbPlayingProgress.max = DataModule.MAX_PROGRESS
        tvChannelNameFSP.text = DataModule.channelsInfo[DataModule.channelId]?.channelName
        // A blank or missing logo URL leaves whatever image the layout supplies.
        DataModule.channelsInfo[DataModule.channelId]?.logoUrl?.trim()?.let {
            if (it.isNotEmpty()) {
                Glide.with(ivChannelLogoFSP).load(it)
                    .into(ivChannelLogoFSP)
            }
        }

        fabPlayInfoFSP.setOnClickListener {
            showTVProgramInfo(DataModule.channelId, DataModule.tvprogramId)
        }

        // The flag is global in DataModule, so the chosen crop mode carries over to other
        // channels; the icon shows the mode the next tap switches to.
        fabOnScreen.setOnClickListener {
            DataModule.isCenterCrop = !DataModule.isCenterCrop
            fabOnScreen.setImageResource(if (DataModule.isCenterCrop) R.drawable.ic_baseline_fit_screen else R.drawable.ic_baseline_center_crop)
            if (isVLC)
                fitOnScreenVLC()
            else
                fitOnScreen()
        }

        fabChannelDown.setOnClickListener {
            changeTVChannel(-1)
        }

        fabChannelUp.setOnClickListener {
            changeTVChannel(1)
        }

        // Opens the programme guide with FLAG_ACTIVITY_CLEAR_TOP and closes this screen; onStop
        // and onDestroy then save the archive position and release the player.
        fabEPG.setOnClickListener {
            val intent = Intent(this, TVProgramActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }

        // run() is called on the Timer thread, so all work is posted to the UI thread; the
        // right-border check is made only while an archived programme plays.
        taskUpdateNowTVProgram = object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    updateStatistics()
                    if (DataModule.tvprogramId > 0)
                        checkMovableRightBorder()
                    updateCurrentTVProgram()
                }
            }
        }
        // Timer(true) uses a daemon thread; the first run comes one period (5 s) after onCreate,
        // then every 5 s.
        taskUpdateNowTVProgram?.let { Timer(true).schedule(it, TIMER_TASK_PERIOD_MS, TIMER_TASK_PERIOD_MS) }
        // Posted to the decor view's queue, so OnCreateRunnable runs after onCreate returns.
        window.decorView.post(OnCreateRunnable(this))

        sbListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress set from code, as updateProgress does, is ignored here; without this
                // check each bar update would trigger a seek.
                if (!fromUser) return

                DataModule.currentTVProgramInfo?.let {
                    val currentProgramLength = it.endEpochsMilli - it.startEpochsMilli
                    // Converts bar progress into a position inside the programme; for a programme
                    // of 3,600,000 ms, progress at half of MAX_PROGRESS gives 1,800,000 ms.
                    val newPosition =
                        (progress.toFloat() / DataModule.MAX_PROGRESS * currentProgramLength).toLong()

                    // Live: only moves back are acted on, measured from the live point
                    // (server-synced now minus programme start). If the programme began 20 minutes
                    // ago and the bar is dragged to 5 minutes, seekBackward gets 15 minutes and
                    // switches to the archive; drags past the live point do nothing.
                    if (DataModule.tvprogramId == 0) {
                        val livePosition = Instant.now()
                            .toEpochMilli() + DataModule.syncDeltaTime
                            .get() - it.startEpochsMilli
                        if (newPosition < livePosition)
                            seekBackward(livePosition - newPosition)
                    } else if (DataModule.tvprogramId > 0) {
                        // Archive: the move is relative to the player's position, and it is
                        // skipped when that position lies outside 0..programme length.
                        val currentPosition = if (isVLC) vlcGetTime() else exoPlayer.currentPosition
                        if (currentPosition in 0..currentProgramLength) {
                            if (newPosition < currentPosition)
                                seekBackward(currentPosition - newPosition)
                            else
                                seekForward(newPosition - currentPosition)
                        }
                    }
                }

                // Brings the bar and time text back in line with the player after the seek
                // request.
                updateProgress()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }

        channelIdChanged()

        // Sets the archive date or the live label and enables seeking only for archived
        // programmes; playVideo repeats the same block each time it loads a stream.
        if (DataModule.tvprogramId > 0) {
            val archiveDateTimeStr =
                DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(
                    DataModule.tvprogramId
                )?.timeStart?.format(
                    DateTimeFormatter.ofPattern("dd.MM.yyyy")
                )
            tvArchive.text = resources.getString(R.string.tvprogram_archive, archiveDateTimeStr)
            fabSeekForward.isEnabled = true
            fabSeekBackward.isEnabled = true
        } else {
            tvArchive.text = resources.getString(R.string.tvprogram_now)
            fabSeekForward.isEnabled = false
            fabSeekBackward.isEnabled = false
        }

        spinnerRatio.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Saves the choice both in channelsInfo and through changeAspectRatioSettings for
                // the current channel, then resizes the video view to the new ratio.
                currentAspectRatioIndex = position
                DataModule.channelsInfo[DataModule.channelId]?.currentAspectRatioIndex =
                    currentAspectRatioIndex
                DataModule.changeAspectRatioSettings(
                    this@FullscreenPlayActivity,
                    DataModule.channelId,
                    currentAspectRatioIndex
                )
                if (isVLC)
                    fitOnScreenVLC()
                else
                    fitOnScreen()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Gives the crop button the icon matching the stored isCenterCrop value.
        fabOnScreen.setImageResource(if (DataModule.isCenterCrop) R.drawable.ic_baseline_fit_screen else R.drawable.ic_baseline_center_crop)

        bLRBarManager.setOnClickListener {
            DataModule.isLiveRecommendationsBarShown = !DataModule.isLiveRecommendationsBarShown
            // The shown state is global in DataModule, so it carries over to other channels and
            // later visits.
            updateLiveRecommendationsBarVisibility()
        }

        // The layout height must be read before the first visibility update, because hiding the
        // bar overwrites the height with 1.
        lrBarHeight = rvLiveRecommendations.layoutParams.height
        updateLiveRecommendationsBarVisibility()

        // Raises the radio label, loader and error text above the video views so they are drawn on
        // top.
        tvListenRadio.bringToFront()
        pbLoading.bringToFront()
        tvError.bringToFront()
    }

    /**
     * Called by playVideo for each new stream: the old PlayerView is removed and a fresh one is
     * inflated without attaching, added by hand, then bound to exoPlayer. The built-in controller
     * is off because this screen uses its own popup, and RESIZE_MODE_FILL lets fitOnScreen control
     * the shape by sizing exoPlayerLayout.
     */
    private fun initExoPlayerView() {
        exoPlayerLayout.removeAllViews()
        layoutInflater.inflate(R.layout.layout_player, exoPlayerLayout, false).also {
            exoPlayerLayout.addView(it)
        }
        exoPlayerView = findViewById(R.id.exoPlayerView)
        exoPlayerView.player = exoPlayer
        exoPlayerView.useController = false
        exoPlayerView.controllerAutoShow = false
        exoPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
    }

    @UnstableApi
    private fun initExoPlayer() {
        val trackSelector = DefaultTrackSelector(this)

        // Extension renderers are allowed, and decoder fallback lets the player try another
        // decoder when the first one fails to initialise.
        val rendersFactory = DefaultRenderersFactory(this).apply {
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            setEnableDecoderFallback(true)
        }
        // In order: keep at least 15 s and at most 50 s buffered, start playback once 2.5 s is
        // buffered, and resume after a rebuffer once 5 s is buffered.
        val loadControl = DefaultLoadControl.Builder().setBufferDurationsMs(
            15 * 1000,
            50 * 1000,
            2500,
            5 * 1000
        ).build()

        exoPlayer = ExoPlayer.Builder(this, rendersFactory).setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .build()
        // EventLogger is extended to copy its debug and error lines to logcat and to logExoDebug
        // and logExoError; these run in lifecycleScope, which is cancelled when the activity is
        // destroyed.
        exoPlayer.addAnalyticsListener(object : EventLogger() {

            override fun logd(msg: String) {
                super.logd(msg)
                Log.d("__L__", msg)
                lifecycleScope.launch { logExoDebug(msg) }
            }

            override fun loge(msg: String) {
                super.loge(msg)
                Log.d("__E__", msg)
                lifecycleScope.launch { logExoError(msg) }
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

            override fun onIsLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
                super.onIsLoadingChanged(eventTime, isLoading)
                Log.d(
                    "__L__",
                    "loading changed: eventPlaybackPosition = ${eventTime.eventPlaybackPositionMs}     currentPlaybackPosition = ${eventTime.currentPlaybackPositionMs}"
                )
            }
        })
        exoPlayer.addListener(object : Player.Listener {
            // Reports the error with device free and total memory in GiB (2,147,483,648 bytes
            // gives 2.0), stops the player and shows a live or archive error text; the stopped
            // player is left in STATE_IDLE, which the play/pause button treats as a reason to
            // reload.
            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                Log.i("__Q__", "__type: ${error.errorCode}; __error: ${error.message}")
                val activityManager =
                    getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                val freeMem = memoryInfo.availMem.toDouble() / 1024 / 1024 / 1024
                val fullMem = memoryInfo.totalMem.toDouble() / 1024 / 1024 / 1024
                lifecycleScope.launch { reportPlayerError(error, freeMem, fullMem) }
                exoPlayer.stop()
                stopLoading()
                tvListenRadio.visibility = View.INVISIBLE
                ivRadioBG.visibility = View.INVISIBLE
                tvError.text =
                    if (DataModule.tvprogramId > 0)
                        resources.getText(R.string.playback_error_archive)
                    else
                        resources.getText(R.string.playback_error_live)
                tvError.visibility = View.VISIBLE
            }

            override fun onPlaybackStateChanged(state: Int) {
                super.onPlaybackStateChanged(state)
                // Only archived playback reacts to the end: the STOP statistic gets a position 1
                // ms short of the programme length (a programme from 10:00 to 11:00 gives
                // 3,599,999), which is positive so stopMedia reports even though the player is no
                // longer playing.
                if (state == Player.STATE_ENDED) {
                    DataModule.currentTVProgramInfo?.let { currentProgram ->
                        if (DataModule.tvprogramId > 0) {
                            stopMedia(currentProgram.endEpochsMilli - currentProgram.startEpochsMilli - 1)

                            DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)

                            // The next programme is looked up by the current programme's end time
                            // in seconds; the index gives a start time in tvprogramsListStartTime,
                            // which gives an id in tvprogramsByStartTime. A negative index or a
                            // missing entry leaves tvprogramId at 0 or unchanged and nothing new
                            // starts.
                            val nextProgramIndex = DataModule.findIndexByEpochs(
                                DataModule.channelId,
                                currentProgram.endEpochsMilli / DataModule.MILLIS_PER_SEC
                            )
                            if (nextProgramIndex >= 0) {
                                DataModule.tvprogramId =
                                    DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsByStartTime?.get(
                                        DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsListStartTime?.get(
                                            nextProgramIndex
                                        ) ?: 0L
                                    ) ?: 0
                                if (DataModule.tvprogramId > 0) {
                                    // The saved position of 1 ms is positive, so onStart and the
                                    // VLC path treat the new programme as having a position to
                                    // restore, at its very beginning.
                                    DataModule.watchTVProgramItems[DataModule.tvprogramId] =
                                        1
                                    updateCurrentTVProgram()
                                    sbPlayingProgress.progress = 0
                                    playVideo()
                                    exoPlayer.seekTo(1)
                                }
                            }
                        }
                    }
                }
                // On STATE_READY the loader is hidden, the bar is updated and a popup pending from
                // a channel change is shown once.
                if (state == Player.STATE_READY) {
                    updateProgress()

                    stopLoading()
                    if (doShowPopup) {
                        doShowPopup = false
                        showSystemUI()
                    }
                }
            }
        })

        // The video layout and the root layout both toggle the popup on tap.
        exoPlayerLayout.setOnClickListener {
            if (isControllerShown) hideSystemUI() else showSystemUI()
        }
        fullscreenLayout.setOnClickListener {
            if (isControllerShown) hideSystemUI() else showSystemUI()
        }
    }

    /**
     * Registers tap toggles, creates LibVLC with no extra options, and attaches the player to
     * vlcVideoLayout without subtitles and without a TextureView. All VLC playback state changes
     * then arrive through the single event listener below.
     */
    private fun initVLCPlayer() {
        vlcVideoLayout.setOnClickListener {
            if (isControllerShown) hideSystemUI() else showSystemUI()
        }
        fullscreenLayout.setOnClickListener {
            if (isControllerShown) hideSystemUI() else showSystemUI()
        }

        libVLC = LibVLC(this, ArrayList<String>())
        vlcMediaPlayer = MediaPlayer(libVLC!!)
        vlcMediaPlayer!!.attachViews(vlcVideoLayout, null, false, false)
        vlcMediaPlayer?.setEventListener { event ->
            if (event.type == MediaPlayer.Event.LengthChanged) {
                val mediaLength = vlcMediaPlayer?.length
                if (mediaLength != 0L) Log.i("__Q__", "Media length: $mediaLength")
            }
            // Each time report updates vlcTime only when it lies within the programme's length,
            // then refreshes the bar.
            if (event.type == MediaPlayer.Event.TimeChanged) {
                DataModule.currentTVProgramInfo?.let {
                    val currentTime = vlcMediaPlayer?.time ?: 0L
                    if (currentTime in 0 until (it.endEpochsMilli - it.startEpochsMilli))
                        vlcTime = currentTime
                }
                updateProgress()
            }
            if (event.type == MediaPlayer.Event.Buffering) {
                // Buffering below 100% shows the loader; reaching 100% hides it, shows a pending
                // popup and, when needSeeking is set, applies the saved archive position once. For
                // a saved 600,000 ms the media was opened with :start-paused, the time is set to
                // 600,000 here, and playback resumes only if isMediaPlaying.
                if (event.buffering < 100.0f) {
                    startLoading()
                } else {
                    stopLoading()
                    if (doShowPopup) {
                        doShowPopup = false
                        showSystemUI()
                    }

                    if (needSeeking) {
                        needSeeking = false
                        if (DataModule.tvprogramId > 0) {
                            DataModule.watchTVProgramItems[DataModule.tvprogramId]?.let {
                                vlcMediaPlayer?.time = it
                                vlcTime = it
                                updateProgress()
                            }
                        }
                        if (isMediaPlaying)
                            playMedia()
                        else {
                            // When playback should stay paused, a play followed at once by pause
                            // leaves the player paused at the new position.
                            vlcMediaPlayer?.play()
                            vlcMediaPlayer?.pause()
                        }
                    }
                }

                // Each buffering event restarts the popup-hide timer.
                resetInactiveTimer()
            }
            // Resizes the view once VLC has created its video output.
            if (event.type == MediaPlayer.Event.Vout) {
                fitOnScreenVLC()
            }
            // Stops the player and detaches its views; playVideo reattaches them on the next load.
            if (event.type == MediaPlayer.Event.EncounteredError) {
                Log.i(TAG, "ошибка VLC")
                vlcMediaPlayer?.stop()
                vlcMediaPlayer?.detachViews()
                stopLoading()
                tvListenRadio.visibility = View.INVISIBLE
                ivRadioBG.visibility = View.INVISIBLE
                tvError.text =
                    if (DataModule.tvprogramId > 0)
                        resources.getText(R.string.playback_error_archive)
                    else
                        resources.getText(R.string.playback_error_live)
                tvError.visibility = View.VISIBLE
            }
            // Archived playback reaching the end of the media. All comparisons are in seconds:
            // media length, server-synced now and the programme's start and end. With valid
            // programme bounds and a known media length the code continues in the same programme
            // or moves to the next one; with no known length it shows an error if the programme is
            // over; otherwise it falls through to live.
            if (event.type == MediaPlayer.Event.EndReached && DataModule.tvprogramId > 0) {
                val mediaTime = (vlcMediaPlayer?.length ?: 0L) / DataModule.MILLIS_PER_SEC
                val currentEpochsSeconds =
                    (Instant.now().toEpochMilli() + DataModule.syncDeltaTime
                        .get()) / DataModule.MILLIS_PER_SEC
                val programStart =
                    DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(
                        DataModule.tvprogramId
                    )?.timeStart?.toEpochSecond()
                        ?: 0L
                val programEnd =
                    DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(
                        DataModule.tvprogramId
                    )?.timeEnd?.toEpochSecond()
                        ?: 0L

                if (programEnd > programStart) {
                    // Example: programme 3600 s long, media 1800 s, programme not yet over in real
                    // time. The end position 1,800,000 ms is saved and playVideo reopens the
                    // stream, which then seeks there after buffering.
                    if (mediaTime > 0) {
                        stopMedia(mediaTime * DataModule.MILLIS_PER_SEC)

                        // mediaTime, currentEpochsSeconds and the programme bounds are compared
                        // in seconds.
                        if (mediaTime < (programEnd - programStart) && currentEpochsSeconds < programEnd) {
                            DataModule.watchTVProgramItems[DataModule.tvprogramId] =
                                mediaTime * DataModule.MILLIS_PER_SEC
                            playVideo()
                            return@setEventListener
                        }
                        // Media length reached the programme length, or the programme is over: the
                        // saved position is dropped and the next programme starts from 1 ms;
                        // without a next programme the code falls through to live.
                        DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)

                        val currentProgram =
                            DataModule.currentTVProgramInfo ?: return@setEventListener
                        val nextProgramIndex = DataModule.findIndexByEpochs(
                            DataModule.channelId,
                            currentProgram.endEpochsMilli / DataModule.MILLIS_PER_SEC
                        )
                        if (nextProgramIndex >= 0) {
                            DataModule.tvprogramId =
                                DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsByStartTime?.get(
                                    DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsListStartTime?.get(
                                        nextProgramIndex
                                    ) ?: 0L
                                ) ?: 0
                            if (DataModule.tvprogramId > 0) {
                                DataModule.watchTVProgramItems[DataModule.tvprogramId] =
                                    1
                                updateCurrentTVProgram()
                                sbPlayingProgress.progress = 0
                                playVideo()
                            }
                            return@setEventListener
                        }
                    } else if (currentEpochsSeconds >= programEnd) {
                        stopLoading()
                        tvListenRadio.visibility = View.INVISIBLE
                        ivRadioBG.visibility = View.INVISIBLE
                        tvError.text = resources.getText(R.string.playback_error_archive)
                        tvError.visibility = View.VISIBLE
                        return@setEventListener
                    }
                }
                // Remaining cases fall back to live: statistics are closed, tvprogramId becomes 0,
                // and the timer task runs at once so the caption and bar switch to the programme
                // airing now.
                stopMedia(mediaTime * DataModule.MILLIS_PER_SEC)

                DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)
                DataModule.tvprogramId = 0
                // run() is called directly on this thread; its work is still posted to the UI
                // thread.
                taskUpdateNowTVProgram?.run()
                playVideo()
            }
        }
    }

    private fun startLoading() {
        pbLoading.visibility = View.VISIBLE
    }

    private fun stopLoading() {
        pbLoading.visibility = View.INVISIBLE
    }

    /**
     * Returns the last VLC position that lay within the programme's length, refreshing it from the
     * player first; an out-of-range time from VLC leaves the previous value.
     */
    private fun vlcGetTime(): Long {
        DataModule.currentTVProgramInfo?.let {
            val currentTime = vlcMediaPlayer?.time ?: 0L
            if (currentTime in 0 until (it.endEpochsMilli - it.startEpochsMilli)) vlcTime =
                currentTime
        }
        return vlcTime
    }

    /**
     * Refreshes the controls for DataModule.channelId: radio hides the video ratio and crop
     * controls, the saved aspect index and the channel's own ratio are restored, and seek controls
     * are enabled only for archived channels.
     */
    private fun channelIdChanged() {
        if (DataModule.channelsInfo[DataModule.channelId]?.isRadio == true) {
            tvListenRadio.visibility = View.VISIBLE
            ivRadioBG.visibility = View.VISIBLE
            spinnerRatio.visibility = View.INVISIBLE
            fabOnScreen.visibility = View.INVISIBLE
        } else {
            tvListenRadio.visibility = View.INVISIBLE
            ivRadioBG.visibility = View.INVISIBLE
            spinnerRatio.visibility = View.VISIBLE
            fabOnScreen.visibility = View.VISIBLE
        }
        currentAspectRatioIndex =
            DataModule.channelsInfo[DataModule.channelId]?.currentAspectRatioIndex ?: 0
        spinnerRatio.setSelection(currentAspectRatioIndex)
        // Entry 0 is reset before the channel's ratio is applied, so a channel missing from
        // channelsInfo gets 16:9 instead of the previous channel's ratio.
        aspectRatio[0] = 16f / 9f
        DataModule.channelsInfo[DataModule.channelId]?.let{
            aspectRatio[0] = it.ratio.toFloat()
        }

        // Archived channel: visible thumb, normal touch handling and the seek listener.
        if (DataModule.isChannelArchived(DataModule.channelId)) {
            sbPlayingProgress.thumb.alpha = 255
            sbPlayingProgress.setOnTouchListener(null)
            sbPlayingProgress.setOnSeekBarChangeListener(sbListener)

            fabPausePlay.show()
            // Live: pressing pause switches to the archive of the programme airing now and saves
            // the live point as its position, stopping the stream without reloading. If it began
            // 25 minutes ago the saved value is 1,500,000 ms; the next press then finds a stopped
            // or idle player and reloads from that position.
            fabPausePlay.setOnClickListener {
                if (DataModule.tvprogramId == 0) {
                    val newProgram = DataModule.findNowTVProgramId(DataModule.channelId)
                    // When no current programme is found, newProgram is 0: the stream keeps
                    // playing and tvprogramId stays 0.
                    if (newProgram > 0)
                        stopMedia()

                    DataModule.tvprogramId = newProgram
                    updateCurrentTVProgram(doUpdateProgress = false)
                    if (DataModule.tvprogramId > 0) {
                        DataModule.currentTVProgramInfo?.let {
                            DataModule.watchTVProgramItems[DataModule.tvprogramId] =
                                Instant.now().toEpochMilli() + DataModule.syncDeltaTime
                                    .get() - it.startEpochsMilli
                        }
                    }
                } else if (isVLC) {
                    if (isMediaPlaying) {
                        pauseMedia()
                    } else {
                        // A VLC player that was stopped must be reloaded through playVideo; one
                        // that is only paused resumes through playMedia.
                        if (vlcMediaPlayer?.playerState == IMedia.State.Stopped)
                            playVideo()
                        else
                            playMedia()
                    }
                } else if (exoPlayer.isPlaying)
                    pauseMedia()
                // A stopped ExoPlayer, for example after an error or the pause on live, has to
                // reload the media and go to the saved position, as in onStart.
                else if (exoPlayer.playbackState == Player.STATE_IDLE) {
                    playVideo()
                    DataModule.watchTVProgramItems[DataModule.tvprogramId]?.let { seekMediaTo(it) }
                } else
                    playMedia()
            }

            fabSeekForward.show()
            fabSeekForward.setOnClickListener {
                seekForward(SEEK_PERIOD_MS)
            }

            fabSeekBackward.show()
            fabSeekBackward.setOnClickListener {
                seekBackward(SEEK_PERIOD_MS)
            }
        } else {
            // Channel without archive: thumb hidden, every touch consumed so the bar cannot be
            // dragged, listener removed, and the three buttons hidden with empty click handlers.
            sbPlayingProgress.thumb.alpha = 0
            sbPlayingProgress.setOnTouchListener { _, _ -> true }
            sbPlayingProgress.setOnSeekBarChangeListener(null)

            fabPausePlay.hide()
            fabPausePlay.setOnClickListener {}

            fabSeekBackward.hide()
            fabSeekBackward.setOnClickListener {}

            fabSeekForward.hide()
            fabSeekForward.setOnClickListener {}
        }
    }

    /**
     * Walks the current category's channel list in the direction of inc (+1 or -1), wrapping at
     * both ends, to the first channel allowed by the age limit unless adult content is unlocked.
     * For list [5, 8, 12], current 12 and inc +1, the index wraps to 0 and gives 5. If the current
     * channel is not in the list, or every other channel is blocked, the walk comes back to its
     * start and nothing changes.
     */
    private fun changeTVChannel(inc: Int) {
        var newCategoryId = DataModule.categoryId
        var newChannelId = DataModule.channelId
        var isChanged = false

        // Category 0 is treated as the all-channels category.
        if (newCategoryId == 0) newCategoryId = DataModule.ID_CATEGORY_ALL

        if (newCategoryId == DataModule.ID_CATEGORY_FAVORITE) {
            DataModule.channelsInCategories[newCategoryId]?.let {
                val index = it.indexOf(newChannelId)
                if (index >= 0 && it.size > 1) {
                    var i = index + inc
                    while (i != index) {
                        if (i < 0) i = it.size - 1
                        if (i >= it.size) i = 0
                        if (i == index) break
                        // In the favourites list a channel also has to be present in channelsInfo
                        // to be chosen.
                        if (DataModule.channelsInfo.containsKey(it[i])) {
                            if (DataModule.isAdultContentUnlocked ||
                                (DataModule.channelsInfo[it[i]]?.ageLimit ?: 0) < DataModule.ADULT_AGE
                            ) {
                                newChannelId = it[i]
                                isChanged = true
                                break
                            }
                        }
                        i += inc
                    }
                }
            }
        } else {
            DataModule.channelsInCategories[newCategoryId]?.let {
                for ((i, v) in it.withIndex()) {
                    if (v == DataModule.channelId) {
                        if (it.size > 1) {
                            var nextIndex = i + inc
                            while (nextIndex != i) {
                                if (nextIndex < 0) nextIndex = it.size - 1
                                if (nextIndex >= it.size) nextIndex = 0
                                if (nextIndex == i) break
                                if (DataModule.isAdultContentUnlocked ||
                                    (DataModule.channelsInfo[it[nextIndex]]?.ageLimit ?: 0) < DataModule.ADULT_AGE
                                ) {
                                    newChannelId = it[nextIndex]
                                    isChanged = true
                                    break
                                }
                                nextIndex += inc
                            }
                        }
                        break
                    }
                }
            }
        }

        if (isChanged) {
            // The old stream is stopped before the ids change so its STOP statistic goes to the
            // old channel and mode; the new channel always starts live.
            stopMedia()
            startLoading()
            tvChannelNameFSP.text = DataModule.channelsInfo[newChannelId]?.channelName
            val logoUrl = DataModule.channelsInfo[newChannelId]?.logoUrl?.trim() ?: ""
            if (logoUrl.isNotEmpty()) {
                Glide.with(ivChannelLogoFSP).load(logoUrl).error(android.R.color.transparent)
                    .into(ivChannelLogoFSP)
            } else {
                Glide.with(ivChannelLogoFSP).load(android.R.color.transparent)
                    .into(ivChannelLogoFSP)
            }
            DataModule.categoryId = newCategoryId
            DataModule.channelId = newChannelId
            DataModule.tvprogramId = 0
            // A pending hide is cancelled and doShowPopup is set, so the popup with the new
            // channel's name appears when the new stream is ready.
            hidePopupHandler.removeCallbacks(hidePopupRunnable)
            channelIdChanged()
            updateCurrentTVProgram()
            playVideo()
            doShowPopup = true
        }
    }

    /**
     * Shows the system bars and popup, starts the five-second hide timer and reloads the
     * recommendations in the background.
     */
    private fun showSystemUI() {
        isControllerShown = true

        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())

        clPopup.visibility = View.VISIBLE
        resetInactiveTimer()
        renewLiveRecommendations()
    }

    private fun hideSystemUI() {
        clPopup.visibility = View.GONE

        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

        isControllerShown = false
    }

    /**
     * Display size can change with the configuration, so the video view is resized for the new
     * size.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isVLC)
            fitOnScreenVLC()
        else
            fitOnScreen()
    }

    /**
     * Loads the programme caption without moving the bar, starts playback, then for archive
     * playback seeks ExoPlayer to the saved position. VLC is not seeked here because playVideo
     * already set needSeeking, and the Buffering handler applies the position.
     */
    override fun onStart() {
        super.onStart()
        updateCurrentTVProgram(doUpdateProgress = false)
        playVideo()

        if (DataModule.tvprogramId > 0) {
            DataModule.watchTVProgramItems[DataModule.tvprogramId]?.let {
                if (!isVLC)
                    seekMediaTo(it)
                updateProgress()
            }
        }
    }

    /**
     * Saves the archive position only when it lies within the programme's length and drops it
     * otherwise, so the next start begins at the top; stopMedia then closes the statistics and
     * stops the engine.
     */
    override fun onStop() {
        super.onStop()
        if (DataModule.tvprogramId > 0) {
            DataModule.currentTVProgramInfo?.let {
                val currentPosition = if (isVLC) vlcGetTime() else exoPlayer.currentPosition
                if (currentPosition in 0 until (it.endEpochsMilli - it.startEpochsMilli))
                    DataModule.watchTVProgramItems[DataModule.tvprogramId] = currentPosition
                else
                    DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)
            }
        }
        stopMedia()
    }

    /**
     * Timer and popup callbacks are cancelled first so they do not touch the players during
     * release; MainScope is cancelled; a last STOP statistic is sent before release; for VLC the
     * player is released before the LibVLC instance it was created from.
     */
    override fun onDestroy() {
        super.onDestroy()
        hidePopupHandler.removeCallbacks(hidePopupRunnable)
        taskUpdateNowTVProgram?.cancel()
        cancel()
        stopMedia()
        if (isVLC) {
            lifecycleScope.launch { logVlcDeinit() }
            vlcMediaPlayer?.detachViews()
            vlcMediaPlayer?.release()
            vlcMediaPlayer = null
            libVLC?.release()
            libVLC = null
        } else {
            exoPlayer.release()
        }
    }

    /**
     * Loads the stream of DataModule.channelId and its current mode into the active engine; doPlay
     * false leaves it loaded but paused. Channel 0 means no channel and nothing is loaded.
     */
    @UnstableApi
    @Suppress("DEPRECATION")
    private fun playVideo(doPlay: Boolean = true) {
        if (DataModule.channelId == 0) return
        startLoading()
        currentChannelId = DataModule.channelId
        videoStreamUrl = DataModule.getVideoStreamUrl(isVLC)

        if (isVLC) {
            // Views detached after a VLC error are attached again before new media is set.
            if (vlcMediaPlayer?.vlcVout?.areViewsAttached() == false)
                vlcMediaPlayer?.attachViews(vlcVideoLayout, null, false, false)
            try {
                val media = Media(libVLC!!, Uri.parse(videoStreamUrl))
                Log.i("__Q__", "Медиа: $videoStreamUrl")

                needSeeking = false
                if (DataModule.tvprogramId > 0)
                    DataModule.watchTVProgramItems[DataModule.tvprogramId]?.let {
                        if (it > 0L) {
                            needSeeking = true
                        }
                    }

                // The media opens paused when playback is not wanted or a saved position must be
                // applied first; radio also drops the video track.
                if (!doPlay || needSeeking)
                    media.addOption(":start-paused")
                if (DataModule.channelsInfo[DataModule.channelId]?.isRadio == true) {
                    media.addOption(":no-video")
                    tvListenRadio.visibility = View.VISIBLE
                    ivRadioBG.visibility = View.VISIBLE
                } else {
                    tvListenRadio.visibility = View.INVISIBLE
                    ivRadioBG.visibility = View.INVISIBLE
                }
                vlcMediaPlayer?.media = media
                // Releases this method's reference after the player has taken the media.
                media.release()

                vlcMediaPlayer?.videoScale = MediaPlayer.ScaleType.SURFACE_FILL

                if (doPlay && (!needSeeking)) playMedia()
                else vlcMediaPlayer?.play()

                isMediaPlaying = doPlay

                startLoading()
            } catch (e: Exception) {
                Toast.makeText(this, "Ошибка при загрузке видео потока!", Toast.LENGTH_LONG).show()
            }
        } else {
            // Stops the previous stream and builds a new PlayerView before handing the URL to
            // prepareMedia.
            exoPlayer.stop()
            initExoPlayerView()
            prepareMedia(exoPlayer, videoStreamUrl)
            val disableVideo = DataModule.channelsInfo[DataModule.channelId]?.isRadio == true
            if (DataModule.channelsInfo[DataModule.channelId]?.isRadio == true) {
                tvListenRadio.visibility = View.VISIBLE
                ivRadioBG.visibility = View.VISIBLE
                exoPlayerLayout.visibility = View.INVISIBLE
            } else {
                tvListenRadio.visibility = View.INVISIBLE
                ivRadioBG.visibility = View.INVISIBLE
                exoPlayerLayout.visibility = View.VISIBLE
            }
            // For radio every video renderer is disabled in the track selector; for other channels
            // it is enabled again, since the parameters persist between streams.
            for (rIndex in 0 until exoPlayer.rendererCount) {
                if (exoPlayer.getRendererType(rIndex) == C.TRACK_TYPE_VIDEO) {
                    (exoPlayer.trackSelector as? DefaultTrackSelector)?.let { selector ->
                        selector.setParameters(
                            selector.buildUponParameters()
                                .setRendererDisabled(rIndex, disableVideo)
                        )
                    }
                }
            }
            fitOnScreen()
            if (doPlay) playMedia() else pauseMedia()
        }

        // The button shows pause when playback was requested and play otherwise.
        if (doPlay) {
            fabPausePlay.setImageResource(android.R.drawable.ic_media_pause)
            fabPausePlay.contentDescription = getResources().getString(R.string.descr_pause)
        } else {
            fabPausePlay.setImageResource(android.R.drawable.ic_media_play)
            fabPausePlay.contentDescription = getResources().getString(R.string.descr_play)
        }

        if (DataModule.tvprogramId > 0) {
            val archiveDateTimeStr =
                DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(
                    DataModule.tvprogramId
                )?.timeStart?.format(
                    DateTimeFormatter.ofPattern("dd.MM.yyyy")
                )
            tvArchive.text = resources.getString(R.string.tvprogram_archive, archiveDateTimeStr)
            fabSeekForward.isEnabled = true
            fabSeekBackward.isEnabled = true
        } else {
            tvArchive.text = resources.getString(R.string.tvprogram_now)
            fabSeekForward.isEnabled = false
            fabSeekBackward.isEnabled = false
        }

        // Hides any error text left from a previous failure.
        tvError.visibility = View.INVISIBLE
    }

    /**
     * tvprogramId 0 means the programme airing now on the channel; when either id is still not
     * positive nothing opens. When the current gateway differs from the default, a message is
     * shown instead of the info screen.
     */
    private fun showTVProgramInfo(channelId: Int, tvprogramId: Int = 0) {
        var id = tvprogramId
        if (channelId > 0 && id == 0) {
            id = DataModule.findNowTVProgramId(channelId)
        }
        if (channelId > 0 && id > 0) {

            if (DataModule.getCurrentGateway(this) != DataModule.defaultGateway) {
                showMessageDialog(this, getString(R.string.gateway_changed), true)
                return
            }

            val intent = Intent(this, TVProgramInfoActivity::class.java)
            intent.putExtra("channel_id", channelId)
            intent.putExtra("tvprogram_id", id)
            startActivity(intent)
        }
    }

    /**
     * Sends a START statistic, live or archive with the player's position (a negative position
     * counts as 0), then starts the engine. On ExoPlayer nothing happens when the player is
     * already playing, so no second START is sent.
     */
    private fun playMedia() {
        if (isVLC) {
            vlcMediaPlayer?.let {
                if (DataModule.tvprogramId == 0) DataModule.sendLiveStatistics(
                    currentChannelId,
                    EventType.START
                ) else DataModule.sendArchiveStatistics(
                    currentChannelId,
                    EventType.START,
                    if (it.time >= 0) it.time else 0
                )
                it.play()
                isMediaPlaying = true
                fabPausePlay.setImageResource(android.R.drawable.ic_media_pause)
                fabPausePlay.contentDescription = getResources().getString(R.string.descr_pause)
            }
        } else if (!exoPlayer.isPlaying) {
            if (DataModule.tvprogramId == 0) DataModule.sendLiveStatistics(
                currentChannelId,
                EventType.START
            ) else DataModule.sendArchiveStatistics(
                currentChannelId,
                EventType.START,
                if (exoPlayer.currentPosition >= 0) exoPlayer.currentPosition else 0
            )
            exoPlayer.play()
            isMediaPlaying = true
            fabPausePlay.setImageResource(android.R.drawable.ic_media_pause)
            fabPausePlay.contentDescription = getResources().getString(R.string.descr_pause)
        }
    }

    /**
     * Sends a STOP statistic with the current position and pauses; on ExoPlayer only when it is
     * playing.
     */
    private fun pauseMedia() {
        if (isVLC) {
            vlcMediaPlayer?.let {
                if (DataModule.tvprogramId == 0) DataModule.sendLiveStatistics(
                    currentChannelId,
                    EventType.STOP
                ) else DataModule.sendArchiveStatistics(
                    currentChannelId,
                    EventType.STOP,
                    it.time
                )
                it.pause()
                isMediaPlaying = false
                fabPausePlay.setImageResource(android.R.drawable.ic_media_play)
                fabPausePlay.contentDescription = getResources().getString(R.string.descr_play)
            }
        } else if (exoPlayer.isPlaying) {
            if (DataModule.tvprogramId == 0) DataModule.sendLiveStatistics(
                currentChannelId,
                EventType.STOP
            ) else DataModule.sendArchiveStatistics(
                currentChannelId,
                EventType.STOP,
                exoPlayer.currentPosition
            )
            exoPlayer.pause()
            isMediaPlaying = false
            fabPausePlay.setImageResource(android.R.drawable.ic_media_play)
            fabPausePlay.contentDescription = getResources().getString(R.string.descr_play)
        }
    }

    /**
     * A positive playerPosition replaces the player's own position in the STOP statistic; on
     * ExoPlayer it also forces the report and stop when the player is no longer playing, as after
     * STATE_ENDED. With the default 0 an ExoPlayer that is not playing is left untouched.
     */
    private fun stopMedia(playerPosition: Long = 0) {
        if (isVLC) {
            vlcMediaPlayer?.let {
                if (DataModule.tvprogramId == 0) DataModule.sendLiveStatistics(
                    currentChannelId,
                    EventType.STOP
                ) else DataModule.sendArchiveStatistics(
                    currentChannelId,
                    EventType.STOP,
                    if (playerPosition > 0) playerPosition else it.time
                )
                it.stop()
                isMediaPlaying = false
                fabPausePlay.setImageResource(android.R.drawable.ic_media_play)
                fabPausePlay.contentDescription = getResources().getString(R.string.descr_play)
            }
        } else if (exoPlayer.isPlaying || playerPosition > 0) {
            if (DataModule.tvprogramId == 0) DataModule.sendLiveStatistics(
                currentChannelId,
                EventType.STOP
            ) else DataModule.sendArchiveStatistics(
                currentChannelId,
                EventType.STOP,
                if (playerPosition > 0) playerPosition else exoPlayer.currentPosition
            )
            exoPlayer.stop()
            isMediaPlaying = false
            fabPausePlay.setImageResource(android.R.drawable.ic_media_play)
            fabPausePlay.contentDescription = getResources().getString(R.string.descr_play)
        }
    }

    /**
     * Moves the engine to newPosition in milliseconds. While playing it also reports STOP at the
     * old position and START at the new one, at most once per SEEK_STATISTICS_MIN_INTERVAL_MS, so
     * quick repeated seeks move the player but send only the first pair.
     */
    private fun seekMediaTo(newPosition: Long) {
        val currentEpochsMilli = Instant.now().toEpochMilli()
        if (isVLC) {
            vlcMediaPlayer?.let {
                if (isMediaPlaying) {
                    if ((currentEpochsMilli - lastSeekStatisticsEpochsMilli) > DataModule.SEEK_STATISTICS_MIN_INTERVAL_MS) {
                        lastSeekStatisticsEpochsMilli = currentEpochsMilli
                        DataModule.sendArchiveStatistics(
                            currentChannelId,
                            EventType.STOP,
                            it.time
                        )
                        DataModule.sendArchiveStatistics(
                            currentChannelId,
                            EventType.START,
                            newPosition
                        )
                    }
                }
                it.time = newPosition
            }
        } else {
            if (isMediaPlaying) {
                if ((currentEpochsMilli - lastSeekStatisticsEpochsMilli) > DataModule.SEEK_STATISTICS_MIN_INTERVAL_MS) {
                    lastSeekStatisticsEpochsMilli = currentEpochsMilli
                    DataModule.sendArchiveStatistics(
                        currentChannelId,
                        EventType.STOP,
                        exoPlayer.currentPosition
                    )
                    DataModule.sendArchiveStatistics(
                        currentChannelId,
                        EventType.START,
                        newPosition
                    )
                }
            }
            exoPlayer.seekTo(newPosition)
        }
    }

    /**
     * Moves only archived playback; live is already at the newest point. Steps under 10 ms, and an
     * unknown or zero media length, are ignored.
     */
    private fun seekForward(intervalMilli: Long) {
        if (intervalMilli < 10) return
        if (DataModule.tvprogramId > 0) {
            val mediaLength = if (isVLC) vlcMediaPlayer?.length ?: 0L else exoPlayer.duration
            if (mediaLength <= 0) return
        }

        if (DataModule.tvprogramId > 0) {
            DataModule.currentTVProgramInfo?.let {
                val currentPosition = if (isVLC) vlcGetTime() else exoPlayer.currentPosition
                if (currentPosition in 0 until (it.endEpochsMilli - it.startEpochsMilli)) {
                    val duration = if (isVLC) vlcMediaPlayer?.length ?: 0L else exoPlayer.duration
                    // Programme still airing in real time: seek only if the target plus
                    // SEEK_INDENT_MS stays before the media's end, otherwise switch to live.
                    // Position 3,000,000, step 10,000 and duration 3,015,000 give 3,018,000, which
                    // is not below 3,015,000, so live starts.
                    if (Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get() < it.endEpochsMilli) {
                        if ((currentPosition + intervalMilli) + SEEK_INDENT_MS < duration) {
                            seekMediaTo(currentPosition + intervalMilli)
                            if (isVLC)
                                vlcTime = currentPosition + intervalMilli
                            updateCurrentTVProgram()
                        } else {
                            DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)
                            stopMedia()
                            DataModule.tvprogramId = 0
                            updateCurrentTVProgram()
                            playVideo()
                        }
                    } else {
                        // Programme already over: seek within its length, otherwise the saved
                        // position is dropped and the next programme starts from 1 ms.
                        if (currentPosition + intervalMilli <
                            it.endEpochsMilli - it.startEpochsMilli
                        ) {
                            seekMediaTo(currentPosition + intervalMilli)
                            if (isVLC)
                                vlcTime = currentPosition + intervalMilli
                        } else {
                            DataModule.watchTVProgramItems.remove(DataModule.tvprogramId)

                            DataModule.currentTVProgramInfo?.let {
                                val nextProgramIndex = DataModule.findIndexByEpochs(
                                    DataModule.channelId,
                                    it.endEpochsMilli / DataModule.MILLIS_PER_SEC
                                )
                                if (nextProgramIndex >= 0) {
                                    stopMedia()
                                    DataModule.tvprogramId =
                                        DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsByStartTime?.get(
                                            DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsListStartTime?.get(
                                                nextProgramIndex
                                            ) ?: 0L
                                        ) ?: 0
                                    if (DataModule.tvprogramId > 0) {
                                        DataModule.watchTVProgramItems[DataModule.tvprogramId] = 1
                                        updateCurrentTVProgram(doUpdateProgress = true)
                                        sbPlayingProgress.progress = 0
                                        playVideo()
                                        if (!isVLC)
                                            exoPlayer.seekTo(1)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Steps under 10 ms and, in archive, an unknown media length are ignored.
     */
    private fun seekBackward(intervalMilli: Long) {
        if (intervalMilli < 10) return
        if (DataModule.tvprogramId > 0) {
            val mediaLength = if (isVLC) vlcMediaPlayer?.length ?: 0L else exoPlayer.duration
            if (mediaLength <= 0) return
        }

        DataModule.currentTVProgramInfo?.let {
            // Live: once the programme began more than SEEK_INDENT_MS ago, playback switches to
            // the archive of the programme airing now, at the live point minus the step, clamped
            // at 0. Started 10 minutes ago with a 10 s step gives 590,000 ms.
            if (DataModule.tvprogramId == 0) {
                val currentEpochsMilli = Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()

                if (it.startEpochsMilli + SEEK_INDENT_MS < currentEpochsMilli) {
                    val newProgram = DataModule.findNowTVProgramId(DataModule.channelId)
                    if (newProgram > 0)
                        stopMedia()
                    DataModule.tvprogramId = newProgram
                    updateCurrentTVProgram()
                    if (DataModule.tvprogramId > 0) {
                        playVideo()
                        val newPos = (currentEpochsMilli - it.startEpochsMilli) - intervalMilli
                        val newPosition = if (newPos < 0L) 0L else newPos
                        // VLC cannot seek a stream that is still opening, so the position is saved
                        // and the stream reopened with needSeeking set; the Buffering handler
                        // applies it and resumes because isMediaPlaying is true.
                        if (isVLC) {
                            DataModule.watchTVProgramItems[DataModule.tvprogramId] = newPosition
                            needSeeking = true
                            isMediaPlaying = true
                            playVideo()
                            vlcTime = newPosition
                        } else
                            seekMediaTo(newPosition)
                    }
                }
            } else {
                // Archive: the step is taken from the current position and clamped at 0; on VLC
                // the target must also lie within the programme's length.
                val currentPosition = if (isVLC) vlcGetTime() else exoPlayer.currentPosition
                val newPos = currentPosition - intervalMilli
                val newPosition = if (newPos < 0L) 0L else newPos
                if (isVLC) {
                    if (newPosition < it.endEpochsMilli - it.startEpochsMilli) {
                        seekMediaTo(newPosition)
                        vlcTime = newPosition
                    }
                } else
                    seekMediaTo(newPosition)
                updateCurrentTVProgram()
            }
        }
    }

    /**
     * Both arguments are in seconds; the result fills tvTimeProgress through the playback_progress
     * format as hours and minutes of position and length.
     */
    private fun updateTextProgress(position: Long, duration: Long) {
        // These split a seconds value into hours and minutes. For example, 5430 s gives 1 hour and
        // 30 minutes.
        val positionHours = position.div(3600)
        val positionMinutes = (position - positionHours * 3600).div(DataModule.SECS_PER_MINUTE)
        val durationHours = duration.div(3600)
        val durationMinutes = (duration - durationHours * 3600).div(DataModule.SECS_PER_MINUTE)
        val progressText = String.format(
            getString(R.string.playback_progress),
            positionHours,
            positionMinutes,
            durationHours,
            durationMinutes
        )
        tvTimeProgress.text = progressText
    }

    private fun renewLiveRecommendations() {
        // Loads on the IO dispatcher inside MainScope, so the job ends when onDestroy cancels that
        // scope; the LiveData observer in onCreate applies the result.
        launch(Dispatchers.IO) { loadLiveRecommendations() }
    }

    /**
     * Rebuilds the adapter's list from the latest recommendations without the channel now playing;
     * an empty or null value leaves the bar empty.
     */
    private fun updateLiveRecommendationsBar() {
        adapterLiveRecommendations.itemList.clear()
        DataModule.liveRecommendations.value?.forEach {
            if (it.channelId != DataModule.channelId) {
                adapterLiveRecommendations.itemList.add(it)
            }
        }
        adapterLiveRecommendations.notifyDataSetChanged()
    }

    /**
     * Shows the bar at its saved height, or saves the current height and shrinks the bar to 1 px
     * while hiding it; the button's arrow and label follow the state.
     */
    private fun updateLiveRecommendationsBarVisibility() {
        if (DataModule.isLiveRecommendationsBarShown) {
            rvLiveRecommendations.visibility = RecyclerView.VISIBLE
            rvLiveRecommendations.layoutParams.height = lrBarHeight
            rvLiveRecommendations.requestLayout()
            bLRBarManager.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                android.R.drawable.arrow_down_float,
                0
            )
            bLRBarManager.text = getString(R.string.live_rec_now_on_other_channels)
        } else {
            lrBarHeight = rvLiveRecommendations.layoutParams.height
            rvLiveRecommendations.visibility = RecyclerView.INVISIBLE
            rvLiveRecommendations.layoutParams.height = 1
            rvLiveRecommendations.requestLayout()
            bLRBarManager.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                android.R.drawable.arrow_up_float,
                0
            )
            bLRBarManager.text = getString(R.string.live_recommendations)
        }
    }

    /**
     * Runs from the timer during archive playback and only for stream URLs containing -now.
     * (ignoring case); it reads ExoPlayer's position and duration.
     */
    fun checkMovableRightBorder() {
        if (videoStreamUrl.contains("-now.", true)) {
            DataModule.currentTVProgramInfo?.let {
                val currentPosition = exoPlayer.currentPosition
                val duration = exoPlayer.duration

                // Playback that has run past the programme's length is paused.
                if (currentPosition > it.endEpochsMilli - it.startEpochsMilli) {
                    pauseMedia()
                    fabPausePlay.setImageResource(android.R.drawable.ic_media_play)
                    fabPausePlay.contentDescription = getResources().getString(R.string.descr_play)
                }

                // When the stream runs more than MAX_RIGHT_BORDER_INDENT_MS past the programme's
                // end, it is reloaded with the same play state and moved back to the position it
                // had. A 60-minute programme with a 66-minute duration is 6 minutes over, so it
                // reloads.
                if (it.startEpochsMilli + duration > it.endEpochsMilli + MAX_RIGHT_BORDER_INDENT_MS) {
                    playVideo(exoPlayer.isPlaying)
                    seekMediaTo(currentPosition)
                }
            }
        }
    }

    /**
     * Works in seconds: archive position is programme start plus player position, live position is
     * server-synced now. The bar changes only when that position is after the start and not after
     * the end. For a 3600 s programme at 900 s, progress is 900 × MAX_PROGRESS / 3600, a quarter
     * of the bar. Any exception is logged and the bar is left as it was.
     */
    private fun updateProgress() {
        try {
            DataModule.currentTVProgramInfo?.let {
                val playerStart = it.startEpochsMilli.div(DataModule.MILLIS_PER_SEC)
                val playerEnd = it.endEpochsMilli.div(DataModule.MILLIS_PER_SEC)
                val playerPosition = if (DataModule.tvprogramId > 0) {
                    playerStart + (if (isVLC) vlcGetTime() else exoPlayer.currentPosition).div(DataModule.MILLIS_PER_SEC)
                } else {
                    (Instant.now().toEpochMilli() + DataModule.syncDeltaTime
                        .get()).div(DataModule.MILLIS_PER_SEC)
                }
                if (playerStart < playerPosition && playerPosition <= playerEnd) {
                    sbPlayingProgress.progress =
                        ((playerPosition - playerStart)
                            .times(DataModule.MAX_PROGRESS))
                            .div(playerEnd - playerStart).toInt()
                    updateTextProgress(playerPosition - playerStart, playerEnd - playerStart)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Sets DataModule.currentTVProgramInfo for the archived programme, or for the programme airing
     * now when live, then fills the caption. When nothing is found, tvprogramId is forced to 0 and
     * placeholder texts are shown.
     */
    fun updateCurrentTVProgram(doUpdateProgress: Boolean = true) {
        if (DataModule.tvprogramId > 0)
            DataModule.currentTVProgramInfo =
                DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(
                    DataModule.tvprogramId
                )
        else {
            val nowNewTVProgramId = DataModule.findNowTVProgramId(DataModule.channelId)
            DataModule.currentTVProgramInfo =
                DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprograms?.get(
                    nowNewTVProgramId
                )
        }
        if (DataModule.currentTVProgramInfo == null) {
            DataModule.tvprogramId = 0
            tvPlayProgInfo.text = getResources().getString(R.string.tvprogram_not_loaded)
            sbPlayingProgress.progress = 0
            tvTimeProgress.text = getResources().getString(R.string.tvprogram_no_time)
        }

        DataModule.currentTVProgramInfo?.let {
            val displayedName = it.programName
            val timeStartText = it.timeStart.format(DateTimeFormatter.ofPattern("HH:mm"))
            val timeEndText = it.timeEnd.format(DateTimeFormatter.ofPattern("HH:mm"))
            tvPlayProgInfo.text =
                getResources().getString(R.string.tvprogram_text, timeStartText, timeEndText, displayedName)

            // doUpdateProgress false is used when the player has no position yet, as in onStart
            // before playVideo.
            if (doUpdateProgress)
                updateProgress()
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Each touch or key press restarts the popup-hide timer.
        resetInactiveTimer()
    }

    /**
     * Refreshes controls and caption for the ids now in DataModule; the stream is not reloaded
     * here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        channelIdChanged()
        updateCurrentTVProgram()
    }

    /**
     * Removes any pending hide before posting a new one, so only one hide stays queued.
     */
    private fun resetInactiveTimer() {
        hidePopupHandler.removeCallbacks(hidePopupRunnable)
        hidePopupHandler.postDelayed(hidePopupRunnable, INACTIVE_PERIOD_MS)
    }

    /**
     * Sizes exoPlayerLayout to the selected ratio against the real display size. On 1920×1080
     * (ratio 1.78) with 4:3, the screen is wider, so needCenterCropping is true. Without center
     * crop the xor is true and the video becomes 1440×1080 with side bars; with center crop it
     * becomes 1920×1440, cropped top and bottom.
     */
    private fun fitOnScreen() {
        val layoutParams = exoPlayerLayout.layoutParams as ConstraintLayout.LayoutParams

        val layoutRatio: Float = aspectRatio[currentAspectRatioIndex]

        @Suppress("DEPRECATION")
        val displaySize = Point().also { windowManager.defaultDisplay.getRealSize(it) }
        val canvasRatio: Float = displaySize.x.toFloat() / displaySize.y.toFloat()

        // A zero display dimension makes canvasRatio infinite or NaN, so sizing is skipped and the
        // layout params are kept as they are.
        if (displaySize.x > 0 && displaySize.y > 0) {
            val needCenterCropping = canvasRatio > layoutRatio

            if (needCenterCropping xor DataModule.isCenterCrop) {
                layoutParams.width = (displaySize.y * layoutRatio).toInt()
                layoutParams.height = displaySize.y
            } else {
                layoutParams.width = displaySize.x
                layoutParams.height = (displaySize.x / layoutRatio).toInt()
            }
        }

        exoPlayerLayout.layoutParams = layoutParams
    }

    /**
     * Same sizing as fitOnScreen, with the VLC view also centred by translation: 1440 px wide on a
     * 1920 px screen gives translationX (1920 − 1440) / 2 = 240.
     */
    private fun fitOnScreenVLC() {
        val layoutParams = vlcVideoLayout.layoutParams as ConstraintLayout.LayoutParams

        val layoutRatio: Float = aspectRatio[currentAspectRatioIndex]

        @Suppress("DEPRECATION")
        val displaySize = Point().also { windowManager.defaultDisplay.getRealSize(it) }
        val canvasRatio: Float = displaySize.x.toFloat() / displaySize.y.toFloat()

        if (displaySize.x > 0 && displaySize.y > 0) {
            val needCenterCropping = canvasRatio > layoutRatio

            if (needCenterCropping xor DataModule.isCenterCrop) {
                layoutParams.width = (displaySize.y * layoutRatio).toInt()
                layoutParams.height = displaySize.y
                vlcVideoLayout.translationX = ((displaySize.x - layoutParams.width) / 2).toFloat()
                vlcVideoLayout.translationY = 0f
            } else {
                layoutParams.width = displaySize.x
                layoutParams.height = (displaySize.x / layoutRatio).toInt()
                vlcVideoLayout.translationX = 0f
                vlcVideoLayout.translationY = ((displaySize.y - layoutParams.height) / 2).toFloat()
            }
        }

        vlcVideoLayout.layoutParams = layoutParams
        vlcVideoLayout.requestLayout()
    }

    /**
     * Called from the timer. It sends a periodic UPDATE only while the engine is playing and once
     * statisticsInterval has passed since lastSentStatisticsEpochs, both compared in seconds. It
     * also reports device memory in GiB. Live sends the current epoch seconds; archive sends the
     * player position in milliseconds.
     */
    fun updateStatistics() {
        // After onDestroy releases VLC the player is null, and late timer runs stop here.
        if (isVLC && vlcMediaPlayer == null) return
        val currentEpochsSeconds =
            (Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()) / DataModule.MILLIS_PER_SEC

        if (DataModule.lastSentStatisticsEpochs + DataModule.statisticsInterval < currentEpochsSeconds &&
            if (isVLC) vlcMediaPlayer?.isPlaying == true else exoPlayer.isPlaying
        ) {

            val activityManager =
                getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            val freeMem = memoryInfo.availMem.toDouble() / 1024 / 1024 / 1024
            val fullMem = memoryInfo.totalMem.toDouble() / 1024 / 1024 / 1024
            lifecycleScope.launch { reportStatistics(freeMem, fullMem) }

            if (DataModule.tvprogramId == 0) {
                DataModule.sendStatistics(currentChannelId, EventType.UPDATE, currentEpochsSeconds)
            } else {
                DataModule.sendArchiveStatistics(
                    currentChannelId, EventType.UPDATE,
                    if (isVLC) vlcMediaPlayer?.time ?: 0L else exoPlayer.currentPosition
                )
            }
        }
    }

    companion object {
        /**
         * javaClass here is the companion object's class, so its name is what appears as the log
         * tag.
         */
        private val TAG = javaClass.toString()
        /**
         * Seek step of the buttons is 10 s; SEEK_INDENT_MS is an 8 s margin from the programme
         * start and media end; the right border may run 5 minutes over; the timer and the popup
         * hide both use 5 s.
         */
        private const val SEEK_PERIOD_MS = 10000L
        private const val SEEK_INDENT_MS = 8000
        private const val MAX_RIGHT_BORDER_INDENT_MS = 300000L
        const val TIMER_TASK_PERIOD_MS = 5000L
        const val INACTIVE_PERIOD_MS = 5000L
    }
}
