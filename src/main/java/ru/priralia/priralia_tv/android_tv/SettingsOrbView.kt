/*
 * Reuses Leanback's search orb as a settings button. The constructor sets the orb color from
 * search_color and the settings icon, and the icon is set only when the drawable resolves to
 * non-null.
 */
package ru.priralia.priralia_tv.android_tv

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.leanback.widget.SearchOrbView
import ru.priralia.priralia_tv.R

class SettingsOrbView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0
) :
    SearchOrbView(context, attrs, defStyleAttr) {
    init {
        setOrbColor(ContextCompat.getColor(context, R.color.search_color))
        ContextCompat.getDrawable(context, R.drawable.ic_baseline_settings)?.let { setOrbIcon(it) }
    }
}
