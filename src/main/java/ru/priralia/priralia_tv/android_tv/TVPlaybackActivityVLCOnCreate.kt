/*
 * Builds the playback screen when the activity is created. It inflates the layout and starts
 * either the VLC or the ExoPlayer engine. It wires every control button and starts a repeating
 * timer that refreshes the current program. Playback and the program guide start only after all of
 * this. The steps run in order on the activity through `with`, so each call acts on that
 * activity's shared fields such as binding, isVLC and updateNowTVProgramTimer.
 */
package ru.priralia.priralia_tv.android_tv

import androidx.core.content.ContextCompat
import java.util.Timer
import ru.priralia.priralia_tv.R
import ru.priralia.priralia_tv.databinding.ActivityTvPlaybackVlcBinding

fun onCreateMain(activity: TVPlaybackActivityVLC) = with(activity) {
    // binding must be assigned first, because every later step reads its views.
    binding = ActivityTvPlaybackVlcBinding.inflate(layoutInflater)
    setContentView(binding.root)

    window.setBackgroundDrawableResource(R.color.black)

    // Only one engine is initialized, chosen by isVLC. Code that touches the player later must
    // follow the same flag.
    if (isVLC) {
        initVLCPlayer()
    } else {
        initExoPlayer()
    }

    // timeline progressbar color
    binding.sbTVTimeline.setProgressColor(
        ContextCompat.getColor(this, R.color.lb_playback_progress_color_no_theme)
    )

    // The channel state is set up before the current program is fetched. That way
    // updateCurrentTVProgram works with the channel now selected.
    channelIdChanged()

    updateCurrentTVProgram(true)

    // Every control follows the same focus pattern. Gaining focus shows that view's description,
    // and losing focus passes the control's own id to setTimelineFocusDown.
    binding.ibTVPlayPause.setOnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            showDescription(v)
        } else {
            setTimelineFocusDown(R.id.ibTVPlayPause)
        }
    }
    binding.ibTVRatioDefault.setOnClickListener {
        // The ratio buttons pass fixed indexes to setAspectRatioByIndex: 0 for default, 1 for
        // 16:9, 2 for 5:4 and 3 for 4:3. Any change here must keep those indexes in step.
        setAspectRatioByIndex(0)
    }
    binding.ibTVRatioDefault.setOnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            showDescription(v)
        } else {
            setTimelineFocusDown(R.id.ibTVRatioDefault)
        }
    }
    binding.ibTVRatio169.setOnClickListener {
        setAspectRatioByIndex(1)
    }
    binding.ibTVRatio169.setOnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            showDescription(v)
        } else {
            setTimelineFocusDown(R.id.ibTVRatio_16_9)
        }
    }
    binding.ibTVRatio54.setOnClickListener {
        setAspectRatioByIndex(2)
    }
    binding.ibTVRatio54.setOnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            showDescription(v)
        } else {
            setTimelineFocusDown(R.id.ibTVRatio_5_4)
        }
    }
    binding.ibTVRatio43.setOnClickListener {
        setAspectRatioByIndex(3)
    }
    binding.ibTVRatio43.setOnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            showDescription(v)
        } else {
            setTimelineFocusDown(R.id.ibTVRatio_4_3)
        }
    }
    binding.ibTVInfo.setOnClickListener {
        showTVProgramInfo()
    }
    binding.ibTVInfo.setOnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            showDescription(v)
        } else {
            setTimelineFocusDown(R.id.ibTVInfo)
        }
    }
    binding.ibTVGuide.setOnClickListener {
        showTVGuide()
    }
    binding.ibTVGuide.setOnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            showDescription(v)
        } else {
            setTimelineFocusDown(R.id.ibTVGuide)
        }
    }
    binding.ibTVToStart.setOnClickListener {
        seekStart()
    }
    binding.ibTVToStart.setOnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            showDescription(v)
        } else {
            setTimelineFocusDown(R.id.ibTVToStart)
        }
    }
    binding.ibTVGoLive.setOnClickListener {
        goLive()
    }
    binding.ibTVGoLive.setOnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            showDescription(v)
        } else {
            setTimelineFocusDown(R.id.ibTVGoLive)
        }
    }
    binding.ibRatios.setOnClickListener {
        animateRatios()
    }
    binding.ibRatios.setOnFocusChangeListener { v, hasFocus ->
        if (hasFocus) {
            showDescription(v)
        } else {
            setTimelineFocusDown(R.id.ibRatios)
        }
    }
    // Any earlier timer is cancelled before it is replaced. Without this, running this setup again
    // would leave a second timer still firing the task.
    updateNowTVProgramTimer?.cancel()
    // The timer thread is not a daemon, so it keeps running until it is cancelled.
    updateNowTVProgramTimer = Timer("updateNowTVProgramTimer2", false)
    // The first run comes one TIMER_TASK_PERIOD_MS after scheduling, then it repeats at that fixed
    // rate. UpdateNowTVProgramTask runs on the timer's own thread, not the main thread.
    updateNowTVProgramTimer?.scheduleAtFixedRate(
        UpdateNowTVProgramTask(this), TVPlaybackActivityVLC.TIMER_TASK_PERIOD_MS, TVPlaybackActivityVLC.TIMER_TASK_PERIOD_MS
    )

    // These calls keep the radio label and the loading indicator drawn above the player views
    // added earlier.
    binding.tvTVListenRadio.bringToFront()
    binding.pbTVLoading.bringToFront()

    // isReady turns true only after the listeners and the timer exist, and before playVideo and
    // initEpg run.
    isReady = true
    playVideo()
    initEpg()
}
