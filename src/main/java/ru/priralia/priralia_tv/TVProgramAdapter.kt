/*
 * Shows a TV schedule in a RecyclerView that mixes program rows and date header rows, diffed
 * through ListAdapter with TVProgramItemDiffCallback. getItemViewType maps each item's itemType to
 * a view type constant, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * hands the item to the holder's bind. Binding reads shared state: DataModule.channelsInfo,
 * DataModule.syncDeltaTime and the host activity's nowTVProgramPosition. Button taps go to the
 * Callback with the channel and program ids.
 */
package ru.priralia.priralia_tv

import android.app.Activity
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.threeten.bp.Instant
import org.threeten.bp.format.DateTimeFormatter

/**
 * The activity supplies string resources, and bind casts it to TVProgramActivity, so the host must
 * be that class.
 */
class TVProgramAdapter internal constructor(
        private val activity: Activity,
        val callback: Callback
) : ListAdapter<TVProgramItem, TVProgramAdapter.TVProgramItemHolder>(TVProgramItemDiffCallback()) {

    companion object {
        private const val TYPE_REAL_ITEM = 0
        private const val TYPE_START_DATE = 1
    }

    /**
     * Implemented by the host, which decides what playing or showing details means for the given
     * ids.
     */
    interface Callback {
        fun onPlayItemClicked(channelId: Int, tvprogramId: Int)
        fun onTVProgramInfoClicked(channelId: Int, tvprogramId: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TVProgramItemHolder {
        when (viewType) {
            TYPE_REAL_ITEM -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.layout_tvprogram_item, parent, false)
                return TVProgramItemHolder(itemView)
            }
            TYPE_START_DATE -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.layout_tvprogram_date, parent, false)
                return TVProgramItemHolder(itemView)
            }
            else -> {
                // Only the two constants returned by getItemViewType can reach here.
                throw IllegalArgumentException("Invalid view type")
            }
        }
    }

    override fun onBindViewHolder(holder: TVProgramItemHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, position)
    }

    /**
     * The when has no else branch, so it covers every itemType value.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position).itemType) {
        TVProgramItemType.REAL -> TYPE_REAL_ITEM
        TVProgramItemType.START_DATE -> TYPE_START_DATE
    }

    inner class TVProgramItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTVProgramInfo: TextView = itemView.findViewById(R.id.tvTVProgramInfo)
        private val fabPlayItem: FloatingActionButton = itemView.findViewById(R.id.fabPlayItem)
        private val fabTVProgramInfo: FloatingActionButton = itemView.findViewById(R.id.fabTVProgramInfo)
        private val tvDate: TextView = itemView.findViewById(R.id.tvDate)

        fun bind(item: TVProgramItem, position: Int) {
            val tvProgramName = item.tvProgramName

            if (item.itemType == TVProgramItemType.REAL) {
                // A null startTime makes the formatted text null; otherwise 24-hour time, such as
                // 19:05.
                val startTime = item.startTime?.format(DateTimeFormatter.ofPattern("HH:mm"))
                tvTVProgramInfo.text = activity.resources.getString(R.string.tvprogram_text_short, startTime, tvProgramName)

                // Активация/блокировка кнопки воспроизведения
                val dvrStreamName: String = DataModule.channelsInfo.get(item.idChannel)?.dvrStreamName ?: ""
                if (dvrStreamName.length > 0) {
                    // A program without endTime counts as ending at 0 and is always playable.
                    // Example: end 1000, now 900, syncDeltaTime 200 gives 1000 < 1100, so the
                    // button shows.
                    val endMilli: Long = item.endTime?.toInstant()?.toEpochMilli() ?: 0
                    if (endMilli < Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()) {
                        fabPlayItem.show()
                    } else {
                        fabPlayItem.hide()
                    }
                } else {
                    fabPlayItem.hide()
                }

                // установим жирный шрифт в зависимости от того текущая ли это телепрограмма
                if (position == (activity as TVProgramActivity).nowTVProgramPosition) {
                    tvTVProgramInfo.typeface = Typeface.DEFAULT_BOLD
                } else {
                    tvTVProgramInfo.typeface = Typeface.DEFAULT
                }

                // обработчики
                fabTVProgramInfo.setOnClickListener {
                    // Listeners are replaced on each bind; the check ignores taps once the holder
                    // is no longer tied to a list position.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        callback.onTVProgramInfoClicked(item.idChannel, item.idTVProgram)
                    }
                }

                fabPlayItem.setOnClickListener {
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        callback.onPlayItemClicked(item.idChannel, item.idTVProgram)
                    }
                }
            }

            // For header rows, tvProgramName holds the date text to display.
            if (item.itemType == TVProgramItemType.START_DATE) {
                tvDate.text = tvProgramName
            }
        }

    }
}
