/*
 * Writes a fixed ExoPlayer initialization notice to the DataModule log, taking no arguments.
 */
package ru.priralia.priralia_tv.android_tv

import ru.priralia.priralia_tv.DataModule

internal suspend fun logExoInit() {
    DataModule.addLog("Инициализация ExoPlayer.")
}
