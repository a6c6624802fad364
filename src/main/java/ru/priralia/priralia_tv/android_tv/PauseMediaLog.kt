/*
 * Appends a fixed playback-pause message to the shared DataModule log.
 */
package ru.priralia.priralia_tv.android_tv

import ru.priralia.priralia_tv.DataModule

suspend fun logPauseMedia() {
    DataModule.addLog("Пауза воспроизведения")
}
