/*
 * Prefixes a player error message with a Russian ExoPlayer error label, then hands it to
 * DataModule.addLog.
 */
package ru.priralia.priralia_tv

suspend fun logExoPlayerError(msg: String) {
    DataModule.addLog("ExoPlayer ошибка: $msg")
}
