/*
 * A timer task that refreshes the TV launcher's channel programs on Android O and later, then
 * launches live-recommendation loading on the IO dispatcher.
 */
package ru.priralia.priralia_tv

import android.content.Context
import android.os.Build

import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.priralia.priralia_tv.android_tv.TVLauncherUtils

class StartTvLauncherTimerTask(private val context: Context) : TimerTask() {
    override fun run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TVLauncherUtils.updateLauncherChannelPrograms(context)
        }
        // The recommendation fetch runs on every tick, whatever the API level.
        DataModule.launch(Dispatchers.IO) {
            DataModule.getLiveRecommendations(context)
        }
    }
}
