package ru.priralia.priralia_tv

/**
 * A lower value means higher severity, the same 0 to 7 order as syslog severities.
 */
enum class LogLevel (val value: Int) {
    EMERGENCY   (0), //система неработоспособна
    ALERT       (1), //действие должно быть предпринято незамедлительно
    CRITICAL    (2), //критическое состояние
    ERR         (3), //ошибка
    WARNING     (4), //предупреждение
    NOTICE      (5), //обычное, но значимое событие
    INFO        (6), //информационное сообщение
    DEBUG       (7)  //отладочная информация
}
