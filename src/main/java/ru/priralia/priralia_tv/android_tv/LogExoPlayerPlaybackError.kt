/*
 * Logs a media3 PlaybackException through DataModule.addLog, putting its numeric errorCode and
 * message together in one entry.
 */
package ru.priralia.priralia_tv.android_tv

import androidx.media3.common.PlaybackException
import ru.priralia.priralia_tv.DataModule

internal suspend fun reportExoError(error: PlaybackException) {
    DataModule.addLog("ExoPlayer ошибка воспроизведения (тип = ${error.errorCode}): ${error.message}")
}
