package ru.priralia.priralia_tv.android_tv

import kotlin.jvm.internal.Ref
import ru.priralia.priralia_tv.DataModule

/**
 * The shift is written into the shared Ref, so the caller sees the moved start after this returns.
 */
private suspend fun shiftEpgEpoch(epochs: Ref.LongRef) {
    // Step the archive start back by 36000 seconds (ten hours)
    epochs.element -= 36000

    // Read at call time, so the fetch is for whichever channel is current then.
    val channelId = DataModule.channelId

    // The fetch uses the shifted value, so it must stay after the subtraction.
    DataModule.getTVProgramForArchive(channelId, epochs.element)
}

/**
 * The Ref is created here, so the shift stays inside this call and the caller's own Long is
 * unchanged.
 */
suspend fun DataModule.loadArchiveEpg(epochs: Long) = shiftEpgEpoch(Ref.LongRef().apply { element = epochs })
