// Stand-in for the operator's HLS streaming and DVR servers: live playlists (a sliding window from
// the clock) and archive playlists over a loop of short MPEG-TS segments from media/.
package stub.server

import kotlinx.serialization.json.JsonObject

private const val SEG_MS = 2000L
private const val WINDOW = 5
private const val LOOP = 3 // media/seg0.ts .. seg2.ts
private const val M3U8 = "application/vnd.apple.mpegurl"

private val LIVE = Regex("/streams/media/([^/]+)/index\\.m3u8")
private val DVR_LIVE = Regex("/dvr/([^/]+)/index\\.m3u8")
private val ARCHIVE = Regex("/dvr/([^/]+)/index-(\\d+)-(\\d+|now)\\.m3u8")
private val SEGMENT = Regex("/(streams/media|dvr)/([^/]+)/s(\\d+)\\.ts")

/** Content type and body for an HLS path, or null when it is not served. */
internal fun StubServer.hls(path: String): Pair<String, ByteArray>? {
    val now = clock()
    SEGMENT.matchEntire(path)?.let { m ->
        stream(m.groupValues[1], m.groupValues[2]) ?: return null
        return "video/mp2t" to file("seg${m.groupValues[3].toLong() % LOOP}.ts")
    }
    LIVE.matchEntire(path)?.let { m -> stream("streams/media", m.groupValues[1]) ?: return null; return live(now) }
    DVR_LIVE.matchEntire(path)?.let { m -> stream("dvr", m.groupValues[1]) ?: return null; return live(now) }
    ARCHIVE.matchEntire(path)?.let { m ->
        stream("dvr", m.groupValues[1]) ?: return null
        val start = m.groupValues[2].toLong() * 1000
        val end = m.groupValues[3].toLongOrNull()?.let { start + it * 1000 } ?: Long.MAX_VALUE
        if (start >= now || start < now - data.int("archive_days") * DAY_MS) return null
        val finished = end <= now
        return M3U8 to playlist(start / SEG_MS, minOf(end, now) / SEG_MS, if (finished) "VOD" else "EVENT", finished)
    }
    return null
}

/** The channel behind a stream name (its address, or its DVR name under dvr/), unless it is offline. */
private fun StubServer.stream(kind: String, name: String): JsonObject? =
    channels.firstOrNull { (if (kind == "dvr") it.str("dvr_stream_name") else it.str("address")) == name }
        ?.takeIf { it.int("id") !in offline }

private fun live(now: Long): Pair<String, ByteArray> {
    val last = now / SEG_MS
    return M3U8 to playlist(last - WINDOW, last, null, false)
}

/** Segments [first, end) by absolute number; the loop restarts after a discontinuity. */
private fun playlist(first: Long, end: Long, type: String?, endList: Boolean): ByteArray = buildString {
    append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${SEG_MS / 1000}\n")
    if (type != null) append("#EXT-X-PLAYLIST-TYPE:$type\n")
    append("#EXT-X-MEDIA-SEQUENCE:$first\n#EXT-X-DISCONTINUITY-SEQUENCE:${first / LOOP}\n")
    for (n in first until end) {
        if (n > first && n % LOOP == 0L) append("#EXT-X-DISCONTINUITY\n")
        append("#EXTINF:${SEG_MS / 1000}.000,\ns$n.ts\n")
    }
    if (endList) append("#EXT-X-ENDLIST\n")
}.toByteArray()
