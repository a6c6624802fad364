/*
 * Groups one channel's programs, a start-time-to-int map and a mutable list of start times.
 */
package ru.priralia.priralia_tv

import android.util.SparseArray
import java.util.HashMap

data class TVProgramsInChannel(
    val tvprograms: SparseArray<TVProgramInfo>,
    val tvprogramsByStartTime: HashMap<Long, Int>,
    var tvprogramsListStartTime: MutableList<Long>
)
