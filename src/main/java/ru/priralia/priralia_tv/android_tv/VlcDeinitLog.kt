/*
 * Appends a fixed VLC deinitialization message to the shared DataModule log.
 */
package ru.priralia.priralia_tv.android_tv

import ru.priralia.priralia_tv.DataModule

suspend fun logVlcDeinit() {
    DataModule.addLog("Деинициализация VLC Player.")
}
