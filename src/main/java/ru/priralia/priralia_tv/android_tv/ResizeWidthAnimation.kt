/*
 * Animates a view's layout width from the width it had when the animation was created to a target
 * width, updating the layout parameters and requesting layout on each frame.
 */
package ru.priralia.priralia_tv.android_tv

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

class ResizeWidthAnimation(private val mView: View, private val mWidth: Int) : Animation() {
    private val mStartWidth: Int

    init {
        mStartWidth = mView.layoutParams.width
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val layoutParams = mView.layoutParams
        // For example, with a start width of 100, a target of 300 and an interpolated time of 0.5,
        // the width becomes 100 + 100 = 200.
        layoutParams.width = mStartWidth + ((mWidth - mStartWidth) * interpolatedTime).toInt()
        mView.requestLayout()
    }

    override fun willChangeBounds(): Boolean {
        return true
    }

}
