// Stand-in for androidx.ui.unit's Dp and Int.dp (not served): a length in density-independent pixels.
package androidx.ui.unit

data class Dp(val value: Float)

val Int.dp: Dp get() = Dp(toFloat())
