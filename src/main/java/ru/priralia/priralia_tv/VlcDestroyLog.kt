/*
 * Logs a Russian message about VLC Player deinitialization through DataModule.addLog.
 */
package ru.priralia.priralia_tv

suspend fun logVlcDeinit() {
    DataModule.addLog("Деинициализация VLC Player.")
}
