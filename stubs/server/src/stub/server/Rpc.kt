// Stand-in for the operator's JSON-RPC 2.0 API (the Samsung.* methods that DataModule calls).
package stub.server

import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private class RpcError(val code: Int, message: String) : Exception(message)

internal fun StubServer.rpc(sessionHeader: String?, body: String): JsonObject {
    /**
     * A body that parses but is not one JSON object, a batch array included, lands in this catch
     * and gets -32700 Parse error, where JSON-RPC 2.0 answers a batch call by call and other
     * non-objects with -32600 Invalid Request.
     */
    val req = try { Json.parseToJsonElement(body).jsonObject } catch (e: Exception) { return rpcError(JsonNull, -32700, "Parse error") }
    /**
     * A request with no id is a notification that JSON-RPC 2.0 leaves unanswered, but here it
     * still gets a full response with id null.
     */
    val id = req["id"] ?: JsonNull
    /**
     * The jsonrpc member is never checked, and a missing method becomes the empty name, so it gets
     * Method not found or the 401 result instead of the standard's -32600.
     */
    val method = req.str("method") ?: ""
    val params = req["params"] as? JsonObject ?: JsonObject(emptyMap())
    rpcCalls += StubServer.RpcCall(method, params, sessionHeader)
    var session = sessionHeader?.takeIf { sessions.containsKey(it) }
    val result = try {
        if (method == "Samsung.Init") {
            session = UUID.randomUUID().toString()
            sessions[session] = StubServer.Session(session, params, clock())
        } else if (session == null) throw RpcError(401, "Сессия не найдена")
        val data = rpcData(method, params) ?: return rpcError(id, -32601, "Method not found")
        buildJsonObject {
            put("code", 200); put("session_id", session); put("profile_id", profileId)
            putJsonObject("common_part") {
                put("time", clock())
                putJsonArray("refresh") {
                    if (method == "Samsung.Ping") generateSequence { refresh.poll() }.forEach { add(JsonPrimitive(it)) }
                }
            }
            put("data", data)
        }
    } catch (e: RpcError) {
        buildJsonObject { put("code", e.code); put("message", e.message) }
    }
    return buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("result", result) }
}

private fun rpcError(id: JsonElement, code: Int, message: String) = buildJsonObject {
    put("jsonrpc", "2.0"); put("id", id)
    putJsonObject("error") { put("code", code); put("message", message) }
}

private fun StubServer.rpcData(method: String, p: JsonObject): JsonObject? = when (method) {
    "Samsung.Init" -> buildJsonObject {
        putJsonObject("settings") {
            put("agePassword", agePassword)
            put("dateBlock", dateBlock())
            put("substitution", substitution)
            put("proxy_url", proxyUrl)
            put("archiveURLTemplate", URLEncoder.encode(data.str("archiveURLTemplate")!!.replace("{{host}}", host), "UTF-8"))
            put("log_level", logLevel)
        }
        finance(this@rpcData); channelLists(this@rpcData)
    }
    "Samsung.Ping" -> JsonObject(emptyMap())
    "Samsung.Get_Channels" -> buildJsonObject { channelLists(this@rpcData) }
    "Samsung.Get_Finance_Info" -> buildJsonObject { finance(this@rpcData) }
    "Samsung.Get_Day_Program_By_Channels" -> {
        val ids = (p["channels_ids"] as? JsonArray)?.map { it.jsonPrimitive.content.toInt() } ?: channels.map { it.int("id") }
        epg(ids)
    }
    "Samsung.Get_Day_Program_By_Date_Last_Update" -> {
        val since = p.lng("dateUpdate")
        val all = dayStart(since) < dayStart(clock())
        epg(channels.map { it.int("id") }.filter { all || (epgChanged[it] ?: 0) > since })
    }
    "Samsung.Get_Programs_by_Channel_And_Timestamp" -> {
        val ts = p.lng("timestamp").let { if (it < 100_000_000_000L) it * 1000 else it }
        // the programme day (06:00 to 06:00, UTC+3) that holds the timestamp
        val from = dayStart(ts - 6 * 3_600_000L) + 6 * 3_600_000L
        val list = programmes(p.int("channel_id"), from, from + DAY_MS)
        buildJsonObject { put("program", JsonArray(list.map { it.json() })) }
    }
    "Samsung.Get_Program_Info" -> buildJsonObject { put("program", details(programmeOf(p))) }
    "Samsung.Get_Program_Poster" -> buildJsonObject { put("poster", poster(programmeOf(p))) }
    "Samsung.Get_Recommended_Live_Channels" -> buildJsonObject {
        putJsonArray("recoms") {
            data["recommended"]!!.jsonArray.map { it.jsonPrimitive.content.toInt() }.filter { channel(it) != null }.forEach { ch ->
                val now = programmes(ch, clock(), clock() + 1).firstOrNull() ?: return@forEach
                add(buildJsonObject {
                    put("id", ch); put("tvp", now.json()); put("snap", "http://{{host}}/img/snap/$ch.png")
                })
            }
        }
    }
    "Samsung.Remind_Pass" -> {
        remindRequests++
        buildJsonObject { put("message", "Пароль отправлен на ${account().str("email")}") }
    }
    else -> null
}

private fun StubServer.programmeOf(p: JsonObject) =
    programme(p.int("pid")) ?: throw RpcError(404, "Телепередача не найдена")

private fun StubServer.account() = data["account"]!!.jsonObject

private fun StubServer.dateBlock() = dayStart(clock()) + dateBlockDays * DAY_MS

private fun StubServer.epg(ids: List<Int>) = buildJsonObject {
    putJsonObject("program") {
        ids.filter { channel(it) != null }.forEach { ch -> put(ch.toString(), JsonArray(dayProgramme(ch).map { it.json() })) }
    }
}

private fun JsonObjectBuilder.finance(s: StubServer) {
    put("dateBlock", s.dateBlock()); put("balance", s.balance); put("blocked", s.blocked); put("unpaid", s.unpaid)
    put("unpaidPrevMonth", s.unpaidPrevMonth); put("hasUnblockInCurMonth", s.hasUnblockInCurMonth)
}

private fun JsonObjectBuilder.channelLists(s: StubServer) {
    put("categories", s.data["categories"]!!)
    put("all", JsonArray(s.channels.map { c ->
        JsonObject(c.filterKeys { it != "shows" }.mapValues { (k, v) ->
            if (k == "hls_server" && s.port != 80) JsonPrimitive("${v.jsonPrimitive.content}:${s.port}") else v
        })
    }))
    putJsonArray("favourite") { s.favourites.forEach { add(buildJsonObject { put("id", it) }) } }
}
