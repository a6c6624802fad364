package ru.priralia.priralia_tv

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

internal object DataModule : CoroutineScope {

    //Logic constants
    const val ID_ALL_PUBLIC_CHANNELS = 100000
    const val ID_FAVORITE_CHANNELS = 100001

    private lateinit var syncDeltaTime: AtomicLong

    //Dynamic constants
    private lateinit var channelsInfo: ConcurrentHashMap<Int, ChannelInfo>
    private lateinit var channelsInCategories: ConcurrentHashMap<Int, MutableList<Int>>
    private lateinit var tvProgramsInChannels: ConcurrentHashMap<Int, TVProgramsInChannel>
    internal lateinit var substitutions: ConcurrentHashMap<Int, String>

    private lateinit var hlsServerTemplate: String

    private lateinit var archiveURLTemplate: String

    //Variables (global state)
    internal lateinit var forcedProxyUrl: String
    internal var forcedProxy = false

    //Fragment State
    private var channelId = 0
    private var tvprogramId = 0

    fun findIndexByEpochs(channelId: Int, epochs: Long): Int {
        if (!tvProgramsInChannels.containsKey(channelId))
            return -1
        if (tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.isEmpty() == true)
            return -1
        var startIndex = 0
        var endIndex = (tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.size ?: 0) - 1
        val startEpochs = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(0) ?: 0L
        val endEpochs = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(endIndex) ?: 0L
        // Epochs outside the first..last start range return -1 without searching, so a time after
        // the last start is never mapped to the last program.
        if (epochs in startEpochs..endEpochs) {
            //binary search for the first start time not earlier than epochs
            while (startIndex <= endIndex) {
                val midIndex = (startIndex + endIndex) / 2
                val beforeEpochs =
                    (if (midIndex > 0) tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(
                        midIndex - 1
                    ) else null)
                        ?: 0L;
                val epochsStart = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(
                    midIndex
                ) ?: 0L;
                // Match when epochs lies in (previous start, this start]; index 0 uses 0 as its
                // previous start. Example: starts [100, 200, 300] and epochs 150 gives 1, epochs
                // 100 gives 0. The list must be sorted ascending for this to hold.
                if ((beforeEpochs < epochs) && (epochs <= epochsStart)) {
                    return midIndex;
                }
                if (epochs < epochsStart) {
                    endIndex = midIndex - 1
                } else {
                    startIndex = midIndex + 1
                }
            }
        }
        return -1
    }

    private fun urlFromProxy(channelInfo: ChannelInfo, urlProxy: String) =
        "$urlProxy${channelInfo.vsAddress}:${channelInfo.port}"

    private fun urlFromHls(channelInfo: ChannelInfo) =
        hlsServerTemplate
            .replace("{{hls_server}}", channelInfo.hlsServer)
            .replace("{{ip_channel}}", channelInfo.vsAddress)

    fun getVideoStreamUrl(isVLC: Boolean = false): String {
        // Stays empty if the channel is unknown, or if an archive program id is set but not found
        // for the channel.
        var url = ""
        //get channel
        val channelInfo = channelsInfo[channelId]
        if (channelInfo != null) {
            //if channel have substitution then use it
            if ((substitutions.containsKey(channelId)) && (tvprogramId <= 0)) {
                url = substitutions[channelId] ?: ""
            } else {
                val dvrStreamName = channelInfo.dvrStreamName
                if (dvrStreamName.isNotEmpty()) {
                    //if dvr exist then build archive url
                    if (tvprogramId > 0) {
                        //get program info
                        val tvProgramInfo =
                            tvProgramsInChannels[channelId]?.tvprograms?.get(tvprogramId)
                        if (tvProgramInfo != null) {
                            // Live-or-archive test uses device time shifted by syncDeltaTime, so a
                            // program still running by server time gets duration "now" for non-VLC
                            // players, while VLC always gets the full length in seconds. Template
                            // times are in seconds, hence the division of millisecond fields by
                            // 1000.
                            if (Instant.now().toEpochMilli() + syncDeltaTime.get() < tvProgramInfo.endEpochsMilli) {
                                //now is broadcasting
                                url = archiveURLTemplate
                                    .replace("{{stream_name}}", dvrStreamName)
                                    .replace(
                                        "{{start_time}}",
                                        (tvProgramInfo.startEpochsMilli / 1000).toString()
                                    )
                                    .replace(
                                        "{{duration}}",
                                        if (isVLC)
                                            ((tvProgramInfo.endEpochsMilli - tvProgramInfo.startEpochsMilli) / 1000).toString()
                                        else
                                            "now"
                                    )
                            } else {
                                //now program is dvr
                                url = archiveURLTemplate
                                    .replace("{{stream_name}}", dvrStreamName)
                                    .replace(
                                        "{{start_time}}",
                                        (tvProgramInfo.startEpochsMilli / 1000).toString()
                                    )
                                    .replace(
                                        "{{duration}}",
                                        ((tvProgramInfo.endEpochsMilli - tvProgramInfo.startEpochsMilli) / 1000).toString()
                                    )
                            }
                        }
                    } else {
                        //build live stream url
                        url = if (forcedProxy)
                            urlFromProxy(channelInfo, forcedProxyUrl)
                        else
                            urlFromHls(channelInfo)
                    }
                } else {
                    //build live stream url
                    url = if (forcedProxy)
                        urlFromProxy(channelInfo, forcedProxyUrl)
                    else
                        urlFromHls(channelInfo)
                }
            }
        }
        Log.i("__Q__", "getVideoStreamUrl: $url")
        // The URL is also passed to getVideoStreamUrlBlock in the background; the caller gets the
        // same string immediately without waiting for that work.
        launch {
            getVideoStreamUrlBlock(url)
        }
        return url
    }

    private fun insertDateItems(channelId: Int) {
        //current time in seconds
        val nowEpoch = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / 1000
        val epochsIndexEnd =
            (tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.size ?: 0) - 1
        //Remove previous date items and programs older than a week
        for (i in epochsIndexEnd downTo 0) {
            val epochsKey =
                tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(i) ?: 0L
            val idStart = (tvProgramsInChannels[channelId]?.tvprogramsByStartTime)?.get(epochsKey) ?: 0
            val itemType = tvProgramsInChannels[channelId]?.tvprograms?.get(idStart)?.itemType
            // Walked from the end so removeAt(i) does not shift indexes still to be visited. Old
            // date items are dropped on every call so that rebuilding them below never duplicates
            // a marker; programs starting a week or more before now are pruned too, and a start of
            // 0 is never treated as old.
            if (itemType == TVProgramItemType.START_DATE || (epochsKey > 0) && (epochsKey + 7 * 24 * 3600 <= nowEpoch)) {
                tvProgramsInChannels[channelId]?.tvprograms?.remove(idStart)
                tvProgramsInChannels[channelId]?.tvprogramsByStartTime?.remove(epochsKey)
                tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.removeAt(i)
            }
        }

        //Add date items at day boundaries

        var counter = channelId * 10000 + 1

        val epochsIndexEnd2 =
            (tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.size ?: 0) - 1
        // Walked from the end because add(i, ...) inserts before index i and would otherwise shift
        // pairs not yet compared.
        for (i in epochsIndexEnd2 downTo 1) {
            val epochsStart1 = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(i - 1)
            val startId1 =
                (tvProgramsInChannels[channelId]?.tvprogramsByStartTime)?.get(epochsStart1) ?: 0
            val program1day =
                tvProgramsInChannels[channelId]?.tvprograms?.get(startId1)?.timeStart?.dayOfMonth
                    ?: 0
            val epochsStart2 = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(i)
            val startId2 =
                (tvProgramsInChannels[channelId]?.tvprogramsByStartTime)?.get(epochsStart2) ?: 0
            val program2day =
                tvProgramsInChannels[channelId]?.tvprograms?.get(startId2)?.timeStart?.dayOfMonth
                    ?: 0

            // Only the day of month is compared, so two programs exactly one month apart on the
            // same day would not get a marker between them.
            if (program1day != program2day) {
                val month =
                    tvProgramsInChannels[channelId]?.tvprograms?.get(startId2)?.timeStart?.monthValue
                        ?: 1
                val year =
                    tvProgramsInChannels[channelId]?.tvprograms?.get(startId2)?.timeStart?.year
                        ?: 2000
                // The marker sits one second before local midnight in UTC+03, which places it just
                // ahead of the first program of the new day in start-time order. Example: 5 March
                // 00:00 +03 becomes 4 March 23:59:59 +03.
                val date = ZonedDateTime.of(year, month, program2day, 0, 0, 0, 0, ZoneId.of("UTC+03"))
                    .minusSeconds(1)
                val epochStart = date.toEpochSecond()
                val title = "$program2day ${getMonthName(month)}"
                tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.add(i, epochStart)
                tvProgramsInChannels[channelId]?.tvprogramsByStartTime?.put(
                    epochStart,
                    counter
                )
                tvProgramsInChannels[channelId]?.tvprograms?.put(
                    counter, TVProgramInfo(
                        counter,
                        title,
                        date,
                        date.plusSeconds(1), date.toEpochSecond() * 1000, date.plusSeconds(1).toEpochSecond() * 1000, TVProgramItemType.START_DATE
                    )
                )
                counter++
            }
        }

        //Add date item at the beginning
        if (epochsIndexEnd2 >= 0) {
            val nowEpoch1 = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / 1000
            var epochsStart7 = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(0) ?: 0L

            // A leading marker is added only when the earliest remaining start is more than a week
            // old; the pruning above removes starts at or beyond a week, so this branch runs only
            // for a start just inside the boundary.
            if ((epochsStart7 + 7 * 24 * 3600 < nowEpoch1)) {
                var startId7 =
                    (tvProgramsInChannels[channelId]?.tvprogramsByStartTime)?.get(epochsStart7) ?: 0
                val day =
                    tvProgramsInChannels[channelId]?.tvprograms?.get(startId7)?.timeStart?.dayOfMonth
                        ?: 1
                val month =
                    tvProgramsInChannels[channelId]?.tvprograms?.get(startId7)?.timeStart?.monthValue
                        ?: 1
                val year =
                    tvProgramsInChannels[channelId]?.tvprograms?.get(startId7)?.timeStart?.year
                        ?: 2000
                val date =
                    ZonedDateTime.of(year, month, day, 0, 0, 0, 0, ZoneId.of("UTC+03")).minusSeconds(1)
                val epochStart = date.toEpochSecond()
                val title = "$day ${getMonthName(month)}"
                tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.add(0, epochStart)
                tvProgramsInChannels[channelId]?.tvprogramsByStartTime?.put(
                    epochStart,
                    counter
                )
                tvProgramsInChannels[channelId]?.tvprograms?.put(
                    counter, TVProgramInfo(
                        counter,
                        title,
                        date,
                        date.plusSeconds(1), date.toEpochSecond() * 1000, date.plusSeconds(1).toEpochSecond() * 1000, TVProgramItemType.START_DATE
                    )
                )
            }
        }
    }

    /**
     * A channel counts as archived only when it has a non-empty DVR stream name; unknown channels
     * are not archived.
     */
    fun isChannelArchived(channelId: Int) =
        (channelsInfo[channelId]?.dvrStreamName?.length ?: 0) > 0

    /**
     * Favorites win over every other category; otherwise the first other category containing the
     * channel is used, in the map's key iteration order, falling back to all public channels.
     */
    fun findSuitableCategory(channelId: Int) =
        if (channelsInCategories[ID_FAVORITE_CHANNELS]?.contains(channelId) == true) {
            ID_FAVORITE_CHANNELS
        } else {
            var categoryFound = ID_ALL_PUBLIC_CHANNELS
            for (categoryId in channelsInCategories.keys) {
                if (categoryId == ID_ALL_PUBLIC_CHANNELS) continue
                if (channelsInCategories[categoryId]?.contains(channelId) == true) {
                    categoryFound = categoryId
                    break
                }
            }
            categoryFound
        }

    /**
     * After removeAt, an index recorded after the current one has shifted by one, so the insert
     * position assumes chIdPrev sits before chId.
     */
    fun moveFavoriteUp(chId: Int, chIdPrev: Int) {
        channelsInCategories[DataModule.ID_FAVORITE_CHANNELS]?.let {
            val currentPosition = it.indexOf(chId)
            val previousPosition = it.indexOf(chIdPrev)
            if ((currentPosition >= 0)&&(previousPosition>=0)) {
                it.removeAt(currentPosition)
                it.add(previousPosition, chId)
            }
        }
    }

    /**
     * nextPosition was taken before removal; with chIdNext after chId, inserting at that index
     * places chId right after chIdNext.
     */
    fun moveFavoriteDown(chId: Int, chIdNext: Int) {
        channelsInCategories[DataModule.ID_FAVORITE_CHANNELS]?.let {
            val currentPosition = it.indexOf(chId)
            val nextPosition = it.indexOf(chIdNext)
            if ((currentPosition >= 0)&&(nextPosition>=0)) {
                it.removeAt(currentPosition)
                it.add(nextPosition, chId)
            }
        }
    }

    /**
     * Duplicates are ignored so each channel appears at most once in favorites; nothing happens if
     * the favorites list has not been created.
     */
    fun addFavorite(chId: Int) {
        channelsInCategories[DataModule.ID_FAVORITE_CHANNELS]?.let {
            val position = it.indexOf(chId)
            if (position < 0) {
                it.add(chId)
            }
        }
    }

    fun removeFavorite(chId: Int) {
        channelsInCategories[DataModule.ID_FAVORITE_CHANNELS]?.let {
            val position = it.indexOf(chId)
            if (position >= 0) {
                it.removeAt(position)
            }
        }
    }

}
