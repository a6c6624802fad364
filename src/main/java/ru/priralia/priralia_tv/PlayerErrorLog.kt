/*
 * Records a playback failure as two log entries: the error code and message first, then the memory
 * figures.
 */
package ru.priralia.priralia_tv

import androidx.media3.common.PlaybackException

suspend fun reportPlayerError(error: PlaybackException, availMemory: Double, totalMemory: Double) {
    // Kotlin string concatenation turns a null error message into the text "null".
    DataModule.addLog("ExoPlayer ошибка воспроизведения (тип = ${error.errorCode}): " + error.message)
    DataModule.addLog("ExoPlayer Available RAM: $availMemory    Total RAM: $totalMemory")
}
