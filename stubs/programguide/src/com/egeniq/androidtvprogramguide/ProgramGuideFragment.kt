// Stand-in for the program-guide library's ProgramGuideFragment (not served): a plain guide with a row of
// days, one line per channel with that day's programmes in time order, and the selected programme's details.
package com.egeniq.androidtvprogramguide

import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.egeniq.androidtvprogramguide.entity.ProgramGuideChannel
import com.egeniq.androidtvprogramguide.entity.ProgramGuideSchedule
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

abstract class ProgramGuideFragment<T> : Fragment() {
    companion object {
        const val SELECTABLE_DAYS_IN_PAST = 7
        private const val SELECTABLE_DAYS_IN_FUTURE = 3
        private val TIME = DateTimeFormatter.ofPattern("HH:mm")
        private val DAY = DateTimeFormatter.ofPattern("EEE d.MM")
    }

    enum class State { Loading, Content }

    private var state = State.Loading
    private var selectedDayIndex = SELECTABLE_DAYS_IN_PAST
    private var channels: List<ProgramGuideChannel> = emptyList()
    private var schedules: Map<String, List<ProgramGuideSchedule<T>>> = emptyMap()
    private var hasData = false
    // The line and the schedule id (null: the programme on now) to focus once that line is shown.
    private var pendingFocus: Pair<Int, Long?>? = null
    private var days: LinearLayout? = null
    private var grid: RecyclerView? = null
    private var progress: View? = null

    abstract fun isTopMenuVisible(): Boolean
    abstract fun requestingProgramGuideFor(localDate: LocalDate)
    abstract fun requestRefresh()
    abstract fun onScheduleSelected(programGuideSchedule: ProgramGuideSchedule<T>?)
    abstract fun onScheduleClicked(programGuideSchedule: ProgramGuideSchedule<T>)
    abstract fun onScheduleLongClicked(programGuideSchedule: ProgramGuideSchedule<T>, v: View)
    abstract fun onSchedulerInfo(programGuideSchedule: ProgramGuideSchedule<T>)
    open fun onSchedulesUpdated() {}

    private fun dayAt(index: Int): LocalDate = LocalDate.now().plusDays((index - SELECTABLE_DAYS_IN_PAST).toLong())

    fun setCurrentlySelectedFilterIndex(index: Int) {
        selectedDayIndex = index.coerceIn(0, SELECTABLE_DAYS_IN_PAST + SELECTABLE_DAYS_IN_FUTURE)
        val days = days ?: return
        for (i in 0 until days.childCount) {
            val day = days.getChildAt(i) as Button
            day.isSelected = i == selectedDayIndex
            day.setTypeface(null, if (i == selectedDayIndex) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.programguide_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progress = view.findViewById(R.id.programguide_progress)
        grid = view.requireViewById<RecyclerView>(R.id.programguide_grid).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = LineAdapter()
        }
        val days = view.requireViewById<LinearLayout>(R.id.programguide_days)
        this.days = days
        for (index in 0..SELECTABLE_DAYS_IN_PAST + SELECTABLE_DAYS_IN_FUTURE) {
            days.addView(Button(view.context).apply {
                text = when (index - SELECTABLE_DAYS_IN_PAST) {
                    -1 -> getString(R.string.programguide_yesterday)
                    0 -> getString(R.string.programguide_today)
                    1 -> getString(R.string.programguide_tomorrow)
                    else -> DAY.format(dayAt(index))
                }
                setOnClickListener {
                    setCurrentlySelectedFilterIndex(index)
                    requestingProgramGuideFor(dayAt(index))
                }
            })
        }
        setCurrentlySelectedFilterIndex(selectedDayIndex)
        setState(state)
        if (isTopMenuVisible()) days.getChildAt(selectedDayIndex).requestFocus()
        // A view made again (back from the back stack) refreshes the data it had.
        if (hasData) requestRefresh() else requestingProgramGuideFor(dayAt(selectedDayIndex))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        days = null
        grid = null
        progress = null
    }

    fun setState(state: State) {
        this.state = state
        progress?.visibility = if (state == State.Loading) View.VISIBLE else View.GONE
        grid?.visibility = if (state == State.Content) View.VISIBLE else View.INVISIBLE
    }

    fun setData(
        channels: List<ProgramGuideChannel>,
        schedulesByChannelId: Map<String, List<ProgramGuideSchedule<T>>>,
        date: LocalDate
    ) {
        this.channels = channels.toList()
        schedules = schedulesByChannelId.mapValues { (_, list) -> list.sortedBy { it.startsAt } }
        hasData = true
        setCurrentlySelectedFilterIndex(SELECTABLE_DAYS_IN_PAST + (date.toEpochDay() - LocalDate.now().toEpochDay()).toInt())
        val firstLine = this.channels.indexOfFirst { schedules[it.id].orEmpty().isNotEmpty() }
        pendingFocus = if (firstLine >= 0 && !isTopMenuVisible()) firstLine to null else null
        grid?.adapter?.notifyDataSetChanged()
        if (firstLine < 0) onScheduleSelected(null)
        onSchedulesUpdated()
    }

    fun scrollToChannelWithId(channelId: String, scheduleId: Int) {
        val line = channels.indexOfFirst { it.id == channelId }
        if (line < 0) return
        pendingFocus = line to scheduleId.toLong()
        grid?.scrollToPosition(line)
        focusPending()
    }

    // Focuses the pending schedule when its line is shown; the focus selects it.
    private fun focusPending() {
        val (line, scheduleId) = pendingFocus ?: return
        val holder = grid?.findViewHolderForAdapterPosition(line) as? LineHolder ?: return
        val lineSchedules = schedules[channels[line].id].orEmpty()
        val index = lineSchedules.indexOfFirst { if (scheduleId == null) it.isCurrentProgram else it.id == scheduleId }
            .coerceAtLeast(0)
        val cell = holder.cells.getChildAt(index) ?: return
        pendingFocus = null
        if (!cell.requestFocus()) onScheduleSelected(lineSchedules[index])
    }

    private fun cell(parent: ViewGroup, schedule: ProgramGuideSchedule<T>): View {
        val cell = LayoutInflater.from(parent.context).inflate(R.layout.programguide_cell, parent, false) as TextView
        cell.text = TIME.format(schedule.startsAt.atZone(ZoneId.systemDefault())) + "  " + (schedule.displayTitle ?: "")
        cell.isActivated = schedule.isCurrentProgram
        cell.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onScheduleSelected(schedule) }
        cell.setOnClickListener { if (schedule.isClickable) onScheduleClicked(schedule) }
        cell.setOnLongClickListener { onScheduleLongClicked(schedule, it); true }
        cell.setOnKeyListener { _, keyCode, event ->
            val info = keyCode == KeyEvent.KEYCODE_INFO
            if (info && event.action == KeyEvent.ACTION_UP) onSchedulerInfo(schedule)
            info
        }
        return cell
    }

    private class LineHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.requireViewById(R.id.programguide_channel_name)
        val cells: LinearLayout = view.requireViewById(R.id.programguide_channel_schedules)
    }

    private inner class LineAdapter : RecyclerView.Adapter<LineHolder>() {
        override fun getItemCount() = channels.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            LineHolder(LayoutInflater.from(parent.context).inflate(R.layout.programguide_row, parent, false))

        override fun onBindViewHolder(holder: LineHolder, position: Int) {
            val channel = channels[position]
            holder.name.text = channel.name
            holder.cells.removeAllViews()
            for (schedule in schedules[channel.id].orEmpty()) holder.cells.addView(cell(holder.cells, schedule))
            if (pendingFocus?.first == position) holder.itemView.post { focusPending() }
        }
    }
}
