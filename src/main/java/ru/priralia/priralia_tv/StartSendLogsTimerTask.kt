/*
 * A timer task that, on each run, launches DataModule.sendLogs on the IO dispatcher without
 * waiting for it.
 */
package ru.priralia.priralia_tv

import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StartSendLogsTimerTask : TimerTask() {
    override fun run() {
        DataModule.launch(Dispatchers.IO) {
            DataModule.sendLogs()
        }
    }
}
