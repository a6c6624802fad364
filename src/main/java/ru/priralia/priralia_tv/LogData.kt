/*
 * A serializable log record holding its time, message text and LogLevel.
 */
package ru.priralia.priralia_tv

import kotlinx.serialization.Serializable

@Serializable
data class LogData(
    val time: Long,
    val message: String,
    val level: LogLevel
)
