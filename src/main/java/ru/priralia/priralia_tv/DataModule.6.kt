package ru.priralia.priralia_tv

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId

// Periodic info refresh, channel list loading, program details and poster lookups,
// and archive program fetching.
object DataModule : CoroutineScope {

    private var gettingInfo: AtomicBoolean = AtomicBoolean(false)

    private var syncDeltaTime: AtomicLong = AtomicLong(0L)

    private var lastTVProgramMilli = 0L

    private var lastError: String? = null

    internal suspend fun getInfo() {
        // Re-entry guard: a call made while another refresh is running returns at once instead of
        // queuing. The flag is reset only at the end, so an exception thrown before then leaves
        // every later call returning early.
        if (!gettingInfo.compareAndSet(false, true))
            return
        // Device clock corrected by syncDeltaTime, then read in UTC+3, so the full-schedule hour
        // does not depend on the device time zone.
        val utc3Time =
            Instant.now().plusMillis(syncDeltaTime.get()).atZone(ZoneId.of("UTC+03"))
        // During hour 4 (04:00–04:59 UTC+3) every refresh asks for the whole program rather than
        // an update.
        val allProgramm = utc3Time.hour == 4
        var epgUpdated = false


        Log.i("__Q__", "__вызов RPC метода Ping")
        lastError = ""
        val jRoot: JSONObject? = rpcCall("Samsung.Ping", JSONObject())
        val jarr: JSONArray? = jRoot?.optJSONArray("refresh")
        if (jarr != null) {
            if (jarr.length() > 0)
                Log.i("__Q__", jarr.toString())
            for (jIdx in 0 until jarr.length())
                // Unknown refresh keys are ignored; a repeated "epg" key fetches the program
                // again.
                when (jarr.getString(jIdx)) {
                    "channels" -> getChannels()
                    "epg" -> {
                        getTVProgram(allProgramm, emptyList(), lastTVProgramMilli)
                        epgUpdated = true
                    }
                    "money" -> getFinanceInfo()
                }
        }

        // Makes sure the full program is loaded once per refresh in hour 4 even when the server
        // did not ask for "epg".
        if (allProgramm && !epgUpdated) {
            getTVProgram(true)
        }
        removeOutdatedProgramData()
        gettingInfo.set(false)
    }

    private suspend fun getChannels() {
        val jRoot: JSONObject? = rpcCall("Samsung.Get_Channels", JSONObject())
        // No response from the server leaves the current categories and channels unchanged.
        if (jRoot == null)
            return
        if (jRoot.has("categories")) {
            parseCategories(jRoot.optJSONArray("categories"))
        }
        if (jRoot.has("all") || jRoot.has("favourite")) {
            parseChannels(jRoot.optJSONArray("all"), jRoot.optJSONArray("favourite"))
        }
    }

    suspend fun getTVProgramDetailInfo(tvprogramId: Int): TVProgramDetailInfo {
        val params: JSONObject = JSONObject()
            .put("pid", tvprogramId)
        val res: JSONObject? = rpcCall("Samsung.Get_Program_Info", params)
        return parseProgramInfo(res)
    }

    suspend fun getTVProgramPoster(tvprogramId: Int): TVProgramPoster {
        val params: JSONObject = JSONObject()
            .put("pid", tvprogramId)
        val res: JSONObject? = rpcCall("Samsung.Get_Program_Poster", params)
        return parseProgramPoster(res)
    }

    suspend fun getTVProgramForArchive(channelId: Int, epochs: Long) {
        withContext(Dispatchers.IO) {
            tvProgramForArchive(channelId, epochs)
        }
    }


}
