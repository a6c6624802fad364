/*
 * Logs an ExoPlayer debug message through DataModule.addLog; a null message appears as "null".
 */
package ru.priralia.priralia_tv.android_tv

import ru.priralia.priralia_tv.DataModule

internal suspend fun logExoDebug(msg: String?) {
    DataModule.addLog("ExoPlayer: ${msg}")
}
