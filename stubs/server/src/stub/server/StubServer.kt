// Stand-in for the operator's IPTV server that the app's DataModule talks to: settings document,
// JSON-RPC API, statistics and log receivers, HLS live/archive streams and images. Answers are
// computed from data.json, the request and the clock.
package stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class StubServer(val dir: File = File(System.getProperty("stub.server.dir") ?: "stubs/server")) {
    data class Session(val id: String, val params: JsonObject, val createdMs: Long)
    data class RpcCall(val method: String, val params: JsonObject, val session: String?)
    data class StatEvent(val fields: Map<String, String>, val receivedMs: Long) {
        val profileId get() = fields["profile_id"]?.toIntOrNull()
        val channelId get() = fields["channel_id"]?.toIntOrNull()
        val eventType get() = fields["event_type"]
        val eventTime get() = fields["event_time"]?.toLongOrNull()
    }
    data class LogForm(val logId: String?, val logDump: String?, val method: String)

    internal val data: JsonObject = Json.parseToJsonElement(File(dir, "data.json").readText()).jsonObject
    internal val channels: List<JsonObject> = data["channels"]!!.jsonArray.map { it.jsonObject }
    private val media = ConcurrentHashMap<String, ByteArray>()

    /** Server clock (epoch ms); a test may replace it. */
    var clock: () -> Long = System::currentTimeMillis
    /** Every request answers 503 while set; stop() closes the port instead. */
    @Volatile var down = false
    @Volatile var settingsAvailable = true
    var hostName = "iptv.example"
    var port = 0
        private set
    val sessions = ConcurrentHashMap<String, Session>()
    val rpcCalls = CopyOnWriteArrayList<RpcCall>()
    val statistics = CopyOnWriteArrayList<StatEvent>()
    val logs = CopyOnWriteArrayList<LogForm>()
    /** Items ("channels", "epg", "money") handed out by the next Ping. */
    val refresh = ConcurrentLinkedQueue<String>()
    /** Channels whose streams (live and archive) are not served. */
    val offline: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    var remindRequests = 0

    private val account = data["account"]!!.jsonObject
    var profileId = account.int("profile_id")
    var balance = account.dbl("balance")
    var blocked = account.bool("blocked")
    var unpaid = account.bool("unpaid")
    var unpaidPrevMonth = account.bool("unpaidPrevMonth")
    var hasUnblockInCurMonth = account.bool("hasUnblockInCurMonth")
    /** The block date, in days from the start of the server's current day. */
    var dateBlockDays = account.int("dateBlockDays")
    var agePassword = data.str("agePassword")!!
    var logLevel = data.int("log_level")
    var substitution = data.str("substitution") ?: ""
    var proxyUrl = data.str("proxy_url") ?: ""
    /** The statistics interval (s) that the settings name; a test may shorten it before the start. */
    var statsIntervalSeconds = data["settings"]!!.jsonObject["stats"]!!.jsonObject.int("updateIntervalSeconds")
    val favourites: MutableList<Int> = CopyOnWriteArrayList(account["favourite"]!!.jsonArray.map { it.jsonPrimitive.content.toInt() })

    /** Per channel: the day's list of (show name, minutes), repeated from midnight UTC+3. */
    val shows = ConcurrentHashMap<Int, List<Pair<String, Int>>>().apply {
        channels.forEach { c -> put(c.int("id"), c["shows"]!!.jsonArray.map { s -> s.jsonArray.let { it[0].jsonPrimitive.content to it[1].jsonPrimitive.content.toInt() } }) }
    }
    /** Programme id -> name that replaces the scheduled one. */
    val renamed = ConcurrentHashMap<Int, String>()
    /** Channel id -> server time of its last programme change (for Get_Day_Program_By_Date_Last_Update). */
    val epgChanged = ConcurrentHashMap<Int, Long>()

    private var server: HttpServer? = null

    val host get() = if (port == 80) hostName else "$hostName:$port"

    fun markBlocked() { blocked = true }
    fun markShortOfMoney() { balance = -100.0; dateBlockDays = -1 }

    fun setShows(channelId: Int, list: List<Pair<String, Int>>) {
        shows[channelId] = list
        epgChanged[channelId] = clock()
    }

    /** Renames the programme on air at [atMs]; returns its id. */
    fun renameProgramme(channelId: Int, name: String, atMs: Long = clock()): Int {
        val p = programmes(channelId, atMs, atMs + 1).first()
        renamed[p.id] = name
        epgChanged[channelId] = clock()
        return p.id
    }

    fun start(port: Int = 80): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { e.printStackTrace(); send(ex, 500, "text/plain", e.toString()) } finally { ex.close() }
        }
        s.start()
        this.port = s.address.port
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (down) return send(ex, 503, "text/plain", "down")
        when {
            path == "/settings.json" ->
                if (settingsAvailable) sendJson(ex, settings()) else send(ex, 404, "text/plain", "no settings")
            path == "/rpc" -> sendJson(ex, rpc(ex.requestHeaders.getFirst("X-RPC-Auth-Session"), ex.requestBody.readBytes().decodeToString()))
            path.startsWith("/stats") -> {
                statistics += StatEvent(params(ex), clock())
                send(ex, 200, "text/plain", "OK")
            }
            path == "/log" -> {
                val p = params(ex)
                logs += LogForm(p["logId"], p["logDump"], ex.requestMethod)
                send(ex, 200, "text/plain", "OK")
            }
            path.startsWith("/img/") -> {
                val kind = path.split("/")[2]
                if (kind in setOf("logo", "poster", "snap")) send(ex, 200, "image/png", file("$kind.png"))
                else send(ex, 404, "text/plain", "no image")
            }
            else -> hls(path)?.let { (type, body) -> send(ex, 200, type, body) } ?: send(ex, 404, "text/plain", "not found")
        }
    }

    private fun settings() = data["settings"]!!.jsonObject.let { s ->
        JsonObject(s + ("stats" to JsonObject(s["stats"]!!.jsonObject + ("updateIntervalSeconds" to JsonPrimitive(statsIntervalSeconds)))))
    }

    internal fun file(name: String): ByteArray = media.getOrPut(name) { File(dir, "media/$name").readBytes() }

    /** Query string merged with a form or JSON body. */
    private fun params(ex: HttpExchange): Map<String, String> {
        val body = ex.requestBody.readBytes().decodeToString().trim()
        val out = form(ex.requestURI.rawQuery ?: "")
        if (body.startsWith("{")) Json.parseToJsonElement(body).jsonObject.forEach { (k, v) -> out[k] = if (v is JsonPrimitive) v.content else v.toString() }
        else out += form(body)
        return out
    }

    private fun form(s: String) = s.split("&").filter { it.isNotEmpty() }.associateTo(HashMap()) {
        val i = it.indexOf('=')
        val dec = { x: String -> URLDecoder.decode(x, "UTF-8") }
        if (i < 0) dec(it) to "" else dec(it.substring(0, i)) to dec(it.substring(i + 1))
    }

    private fun sendJson(ex: HttpExchange, json: JsonElement) =
        send(ex, 200, "application/json; charset=utf-8", json.toString().replace("{{host}}", host).toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: String) = send(ex, code, type, body.toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
        if (ex.requestMethod != "HEAD") ex.responseBody.write(body)
    }
}

internal fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.content
internal fun JsonObject.int(k: String) = str(k)?.toDoubleOrNull()?.toInt() ?: 0
internal fun JsonObject.lng(k: String) = str(k)?.toDoubleOrNull()?.toLong() ?: 0L
internal fun JsonObject.dbl(k: String) = str(k)?.toDoubleOrNull() ?: 0.0
internal fun JsonObject.bool(k: String) = str(k) == "true"

/** Serves until killed: `main [port]` (default 80), data dir from -Dstub.server.dir (default stubs/server). */
fun main(args: Array<String>) {
    val s = StubServer().start(args.firstOrNull()?.toInt() ?: 80)
    println("stub server on 127.0.0.1:${s.port} as ${s.host}")
    Thread.currentThread().join()
}
