/*
 * A platform seek bar with two setters: one tints the progress track with a single colour, one
 * shows or hides the thumb.
 */
package ru.priralia.priralia_tv.android_tv

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet

class SeekBar(context: Context, attrs: AttributeSet?) : android.widget.SeekBar(context, attrs) {

    fun setProgressColor(color: Int) {
        progressTintList = ColorStateList.valueOf(color)
    }

    fun setDrawKnob(drawKnob: Boolean) {
        // mutate() keeps this alpha change from reaching other users of the thumb drawable's
        // shared state.
        thumb?.mutate()?.alpha = if (drawKnob) 255 else 0
    }
}
