/*
 * Prefixes a debug message with "ExoPlayer: " and passes it to DataModule.addLog.
 */
package ru.priralia.priralia_tv

suspend fun logExoPlayerDebug(msg: String) {
    DataModule.addLog("ExoPlayer: $msg")
}
