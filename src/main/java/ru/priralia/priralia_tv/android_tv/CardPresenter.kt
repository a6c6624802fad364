/*
 * Binds Leanback cards for a channel grid, where each item is a (categoryId, channelId) pair. A
 * zero channel in a positive category becomes a static EPG tile. A positive channel becomes a card
 * showing its name, order, logo, favorite and archive markers, plus the current program's poster,
 * which is fetched from DataModule on an IO coroutine. The Job for that fetch is kept in the card
 * view's tag, and both rebinding and onUnbindViewHolder cancel it. Long clicks on channel cards go
 * to an optional Callback.
 */
package ru.priralia.priralia_tv.android_tv

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.priralia.priralia_tv.DataModule
import ru.priralia.priralia_tv.R

/**
 * When callback is null, no card gets a long-click listener; delegating to MainScope gives launch
 * a main-thread scope.
 */
class CardPresenter(private val callback
: Callback? = null
) : Presenter(), CoroutineScope by MainScope() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = TVChannelCardView(parent.context)
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // A non-Pair item throws ClassCastException here; the generic types are not checked, so a
        // Pair holding other types fails only when its values are read as Int.
        val pair = item as Pair<Int, Int>
        val categoryId = pair.first
        val channelId : Int = pair.second
        val cardView = viewHolder.view as TVChannelCardView
        // View holders are reused, so the texts are cleared and an earlier poster lookup is
        // cancelled before any branch fills them again.
        (cardView.tag as? Job)?.cancel()
        cardView.channelName = ""
        cardView.tvProgramName = ""

        //задача на закрытый канал - закрытые каналы не трогаем
        val channelInfo = DataModule.channelsInfo[channelId]
        // The result is used only to decide whether the poster lookup below runs.
        val lockAdultChannelContent = (channelInfo?.ageLimit ?: 0 >= DataModule.ADULT_AGE) && DataModule.isAdultContentUnlocked.not()
        // Example: (5, 0) takes this EPG-tile branch, (0, 12) or (5, 12) takes the channel branch,
        // and (0, 0) leaves the card with only its texts cleared.
        if (categoryId > 0 && channelId == 0) {
            cardView.setInfoVisibility(3)
            cardView.binding.cardLogo.visibility = View.INVISIBLE
            cardView.binding.cardOrder.visibility = View.INVISIBLE
            cardView.binding.cardInfo.background = ColorDrawable(Color.TRANSPARENT)
            Glide.with(cardView.binding.cardImage)
                .load(R.drawable.epg)
                .centerCrop()
                .skipMemoryCache(true)
                .into(cardView.binding.cardImage)

        } else if (channelId > 0) {
            // The logo, order and tinted info region are restored because this reused view may
            // have shown an EPG tile, which hides them.
            cardView.setInfoVisibility(BaseCardView.CARD_REGION_VISIBLE_SELECTED)
            cardView.binding.cardLogo.visibility = View.VISIBLE
            cardView.binding.cardOrder.visibility = View.VISIBLE
            cardView.binding.cardInfo.background = ColorDrawable(ContextCompat.getColor(cardView.context, R.color.colorAccentAlpha))
            cardView.channelName = DataModule.channelsInfo[channelId]?.channelName ?: ""
            cardView.channelOrder = DataModule.channelsInfo[channelId]?.order?.toString() ?: ""
            // A blank or missing logo URL loads a transparent colour instead, so a reused card
            // does not keep the previous channel's logo.
            val logoUrl = DataModule.channelsInfo[channelId]?.logoUrl?.trim() ?: ""
            if (logoUrl.isNotEmpty()) {
                Glide.with(cardView.binding.cardLogo)
                    .load(logoUrl)
                    .fitCenter()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(cardView.binding.cardLogo)
            } else {
                Glide.with(cardView.binding.cardLogo)
                    .load(android.R.color.transparent)
                    .skipMemoryCache(true)
                    .into(cardView.binding.cardLogo)
            }
            // The current program id is kept on the card view; a value of zero or less means no
            // poster lookup starts.
            val nowTvProgramId = DataModule.findNowTVProgramId(channelId)
            cardView.tvProgramId = nowTvProgramId
            //.. grab poster
            Glide.with(cardView.binding.cardImage)
                .load(R.drawable.background2)
                .centerCrop()
                .into(cardView.binding.cardImage)


            // Posters are skipped when there is no current program or when the adult lock applies.
            // The lookup runs on IO and the Glide load is switched back to Main. The card keeps the
            // job, so a rebind or unbind cancels it before it paints another channel's card.
            if (nowTvProgramId > 0 && lockAdultChannelContent.not()) {
                cardView.tag = launch(Dispatchers.IO) {
                    val poster = DataModule.getTVProgramPoster(nowTvProgramId)
                    withContext(Dispatchers.Main) {
                        if (poster.poster.isNotEmpty()) {
                            Glide.with(cardView.binding.cardImage)
                                .load(poster.poster)
                                .placeholder(R.drawable.background2)
                                .centerCrop()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .into(cardView.binding.cardImage)

                        } else {
                            // An empty poster reference falls back to the same default background
                            // drawable.
                            val placeholderDrawable = ContextCompat.getDrawable(cardView.binding.cardLogo.context, R.drawable.background2)
                            Glide.with(cardView.binding.cardImage)
                                .load(placeholderDrawable)
                                .centerCrop()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .into(cardView.binding.cardImage)
                        }
                    }
                }
            }
            // Favorite membership is read from the favorite category's channel list; INVISIBLE
            // rather than GONE keeps the card layout fixed.
            val channelsInFavorite = DataModule.channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]
            if (channelsInFavorite != null && channelsInFavorite.contains(channelId)) {
                cardView.binding.ivCardFavorite.visibility = View.VISIBLE
            } else {
                cardView.binding.ivCardFavorite.visibility = View.INVISIBLE
            }
            // Both markers are set on every channel bind, whether shown or hidden, so a reused
            // view never keeps another channel's markers.
            if (DataModule.isChannelArchived(channelId)) {
                cardView.binding.ivCardDvrLogo.visibility = View.VISIBLE
            } else {
                cardView.binding.ivCardDvrLogo.visibility = View.INVISIBLE
            }
        }


        // Only channel cards get the listener, and returning true consumes the long click;
        // clearing it otherwise keeps a reused view from holding an earlier card's listener.
        if (callback != null && channelId != 0) {
            cardView.setOnLongClickListener {
                callback.onSelectedItemLongClicked()
                true
            }
        } else {
            cardView.setOnLongClickListener(null)
        }
    }

    /**
     * Cancels any pending poster lookup when the card is unbound, so its result is not applied to
     * the view afterwards.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view.tag as? Job)?.cancel()
    }


    /**
     * Host hook for long presses on channel cards; it receives no item, view or channel id.
     */
    interface Callback {
        fun onSelectedItemLongClicked()
    }

    companion object {
        private const val CARD_WIDTH = 250
        private const val CARD_HEIGHT = 250
    }
}
