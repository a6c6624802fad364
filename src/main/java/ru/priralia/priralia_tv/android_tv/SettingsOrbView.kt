package ru.priralia.priralia_tv.android_tv

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.leanback.widget.SearchOrbView
import ru.priralia.priralia_tv.R
import ru.priralia.priralia_tv.databinding.TvSettingsOrbBinding

/**
 * A search orb restyled as a settings button with its own colour, icon and layout.
 */
class SettingsOrbView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0
) :
    SearchOrbView(context, attrs, defStyleAttr) {
    init {
        // SearchOrbView inflates its own layout, with no way to choose another: it is swapped for
        // the settings layout, and the views the orb colours and animates point at the new ones.
        removeAllViews()
        val orb = TvSettingsOrbBinding.inflate(LayoutInflater.from(context), this)
        for ((name, view) in listOf("mSearchOrbView" to orb.settingsOrb, "mIcon" to orb.settingsIcon))
            SearchOrbView::class.java.getDeclaredField(name).apply { isAccessible = true }.set(this, view)
        orb.settingsIcon.z = resources.getDimension(R.dimen.lb_search_orb_focused_z)
        setOrbColor(ContextCompat.getColor(context, R.color.search_color))
        // If the drawable cannot be loaded, the layout's icon stays.
        ContextCompat.getDrawable(context, R.drawable.ic_baseline_settings)?.let { setOrbIcon(it) }
    }
}
