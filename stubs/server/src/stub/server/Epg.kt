// Stand-in for the operator's programme guide: each channel's schedule, generated for any day from
// its list of shows in data.json (days start at midnight UTC+3, as the app reads them).
package stub.server

import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal const val DAY_MS = 86_400_000L
private val ZONE = ZoneOffset.ofHours(3)

data class Programme(val id: Int, val channelId: Int, val name: String, val start: Long, val end: Long, val show: String)

internal fun dayStart(ms: Long): Long =
    Instant.ofEpochMilli(ms).atOffset(ZONE).toLocalDate().atStartOfDay(ZONE).toInstant().toEpochMilli()

internal fun StubServer.channel(id: Int) = channels.firstOrNull { it.int("id") == id }

/** Programmes of a channel that overlap [from, to). Ids: channel's position * 10^8 + start minute. */
fun StubServer.programmes(channelId: Int, from: Long, to: Long): List<Programme> {
    val list = shows[channelId]?.takeIf { it.isNotEmpty() } ?: return emptyList()
    val idx = channels.indexOfFirst { it.int("id") == channelId } + 1
    val out = mutableListOf<Programme>()
    var day = dayStart(from)
    while (day < to) {
        val next = day + DAY_MS
        var t = day
        var i = Math.floorMod(day / DAY_MS, list.size.toLong()).toInt()
        while (t < next) {
            val (name, minutes) = list[i++ % list.size]
            val end = minOf(t + minutes * 60_000L, next)
            if (end > from && t < to) {
                val id = idx * 100_000_000 + (t / 60_000 % 100_000_000).toInt()
                out += Programme(id, channelId, renamed[id] ?: name, t, end, name)
            }
            t = end
        }
        day = next
    }
    return out
}

fun StubServer.programme(pid: Int): Programme? {
    val ch = channels.getOrNull(pid / 100_000_000 - 1)?.int("id") ?: return null
    val start = (pid % 100_000_000) * 60_000L
    return programmes(ch, start, start + 1).firstOrNull { it.start == start }
}

/** Today's and tomorrow's programmes of the channel (server day). */
internal fun StubServer.dayProgramme(channelId: Int) = dayStart(clock()).let { programmes(channelId, it, it + 2 * DAY_MS) }

internal fun Programme.json() = buildJsonObject {
    put("id", id); put("name", name); put("timeStart", start); put("timeEnd", end)
}

internal fun StubServer.details(p: Programme): JsonObject {
    val s = data["shows"]!!.jsonObject[p.show]?.jsonObject ?: JsonObject(emptyMap())
    return buildJsonObject {
        put("name", p.name); put("timeStart", p.start); put("timeEnd", p.end)
        put("description", s.str("description") ?: ""); put("genre", s.str("genre") ?: "")
        put("country", s.str("country") ?: ""); put("year", s.int("year")); put("agelimit", s.int("agelimit"))
        put("season", s.str("season") ?: ""); put("episode", s.str("episode") ?: ""); put("subtitle", s.str("subtitle") ?: "")
        put("image", poster(p))
    }
}

internal fun poster(p: Programme) = "http://{{host}}/img/poster/${p.id}.png"
