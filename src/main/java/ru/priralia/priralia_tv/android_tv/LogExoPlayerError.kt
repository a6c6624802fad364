package ru.priralia.priralia_tv.android_tv

import ru.priralia.priralia_tv.DataModule

/**
 * A null msg is logged as the text "null".
 */
private suspend fun logExoPlayerError(msg: String?) {
    DataModule.addLog("ExoPlayer ошибка: ${msg}")
}
