package ru.priralia.priralia_tv

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.net.Inet4Address
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.threeten.bp.Instant

@SuppressLint("HardwareIds")
object DataModule : CoroutineScope {

    var profile_id: Int = 0
        internal set

    lateinit var TAG: String

    private lateinit var apiUrl: String
    private lateinit var mac: String
    private lateinit var rpcSessionId: String
    private lateinit var rpcRequestId: AtomicInteger
    private lateinit var lastError: String
    private lateinit var syncDeltaTime: AtomicLong
    private lateinit var httpClient: HttpClient

    init {


        rpcSessionId = ""
        rpcRequestId = AtomicInteger(0)
        lastError = ""
        syncDeltaTime = AtomicLong(0)
        profile_id = 0
        httpClient = HttpClient(CIO) {
            engine {
                pipelining = true
                maxConnectionsCount = 10
                endpoint.apply {
                    maxConnectionsPerRoute = 5
                    pipelineMaxSize = 20
                    keepAliveTime = 5000
                    connectTimeout = 5000
                    connectAttempts = 5
                }
            }

        }
    }


    private suspend fun rpcCall(methodName: String, params: JSONObject): JSONObject? {
        lastError = ""
        // Params longer than 100 characters are cut for the log line only; the full object is
        // still sent.
        val paramsStr = params.toString().let {
            if (it.length > 100)
                it.substring(0, 100) + "..."
            else it
        }
        addLog("Вызов метода RPC: $methodName; params = $paramsStr")
        val jreq = JSONObject()
        jreq.put("jsonrpc", "2.0")
        jreq.put("method", methodName)
        jreq.put("params", params)
        // Ids rise from 1 and are shared by all calls made through this object, so concurrent
        // calls never reuse an id.
        jreq.put("id", rpcRequestId.addAndGet(1))
        var res: JSONObject? = null
        try {
            // Captured before the request is sent, so the ping offset also takes in the round-trip
            // time; the value only matters when the method is Samsung.Ping.
            val currentDate = Instant.now().toEpochMilli() + syncDeltaTime.get()
            val response: HttpResponse = httpClient.post(apiUrl) {
                contentType(ContentType.Application.Json)

                // The session header is left off until a response has supplied a session id.
                if (rpcSessionId.isNotEmpty()) {
                    header("X-RPC-Auth-Session", rpcSessionId)
                }
                setBody(jreq.toString(1))
            }
            if (response.status == HttpStatusCode.OK) {

                val responseStr = response.bodyAsText()
                if (methodName == "Samsung.Get_Program_Info" || methodName == "Samsung.Get_Program_Poster") {
                    Log.i("__Q__", "__RPC response: $responseStr")
                }
                val jres = JSONObject(responseStr)
                val jresult = jres.optJSONObject("result") ?: return null
                // Session id and profile id fall back to their current values when the result
                // omits them, so a reply without them keeps the existing session.
                rpcSessionId = jresult.optString("session_id", rpcSessionId)
                profile_id = jresult.optInt("profile_id", profile_id)
                val code = jresult.optInt("code", 0)
                // A missing code reads as 0, so a result without an explicit 200 is treated as a
                // failure and yields null.
                if (code != 200) return null
                val commonPart = jresult.optJSONObject("common_part")
                if (commonPart != null) {
                    val serverTime = commonPart.optLong("time")
                    if (methodName == "Samsung.Ping") {
                        // Offset between the server clock and the local clock
                        syncDeltaTime.set(serverTime - currentDate)
                        withContext(Dispatchers.Main) {
                        }
                        Log.i("__Q__", "__delta sync time: ${syncDeltaTime.get()}")
                    }
                }
                // Ping returns the common part itself, which carries the server time, while every
                // other method returns the data object.
                res = if (methodName == "Samsung.Ping") {
                    jresult.optJSONObject("common_part")
                }
                else jresult.optJSONObject("data")
            }
        } catch (ex: Exception) {
            // Network, parse and timeout errors are only logged; the caller sees null, the same as
            // a non-200 status.
            Log.e(TAG, ex.toString())
        }
        return res
    }

    suspend fun rpcInit(context: Context) {
        lastError = ""

        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connMgr.activeNetwork
        val linkProperties = connMgr.getLinkProperties(activeNetwork)
        val networkCapabilities = connMgr.getNetworkCapabilities(activeNetwork)
        val isWifi = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        // Only the first IPv4 link address is reported; with no active network or no IPv4 address,
        // ip is null.
        val ip = linkProperties?.linkAddresses?.firstOrNull { it.address is Inet4Address }?.address?.hostAddress
        val model = Build.MANUFACTURER + " " + Build.MODEL
        val firmVersion = "Android_" + Build.VERSION.RELEASE + "_SDK_" + Build.VERSION.SDK_INT + "_INC_" + Build.VERSION.INCREMENTAL
        var firmDescr = if (context.resources.configuration.touchscreen == Configuration.TOUCHSCREEN_FINGER)
            "TOUCHSCREEN_ON" else "TOUCHSCREEN_OFF"
        if (isAndroidTV(context)) {
            firmDescr += "_LEANBACK"
        }
        val sw = "1.1.9"

        Log.i(
            "__Q__",
            "device_id: $mac; model: $model; inner_ip: $ip; wifi: $isWifi; firm_version: $firmVersion; firm_descr: $firmDescr; sw: $sw"
        )

        val params = JSONObject()
        params.put("device_id", mac)
        params.put("model", model)
        params.put("inner_ip", ip)
        params.put("wifi", isWifi)
        // The app version is prefixed here as well as being sent separately in sw.
        params.put("firm_version", "1.1.9_$firmVersion")
        params.put("firm_descr", firmDescr)
        params.put("sw", sw)

        val result = rpcCall("Samsung.Init", params)
        // Both a failed call and a reply with no settings give the same user-facing error, and
        // nothing later in init runs.
        if (result == null) {
            lastError = "Устройство не подключено к Ланте (ошибка 1)."
            return
        }

        if (!result.has("settings")) {
            lastError = "Устройство не подключено к Ланте (ошибка 1)."
            return
        }

        parseSettings(result.optJSONObject("settings"))

        addLog("device_id: $mac; model: $model; inner_ip: $ip; wifi: $isWifi; firm_version: $firmVersion; firm_descr: $firmDescr; sw: $sw")

        // The ping runs after Init so that its request carries the session id Init returned, and
        // it sets the clock offset used by later calls.
        rpcCall("Samsung.Ping", JSONObject())

        parseFinanceInfo(result)

        if (result.has("categories")) {
            parseCategories(result.optJSONArray("categories"))
        }

        // If the result has neither channel list, channel parsing is skipped entirely; if only one
        // is present, the other is passed as null.
        if (!result.has("all") && !result.has("favourite")) {
            return
        }

        parseChannels(result.optJSONArray("all"), result.optJSONArray("favourite"))
    }


}
