package ru.priralia.priralia_tv

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.lifecycle.MutableLiveData
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parameters
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.threeten.bp.Instant
import ru.priralia.priralia_tv.android_tv.TVLauncherUtils

// This file holds part of the DataModule object: the coroutine helpers that load
// finance and live-recommendation data, collect and send logs, and find the program
// currently on air in a channel. Members declared in other parts that this code uses:
// private suspend fun rpcCall(methodName: String, params: JSONObject): JSONObject
// private suspend fun parseFinanceInfo(jsonFinanceInfo: JSONObject)
// private fun parseLiveRecommendations(jsonLiveRecommendations: JSONObject)
// fun isAndroidTV(context: Context): Boolean
object DataModule : CoroutineScope {


    internal val TAG = "DataModule"
    private var logs =  mutableListOf<LogData>()
    private val logMutex = Mutex()
    private var logConfig: LogConfig? = null
    private var httpClient = HttpClient()
    private var syncDeltaTime = AtomicLong(0)

    private var last_live_recommendations_request_epochs: Long = 0

    private var liveRecommendations = MutableLiveData<List<LiveRecommendations>>()
    private var live_recommendations = mutableListOf<LiveRecommendations>()

    private var tvProgramsInChannels = ConcurrentHashMap<Int, TVProgramsInChannel>()


    private suspend fun getFinanceInfo() {
        val data = rpcCall("Samsung.Get_Finance_Info", JSONObject())
        parseFinanceInfo(data)
    }

    suspend fun remindPassword() : String {
        val defaultMessage = "Не удалось получить пароль."

        val data = rpcCall("Samsung.Remind_Pass", JSONObject())
        try {
            return data?.optString("message", defaultMessage) ?: defaultMessage
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
        return defaultMessage
    }

    suspend fun getLiveRecommendations(context: Context? = null) {
        // Refresh at most once per 60 seconds of server time
        val epochs = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / 1000
        if (epochs <  last_live_recommendations_request_epochs + 60) {
            return
        }
       Log.i(TAG, "Обновление live-рекомендаций...")
        val data = rpcCall("Samsung.Get_Recommended_Live_Channels", JSONObject())
        parseLiveRecommendations(data)
        // The timestamp is taken after the call succeeds, so a failing rpcCall leaves the throttle
        // open for the next try.
        last_live_recommendations_request_epochs = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / 1000
        // A copy is posted so observers never see the list mutate under them; postValue allows
        // calls off the main thread.
        liveRecommendations.postValue(live_recommendations.toList())

        // Launcher channels need API 26; failures here are logged and do not undo the posted
        // recommendations.
        if (context != null && isAndroidTV(context) && Build.VERSION.SDK_INT >=26) {
            try {
                TVLauncherUtils.upsertLauncherChannel(context, live_recommendations)
            } catch (ex: Exception) {
                Log.e(TAG, "Не удалось обновить рекомендации на Home Screen.", ex)
            }
        }

    }


    suspend fun addLog(log: String, level: LogLevel  = LogLevel.DEBUG) {
        // No config or log level 0 means logging is off, and nothing is buffered.
        if (logConfig == null || logConfig!!.logLevel == 0) {
            return
        }
        logMutex.withLock {
            // The buffer is capped at 2000 entries; newer logs are dropped, not older ones.
            if (logs.size < 2000) {
                logs.add(LogData(Instant.now().toEpochMilli(), log, level))
            }
        }
    }

    internal suspend fun sendLogs() {
        val list =  mutableListOf<LogData>()
        // Swapping the buffer out under the lock lets addLog continue while the network send runs.
        logMutex.withLock {
            list.addAll(logs)
            logs.clear()
        }

        if (list.isEmpty()) {
            return
        }

        val config = logConfig
        // Without a config the collected logs are discarded, not put back.
        if (config == null) {
            list.clear()
            return
        }
        try {
            httpClient.submitForm(config.logUrl, parameters {
                append("logId", config.logId)
                append("logDump", Json.encodeToString(list))
            })
        } catch (ex: Exception) {
            Log.e(TAG, "Ошибка при отправке логов.", ex)
        }
        list.clear()
    }

    // Binary search over the channel's program start times for the one airing now
    fun findNowTVProgramIndex(channelId: Int ): Int {
        if (!tvProgramsInChannels.containsKey(channelId)) {
            return -1
        }

        // Current time in seconds, shifted by syncDeltaTime to server time, so it matches the
        // start-time list units.
        val dt = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / 1000
        val last_ind = (tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.size ?: 0) - 1
        var ind_min = 0
        var ind_max = last_ind
        // Assumes tvprogramsListStartTime is sorted ascending; an empty list gives last_ind -1 and
        // skips the loop.
        while (ind_min <= ind_max) {
            val ind = (ind_min + ind_max) / 2
            val dt_min = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(ind) ?: 0
            // The last start time has no successor, so its interval is open-ended up to
            // Long.MAX_VALUE.
            val dt_max = if (ind < last_ind) {  (tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(ind+1) ?: 0L ) } else Long.MAX_VALUE
            if (dt_min <= dt && dt < dt_max) {
                val program_index = tvProgramsInChannels[channelId]?.tvprogramsByStartTime?.get(dt_min) ?: 0
                val item_type = tvProgramsInChannels[channelId]?.tvprograms?.get(program_index)?.itemType
                // A START_DATE item at the found start time is a marker, not a program, so the
                // index steps back to the entry before it; at index 0 this yields -1.
                return if (item_type ==TVProgramItemType.START_DATE)  ind - 1 else ind
            } else if (dt < dt_min) {
                ind_max = ind-1;
            }
            else {
                ind_min = ind+1;
            }
        }
        return -1
    }

    fun findNowTVProgramId(channelId: Int): Int {
        val programIndex = findNowTVProgramIndex(channelId)
        if (programIndex >= 0) {
            val startTime = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(programIndex) ?: 0
            // Returns 0 when no program is on air, so 0 means none.
            return tvProgramsInChannels[channelId]?.tvprogramsByStartTime?.get(startTime) ?: 0
        }
        return 0;
    }

}
