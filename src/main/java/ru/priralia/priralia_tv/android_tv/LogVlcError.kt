/*
 * Logs VLC error text through DataModule.addLog, accepting any CharSequence as the message.
 */
package ru.priralia.priralia_tv.android_tv

import ru.priralia.priralia_tv.DataModule

internal suspend fun logVlcError(msg: CharSequence) {
    DataModule.addLog("Ошибка VLC: ${msg}")
}
