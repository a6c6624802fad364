package ru.priralia.priralia_tv

/**
 * Only logLevel and intervalMs are var, so they can change after creation.
 */
data class LogConfig(
    val logId: String,                      //уникальный идентификатор для лога
    val logUrl: String,                     //адрес сервера для записи лога
    var logLevel: Int,                      //уровень отбора сообщений в лог
    val requestMethod: String,              //вид реквеста
    var intervalMs: Long                    //максимальный интервал в мс между сбросом сообщений на сервер
)
