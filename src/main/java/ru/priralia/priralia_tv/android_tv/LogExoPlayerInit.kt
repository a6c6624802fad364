package ru.priralia.priralia_tv.android_tv

import ru.priralia.priralia_tv.DataModule

/**
 * Logs one fixed line with no arguments.
 */
private suspend fun logExoPlayerInit() {
    DataModule.addLog("Инициализация ExoPlayer.")
}
