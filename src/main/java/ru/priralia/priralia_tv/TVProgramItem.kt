/*
 * Row of a program list; itemType separates real programs from start-date rows.
 */
package ru.priralia.priralia_tv

import org.threeten.bp.ZonedDateTime

data class TVProgramItem(val idChannel: Int, val idTVProgram: Int, val tvProgramName: String, val startTime: ZonedDateTime?, val endTime: ZonedDateTime?, val itemType: TVProgramItemType)
