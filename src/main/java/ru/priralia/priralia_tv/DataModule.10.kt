package ru.priralia.priralia_tv

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.threeten.bp.Instant

// This file shows part of the DataModule object: the saving of favorites and settings,
// device checks, sending of statistics, clearing of outdated program data and key code mapping.
// Members used here but declared in other parts:
//   private constructor()
//   fun findIndexByEpochs(channelId: Int, epochs: Long): Int
object DataModule : CoroutineScope {

    internal val TAG: String

    internal var profile_id = 0
    private lateinit var rpcSessionId: String

    private lateinit var channelsAll: ConcurrentLinkedDeque<Int>
    private lateinit var channelsInCategories: ConcurrentHashMap<Int, List<Int>>
    private lateinit var tvProgramsInChannels: ConcurrentHashMap<Int, TVProgramsInChannel>
    private lateinit var tvProgramsInChannelsChanged: MutableLiveData<Unit>

    internal lateinit var haveTVProgramByChannelAndDay: MutableSet<Pair<Int, Long>>

    private var lastSentStatisticsEventType: EventType? = null
    private var lastSentStatisticsEpochs: Long = 0L
    private var currentTVProgramInfo: TVProgramInfo? = null

    // Offset between server time and local time, in milliseconds
    private lateinit var syncDeltaTime: AtomicLong

    private var hasFavoriteSettings = false
    private var useVLC = false
    private var isFavoriteSetupBlocked = false
    private var isAdultContentUnlocked = false
    private var isAdultContentAutoBlocked = false

    private val mainScope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    fun saveFavorites(context: Context) {
        val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        // Category 100001 holds the favorite channel ids. They are stored as a comma-separated
        // list, or as an empty string when the category is absent.
        val favoriteChannels = channelsInCategories[100001]?.joinToString(",") ?: ""

        preferences.edit {
            putString("favoriteChannels", favoriteChannels)
        }

        // This marks that favorites now exist in preferences, even when the saved list is empty.
        hasFavoriteSettings = true
    }

    fun saveFavoritesBlocking(context: Context) {
        val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        preferences.edit {
            putBoolean("blockSetupFavoriteChannels", isFavoriteSetupBlocked)
        }
    }

    fun saveAdultsBlocking(context: Context) {
        val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        preferences.edit {
            putBoolean("blockAdultContent", isAdultContentUnlocked)
        }
    }

    fun saveAdultsAutoBlocking(context: Context) {
        val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        preferences.edit {
            putBoolean("autoBlockAdultContent", isAdultContentAutoBlocked)
        }
    }

    fun saveUseVLC(context: Context) {
        val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        preferences.edit {
            putBoolean("useVLC", useVLC)
        }
    }

    /**
     * Both the television UI mode and the leanback feature are required; either alone returns
     * false.
     */
    fun isAndroidTV(context: Context) =
        (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                && context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    fun isSberDevice() = Build.MODEL.contains("Sber") || Build.MODEL.contains("Salut")

    fun resetSession(context: Context) {
        // The session id is cleared synchronously, so calls made before the IO work finishes
        // already see no session.
        rpcSessionId = ""

        launch(Dispatchers.IO) {
            resetSessionWork(context)
        }
    }

    fun sendLiveStatistics(channelId: Int, eventType: EventType) {
        // Local clock plus the server offset, converted to epoch seconds.
        val event_time = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / 1000

        sendStatistics(channelId, eventType, event_time)
    }

    fun sendArchiveStatistics(channelId: Int, eventType: EventType, playerPositionMs: Long) {
        val tvProgramInfo = currentTVProgramInfo ?: return

        // Positions outside the program's length are ignored. A position of 90_000 ms into a
        // program starting at 1_700_000_000_000 ms gives an event_time of 1_700_000_090 s.
        if (0 <= playerPositionMs
            && playerPositionMs < tvProgramInfo.endEpochsMilli - tvProgramInfo.startEpochsMilli) {
            val event_time = (tvProgramInfo.startEpochsMilli + playerPositionMs) / 1000

            sendStatistics(channelId, eventType, event_time)
        }
    }

    fun sendStatistics(channelId: Int, eventType: EventType, timestamp: Long) {
        // Repeated STOP events are sent only once; any other event type re-enables the next STOP.
        if (lastSentStatisticsEventType == EventType.STOP && eventType == EventType.STOP) return

        Log.i("__Q__", "__статистика: profile_id = $profile_id, channel_id = $channelId, event_type = ${eventType.value}, event_time = $timestamp")

        // The send time and type are recorded before the network work starts, so a STOP arriving
        // right after is already filtered.
        lastSentStatisticsEpochs = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / 1000
        lastSentStatisticsEventType = eventType

        launch(Dispatchers.IO) {
            sendStatisticsWork(channelId, eventType, timestamp)
        }
    }

    private suspend fun removeOutdatedProgramData() {
        Log.i(TAG, "__start removeOutdatedProgramData")

        // Server-adjusted now in epoch seconds, minus 604800 (7 days), is the cutoff. Programs
        // starting before it are dropped; for example, a server time of 1_700_604_800 gives a
        // cutoff of 1_700_000_000.
        val checkEpochs = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / 1000 - (3600 * 24 * 7)

        channelsAll.forEach { channelId ->
            var end = findIndexByEpochs(channelId, checkEpochs)

            if (end >= 0) {
                // The map entries are removed first, while tvprogramsListStartTime still holds the
                // start times at indexes 0 until end, because that list is the only way to find
                // their keys.
                for (i in 0 until end) {
                    val start_time = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(i) ?: 0L
                    val index = tvProgramsInChannels[channelId]?.tvprogramsByStartTime?.get(start_time) ?: 0

                    // Entries whose stored index is 0, or that are missing, stay in tvprograms and
                    // tvprogramsByStartTime.
                    if (index > 0) {
                        Log.i(TAG, "__remove from tvprograms at channel = $channelId and index = $index")

                        tvProgramsInChannels[channelId]?.tvprograms?.remove(index)
                        tvProgramsInChannels[channelId]?.tvprogramsByStartTime?.remove(start_time)
                    }
                }

                // The list is trimmed from the highest index down, so each removeAt leaves the
                // lower indexes still to be removed unshifted.
                end--

                while (end > -1) {
                    Log.i(TAG, "__remove from tvprogramsListStartTime at index = $end")

                    tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.removeAt(end)

                    end--
                }
            }
        }

        // The day markers use the same cutoff, so days older than a week can be loaded again on
        // demand.
        haveTVProgramByChannelAndDay.removeAll { it.second < checkEpochs }

        // postValue is used because this suspend function may run off the main thread.
        tvProgramsInChannelsChanged.postValue(Unit)

        Log.i(TAG, "__end removeOutdatedProgramData")
    }

    /**
     * Letter and page keys from keyboards and simple remotes are translated to TV remote keys.
     * Codes without a mapping are returned unchanged.
     */
    fun mapKeyCode(kCode: Int): Int {
        var keyCode = kCode

        if (keyCode == KeyEvent.KEYCODE_I) {
            keyCode = KeyEvent.KEYCODE_INFO
        }

        if (keyCode == KeyEvent.KEYCODE_E) {
            keyCode = KeyEvent.KEYCODE_GUIDE
        }

        if (keyCode == KeyEvent.KEYCODE_U) {
            keyCode = KeyEvent.KEYCODE_CHANNEL_UP
        }

        if (keyCode == KeyEvent.KEYCODE_D) {
            keyCode = KeyEvent.KEYCODE_CHANNEL_DOWN
        }

        // KEYCODE_TV opens the guide, the same as E.
        if (keyCode == KeyEvent.KEYCODE_TV) {
            keyCode = KeyEvent.KEYCODE_GUIDE
        }

        if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            keyCode = KeyEvent.KEYCODE_CHANNEL_UP
        }

        if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            keyCode = KeyEvent.KEYCODE_CHANNEL_DOWN
        }

        return keyCode
    }

}
