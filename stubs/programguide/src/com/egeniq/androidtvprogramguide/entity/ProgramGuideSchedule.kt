// Stand-in for the program-guide library's ProgramGuideSchedule (not served): one programme of a channel line.
package com.egeniq.androidtvprogramguide.entity

import org.threeten.bp.Instant

class ProgramGuideSchedule<T>(
    val id: Long,
    val startsAt: Instant,
    val endsAt: Instant,
    val isClickable: Boolean,
    val displayTitle: String?,
    val isArchive: Boolean,
    val program: T?
) {
    // On now by the device's clock.
    val isCurrentProgram: Boolean
        get() = Instant.now().let { !it.isBefore(startsAt) && it.isBefore(endsAt) }

    companion object {
        fun <T> createScheduleWithProgram(
            id: Long,
            startsAt: Instant,
            endsAt: Instant,
            isClickable: Boolean,
            displayTitle: String?,
            isArchive: Boolean,
            program: T
        ): ProgramGuideSchedule<T> = ProgramGuideSchedule(id, startsAt, endsAt, isClickable, displayTitle, isArchive, program)
    }
}
