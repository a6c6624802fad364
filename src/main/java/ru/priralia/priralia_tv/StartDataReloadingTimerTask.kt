/*
 * A timer task that, on each run, launches DataModule.getInfo on the IO dispatcher without waiting
 * for it.
 */
package ru.priralia.priralia_tv

import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StartDataReloadingTimerTask : TimerTask() {
    override fun run() {
        DataModule.launch(Dispatchers.IO) {
            DataModule.getInfo()
        }
    }
}
