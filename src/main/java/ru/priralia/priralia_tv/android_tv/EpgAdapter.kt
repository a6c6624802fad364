/*
 * Shows a list of TV programs as focusable rows for a TV remote, each with its start time, name
 * and poster, and with tints marking the current program and past programs that have no archive.
 * The list comes from ListAdapter, which diffs items with TVProgramItemDiffCallback. Each bind
 * reads shared state from DataModule: the seek selection, the current program, the archive flags
 * and the clock offset. The bind steps run in a fixed order, so a later tint replaces an earlier
 * one. Posters are fetched in coroutines whose Job is kept in the row's tag, so the next bind of
 * that row can cancel it.
 */
package ru.priralia.priralia_tv.android_tv

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant
import org.threeten.bp.format.DateTimeFormatter
import ru.priralia.priralia_tv.DataModule
import ru.priralia.priralia_tv.R
import ru.priralia.priralia_tv.TVProgramItem
import ru.priralia.priralia_tv.TVProgramItemDiffCallback
import ru.priralia.priralia_tv.databinding.LayoutEpgItemBinding

/**
 * Coroutines launched for posters live in MainScope; the adapter cancels one only when its row is
 * bound again.
 */
class EpgAdapter(private val callbacks: Callbacks? = null) : ListAdapter<TVProgramItem, EpgAdapter.EpgItemHolder>(TVProgramItemDiffCallback()), CoroutineScope by MainScope() {

    /**
     * Every method receives the idTVProgram of the row the user acted on, except onGetFocus, which
     * fires each time any row gains focus; with no Callbacks given, clicks and focus changes reach
     * no one.
     */
    interface Callbacks {
        fun onSelectedItemClicked(idProgram: Int)
        fun onSelectedItemLongClicked(idProgram: Int)
        fun onGetFocus()
    }

    /**
     * Holds only the view binding; the state of each row lives in its views and in itemView.tag.
     */
    inner class EpgItemHolder(val itemBinding: LayoutEpgItemBinding) : RecyclerView.ViewHolder(itemBinding.root)

    /**
     * An unfocused row is epg_item_height tall with a top margin equal to the difference between
     * the selected and normal heights, so it takes up the selected height. For example, 120 and
     * 100 px give a 20 px margin, and 100 + 20 = 120. A focused row then grows into its margin
     * without moving its neighbours.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgItemHolder {
        val binding = LayoutEpgItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        binding.root.isFocusable = true
        binding.root.isFocusableInTouchMode = true
        binding.root.layoutParams.height = binding.root.resources.getDimensionPixelSize(R.dimen.epg_item_height)
        (binding.root.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            binding.root.resources.getDimensionPixelSize(R.dimen.epg_item_height_selected) -
            binding.root.resources.getDimensionPixelSize(R.dimen.epg_item_height)

        return EpgItemHolder(binding)
    }

    /**
     * Views are reused, so every branch below sets visibility, tint and foreground explicitly; a
     * value left unset would keep whatever the last program bound to this row had.
     */
    override fun onBindViewHolder(holder: EpgItemHolder, position: Int) {
        val item = getItem(position)

        // Пишем время начала
        holder.itemBinding.tvTime.text = item.startTime?.format(DateTimeFormatter.ofPattern("dd MMMM HH:mm"))
            ?: holder.itemBinding.root.resources.getText(R.string.tvprogram_no_time)
        holder.itemBinding.tvProgramName.text = item.tvProgramName

        // Both listeners capture the item from this bind and are replaced on the next bind, so a
        // click always reports the program shown now.
        holder.itemBinding.root.setOnClickListener {
            callbacks?.onSelectedItemClicked(item.idTVProgram)
        }
        holder.itemBinding.root.setOnLongClickListener {
            callbacks?.onSelectedItemLongClicked(item.idTVProgram)
            true
        }

        // Пытаемся загрузить картинку
        var downloadedPoster = false
        // The poster request runs on IO, but Glide and the view are touched only back on Main. A
        // rebind cancels the request of the item bound before (the row keeps it as its tag), so
        // its poster never lands here.
        (holder.itemView.tag as? Job)?.cancel()
        // Only positive ids get a poster request; for other ids the tag keeps the previous Job,
        // which has already been cancelled above.
        if (item.idTVProgram > 0)
            holder.itemView.tag = launch(Dispatchers.IO) {
                val tvProgramPoster = DataModule.getTVProgramPoster(item.idTVProgram)
                withContext(Dispatchers.Main) {
                    // An empty poster URL skips Glide, so the view keeps the image the synchronous
                    // load further down set.
                    if (tvProgramPoster.poster.isNotEmpty()) {
                        downloadedPoster = true

                        // Загружаем картинку с интернета, обрезанную по центру
                        Glide.with(holder.itemBinding.ivPoster)
                            .load(tvProgramPoster.poster)
                            .placeholder(R.drawable.background2)
                            .centerCrop()
                            .skipMemoryCache(true)
                            .into(holder.itemBinding.ivPoster)
                    }
                }
            }

        // Если ничего не загрузилось
        if (!downloadedPoster)
            // Loads the bundled background2 drawable with the same placeholder, crop and cache
            // settings as the network poster, so both paths look alike.
            Glide.with(holder.itemBinding.ivPoster)
                .load(
                    ContextCompat.getDrawable(
                        holder.itemBinding.ivPoster.context,
                        R.drawable.background2
                    )
                )
                .placeholder(R.drawable.background2)
                .centerCrop()
                .skipMemoryCache(true)
                .into(holder.itemBinding.ivPoster)

        // Если выбрана фунция перемотки
        if (DataModule.tvprogramId > 0) {

            // Если передача текущая
            if (DataModule.tvprogramId == item.idTVProgram) {

                // То подсвечиваем ее и добавляем кружок сбоку
                holder.itemBinding.ivLive.visibility = View.VISIBLE
                // This blue tint can be replaced further down when the program is past and its
                // channel has no archive.
                holder.itemBinding.root.backgroundTintList = ColorStateList.valueOf(Color.BLUE)
            }

            // Иначе, убираем подсветку
            else {
                holder.itemBinding.ivLive.visibility = View.GONE
                holder.itemBinding.root.backgroundTintList = null
            }
        }

        // Простое воспроизведение
        else {
            // Если передача текущая
            if (DataModule.currentTVProgramInfo != null
                && DataModule.currentTVProgramInfo?.tvProgramId == item.idTVProgram
            ) {

                // То подсвечиваем ее и добавляем кружок сбоку
                holder.itemBinding.ivLive.visibility = View.VISIBLE
                holder.itemBinding.root.backgroundTintList = ColorStateList.valueOf(Color.BLUE)
            }

            // Иначе, убираем подсветку
            else {
                holder.itemBinding.ivLive.visibility = View.GONE
                holder.itemBinding.root.backgroundTintList = null
            }
        }

        // Подсвечиваем выделенный элемент и убираем подсвечивание с невыделенных
        // реагируем на получение фокуса
        holder.itemBinding.root.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {

                // On focus the row grows to the selected height with a zero top margin, so its
                // total space does not change; on losing focus the numbers from onCreateViewHolder
                // come back.
                holder.itemBinding.tvTime.setTextAppearance(R.style.EpgItemSelected)
                holder.itemBinding.tvProgramName.setTextAppearance(R.style.EpgItemSelected)
                holder.itemBinding.root.layoutParams.height =
                    v.resources.getDimensionPixelSize(R.dimen.epg_item_height_selected)
                (holder.itemBinding.root.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                    0

                // The foreground is non-null only on rows that the last step of this bind marked
                // as past without archive. So the shadow swaps between layout_shadow3 and
                // layout_shadow2 only on those rows, and other rows keep no foreground.
                if (holder.itemBinding.root.foreground != null)
                    holder.itemBinding.root.foreground = ResourcesCompat.getDrawable(
                        holder.itemBinding.root.resources,
                        R.drawable.layout_shadow3,
                        null
                    )

                callbacks?.onGetFocus()
            } else {
                holder.itemBinding.tvTime.setTextAppearance(R.style.EpgItem)
                holder.itemBinding.tvProgramName.setTextAppearance(R.style.EpgItem)
                holder.itemBinding.root.layoutParams.height =
                    v.resources.getDimensionPixelSize(R.dimen.epg_item_height)
                (holder.itemBinding.root.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                    holder.itemBinding.root.resources.getDimensionPixelSize(R.dimen.epg_item_height_selected) -
                        holder.itemBinding.root.resources.getDimensionPixelSize(R.dimen.epg_item_height)

                if (holder.itemBinding.root.foreground != null)
                    holder.itemBinding.root.foreground = ResourcesCompat.getDrawable(
                        holder.itemBinding.root.resources,
                        R.drawable.layout_shadow2,
                        null
                    )
            }
        }

        // Если эта передача уже прошла и архива нет, то так и показываем
        val curTime = Instant.now().toEpochMilli() + DataModule.syncDeltaTime.get()
        // curTime is the device clock in ms plus DataModule's sync offset. With endTime at epoch
        // second 1,000 (1,000,000 ms), a device time of 999,500 ms and an offset of 600, curTime
        // is 1,000,100, so the program counts as past. A program with a null endTime is never
        // treated as past.
        if (!DataModule.isChannelArchived(item.idChannel)
            && item.endTime != null
            && (item.endTime.toEpochSecond() * 1000 < curTime)
        ) {
            // This runs after the live highlight, so a past program with no archive gets the
            // epg_no_archive tint even if it was tinted blue above.
            holder.itemBinding.root.backgroundTintList =
                ColorStateList.valueOf(
                    ResourcesCompat.getColor(
                        holder.itemBinding.root.resources,
                        R.color.epg_no_archive,
                        null
                    )
                )
            holder.itemBinding.root.foreground = ResourcesCompat.getDrawable(
                holder.itemBinding.root.resources,
                R.drawable.layout_shadow2,
                null
            )
        } else
            holder.itemBinding.root.foreground = null
    }
}
