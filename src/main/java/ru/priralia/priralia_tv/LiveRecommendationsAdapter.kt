/*
 * Shows live recommendations in a RecyclerView, one row per entry of the mutable itemList. For
 * each row it loads the channel logo and a snapshot with Glide, shows the program name and
 * computes how far the current server-synced time is into the program. Logos come from
 * DataModule.channelsInfo, keyed by the row's channelId. A row with channelId 0 shows a
 * placeholder and cannot be clicked; any other row passes its channelId to Callback.
 */
package ru.priralia.priralia_tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import org.threeten.bp.Instant

import ru.priralia.priralia_tv.databinding.LayoutLiveRecommendationItemBinding

class LiveRecommendationsAdapter(
    var itemList: MutableList<LiveRecommendations>,
    val callback: Callback
) :
    RecyclerView.Adapter<LiveRecommendationsAdapter.LiveRecommendationsHolder>() {

    /**
     * Receives the channelId of the tapped row, which is never 0.
     */
    interface Callback {
        fun onItemClicked(channelId: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveRecommendationsHolder {
        return LiveRecommendationsHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.layout_live_recommendation_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: LiveRecommendationsHolder, position: Int) {
        holder.bind(position)
    }

    inner class LiveRecommendationsHolder(v: View) : RecyclerView.ViewHolder(v) {

        /**
         * Bound once per holder and reused each time the holder is rebound.
         */
        private var binding: LayoutLiveRecommendationItemBinding =
            LayoutLiveRecommendationItemBinding.bind(v)

        fun bind(i: Int) {
            //берем текущее время в секундах + синхронизация
            val time = (Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()) / DataModule.MILLIS_PER_SEC

            //прогресс передачи в тысячных долях
            var programProgress = 0

            val programStart = itemList[i].startEpochs
            val programEnd = itemList[i].endEpochs

            // The guard keeps progress at 0 when end is not after start, which avoids dividing by
            // zero. Example with MAX_PROGRESS 1000, start 1000, end 4600 and time 1900 gives
            // 900*1000/3600 = 250. Before the start the value is negative, and after the end it is
            // above the maximum.
            if (programEnd > programStart) programProgress =
                (((time - programStart) * DataModule.MAX_PROGRESS) / (programEnd - programStart)).toInt()

            //получаем лого канала из списка каналов
            val channelInfo = DataModule.channelsInfo[itemList[i].channelId]

            // A channel missing from channelsInfo, or one with no logo, leaves logoUrl non-null
            // through the elvis fallback.
            val logoUrl = channelInfo?.logoUrl?.trim() ?: ""


            // If the load fails, the error drawable makes the view transparent.
            Glide.with(binding.ivLRLogo)
                .load(logoUrl)
                .error(android.R.color.transparent)
                .into(binding.ivLRLogo)

            Glide.with(binding.ivLRSnap)
                .load(itemList[i].snap)
                .error(android.R.color.transparent)
                .into(binding.ivLRSnap)

            binding.tvLRName.text = itemList[i].programName

            // The 1000 maximum matches the thousandths scale of programProgress.
            binding.pbLiveRecommendation.max = DataModule.MAX_PROGRESS
            // ProgressBar clamps this value into the range 0 to max.
            binding.pbLiveRecommendation.progress = programProgress

            // channelId 0 marks an entry with no channel.
            if (itemList[i].channelId != 0) {
                binding.pbLRPlaceholder.visibility = View.INVISIBLE
                binding.root.setOnClickListener {
                    // The listener captures i from bind time. The position check skips clicks
                    // while the holder is detached or pending removal.
                    if (adapterPosition != RecyclerView.NO_POSITION)
                        callback.onItemClicked(itemList[i].channelId)
                }
            } else {
                binding.pbLRPlaceholder.visibility = View.VISIBLE
                // Because holders are reused, the listener is cleared here so that it does not
                // keep the click of an earlier row.
                binding.root.setOnClickListener(null)
            }

        }
    }
}
