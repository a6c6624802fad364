/*
 * Puts available and total RAM, both labelled in gigabytes, into one line for DataModule.addLog.
 */
package ru.priralia.priralia_tv

suspend fun reportStatistics(availMemory: Double, totalMemory: Double) {
    DataModule.addLog("System memory info: available RAM: $availMemory Gb;    total RAM: $totalMemory Gb")
}
