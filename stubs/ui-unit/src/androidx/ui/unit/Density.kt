// Stand-in for androidx.ui.unit's Density (not served): converts dp to pixels by the display density.
package androidx.ui.unit

import android.content.Context
import kotlin.math.roundToInt

class Density(context: Context) {
    val density: Float = context.resources.displayMetrics.density

    fun toIntPx(dp: Dp): Int = (dp.value * density).roundToInt()

    @JvmName("dpToIntPx")
    fun Dp.toIntPx(): Int = this@Density.toIntPx(this)
}
