/*
 * Displays one TV channel as a focusable Leanback card. The constructor wraps the context in the
 * card's theme style before BaseCardView receives it. The init block inflates the layout into the
 * card itself. Each display property then stores its value and pushes it straight into the
 * matching view of that binding, so the card always shows the last value assigned.
 */
package ru.priralia.priralia_tv.android_tv

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.leanback.widget.BaseCardView
import ru.priralia.priralia_tv.R
import ru.priralia.priralia_tv.databinding.LayoutTvchannelCardBinding

/**
 * Карточка телеканала в Android TV версии
 * Карточка содержит в себе:
 *  - номер телеканала
 *  - название телеканала
 *  - название текущей передачи
 *  - время окончания текущей передачи
 *  - прогресс выполнения текущей передачи
 */
class TVChannelCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
)
    : BaseCardView(ContextThemeWrapper(context, R.style.TVChannelCardViewStyle), attrs, defStyleAttr) {
    // Элементы внешнего вида карточки
    lateinit var binding: LayoutTvchannelCardBinding

    /**
     * Each setter writes through binding, which is assigned only in init. A setter called before
     * init would throw UninitializedPropertyAccessException. The default values never reach the
     * views, because Kotlin initializers write the backing field and skip the setter.
     */
    var channelName: String = ""
        set(channelName) {
            field = channelName
            binding.cardChannelName.text = channelName
        }

    var channelOrder: String = ""
        set(channelOrder) {
            field = channelOrder
            binding.cardOrder.text = channelOrder
        }

    /**
     * This value is only stored; no view on the card shows it.
     */
    var tvProgramId: Int = 0

    var tvProgramName: String = ""
        set(tvProgramName) {
            field = tvProgramName
            binding.cardTvprogramName.text = tvProgramName
        }

    var broadcastUntil: String = ""
        set(broadcastUntil) {
            field = broadcastUntil
            binding.cardBroadcastUntil.text = broadcastUntil
        }

    var progressValue: Int = 0
        set(progressValue) {
            field = progressValue
            binding.cardPb.progress = progressValue
        }

    init {
        binding = LayoutTvchannelCardBinding.inflate(LayoutInflater.from(context), this)

        isFocusable = true
        isFocusableInTouchMode = true
    }
}
