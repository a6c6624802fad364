/*
 * Runnable that refreshes the player activity: blocking check, right border, current program, then
 * statistics.
 */
package ru.priralia.priralia_tv

class OnCreateRunnable(private val activity: FullscreenPlayActivity) : Runnable {
    override fun run() {
        // Once the activity is finishing, none of the refreshes run.
        if (activity.isFinishing) return

        checkBlocking(activity)
        activity.checkMovableRightBorder()
        activity.updateCurrentTVProgram()
        activity.updateStatistics()
    }
}
