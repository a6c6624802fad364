/*
 * Adds a fixed entry saying that playback has stopped to the shared DataModule log.
 */
package ru.priralia.priralia_tv.android_tv

import ru.priralia.priralia_tv.DataModule

internal suspend fun logStopMedia() {
    DataModule.addLog("Остановка воспроизведения")
}
