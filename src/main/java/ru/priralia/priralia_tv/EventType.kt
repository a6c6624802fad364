/*
 * Lists three event kinds, each with a lowercase string value.
 */
package ru.priralia.priralia_tv

enum class EventType(val value: String) {
    START("start"),
    STOP("stop"),
    UPDATE("update")
}
