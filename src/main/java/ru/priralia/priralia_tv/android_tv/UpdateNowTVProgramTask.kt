/*
 * Wraps TVPlaybackActivityVLC.updateNowTVProgram as a TimerTask; each run calls it on whichever
 * thread runs the task.
 */
package ru.priralia.priralia_tv.android_tv

import java.util.TimerTask

class UpdateNowTVProgramTask(private val vlc: TVPlaybackActivityVLC) : TimerTask() {
    override fun run() {
        vlc.updateNowTVProgram()
    }
}
