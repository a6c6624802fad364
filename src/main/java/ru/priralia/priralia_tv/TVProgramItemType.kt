/*
 * Kinds of TVProgramItem rows: an actual program or a start-date entry.
 */
package ru.priralia.priralia_tv

enum class TVProgramItemType {
    REAL,
    START_DATE
}
