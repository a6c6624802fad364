/*
 * Writes the device's available and total RAM, in gigabytes, as one entry in the shared DataModule
 * log.
 */
package ru.priralia.priralia_tv.android_tv

import ru.priralia.priralia_tv.DataModule

internal suspend fun logMemoryInfo(availMemory: Double, totalMemory: Double) {
    DataModule.addLog("__Q__  System memory info: available RAM: $availMemory Gb;    total RAM: $totalMemory Gb")
}
