package ru.priralia.priralia_tv

import android.util.Log
import android.util.SparseArray
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext

object DataModule: CoroutineScope {

    enum class TVProgramItemType {
        THE_PAST,
        THE_FUTURE,
        REAL,
    }

    internal val TAG: String = "DataModule-PRIRALIA-tv"
    internal var isDebug: Boolean = BuildConfig.DEBUG
    private val job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    internal enum class LogLevel {
        I,
        E,
    }

    /**
     * Each entry holds a timestamp paired with a level and a message.
     */
    internal lateinit var localLog: MutableList<Pair<Long, Pair<LogLevel, String>>>

    private lateinit var syncDeltaTime: AtomicLong

    private lateinit var lastError: String

    internal class TVProgramInfo(
        val id: Int,
        val name: String,
        val timeStart: ZonedDateTime,
        val timeEnd: ZonedDateTime,
        val timeStartEpochMilli: Long,
        val timeEndEpochMilli: Long,
        val type: TVProgramItemType = TVProgramItemType.REAL,
    ) {
    }

    private lateinit var tvProgramsInChannelsChanged: MutableLiveData<Unit>
    /**
     * The three containers for a channel must stay in step: programs by id, id by start second,
     * and start seconds in ascending order.
     */
    internal class TVProgramsInChannel(
        var tvprograms: SparseArray<TVProgramInfo>?,
        var tvprogramsByStartTime: HashMap<Long, Int>?,
        var tvprogramsListStartTime: MutableList<Long>?,
        ) {
    }
    private lateinit var tvProgramsInChannels: ConcurrentHashMap<Int, TVProgramsInChannel>

    private var lastTVProgramMilli: Long = 0L

    internal suspend fun getTVProgram(
        do_all: Boolean = false,
        channels: List<Int> = listOf(),
        epochsMilli: Long = 0L
    ) {
        Log.i(TAG, "getTVProgram epochs: $epochsMilli")
        // Nothing runs unless one of the three request kinds is selected; all defaults together do
        // nothing.
        if (do_all || channels.isNotEmpty() || epochsMilli != 0L) {
            Log.i(TAG, "__start")
            var methodName: String
            var params: JSONObject = JSONObject()
            if (do_all) {
                val s: String = "Обновление телепрограммы по всем каналам."
                Log.i(TAG, s)
                addLog(s)
                methodName = "Samsung.Get_Day_Program_By_Channels"
                // A full reload drops every cached channel before the request, so on a failed call
                // the cache stays empty.
                tvProgramsInChannels.clear()
                // The time of this request is kept on the server clock by adding syncDeltaTime to
                // the local time.
                lastTVProgramMilli = Instant.now().toEpochMilli() + syncDeltaTime.get()
            } else if (channels.isNotEmpty()) {
                if (epochsMilli == 0L) {
                    var s = "Дельта обновление телепрограммы по телеканалам, кол-во: ${channels.size}"
                    Log.i(TAG, s)
                    addLog(s)
                    methodName = "Samsung.Get_Day_Program_By_Channels"
                    params.put("channels_ids", JSONArray())
                    for (id in channels) {
                        params.getJSONArray("channels_ids").put(id)
                    }
                } else {
                    val s: String = "Запрос телепрограммы для архива."
                    Log.i(TAG, s)
                    addLog("Запрос телепрограммы для архива: " +
                            "channel_id = ${channels[0].toString()};" +
                            "    timestamp = ${epochsMilli}"
                    )
                    methodName = "Samsung.Get_Programs_by_Channel_And_Timestamp"
                    // Only the first channel is sent for an archive request; any further ids in
                    // the list are ignored.
                    params.put("channel_id", channels[0])
                    params.put("timestamp", epochsMilli)
                }
            } else {
                val s: String = "Дельта обновление телепрограммы."
                Log.i(TAG, s)
                addLog(s)
                methodName = "Samsung.Get_Day_Program_By_Date_Last_Update"
                params.put("dateUpdate", epochsMilli)
                lastTVProgramMilli = Instant.now().toEpochMilli() + syncDeltaTime.get()
            }

            val answer: JSONObject? = rpcCall(methodName, params)
            answer?.let {
                try {
                    Log.i(TAG,"__parse TV program")
                    val chToDel = mutableListOf<Int>()
                    // An archive request covers one channel and returns a flat array under
                    // "program"; the other methods return an object keyed by channel id.
                    if (epochsMilli != 0L && channels.isNotEmpty()) {
                        chToDel.add(channels[0])
                    } else {
                        val keys_ = answer.getJSONObject("program").keys()
                        while (keys_.hasNext()) {
                            val item = keys_.next().toInt()
                            chToDel.add(item)
                        }
                    }
                    for (ch in chToDel) {
                        // A channel seen for the first time gets empty containers, so the later
                        // nullable accesses on it find non-null values.
                        if (!tvProgramsInChannels.containsKey(ch)) {
                            tvProgramsInChannels.put(ch, TVProgramsInChannel(
                                SparseArray<TVProgramInfo>(),
                                HashMap(),
                                mutableListOf(),
                            ))
                        }
                        // Both daily methods share the per-channel layout, so they read the array
                        // by the channel id as a string.
                        val ch_tv_programs = if (methodName == "Samsung.Get_Day_Program_By_Channels") {
                            answer.getJSONObject("program").getJSONArray(ch.toString())
                        } else if (methodName == "Samsung.Get_Day_Program_By_Date_Last_Update") {
                            answer.getJSONObject("program").getJSONArray(ch.toString())
                        } else {
                            answer.getJSONArray("program")
                        }
                        // An empty array for a channel removes nothing, but the index rebuild and
                        // insertDateItems still run.
                        if (ch_tv_programs.length() > 0) {
                            if (!tvProgramsInChannels[ch]?.tvprogramsListStartTime.isNullOrEmpty()) {
                                Log.i(TAG, "__remove old TV programs")
                                val findStart: Long =
                                    ch_tv_programs.getJSONObject(0).getLong("timeStart") / 1000L
                                val findEnd: Long = ch_tv_programs.getJSONObject(0).getLong("timeEnd") / 1000L
                                val countI =
                                    tvProgramsInChannels[ch]?.tvprogramsListStartTime?.count() ?: 0
                                // The cache's sorted start times are in epoch seconds, so the
                                // response's first item is divided by 1000 before lookup (e.g.
                                // 1700000000000 ms becomes 1700000000 s).
                                var findStartIndexInSorted: Int =
                                    findIndexByEpochs(ch, findStart)
                                // The end bound is taken one index before the item found for the
                                // first item's end, so that item itself stays out of the removal
                                // range.
                                var findEndIndexInSorted: Int =
                                    findIndexByEpochs(ch, findEnd) - 1
                                // If only the end falls inside the cache, the new interval reaches
                                // back past the first cached item, so removal starts from index 0.
                                if (findStartIndexInSorted < 0 && findEndIndexInSorted >= 0) {
                                    findStartIndexInSorted = 0
                                }
                                // If only the start falls inside the cache, the new interval runs
                                // past the last cached item, so removal runs to the last index.
                                if (findStartIndexInSorted >= 0 && findEndIndexInSorted < 0) {
                                    findEndIndexInSorted = countI - 1
                                }
                                // обе границы не найдены в кеше: берём края кеша, если новый интервал их перекрывает
                                if (findStartIndexInSorted < 0 && findEndIndexInSorted < 0) {
                                    if (findStart < (tvProgramsInChannels[ch]?.tvprogramsListStartTime?.get(
                                            0
                                        ) ?: 0L)
                                    ) {
                                        findStartIndexInSorted = 0
                                    }
                                    if (findEnd > (tvProgramsInChannels[ch]?.tvprogramsListStartTime?.get(
                                            countI - 1
                                        ) ?: 0L)
                                        ) {
                                        findEndIndexInSorted = countI - 1
                                    }
                                }
                                if (findStartIndexInSorted >= 0 && findEndIndexInSorted >= 0) {
                                    Log.i(TAG, "__remove items")
                                    if (findStartIndexInSorted <= findEndIndexInSorted) {
                                        // Removal walks from the highest index down, so each
                                        // removeAt leaves the indices still to visit unchanged.
                                        for (itemIndex in findEndIndexInSorted downTo findStartIndexInSorted) {
                                            val tvprogramsListStartTimeItem: Long? =
                                                tvProgramsInChannels[ch]?.tvprogramsListStartTime?.get(
                                                    itemIndex
                                                )
                                            // The start time maps to the program id, which is the
                                            // key in tvprograms; 0 is used when the map has no
                                            // entry.
                                            val tvprogramsByStartTimeItem: Int =
                                                tvProgramsInChannels[ch]?.tvprogramsByStartTime?.get(
                                                    tvprogramsListStartTimeItem
                                                ) ?: 0
                                            tvProgramsInChannels[ch]?.tvprograms?.remove(
                                                tvprogramsByStartTimeItem
                                            )
                                            tvProgramsInChannels[ch]?.tvprogramsByStartTime?.remove(
                                                tvprogramsListStartTimeItem
                                            )
                                            tvProgramsInChannels[ch]?.tvprogramsListStartTime?.removeAt(
                                                itemIndex
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        Log.i(TAG, "__add new TV programs")
                        // добавляем в кеш новую программу телепередач (по одной).
                        for (s in 0..ch_tv_programs.length() - 1) {
                            val i = ch_tv_programs.getJSONObject(s)
                            val i_id = i.optInt("id", -1)
                            // Items with a missing or non-positive id are skipped; optInt yields
                            // -1 for a missing id.
                            if (i_id > 0) {
                                val i_name = i.getString("name")
                                val i_timeStart = i.getLong("timeStart")
                                // Times arrive as epoch milliseconds and are placed in a fixed
                                // UTC+03 offset; only the wall-clock view depends on that offset,
                                // not the instant.
                                val i_timeStart_ztd = Instant.ofEpochMilli(i_timeStart).atZone(ZoneId.of("UTC+03"))
                                if (i_timeStart_ztd == null) {
                                    Log.i(TAG, "null timeStart: id = ${i_id}; " +
                                            "timeStart = ${i.getString("timeStart")}")
                                }
                                // Going through toEpochSecond drops any sub-second part, so the
                                // milli values are always whole seconds times 1000.
                                val i_timeStart_milli: Long = i_timeStart_ztd.toEpochSecond() * 1000
                                val i_timeEnd = i.getLong("timeEnd")
                                val i_timeEnd_ztd = Instant.ofEpochMilli(i_timeEnd).atZone(ZoneId.of("UTC+03"))
                                val i_timeEnd_milli = i_timeEnd_ztd.toEpochSecond() * 1000
                                // tvprograms is keyed by id, so a repeated id overwrites the
                                // earlier entry instead of adding a duplicate.
                                tvProgramsInChannels[ch]?.tvprograms?.put(i_id, TVProgramInfo(
                                    i_id,
                                    i_name,
                                    i_timeStart_ztd,
                                    i_timeEnd_ztd,
                                    i_timeStart_milli,
                                    i_timeEnd_milli,
                                    TVProgramItemType.REAL,
                                ))
                            }
                        }
                        // The start-time index is rebuilt from every cached program, not only the
                        // new ones, so it matches tvprograms after removal and insertion.
                        tvProgramsInChannels[ch]?.tvprograms?.let {
                            for (index in 0..it.size() - 1) {
                                val index_tv = it.keyAt(index)
                                val i_tv = it.valueAt(index)
                                // Two programs with the same start second share one key here; the
                                // one at the later SparseArray position wins.
                                tvProgramsInChannels[ch]?.tvprogramsByStartTime?.set(
                                    i_tv.timeStart.toEpochSecond(),
                                    index_tv,
                                )
                            }
                        }
                        // The sorted list is rebuilt from the map keys, giving ascending start
                        // seconds for findIndexByEpochs to search.
                        tvProgramsInChannels[ch]?.tvprogramsListStartTime = tvProgramsInChannels[ch]?.tvprogramsByStartTime?.keys?.sorted()?.toMutableList() ?: mutableListOf()
                        Log.i(TAG, "__call insertDateItems")
                        // insertDateItems runs after the index lists are rebuilt, so it sees the
                        // sorted start times including the new programs.
                        insertDateItems(ch)
                        // postValue is used because this runs on the IO dispatcher, not the main
                        // thread.
                        tvProgramsInChannelsChanged.postValue(Unit)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                    // lastError gets a user-facing message, while the exception text goes only to
                    // the log.
                    lastError = "Не удалось обновить телепрограмму."
                }
            }

            Log.i(TAG, "__end")
        }
    }


}
