package ru.priralia.priralia_tv

/**
 * Prefixes the message with "ExoPlayer: " so player entries stand apart in the log.
 */
suspend fun writeDebugLog(msg: String) {
    DataModule.addLog("ExoPlayer: $msg")
}
