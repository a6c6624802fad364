/*
 * Shows the programme guide for the channel held in DataModule.channelId and rebuilds the
 * RecyclerView rows from DataModule's schedule maps each time tvProgramsInChannelsChanged fires. A
 * daemon Timer keeps posting work to the main thread that finds the programme airing now, moves
 * the row highlight and fills the "now playing" text and progress bar. Scrolling toward the top,
 * while the oldest entry is still within the archive depth, requests older schedule data.
 * do_request_archive then makes the next rebuild scroll back to the row that was first before. Row
 * clicks open a detail screen or the player, and both are refused when the current gateway differs
 * from the default one.
 */
package ru.priralia.priralia_tv

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.threeten.bp.Instant
import org.threeten.bp.format.DateTimeFormatter
import ru.priralia.priralia_tv.databinding.ActivityTvprogramBinding
import java.util.Timer
import java.util.TimerTask

/**
 * The activity is its own CoroutineScope through MainScope, so launches from the scroll listener
 * and the timer run on the main thread and end with cancel() in onDestroy.
 */
class TVProgramActivity: AppCompatActivity(),
    CoroutineScope by MainScope() {

    companion object {
        /**
         * Inside the companion, this is the companion object, so the tag is the companion's class
         * name.
         */
        private val TAG: String = this::class.java.toString()
    }

    private lateinit var binding: ActivityTvprogramBinding
    lateinit var adapterTVProgram: TVProgramAdapter
    private lateinit var llmTVProgram: LinearLayoutManager

    /**
     * Created and scheduled in onCreate; the Timer itself is not kept, so cancelling this task is
     * what stops further ticks.
     */
    private var taskUpdateNowTVProgram: TimerTask? = null

    /**
     * Set when an archive request is launched. It blocks repeat requests until updateTVProgramList
     * consumes it and restores the scroll position.
     */
    private var do_request_archive = false

    /**
     * The channel shown when initView last ran; onNewIntent compares it with DataModule.channelId
     * to detect a switch.
     */
    private var currentChannelId = 0

    /**
     * The same instance is handed to the adapter and is cleared and refilled in place on every
     * rebuild.
     */
    val list: MutableList<TVProgramItem> = mutableListOf()

    /**
     * Index of the programme airing now, or -1 when DataModule finds none.
     */
    var nowTVProgramPosition: Int = -1
    /**
     * Makes only the first successful load after initView jump to the current programme, so later
     * refreshes keep the user's scroll position.
     */
    private var isFirstReload = true

    /**
     * The task is cancelled first so no new tick posts work, and then the scope is cancelled along
     * with any archive request in flight.
     */
    override fun onDestroy() {
        taskUpdateNowTVProgram?.cancel()
        cancel() // уничтожаем CoroutineScope
        super.onDestroy()
    }

    /**
     * Resets isFirstReload, so the next renewTVProgram that finds a current programme scrolls to
     * it.
     */
    private fun initView() {
        currentChannelId = DataModule.channelId

        val channelInfo = DataModule.channelsInfo[DataModule.channelId]
        binding.tvChannelNameTVPList.text = channelInfo?.channelName

        val logo_url = DataModule.channelsInfo[DataModule.channelId]?.logoUrl?.trim() ?: ""
        // The URL is trimmed first, and a missing or blank URL skips the Glide load.
        if (logo_url.isNotEmpty()) {
            Glide.with(binding.ivChannelLogoTVP).load(logo_url).into(binding.ivChannelLogoTVP)
        }
        isFirstReload = true
    }

    /**
     * The now-index comes from DataModule, not from the list. While it is -1, isFirstReload stays
     * true, so the first scroll waits for data to arrive.
     */
    private fun renewTVProgram() {
        Log.i(TAG, "Обновление телепрограммы...")
        nowTVProgramPosition = DataModule.findNowTVProgramIndex(DataModule.channelId)
        updateTVProgramList()

        if (nowTVProgramPosition >= 0) {
            if (isFirstReload) {
                llmTVProgram.scrollToPositionWithOffset(nowTVProgramPosition, 0)
            }
            isFirstReload = false
        }
        else {
            binding.tvPlayProgInfo.text = resources.getString(R.string.tvprogram_not_loaded)
            binding.pbPlayProg.progress = 0
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityTvprogramBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initView()

        binding.fabPlayItemNow.setOnClickListener {
            playVStream(DataModule.channelId)
        }

        llmTVProgram = LinearLayoutManager(this)
        binding.rvTVPrograms.layoutManager = llmTVProgram

        adapterTVProgram = TVProgramAdapter(
            this, object: TVProgramAdapter.Callback {

                override fun onTVProgramInfoClicked(channelId: Int, tvprogram_id: Int) {
                    showTVProgramInfo(channelId, tvprogram_id)
                }

                override fun onPlayItemClicked(channelId: Int, tvprogram_id: Int) {
                    playVStream(channelId, tvprogram_id)
                }
            }
        )

        binding.rvTVPrograms.adapter = adapterTVProgram

        DataModule.tvProgramsInChannelsChanged.observe(this) {
            renewTVProgram()
        }

        binding.rvTVPrograms.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // The device clock is shifted by syncDeltaTime and divided by MILLIS_PER_SEC,
                    // which puts it in the same seconds as toEpochSecond below.
                    val cur_time = (Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()) / DataModule.MILLIS_PER_SEC
                    // Start of the oldest loaded programme. An empty list or a null start gives 0,
                    // which fails the depth check below for any depth shorter than the current
                    // epoch time.
                    val limit_past = if (list.isNotEmpty()) {
                        list[0].startTime?.toEpochSecond() ?: 0
                    }
                    else {
                        0
                    }
                    if (limit_past + DataModule.ARCHIVE_DEPTH_EPOCHS >= cur_time) {
                        // A request needs the first row fully visible, no request pending and dy <
                        // 0, which means the content is moving toward the top.
                        if ((llmTVProgram.findFirstCompletelyVisibleItemPosition() == 0) &&
                            !do_request_archive &&
                            (dy < 0)
                        ) {
                            // Прокрутили до самого начала и прокручиваем вниз.
                            do_request_archive = true
                            // Asks for data starting 10 hours (36000 s) before the oldest start;
                            // for example, 1,000,000 becomes 964,000.
                            val start_time = limit_past - 10*3600
                            launch {
                                DataModule.getTVProgramForArchive(DataModule.channelId, start_time)
                            }
                        }
                    }
                }
            }
        )

        taskUpdateNowTVProgram = object : TimerTask() {
            override fun run() {

                // TimerTask.run executes on the Timer's background thread, so the UI work is moved
                // to the main thread.
                launch(Dispatchers.Main) {
                    Log.i(TAG, "Timer task")
                    val cur_time = (Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()) / DataModule.MILLIS_PER_SEC

                    val previousNowPosition = nowTVProgramPosition
                    nowTVProgramPosition = DataModule.findNowTVProgramIndex(DataModule.channelId)
                    val newNowPosition = nowTVProgramPosition
                    // When the current programme changes, both the old and the new rows are
                    // redrawn so the highlight moves; previousNowPosition may be -1 on the first
                    // run.
                    if ((previousNowPosition != newNowPosition)
                        && ::adapterTVProgram.isInitialized && (nowTVProgramPosition >= 0)) {
                        adapterTVProgram.notifyItemChanged(previousNowPosition)
                        adapterTVProgram.notifyItemChanged(nowTVProgramPosition)
                    }

                    // Guards the index from DataModule against a list that is shorter or not yet
                    // rebuilt.
                    if ((nowTVProgramPosition >= 0) && (nowTVProgramPosition < list.size)) {
                        val st = list[nowTVProgramPosition].startTime?.toEpochSecond()
                        val et = list[nowTVProgramPosition].endTime?.toEpochSecond()
                        val pname = list[nowTVProgramPosition].tvProgramName
                        val st_time = list[nowTVProgramPosition].startTime?.
                            format(DateTimeFormatter.ofPattern("HH:mm"))
                        val et_time = list[nowTVProgramPosition].endTime?.
                            format(DateTimeFormatter.ofPattern("HH:mm"))

                        binding.tvPlayProgInfo.text = resources.getString(
                            R.string.tvprogram_text, st_time, et_time, pname)

                        // Progress is the elapsed share of the programme. For st=1000, et=4600 and
                        // cur_time=2800, it is MAX_PROGRESS*1800/3600, which is half the bar. A
                        // programme that has already ended shows 0.
                        if ((st != null) && (et != null)) {
                            if (et > cur_time) {
                                binding.pbPlayProg.progress = (DataModule.MAX_PROGRESS * (cur_time - st) /
                                        (et - st)).toInt()
                            } else {
                                binding.pbPlayProg.progress = 0
                            }
                        }
                    }
                    else {
                        binding.tvPlayProgInfo.text = resources.getString(R.string.tvprogram_not_loaded)
                        binding.pbPlayProg.progress = 0
                    }
                }
            }
        }

        // The Timer is a daemon, and the first run is scheduled with no delay, after which it
        // repeats at FullscreenPlayActivity's period.
        taskUpdateNowTVProgram?.let { Timer(true).schedule(it, 0, FullscreenPlayActivity.TIMER_TASK_PERIOD_MS) }

        // The tick's UI work is posted to the main thread, so it runs after onCreate returns and
        // sees this max.
        binding.pbPlayProg.max = DataModule.MAX_PROGRESS
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Reloads only when another channel was selected since initView last ran.
        if (currentChannelId != DataModule.channelId) {
            initView()
            renewTVProgram()
        }
    }

    private fun showTVProgramInfo(channelId: Int, tvprogram_id: Int = 0) {

        // Non-positive ids are ignored.
        if ((channelId <= 0) || (tvprogram_id <= 0)) {
            return
        }

        if (DataModule.getCurrentGateway(this) != DataModule.defaultGateway) {
            showMessageDialog(this, getString(R.string.gateway_changed), true)
            return
        }

        val intent = Intent(this, TVProgramInfoActivity::class.java)
        intent.putExtra("channel_id", channelId)
        intent.putExtra("tvprogram_id", tvprogram_id)
        startActivity(intent)
    }

    private fun playVStream(channelId: Int, tvprogram_id: Int = 0) {

        if (DataModule.getCurrentGateway(this) != DataModule.defaultGateway) {
            showMessageDialog(this, getString(R.string.gateway_changed), true)
            return
        }

        val intent = Intent(this, FullscreenPlayActivity::class.java)
        // The selection reaches the player through DataModule, not through intent extras. The
        // floating button passes no programme id, so 0 is stored.
        DataModule.channelId = channelId
        DataModule.tvprogramId = tvprogram_id
        startActivity(intent)
    }

    private fun updateTVProgramList() {
        // The id of the old first row is remembered before clearing, so its position in the
        // rebuilt list can be found. An empty list gives 0.
        val cur_id = if (list.isNotEmpty()) {
            list[0].idTVProgram
        }
        else {
            0
        }

        list.clear()
        var new_prog_pos: Int = -1

        DataModule.tvProgramsInChannels[DataModule.channelId]?.tvprogramsListStartTime?.let {
            // Rows follow the order of tvprogramsListStartTime. A programme missing from
            // tvprograms gives an empty name, null times and the REAL type.
            for (i in it) {
                // A start time missing from the map falls back to id 0.
                val tvProgramId = DataModule.tvProgramsInChannels[DataModule.channelId]
                    ?.tvprogramsByStartTime?.get(i) ?: 0
                val tvProgramName = DataModule.tvProgramsInChannels[DataModule.channelId]?.
                    tvprograms?.get(tvProgramId)?.programName ?: ""
                val startTime = DataModule.tvProgramsInChannels[DataModule.channelId]?.
                    tvprograms?.get(tvProgramId)?.timeStart
                val endTime = DataModule.tvProgramsInChannels[DataModule.channelId]?.
                    tvprograms?.get(tvProgramId)?.timeEnd
                val itemType = DataModule.tvProgramsInChannels[DataModule.channelId]?.
                    tvprograms?.get(tvProgramId)?.itemType ?: TVProgramItemType.REAL
                list.add(TVProgramItem(DataModule.channelId, tvProgramId,
                    tvProgramName, startTime, endTime, itemType))
                // cur_id is the programme id that was first in the old list; its new position
                // is what the archive scroll restores.
                if (tvProgramId == cur_id) {
                    new_prog_pos = list.size-1
                }
            }
        }

        adapterTVProgram.submitList(list)
        // Redraws every row after the in-place refill.
        adapterTVProgram.notifyDataSetChanged()

        // The flag is cleared even if the old first row is gone. For example, if five older
        // programmes were prepended, new_prog_pos is 5 and the view stays on what was showing.
        if (do_request_archive) {
            do_request_archive = false
            if (new_prog_pos >= 0) {
                llmTVProgram.scrollToPositionWithOffset(new_prog_pos, 0)
            }
        }
    }

}
