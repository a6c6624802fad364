/*
 * Appends a fixed ExoPlayer deinitialization message to the shared DataModule log.
 */
package ru.priralia.priralia_tv.android_tv

import ru.priralia.priralia_tv.DataModule

suspend fun logExoDeinit() {
    DataModule.addLog("Деинициализация ExoPlayer.")
}
