/*
 * Holds one program's id, name and times, as zoned date-times and epoch milliseconds, plus its row
 * type.
 */
package ru.priralia.priralia_tv

import org.threeten.bp.ZonedDateTime

data class TVProgramInfo(
        val tvProgramId: Int,
        val programName: String,
        val timeStart: ZonedDateTime,
        val timeEnd: ZonedDateTime,
        val startEpochsMilli: Long,
        val endEpochsMilli: Long,
        val itemType: TVProgramItemType
)
