/*
 * Keeps the TV client's process-wide state in one object and fills it from a settings document and
 * a JSON-RPC gateway. initDataModule runs the steps in order: it finds the default IPv4 gateway
 * and derives a device id. It then fetches settings, which supply the RPC address, and registers
 * with Init, which also returns settings, finances, categories and channels. Finally it loads the
 * whole program guide, reads saved preferences and starts the reload, log and optional launcher
 * timers. Most steps clear lastError on entry and set a message on failure, and the caller checks
 * it before going on. Server time is the local clock plus syncDeltaTime, which Ping measures, and
 * most time checks here use that sum. Each channel's program cache is three structures kept in
 * step: programs by id, ids by start second, and a sorted list of start seconds with day markers
 * inserted, which every binary search walks.
 */
package ru.priralia.priralia_tv

import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import android.util.Log
import android.util.SparseArray
import android.view.KeyEvent
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.parameters
import io.ktor.http.userAgent
import io.ktor.util.collections.ConcurrentSet
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URLDecoder
import java.util.HashMap
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import ru.priralia.priralia_tv.android_tv.TVLauncherUtils

/**
 * Singleton holding the process-wide data; delegating CoroutineScope to MainScope makes every
 * plain launch below start on the main dispatcher unless a dispatcher is passed. The HardwareIds
 * lint check is silenced because the device id is read from a network interface's hardware
 * address.
 */
@SuppressLint("HardwareIds")
object DataModule : CoroutineScope by MainScope() {

    /**
     * Log tag is the class's toString, which is the word class followed by the fully qualified
     * name, not the simple name.
     */
    internal val TAG = javaClass.toString()

    /**
     * Archive depth in seconds; it is compared with epoch-second start times, so entries whose
     * start lies at least this far behind server time are pruned by insertDateItems and
     * removeOutdatedProgramData.
     */
    const val ARCHIVE_DEPTH_EPOCHS: Long = 604800 // 60 * 60 * 24 * 7 - неделя
    private const val ASPECT_RATIO = "aspectRatio"
    private const val CATEGORY_ALL = "Все телеканалы"
    private const val CATEGORY_FAVORITE = "Любимые"
    private const val FAVORITE_CHANNELS = "favoriteChannels"
    /**
     * Synthetic ids for the two built-in lists; the init block and parseCategories always put
     * favourites first and all channels second in idCategories, ahead of any server category.
     */
    const val ID_CATEGORY_ALL = 100000
    const val ID_CATEGORY_FAVORITE = 100001
    private const val JSON_NULL = "null"
    /**
     * Minimum gap in seconds (5 × 12 = 60) between two recommendation requests, compared against
     * server-adjusted epoch seconds in getLiveRecommendations.
     */
    private const val LIVE_RECOMMENDATIONS_PERIOD = 5 * 12L
    const val MAX_PROGRESS: Int = 1000
    const val MILLIS_PER_SEC: Long = 1000
    const val MINUTES_PER_HOUR: Long = 60
    const val MOVE_FAVORITE_DIRECTION_DOWN: Int = 1
    const val MOVE_FAVORITE_DIRECTION_NONE: Int = 0
    const val MOVE_FAVORITE_DIRECTION_UP: Int = -1
    private const val RPC_METHOD_GET_CHANNELS = "Samsung.Get_Channels"
    private const val RPC_METHOD_GET_DAY_PROGRAM_BY_CHANNEL = "Samsung.Get_Day_Program_By_Channels"
    private const val RPC_METHOD_GET_DAY_PROGRAM_BY_DATE_LAST_UPDATE =
        "Samsung.Get_Day_Program_By_Date_Last_Update"
    private const val RPC_METHOD_GET_FINANCE_INFO = "Samsung.Get_Finance_Info"
    private const val RPC_METHOD_GET_PROGRAM_INFO = "Samsung.Get_Program_Info"
    private const val RPC_METHOD_GET_PROGRAM_POSTER = "Samsung.Get_Program_Poster"
    private const val RPC_METHOD_GET_PROGRAMS_BY_CHANNEL_AND_TIMESTAMP =
        "Samsung.Get_Programs_by_Channel_And_Timestamp"
    private const val RPC_METHOD_GET_RECOMMENDED_LIVE_CHANNELS =
        "Samsung.Get_Recommended_Live_Channels"
    private const val RPC_METHOD_INIT = "Samsung.Init"
    private const val RPC_METHOD_PING = "Samsung.Ping"

    private const val RPC_METHOD_REMIND_PASS = "Samsung.Remind_Pass"
    const val SECS_PER_MINUTE: Long = 60
    const val SEEK_STATISTICS_MIN_INTERVAL_MS: Int = 30000
    const val SETTINGS: String = "settings"
    const val USE_TOUCHSCREEN_UI = "useTouchscreenUI"
    const val USE_VLC_VIDEO_PLAYER = "useVLC"
    private const val X_RPC_AUTH_SESSION = "X-RPC-Auth-Session"
    private const val AUTO_BLOCK_ADULT_CONTENT = "autoBlockAdultContent"
    private const val BLOCK_SETUP_FAVORITE_CHANNELS = "blockSetupFavoriteChannels"
    /**
     * Both timeouts are in milliseconds and feed the HttpTimeout plugin installed on httpClient.
     */
    private const val CONNECTION_TIMEOUT = 20000L
    /**
     * Used as both the initial delay and the period of the timer that ends the process, so its
     * first and only tick comes one hour after startDataReloadingTask.
     */
    private const val DATA_RELOAD_TIME_MS = 60 * 60 * 1000L // час в милисекундах
    private const val DEFAULT_SEND_LOGS_INTERVAL_MS = 5000L
    /**
     * rpcCall cuts the params JSON to this many characters and appends three dots before logging
     * it, so a 250-character params string is logged as its first 100 characters plus the dots.
     */
    private const val LOG_MAX_PARAMS_LENGTH = 100
    /**
     * The preference under this key holds isAdultContentUnlocked: readAdultSettings reads it into
     * that flag and saveAdultsBlocking writes the flag back.
     */
    private const val ADULT_CONTENT_UNLOCKED = "blockAdultContent"
    private const val SETTINGS_URL = "http://iptv.example/settings.json"
    private const val SOCKET_TIMEOUT = 20000L

    /**
     * Shared period for the launcher check and for the second task placed on the reload timer.
     */
    private const val TV_LAUNCHER_UPDATE_TIME_MS: Long = 10 * 60 * 1000L // 10 минут
    private const val USER_AGENT = "Android PriraLia TV"
    /**
     * Minimum Build.VERSION.SDK_INT at which getLiveRecommendations also pushes recommendations to
     * the launcher channel.
     */
    const val TV_LAUNCHER_API: Int = 26

    /**
     * parseChannels sets hasChannelsForAdults as soon as one channel's age_limit reaches this
     * value; a limit of 17 does not count.
     */
    const val ADULT_AGE: Int = 18

    const val CHANNEL_FOR_ADULTS = "Телеканал для взрослых"

    /**
     * A null timer means its task has not been started; each start function checks for null first,
     * so repeated calls do not stack timers.
     */
    var dateReloadingTimer: Timer? = null
    var sendLogsTimer: Timer? = null
    var tvLauncherTimer: Timer? = null

    /**
     * Fallback width-to-height ratio (about 1.778) for channels without ratio or size data, and
     * the fixed ratio for radio channels.
     */
    const val DEFAULT_RATIO: Double = 16.0 / 9

    private const val UNIQUE_ID = ""

    /**
     * Gateway of the active network's default IPv4 route, set by initDataModule; stays empty when
     * no such route exists.
     */
    var defaultGateway = ""
    /**
     * Device id sent as device_id in Init; once non-empty, getNetworkInterfaceMac returns at once,
     * so the value is fixed for the life of the process.
     */
    private var mac: String = ""

    /**
     * Incremented before each call, so the first JSON-RPC request carries id 1.
     */
    private var rpcRequestId = AtomicInteger(0)
    /**
     * Sent in the session header whenever non-empty and replaced by the session_id of every RPC
     * result that carries one; resetSession empties it so the next Init goes out without the
     * header.
     */
    private var rpcSessionId = ""

    /**
     * Set by applyProxy from the settings' proxy_url; while true, live stream URLs are built by
     * prefixing forcedProxyUrl instead of filling the HLS template.
     */
    internal var forcedProxy = false
    internal var forcedProxyUrl = ""
    /**
     * Once parseChannels sets it, it stays true for the process: nothing in this object sets it
     * back to false and outside code cannot write it.
     */
    var hasChannelsForAdults = false
        private set
    /**
     * True once preferences hold a favourites entry or saveFavorites has run; while true,
     * parseChannels ignores the server's favourite list so the user's own list is kept.
     */
    private var hasFavoriteSettings = false
    /**
     * Both adult flags start at these values, and readAdultSettings keeps them as defaults when no
     * preference has been saved yet.
     */
    var isAdultContentUnlocked = false
    public var isAdultContentAutoBlocked = true
    public var isFavoriteSetupBlocked = true
    var isLiveRecommendationsBarShown: Boolean = false

    /**
     * Taken from every RPC result that has profile_id and sent with each statistics event.
     */
    internal var profile_id: Int = 0

    /**
     * Filled from rpcUrl by getSettings; every rpcCall posts to it, so getSettings has to succeed
     * before any RPC method is called.
     */
    private var apiUrl: String = ""
    /**
     * URL-decoded template with {{stream_name}}, {{start_time}} and {{duration}} placeholders,
     * used for archive playback in getVideoStreamUrl.
     */
    private var archiveURLTemplate: String = ""
    /**
     * Derived in parseSettings from archiveURLTemplate; stays as it was if the template has no
     * {{start_time}} after its first character, and while empty parseChannels builds no
     * substitutions.
     */
    internal var substitutionURLTemplate: String = ""
    /**
     * Replaced by the settings' agePassword when that key is present; otherwise the current value
     * stays.
     */
    var password: String = "<password>"
    /**
     * Empty means the last step succeeded. Most steps clear it on entry and set a user-facing
     * message on failure, and initDataModule tests it right after each call; rpcCall clears it but
     * never sets it, so RPC failures show only as a null result.
     */
    var lastError: String = ""
        private set
    /**
     * Currently selected channel; getVideoStreamUrl reads it together with tvprogramId.
     */
    var channelId: Int = 0
    /**
     * Channel id to the user's aspect-ratio index; index 0 is never stored, so an absent entry
     * means the default.
     */
    private var channelsAspectRatioIndex = HashMap<Int, Int>()
    /**
     * Holds only channels marked both active and available; parseChannels clears and refills it on
     * each channel update.
     */
    var channelsInfo = ConcurrentHashMap<Int, ChannelInfo>()
    /**
     * Ids of the kept channels in server order; removeOutdatedProgramData prunes program data only
     * for these channels.
     */
    var channelsAll = ConcurrentLinkedDeque<Int>()
    /**
     * Posted with Unit by updateData, which is the default parseChannelsCallback, so observers
     * refresh after every successful channel parse.
     */
    var channelsAllChanged = MutableLiveData<Unit>()
        private set
    var currentTVProgramInfo: TVProgramInfo? = null
    /**
     * Server-adjusted time in milliseconds of the last full or date-based guide request; getInfo
     * passes it as dateUpdate to fetch only changes since then.
     */
    private var lastTVProgramMilli: Long = 0
    /**
     * A value above zero selects archive playback of that program in getVideoStreamUrl and turns
     * substitution off; zero or below means live.
     */
    var tvprogramId: Int = 0
    /**
     * Compared with server-adjusted milliseconds in parseFinanceInfo; while it is zero or negative
     * no blocking message is produced.
     */
    private var dateBlock: Long = 0

    var idCategories = ConcurrentLinkedDeque<Int>()
    var idCategoryToName = ConcurrentHashMap<Int, String>()
    /**
     * Category id to channel ids. Server categories get an empty list in parseCategories that
     * parseChannels fills; the favourites list keeps the user's order and is what saveFavorites
     * writes.
     */
    var channelsInCategories = ConcurrentHashMap<Int, MutableList<Int>>()
    /**
     * Filled by parseCategories with ids of categories whose title contains the given letters,
     * compared without case; ids are only added there, never removed.
     */
    var adultCategories: MutableSet<Int> = ConcurrentSet()
    /**
     * Per-channel program cache: tvprograms maps program id to info, tvprogramsByStartTime maps
     * start epoch second to id, and tvprogramsListStartTime holds those seconds sorted. Every
     * change must touch all three, because the searches walk the list and then look up the other
     * two.
     */
    var tvProgramsInChannels = ConcurrentHashMap<Int, TVProgramsInChannel>()
    var tvProgramsInChannelsChanged = MutableLiveData<Unit>()
        private set
    var watchTVProgramItems = SparseArray<Long>()
    /**
     * Pairs whose second value is compared with epoch seconds; removeOutdatedProgramData drops
     * pairs older than the archive cutoff.
     */
    internal var haveTVProgramByChannelAndDay = mutableSetOf<Pair<Int, Long>>()

    var categoryId = ID_CATEGORY_FAVORITE

    /**
     * Digit keys plus the four keys that mapKeyCode produces from letter, TV and page keys.
     */
    val remoteControlKeyCodes = listOf(
        KeyEvent.KEYCODE_0,
        KeyEvent.KEYCODE_1,
        KeyEvent.KEYCODE_2,
        KeyEvent.KEYCODE_3,
        KeyEvent.KEYCODE_4,
        KeyEvent.KEYCODE_5,
        KeyEvent.KEYCODE_6,
        KeyEvent.KEYCODE_7,
        KeyEvent.KEYCODE_8,
        KeyEvent.KEYCODE_9,
        KeyEvent.KEYCODE_INFO,
        KeyEvent.KEYCODE_GUIDE,
        KeyEvent.KEYCODE_CHANNEL_UP,
        KeyEvent.KEYCODE_CHANNEL_DOWN,
    )

    /**
     * Set after the first complete init; later initDataModule calls return at once while it is
     * true.
     */
    var haveInfo = AtomicBoolean(false)
    /**
     * Claimed by compareAndSet at the start of initDataModule, so a concurrent caller returns
     * immediately instead of running the chain a second time.
     */
    private var isInitializing = AtomicBoolean(false)
    /**
     * Lets only one getInfo run at a time; a call that finds it set returns without doing
     * anything.
     */
    private var gettingInfo = AtomicBoolean(false)

    /**
     * Working list filled by parseLiveRecommendations; observers receive a copy of it, and the
     * launcher update gets it only after parsing ends.
     */
    private var live_recommendations = mutableListOf<LiveRecommendations>()
    var liveRecommendations = MutableLiveData<List<LiveRecommendations>>()
        private set
    /**
     * Server-adjusted epoch second of the last recommendation request, stamped whether or not it
     * returned data.
     */
    private var last_live_recommendations_request_epochs = 0L

    /**
     * Title and message that showFinanceInfo fills when it also sets doShowBlocking.
     */
    var blockingTitle: String = ""
    var blockingMessage: String = ""
    /**
     * Comma-separated channel ids from the settings whose live stream is replaced by the
     * substitution URL.
     */
    internal var substitutionList = ""
    /**
     * Channel id to ready substitution URL; rebuilt at the end of each successful parseChannels.
     */
    internal var substitutions = ConcurrentHashMap<Int, String>()
    private var hlsDefaultServer = "203.0.113.28"
    /**
     * Template filled by urlFromHls; getSettings overwrites it and leaves it empty when the
     * settings carry neither hlsServerTemplate nor hlsTemplate, in which case live HLS URLs come
     * out empty.
     */
    private var hlsServerTemplate = "http://{{hls_server}}/streams/media/{{ip_channel}}/index.m3u8"
    internal var statisticsUrl = "http://iptv.example/stats/"

    /**
     * Update interval in seconds, taken from the settings' stats block.
     */
    var statisticsInterval: Long = 600
    /**
     * Starts as STOP, so a STOP sent before any other event is dropped, and two STOPs in a row
     * send only one.
     */
    private var lastSentStatisticsEventType: EventType? = EventType.STOP
    /**
     * Milliseconds added to the local clock to get server time; set on each Ping in rpcCall and
     * read wherever server time is needed here.
     */
    var syncDeltaTime = AtomicLong(0)
    /**
     * Pending log entries, capped at 2000 by addLog and swapped out by sendLogs; both touch it
     * only under logMutex.
     */
    private var logs = mutableListOf<LogData>()
    /**
     * Null until getSettings runs; a logLevel of 0 turns addLog into a no-op.
     */
    private var logConfig: LogConfig? = null

    var useTouchscreenUI: Boolean = false
    var isPasswordRequested: Boolean = false
    var doShowBlocking: Boolean = false
    var isMainActivityForeground: Boolean = false

    var useVLC: Boolean = false
    var isCenterCrop: Boolean = false

    /**
     * Server-adjusted epoch second of the last statistics event, written before the send is
     * launched.
     */
    var lastSentStatisticsEpochs: Long = 0
        private set
    private val logMutex = Mutex()

    internal var isDebug: Boolean = BuildConfig.DEBUG

    internal lateinit var localLog: MutableList<Pair<Long, Pair<LogLevel, String>>>

    /**
     * Seeds the two built-in categories so the tables exist before any server data;
     * parseCategories repeats the same seeding after clearing them.
     */
    init {
        idCategories.add(ID_CATEGORY_FAVORITE)
        idCategories.add(ID_CATEGORY_ALL)
        idCategoryToName[ID_CATEGORY_ALL] = CATEGORY_ALL
        idCategoryToName[ID_CATEGORY_FAVORITE] = CATEGORY_FAVORITE
    }

    /**
     * One shared client: up to 10 pipelined connections, at most 5 per route, and the HttpTimeout
     * plugin adds 20-second connect and socket limits on top of the engine's own 5-second connect
     * timeout with 5 attempts.
     */
    private var httpClient = HttpClient(CIO) {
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

        install(HttpTimeout) {
            connectTimeoutMillis = CONNECTION_TIMEOUT
            socketTimeoutMillis = SOCKET_TIMEOUT
        }
    }

    /**
     * Настройка таймаутов подключения
     */
    private fun HttpTimeout.HttpTimeoutCapabilityConfiguration.configureHttpTimeout() {
        connectTimeoutMillis = CONNECTION_TIMEOUT // 20 sec
        socketTimeoutMillis = SOCKET_TIMEOUT // 20 sec
    }

    /**
     * Чтение хранилища отношений соответствия канал-свойство
     */
    private fun readAspectRatioSettings(context: Context) {
        // Cleared first, so a missing or empty preference leaves no entries from an earlier read.
        channelsAspectRatioIndex.clear()

        val settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        val aspectRatioStr = settings.getString(ASPECT_RATIO, "") ?: ""

        // Guards the empty string: splitting it would yield one empty entry, and toInt would throw
        // on it.
        if (aspectRatioStr.contains("=")) {
            // Stored as id=index pairs joined by commas, so 5=2,12=1 becomes {5→2, 12→1}; a
            // malformed number makes toInt throw, and nothing here catches it.
            channelsAspectRatioIndex = HashMap(
                aspectRatioStr.split(",").map { it.split("=") }.associate { it.first().toInt() to it.last().toInt() }
            )
        }
    }

    /**
     * Запись хранилища отношений соответствия канал-свойство
     */
    fun changeAspectRatioSettings(context: Context, channelId: Int, aspectRatioIndex: Int) {
        // Index 0 removes the channel's entry instead of storing it; the whole map is then
        // rewritten, so {5→2, 12→1} is saved as 5=2,12=1 in whatever order the HashMap yields.
        if (aspectRatioIndex == 0) channelsAspectRatioIndex.remove(channelId)
        else channelsAspectRatioIndex[channelId] = aspectRatioIndex

        val settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        val aspectRatioStr = channelsAspectRatioIndex.map { "${it.key}=${it.value}" }.joinToString(",")
        settings.edit().putString(ASPECT_RATIO, aspectRatioStr).apply()
    }

    /**
     * Чтение хранилища избранных каналов
     */
    private fun readFavoriteSettings(context: Context) {
        // Called in initDataModule after rpcInit has already parsed channels, so a saved list
        // replaces the favourites built from the server's answer.
        val settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        hasFavoriteSettings = settings.contains(FAVORITE_CHANNELS)
        isFavoriteSetupBlocked = settings.getBoolean(BLOCK_SETUP_FAVORITE_CHANNELS, true)
        // A present but empty value clears the current favourites list in place and puts no new
        // one, leaving favourites empty; a value such as 3,7,1 becomes [3, 7, 1] in that order.
        if (hasFavoriteSettings) {
            channelsInCategories[ID_CATEGORY_FAVORITE]?.clear()
            val favoriteChannelsStr = settings.getString(FAVORITE_CHANNELS, "") ?: ""
            if (favoriteChannelsStr.length > 0) {
                channelsInCategories.put(ID_CATEGORY_FAVORITE, favoriteChannelsStr.split(",").map { it.toInt() }.toMutableList())
                Log.i("__Q__", "__favorites: ${channelsInCategories[ID_CATEGORY_FAVORITE].toString()}")
            }
        }
    }

    /**
     * Чтение настроек родительского контроля
     */
    private fun readAdultSettings(context: Context) {
        // Current field values act as defaults, so a key never saved keeps the value already in
        // memory.
        val settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        isAdultContentUnlocked = settings.getBoolean(ADULT_CONTENT_UNLOCKED, isAdultContentUnlocked)
        isAdultContentAutoBlocked = settings.getBoolean(AUTO_BLOCK_ADULT_CONTENT, isAdultContentAutoBlocked)
    }

    /**
     * Возвращает название месяца в нужном склонении
     */
    fun getMonthName(m: Int): String {
        // Genitive month names used in day-marker titles after the day number; any value outside
        // 1..12 gives an empty name.
        return when(m) {
            1 -> "января"
            2 -> "февраля"
            3 -> "марта"
            4 -> "апреля"
            5 -> "мая"
            6 -> "июня"
            7 -> "июля"
            8 -> "августа"
            9 -> "сентября"
            10 -> "октября"
            11 -> "ноября"
            12 -> "декабря"
            else -> ""
        }
    }

    /**
     * Задача регулярной перезагрузки приложения (раз в час)
     */
    private fun startDataReloadingTask() {
        // Checked first so only one reload timer exists per process.
        if (dateReloadingTimer == null) {
            dateReloadingTimer =  kotlin.concurrent.fixedRateTimer(name = "dateReloadingTimer", initialDelay = DATA_RELOAD_TIME_MS, period = DATA_RELOAD_TIME_MS) {
                // The only tick, an hour after start, cancels the timer, clears the field and ends
                // the app's own process; cancelling this Timer also stops the second task that the
                // code below places on it.
                dateReloadingTimer?.let {
                    it.cancel()
                    dateReloadingTimer = null
                    Process.killProcess(Process.myPid())
                }
            }
            // Ping-обновление данных (getInfo) на том же таймере, несколько раз за час жизни процесса
            dateReloadingTimer?.scheduleAtFixedRate(StartDataReloadingTimerTask(), TV_LAUNCHER_UPDATE_TIME_MS, TV_LAUNCHER_UPDATE_TIME_MS)
        }
    }

    /**
     * Задача по проверке находится ли приложение на переднем плане и автозапуск при обнаружении на заднем
     */
    private fun startTVLauncherTask(context: Context) {
        // Checked first so a second call does not start another launcher timer.
        if (tvLauncherTimer == null) {
            tvLauncherTimer =  kotlin.concurrent.fixedRateTimer(name = "tvLauncherTimer", initialDelay = TV_LAUNCHER_UPDATE_TIME_MS, period = TV_LAUNCHER_UPDATE_TIME_MS) {
                // Every 10 minutes, starting 10 minutes after the first call, the package's own
                // launch intent is started whenever the main activity is not in the foreground.
                if(!DataModule.isMainActivityForeground) {
                    DataModule.launchTVLauncher(context, context.packageManager.getLaunchIntentForPackage(context.packageName))
                }
            }
            tvLauncherTimer?.scheduleAtFixedRate(StartTvLauncherTimerTask(context), TV_LAUNCHER_UPDATE_TIME_MS, TV_LAUNCHER_UPDATE_TIME_MS)
        }
    }

    fun launchTVLauncher(context: Context, intent: Intent?) {
        // getLaunchIntentForPackage returns null when the package has no launch activity, and then
        // nothing is started.
        intent?.let { context.startActivity(it) }
    }

    /**
     * Задача по отправке сообщений логов на сервер
     */
    private fun startSendLogsTask() {
        // Created once; the interval is read from logConfig at creation, so a later settings
        // reload does not change it.
        if (sendLogsTimer == null) {
            // Falls back to 5 seconds when getSettings has not filled logConfig.
            val interval: Long = logConfig?.intervalMs ?: DEFAULT_SEND_LOGS_INTERVAL_MS
            sendLogsTimer = Timer("sendLogsTimer")
            sendLogsTimer?.scheduleAtFixedRate(StartSendLogsTimerTask(), interval, interval)
        }
    }

    /**
     * Получение информации из шлюза
     */
    suspend fun initDataModule(context: Context, doTVLauncherTask: Boolean = false) {
        // Claims the init run; a caller that finds the flag already set returns without waiting
        // for the run in progress.
        if(!isInitializing.compareAndSet(false, true)) return
        if(haveInfo.get()) return

        // Получение текущей сети и на ее основе IP шлюза
        val cm = (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Takes the default route with an IPv4 gateway; if several match, the last one visited
        // wins.
        val linkProperties = cm.getLinkProperties(cm.activeNetwork)
        linkProperties?.routes?.forEach { route ->
            if (route.isDefaultRoute && route.gateway is Inet4Address) {
                defaultGateway = route.gateway?.hostAddress ?: ""
                Log.i(TAG, "Шлюз: " + defaultGateway)
            }
        }

        // MAC текущего Ethernet —подключения
        getNetworkInterfaceMac(linkProperties?.interfaceName, context)
        // Each of the three network steps reports failure only through lastError, so the chain
        // stops at the first step that set it and haveInfo stays false.
        if (lastError.isNotEmpty()) {
            return
        }

        // Настройка подключения к шлюзу (получение ключей)
        getSettings()
        if (lastError.isNotEmpty()) return

        // Инициализация подключения (по сути - регистрация)
        rpcInit(context)
        // Init errors are also queued for the log server, though addLog drops them while
        // logConfig's level is 0.
        if (lastError.isNotEmpty()) {
            addLog(lastError)
            return
        }

        // Full guide load for all channels; it does not stop the chain on failure, so haveInfo is
        // set even if the guide could not be parsed.
        getTVProgram(true)
        haveInfo.set(true)
        // Released here as well, so the first getInfo after init is not turned away.
        gettingInfo.set(false)

        // Preferences are read after the first channel parse, so saved favourites replace the list
        // the server sent with Init.
        readAspectRatioSettings(context)
        readFavoriteSettings(context)
        readAdultSettings(context)
        // Timers start only after a successful chain, and each start function creates its timer at
        // most once.
        startDataReloadingTask()
        startSendLogsTask()
        if (doTVLauncherTask) startTVLauncherTask(context)
    }

    /**
     * Возвращает IP шлюза, через который отправляются запросы
     */
    fun getCurrentGateway(context: Context): String {
        // Unlike initDataModule, which keeps the last matching route, this returns the first
        // default IPv4 gateway; an empty string means none.
        val cm = (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val linkProperties = cm.getLinkProperties(cm.activeNetwork)

        linkProperties?.routes?.forEach { route ->
            if (route.isDefaultRoute && route.gateway is Inet4Address) {
                return route.gateway?.hostAddress ?: ""
            }
        }

        return ""
    }

    /**
     * Formats each byte as two lowercase hex digits joined by colons, so bytes 0x0A and 0xFF give
     * 0a:ff; an interface without a hardware address gives an empty string.
     */
    private fun getMac(ni: NetworkInterface?): String {
        return if (ni != null && ni.hardwareAddress != null) {
            ni.hardwareAddress.joinToString(":") { b -> "%02x".format(b) }
        } else "" }

    /**
     * Получить mac-адрес используемого network интерфейса
     */
    private fun getNetworkInterfaceMac(interfaceName: String?, context: Context) {
        // Cleared on every call, even when the id is already known and the function returns at
        // once.
        lastError = ""
        if(mac != "") return // mac установлен

        Log.i(TAG, "Сетевой интерфейс: $interfaceName")
        // Определение mac
        if (!interfaceName.isNullOrEmpty()) {
            // Sources are tried in order: the active interface's hardware address, then a fixed id
            // for a point-to-point link whose IPv4 address starts with a set prefix, then a random
            // id kept in preferences.
            val ni = NetworkInterface.getByName(interfaceName)
            // Сначала пытаемся прочитать mac прямо с интерфейса
            if (ni != null) {
                mac = getMac(ni)
                // FYI
                // 1. если интерфейс PPPoE, то mac нет
                // 2. если PPPTP, то по идее тоже нет
                // 3. по причина 1 невозможно определить по интерфейсу нужный mac
                if (mac.isEmpty() && ni.isPointToPoint) {
                    // Only the interface's first IPv4 address is checked against the prefix; a
                    // link without one falls through to the stored id.
                    ni.inetAddresses?.toList()?.firstOrNull { it is Inet4Address }?.hostAddress?.let { ip ->
                        if (ip.startsWith("192.168.90.4")) {
                            Log.i("__Q__", "__PPTP")
                            mac = "00:18:f3:09:ce:3e"
                        }
                    }
                }
            }
        }

        if (mac.isEmpty()) {
            val preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
            // Reuses the id saved on an earlier launch, so the device keeps the same id across
            // restarts.
            var uuid = preferences.getString(UNIQUE_ID, "") ?: ""
            if (uuid.isEmpty()) {
                uuid=UUID.randomUUID().toString()
                // The UUID string has a hyphen at index 8, so the six pairs come from indices 0–7
                // and 9–12: a UUID starting 1b4e28ba-2fa1 becomes 1b:4e:28:ba:2f:a1, shaped like a
                // hardware address.
                uuid = "${uuid[0]}${uuid[1]}:${uuid[2]}${uuid[3]}:${uuid[4]}${uuid[5]}:${uuid[6]}${uuid[7]}:${uuid[9]}${uuid[10]}:${uuid[11]}${uuid[12]}"
                Log.i("__Q__","__UUID: ${uuid}")
                preferences.edit().putString(UNIQUE_ID, uuid).apply()
            }
            mac=uuid
            Log.i("__Q__","__mac from UUID: $uuid")
        }

        if (mac.isEmpty()) {
            lastError = "Устройство не подключено к Ланте (ошибка 2)."
        }
    }

    /**
     * Fields are applied one after another, so when getString throws on a missing
     * archiveURLTemplate, the password, dateBlock, substitution list and proxy are already changed
     * but the log level is not.
     */
    private suspend fun parseSettings(jsonSettings: JSONObject?) {
        lastError = ""
        jsonSettings ?: return
        try {
            // Current values act as defaults, so a key the server omits leaves the old value in
            // place.
            password = jsonSettings.optString("agePassword", password)
            dateBlock = jsonSettings.optLong("dateBlock", dateBlock)
            substitutionList = jsonSettings.optString("substitution", "")
            Log.i("__Q__", "__substitution: $substitutionList")
            val proxyURL = jsonSettings.optString("proxy_url", "")
            // applyProxy runs on the main dispatcher while this coroutine waits for it.
            withContext(Dispatchers.Main) {
                applyProxy(proxyURL)
            }
            archiveURLTemplate =
                URLDecoder.decode(jsonSettings.getString("archiveURLTemplate"), "UTF-8")
            // The substitution stream URL is the archive URL cut before the start time placeholder
            archiveURLTemplate?.takeIf { it.isNotEmpty() }?.let { archiveURLTemplate ->
                archiveURLTemplate.indexOf("{{start_time}}").takeIf { it > 0 }?.let {
                    // Keeps the template up to the character before {{start_time}} and adds .m3u8:
                    // …/{{stream_name}}/archive-{{start_time}}-{{duration}}.m3u8 gives
                    // …/{{stream_name}}/archive.m3u8, with the dash dropped along with the
                    // placeholder.
                    substitutionURLTemplate =
                        archiveURLTemplate.substring(0, it - 1) + ".m3u8"
                }
            }
            // getSettings creates logConfig with level 0, so logging stays off until this sets a
            // non-zero level; with no logConfig nothing happens.
            logConfig?.logLevel = jsonSettings.optInt("log_level", 0)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            lastError = "Не удалось обновить настройки."
        }
    }

    /**
     * Receives either the whole Init result or the data of a finance request; with null it only
     * clears lastError.
     */
    private suspend fun parseFinanceInfo(jsonFinanceInfo: JSONObject?) {
        var msgTitle: String
        var msg: String
        var balance: Double

        msgTitle = ""
        msg = ""
        balance = 0.0

        lastError = ""

        jsonFinanceInfo ?: return
        try {
            // dateBlock is in milliseconds, since it is compared with server-adjusted epoch
            // milliseconds; a payload without it keeps the value from settings or an earlier call.
            dateBlock = jsonFinanceInfo.optLong("dateBlock", dateBlock)
            if (dateBlock > 0) {
                val currentDate = Instant.now().toEpochMilli() + syncDeltaTime.get()
                balance = jsonFinanceInfo.optDouble("balance", 0.0)
                val isBlocked = jsonFinanceInfo.optBoolean("blocked", false)
                val hasUnpaidDebts = jsonFinanceInfo.optBoolean("unpaid", false)
                val hasUnpaidPreviousMonth =
                    jsonFinanceInfo.optBoolean("unpaidPrevMonth", false)
                val hasUnblockFees =
                    jsonFinanceInfo.optBoolean("hasUnblockInCurMonth", false)
                // Block message when the account is blocked and the block date has passed, or
                // there are no unpaid debts, or the previous month is unpaid. Example: blocked,
                // with unpaid debts, the previous month paid and the block date still ahead, gives
                // no block message, so the balance test runs next.
                if (isBlocked && (currentDate > dateBlock || !hasUnpaidDebts || hasUnpaidPreviousMonth)) {
                    msgTitle = "Вы были заблокированы"
                    msg =
                        "Ваш аккаунт заблокирован" + (if (hasUnpaidDebts) ", так как есть неоплаченные рассрочки" else "") + ", Вам следует его разблокировать."
                } else if (balance <= -1.0 && (currentDate > dateBlock || hasUnblockFees)) {
                    // Reached only if the block message was not chosen: a balance of -1.0 or lower
                    // together with a passed block date or an unblock fee this month; a balance of
                    // -0.5 never triggers it.
                    msgTitle = "Недостаточно средств"
                    msg =
                        "На Вашем лицевом счёте недостаточно средств. Для того, чтобы продолжить пользоваться услугами, необходимо пополнить баланс."
                }

                // Only a non-empty message changes the blocking fields, and that change is made on
                // the main dispatcher; nothing here clears them again.
                if (msg.isNotEmpty()) withContext(Dispatchers.Main) {
                    showFinanceInfo(
                        msgTitle,
                        msg
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            lastError = "Не удалось обновить финансовую информацию."
        }
    }

    /**
     * An empty URL turns the forced proxy off.
     */
    private fun applyProxy(url: String) {
        forcedProxy = url.isNotEmpty()
        forcedProxyUrl = url
    }

    /**
     * Only sets state; showing anything is left to whoever reads doShowBlocking.
     */
    private fun showFinanceInfo(title: String, message: String) {
        blockingTitle = title
        blockingMessage = message
        doShowBlocking = true
    }

    /**
     * Rebuilds the category tables from scratch but keeps the user's favourites list object, so
     * the saved order survives a category refresh.
     */
    private suspend fun parseCategories(jsonCategories: JSONArray?) {
        lastError = ""
        Log.i(TAG, "Обновление категорий телеканалов...")
        idCategories.clear()

        idCategories.add(ID_CATEGORY_FAVORITE) // Favourites
        idCategories.add(ID_CATEGORY_ALL) // All channels
        idCategoryToName.clear()
        idCategoryToName[ID_CATEGORY_ALL] = CATEGORY_ALL
        idCategoryToName[ID_CATEGORY_FAVORITE] = CATEGORY_FAVORITE

        // Сохраняем данные пользователя
        val usersChannelIds = channelsInCategories[ID_CATEGORY_FAVORITE]
        // Every server category's channel list is dropped here and recreated empty below, so
        // parseChannels must run afterwards to fill them.
        channelsInCategories.clear()
        usersChannelIds?.also { channelsInCategories[ID_CATEGORY_FAVORITE] = it }

        jsonCategories?.run {
            try {
                // A missing id or title throws and ends the loop: categories read before it stay,
                // the rest are lost, and lastError is set.
                for (i in 0..<length()) {
                    val jsonCategory = getJSONObject(i)
                    val categoryID = jsonCategory.getInt("id")
                    val categoryName = jsonCategory.getString("title")
                    idCategories.add(categoryID)
                    channelsInCategories[categoryID] = mutableListOf()
                    idCategoryToName[categoryID] = categoryName
                    // Titles containing the given letters in any case mark the category as adult.
                    if (categoryName.contains("ВЗРОСЛ", true)) adultCategories.add(categoryID)
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                lastError = "Не удалось обновить категории телеканалов."
            }
        }
    }

    /**
     * Callable from any thread, since postValue hands the update to the main thread.
     */
    fun updateData() {
        channelsAllChanged.postValue(Unit)
    }

    /**
     * Читает телеканалы из JSON и разбивает список по категориям
     * Переключается в основную корутину для вызова коллбэка, когда все телеканалы получены
     * @param jsonAll список всех телеканалов
     * @param jsonFavorites список избранных телеканалов
     */
    private suspend fun parseChannels(jsonAll: JSONArray?, jsonFavorites: JSONArray?) {
        lastError = ""
        Log.i(TAG, "Обновление телеканалов...")

        // Cleared before parsing; if parsing throws, the method returns with the maps as filled so
        // far and skips pruning, substitutions and the callback.
        channelsInfo.clear()
        channelsAll.clear()

        try {
            // заполнить подборку по телеканалам
            jsonAll?.let {
                // подготовить подборку "все телеканалы"
                channelsInCategories[ID_CATEGORY_ALL] = arrayListOf()

                // Entries are handled in server order, which becomes the order of channelsAll and
                // of each category list.
                for (idx in 0 until it.length()) {
                    val itemObject = it.getJSONObject(idx)

                    val id = itemObject.getInt("id")
                    val frontend = itemObject.getString("address")
                    val server = itemObject.optString("hls_server", hlsDefaultServer)
                    // The default -1 matches no category, so a channel without category_id is
                    // listed only under All.
                    val categoryId = itemObject.optInt("category_id", -1)
                    val name = itemObject.getString("name")
                    val ageLimit = itemObject.optInt("age_limit", 0)
                    if(ageLimit >= ADULT_AGE) {
                        hasChannelsForAdults = true
                    }
                    // Defaults when the server omits them: port 1234, not radio, order 0, active
                    // and available, mode udp.
                    val port = itemObject.optInt("port", 1234)
                    val isRadio = itemObject.optBoolean("radio", false)
                    val order = itemObject.optInt("order", 0)
                    val active = itemObject.optBoolean("active", true)
                    val available = itemObject.optBoolean("available", true)
                    val mode = itemObject.optString("mod", "udp")

                    var aspectRatio: Double
                    val strAspectRatio = itemObject.optString("ratio", "")
                    // A ratio string such as 16:9 gives 16.0 / 9.0 ≈ 1.778 and 4:3 gives 1.333;
                    // parts that are not numbers throw and end the whole parse. Without a ratio,
                    // width and height are used, so 720 × 576 gives 1.25, and with either missing
                    // or zero the default applies.
                    if(strAspectRatio.contains(":")) {
                        val separatorIdx = strAspectRatio.indexOf(":")
                        aspectRatio = strAspectRatio.substring(0, separatorIdx).toDouble() / strAspectRatio.substring(separatorIdx+1).toDouble()
                    } else {
                        val width = itemObject.optDouble("width", 0.0)
                        val height = itemObject.optDouble("height", 0.0)
                        aspectRatio = if(width > 0.0 && height > 0.0) {
                            width / height
                        } else {
                            Log.i("__Q__", "Не указан ratio для $name")
                            DEFAULT_RATIO
                        }
                    }

                    val logoUrl = itemObject.optString("logo", "")

                    val archiveName = itemObject.optString("dvr_stream_name", "")

                    // Radio channels always get the default ratio, whatever the server sent.
                    if (isRadio) {
                        aspectRatio = DEFAULT_RATIO
                    }

                    // Inactive or unavailable channels are skipped entirely and appear in no map
                    // or list, though their age limit has already counted toward
                    // hasChannelsForAdults.
                    if(active && available) {
                        // The user's saved aspect-ratio index travels with the channel, 0 when
                        // none is saved.
                        val idx = channelsAspectRatioIndex.get(id) ?: 0
                        channelsInfo[id] = ChannelInfo(
                            name,
                            mode,
                            frontend,
                            server,
                            port,
                            aspectRatio,
                            idx,
                            logoUrl,
                            archiveName,
                            isRadio,
                            order,
                            ageLimit
                        )
                        channelsAll.add(id)
                        channelsInCategories[ID_CATEGORY_ALL]?.add(id)

                        // Only categories created by parseCategories receive channels; an unknown
                        // category_id is ignored.
                        if(channelsInCategories.containsKey(categoryId)) {
                            channelsInCategories[categoryId]?.add(id)
                        }
                    }
                }

            }

            // The server's favourites are used only until the user saves a list; an entry counts
            // when its own active and available flags hold, and it is not checked against
            // channelsInfo.
            if (!hasFavoriteSettings) { // пользователь еще не выбирал "Избранные каналы"
                jsonFavorites?.let {
                    // подготовить подборку "избранное"
                    channelsInCategories[ID_CATEGORY_FAVORITE] = arrayListOf()
                    for (idx in 0 until it.length()) {
                        val itemObject = it.getJSONObject(idx)
                        val id = itemObject.getInt("id")
                        val active = itemObject.optBoolean("active", true)
                        val available = itemObject.optBoolean("available", true)
                        if(active && available) {
                            channelsInCategories[ID_CATEGORY_FAVORITE]?.add(id)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            lastError = "Не удалось обновить телеканалы."
            return
        }

        // удалить категории без телеканалов
        val categories = channelsInCategories.iterator()
        while(categories.hasNext()) {
            val category = categories.next()
            if(category.value.isEmpty()) {
                idCategories.remove(category.key)
                idCategoryToName.remove(category.key)
                categories.remove()
            }
        }

        // подмена live-потоков телеканалов из substitutionList архивным потоком (substitutionURLTemplate)
        substitutions.clear()
        // Each id in the comma list that parses and names a kept channel maps to the substitution
        // template with that channel's DVR stream name filled in; for the list " 5, x,12", x is
        // skipped and 5 and 12 are used if they are kept channels.
        if (substitutionURLTemplate.isNotEmpty()) substitutionList.split(",").mapNotNull { it.trim().toIntOrNull() }.forEach { id ->
            channelsInfo[id]?.let { substitutions[id] = substitutionURLTemplate.replace("{{stream_name}}", it.dvrStreamName) }
        }

        // переключиться в основную корутину для вызова коллбэка
        withContext(Dispatchers.Main) {
            // Always invoked with null here; the error path above returns before reaching this
            // point.
            parseChannelsCallback(
                null
            )
        }
    }

    /**
     * Replaceable hook, called on the main dispatcher after a successful channel parse; the
     * default posts to channelsAllChanged.
     */
    var parseChannelsCallback: (
        error: String?
    ) -> Unit = { updateData() }

    /**
     * Читает информацию о телепередаче из JSON
     * @param jsonProgramInfo ответ с информацией о телепередаче
     */
    private fun parseProgramInfo(
        jsonProgramInfo: JSONObject?
    ): TVProgramDetailInfo {
        lastError = ""
        Log.i(TAG, "Получение информации о телепередаче...")
        // Placeholder returned when the response is null or has no program object; its numbers are
        // 0 and its other text fields empty.
        val programDetailInfo = TVProgramDetailInfo("Нет информации о телепередаче.",
            0, 0,"", "",
            "", 0, "", "",
            "", "", 0
        )
        try {
            jsonProgramInfo?.let {
                // This return leaves parseProgramInfo itself, not only the let block.
                val itemObject = it.optJSONObject("program") ?: return programDetailInfo
                var strValue: String
                strValue = itemObject.optString("name", "")
                // optString yields the text null for a JSON null, so each text field maps that
                // literal to an empty string.
                val name = if(strValue == "null") "" else strValue
                strValue = itemObject.optString("description", "")
                val description = if(strValue == "null") "" else strValue
                val ageLimit = itemObject.optInt("agelimit", 0)
                val timeStart = itemObject.optLong("timeStart", 0)
                val timeEnd = itemObject.optLong("timeEnd", 0)
                strValue = itemObject.optString("genre", "")
                val genre = if(strValue == "null") "" else strValue
                strValue = itemObject.optString("country", "")
                val country = if(strValue == "null") "" else strValue
                strValue = itemObject.optString("season", "")
                val season = if(strValue == "null") "" else strValue
                strValue = itemObject.optString("episode", "")
                val episode = if(strValue == "null") "" else strValue
                val year = itemObject.optInt("year", 0)
                strValue = itemObject.optString("image", "")
                val image = if(strValue == "null") "" else strValue
                strValue = itemObject.optString("subtitle", "")
                val subtitle = if(strValue == "null") "" else strValue
                return TVProgramDetailInfo(name,
                    timeStart, timeEnd, genre, description,
                    image, ageLimit, country, subtitle,
                    season, episode, year
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            lastError = "Не удалось получить информацию о программе."
        }
        return programDetailInfo
    }

    /**
     * Читает постер телепередачи из JSON
     * @param jsonProgramPoster ответ с постером телепередачи
     */
    private fun parseProgramPoster(
        jsonProgramPoster: JSONObject?
    ): TVProgramPoster {
        lastError = ""
        Log.i(TAG, "Получение постера телепередачи...")
        val poster = TVProgramPoster("")
        try {
            jsonProgramPoster?.let {
                // An absent poster key gives an empty string, and a null response gives the same
                // empty poster.
                val raw = it.optString("poster", "")
                return TVProgramPoster(raw)
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            lastError = "Не удалось получить постер телепередачи."
        }
        return poster
    }

    /**
     * Читает рекомендации телепередач из JSON
     * @param jsonLiveRecommendations ответ с рекомендациями телепередач
     */
    private fun parseLiveRecommendations(
        jsonLiveRecommendations: JSONObject?
    ) {
        jsonLiveRecommendations?.let {
            try {
                // Without a recoms array the previous list is kept as it is; otherwise it is
                // cleared and refilled.
                val itemsArray = it.optJSONArray("recoms") ?: return
                live_recommendations.clear()
                for (idx in 0 until itemsArray.length()) {
                    val itemObject = itemsArray.getJSONObject(idx)

                    // getInt and getJSONObject throw on a missing id or tvp, which ends the loop
                    // and leaves the items read so far; lastError is not touched.
                    val id = itemObject.getInt("id")
                    val tvp = itemObject.getJSONObject("tvp")
                    val tvpId = tvp.optInt("id", 0)
                    val tvpName = tvp.optString("name", "")
                    // Program times arrive in milliseconds and are stored as whole seconds, so
                    // 1500 becomes 1.
                    val tvpTimeStart = tvp.optLong("timeStart", 0) / MILLIS_PER_SEC
                    val tvpTimeEnd = tvp.optLong("timeEnd", 0) / MILLIS_PER_SEC
                    val snap = itemObject.optString("snap", "")

                    live_recommendations.add(LiveRecommendations(id, tvpId, tvpName, tvpTimeStart, tvpTimeEnd, snap))
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Загружает настройки: адрес RPC, серверы HLS, сбор статистики и журналирование
     */
    private suspend fun getSettings() {
        lastError = ""
        try {
            // Plain GET of the settings document; the JSON-RPC address and the stream templates
            // come from it.
            val response = httpClient.get(SETTINGS_URL) {
                userAgent(USER_AGENT)
            }

            if (response.status == HttpStatusCode.OK) {
                val result = response.bodyAsText()

                val jsonObject = JSONObject(result)
                // getString throws when rpcUrl is missing, and the catch below then reports it as
                // a connection failure.
                apiUrl = jsonObject.getString("rpcUrl")

                hlsDefaultServer = jsonObject.optString("hlsDefaultServer", hlsDefaultServer)
                // hlsServerTemplate wins; hlsTemplate is read only when the first key is missing
                // or empty.
                hlsServerTemplate = jsonObject.optString("hlsServerTemplate", "")
                if (hlsServerTemplate.isEmpty()) {
                    hlsServerTemplate = jsonObject.optString("hlsTemplate", "")
                }

                // настройка сбора статистики
                jsonObject.optJSONObject("stats")?.let {
                    statisticsUrl = it.optString("url", statisticsUrl)
                    statisticsInterval = it.optLong("updateIntervalSeconds", statisticsInterval)
                }

                // A new LogConfig is built on every call with level 0; parseSettings sets the real
                // level later.
                val logUrl = jsonObject.optString("logUrl", "")
                val logRequestMethod = jsonObject.optString("logRequestMethod", "POST")
                val logIdDefault = jsonObject.optString("logId", "")
                val interval = jsonObject.optLong("logInterval", DEFAULT_SEND_LOGS_INTERVAL_MS)
                logConfig = LogConfig(logIdDefault, logUrl, 0, logRequestMethod, interval)

            } else {
                Log.e(TAG, "Не удалось выполнить запрос получения настроек.")
                lastError = "Ошибка: не удалось получить настройки с сервера Nordlink-TV."
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            lastError = "Ошибка: не удалось присоединиться к серверу Nordlink-TV."
        }
    }

    /**
     * Sends one JSON-RPC 2.0 request and returns the result's data object, or common_part for
     * Ping. It returns null on a non-200 HTTP status, a missing result, a result code other than
     * 200, or any exception.
     */
    private suspend fun rpcCall(methodName: String, params: JSONObject): JSONObject? {
        lastError = ""
        val paramsStr = params.toString().let {
            if (it.length > LOG_MAX_PARAMS_LENGTH)
                it.substring(0, LOG_MAX_PARAMS_LENGTH) + "..."
            else it
        }
        addLog("Вызов метода RPC: $methodName; params = $paramsStr")
        val jreq = JSONObject()
        jreq.put("jsonrpc", "2.0")
        jreq.put("method", methodName)
        jreq.put("params", params)
        jreq.put("id", rpcRequestId.addAndGet(1))
        var res: JSONObject? = null
        try {
            // Taken before the request is sent, so the offset computed for Ping also includes the
            // time the request spent in transit.
            val currentDate = Instant.now().toEpochMilli() + syncDeltaTime.get()
            val response: HttpResponse = httpClient.post(apiUrl) {
                contentType(ContentType.Application.Json)

                if (rpcSessionId.isNotEmpty()) {
                    header(X_RPC_AUTH_SESSION, rpcSessionId)
                }
                // The body is the envelope printed with an indent of one space.
                setBody(jreq.toString(1))
            }
            if (response.status == HttpStatusCode.OK) {

                val responseStr = response.bodyAsText()
                if (methodName == RPC_METHOD_GET_PROGRAM_INFO || methodName == RPC_METHOD_GET_PROGRAM_POSTER) {
                    Log.i("__Q__", "__RPC response: $responseStr")
                }
                val jres = JSONObject(responseStr)
                val jresult = jres.optJSONObject("result") ?: return null
                // Session and profile are taken even when the code check below rejects the result.
                rpcSessionId = jresult.optString("session_id", rpcSessionId)
                profile_id = jresult.optInt("profile_id", profile_id)
                val code = jresult.optInt("code", 0)
                // A result without a code counts as 0 and is rejected like any other code that is
                // not 200.
                if (code != 200) return null
                val commonPart = jresult.optJSONObject("common_part")
                if (commonPart != null) {
                    val serverTime = commonPart.optLong("time")
                    if (methodName == RPC_METHOD_PING) {
                        // Offset between the server clock and the local clock
                        syncDeltaTime.set(serverTime - currentDate)
                        withContext(Dispatchers.Main) {
                        }
                        Log.i("__Q__", "__delta sync time: ${syncDeltaTime.get()}")
                    }
                }
                res = if (methodName == RPC_METHOD_PING) {
                    jresult.optJSONObject("common_part")
                }
                else jresult.optJSONObject("data")
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
        return res
    }

    /**
     * Registers the device, then applies what Init returns in a fixed order: settings, a Ping for
     * the time offset, finance checks that use that offset, categories, and finally channels,
     * which need the category lists to exist.
     */
    suspend fun rpcInit(context: Context) {
        lastError = ""

        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connMgr.activeNetwork
        val linkProperties = connMgr.getLinkProperties(activeNetwork)
        val networkCapabilities = connMgr.getNetworkCapabilities(activeNetwork)
        val isWifi = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        // First IPv4 address of the active link; when there is none, putting null removes inner_ip
        // from the params instead of sending a null.
        val ip = linkProperties?.linkAddresses?.firstOrNull { it.address is Inet4Address }?.address?.hostAddress
        val model = Build.MANUFACTURER + " " + Build.MODEL
        val firmVersion = "Android_" + Build.VERSION.RELEASE + "_SDK_" + Build.VERSION.SDK_INT + "_INC_" + Build.VERSION.INCREMENTAL
        // Gives TOUCHSCREEN_ON or TOUCHSCREEN_OFF, with _LEANBACK appended on a TV device, such as
        // TOUCHSCREEN_OFF_LEANBACK.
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
        // The version string sent is prefixed with the sw value and an underscore.
        params.put("firm_version", "1.1.9_$firmVersion")
        params.put("firm_descr", firmDescr)
        params.put("sw", sw)

        val result = rpcCall(RPC_METHOD_INIT, params)
        if (result == null) {
            lastError = "Устройство не подключено к Ланте (ошибка 1)."
            return
        }

        // A result without settings is treated like a failed call and gets the same message.
        if (!result.has("settings")) {
            lastError = "Устройство не подключено к Ланте (ошибка 1)."
            return
        }

        parseSettings(result.optJSONObject("settings"))

        addLog("device_id: $mac; model: $model; inner_ip: $ip; wifi: $isWifi; firm_version: $firmVersion; firm_descr: $firmDescr; sw: $sw")

        // The Ping result is not used; the call is made for its side effect of setting
        // syncDeltaTime before parseFinanceInfo compares dates.
        rpcCall(RPC_METHOD_PING, JSONObject())

        parseFinanceInfo(result)

        if (result.has("categories")) {
            parseCategories(result.optJSONArray("categories"))
        }

        // Without either channel list there is nothing more to parse, and the categories read
        // above keep empty lists.
        if (!result.has("all") && !result.has("favourite")) {
            return
        }

        parseChannels(result.optJSONArray("all"), result.optJSONArray("favourite"))
    }

    internal suspend fun getInfo() {
        if (!gettingInfo.compareAndSet(false, true))
            return
        // The hour is taken in UTC+3 server time, so any run between 04:00 and 04:59 there asks
        // for the whole guide.
        val utc3Time =
            Instant.now().plusMillis(syncDeltaTime.get()).atZone(ZoneId.of("UTC+03"))
        val allProgramm = utc3Time.hour == 4
        var epgUpdated = false


        Log.i("__Q__", "__вызов RPC метода Ping")
        lastError = ""
        val jRoot: JSONObject? = rpcCall(RPC_METHOD_PING, JSONObject())
        // Ping returns a refresh array of tokens; each known token triggers its update in array
        // order, and unknown tokens are ignored.
        val jarr: JSONArray? = jRoot?.optJSONArray("refresh")
        if (jarr != null) {
            if (jarr.length() > 0)
                Log.i("__Q__", jarr.toString())
            for (jIdx in 0 until jarr.length())
                when (jarr.getString(jIdx)) {
                    "channels" -> getChannels()
                    "epg" -> {
                        // Inside the 04:00 hour this is a full reload; otherwise it asks only for
                        // changes since lastTVProgramMilli, and does nothing while that is still
                        // 0.
                        getTVProgram(allProgramm, emptyList(), lastTVProgramMilli)
                        epgUpdated = true
                    }
                    "money" -> getFinanceInfo()
                }
        }

        // A full reload still happens in the 04:00 hour when the server did not ask for the guide.
        if (allProgramm && !epgUpdated) {
            getTVProgram(true)
        }
        // Old program entries are pruned after every run, whatever the refresh tokens were.
        removeOutdatedProgramData()
        gettingInfo.set(false)
    }

    private suspend fun getChannels() {
        val jRoot: JSONObject? = rpcCall(RPC_METHOD_GET_CHANNELS, JSONObject())
        if (jRoot == null)
            return
        if (jRoot.has("categories")) {
            parseCategories(jRoot.optJSONArray("categories"))
        }
        // Either list is enough to parse channels again; the absent one is passed as null.
        if (jRoot.has("all") || jRoot.has("favourite")) {
            parseChannels(jRoot.optJSONArray("all"), jRoot.optJSONArray("favourite"))
        }
    }

    suspend fun getTVProgramDetailInfo(tvprogramId: Int): TVProgramDetailInfo {
        val params: JSONObject = JSONObject()
            .put("pid", tvprogramId)
        // A failed call gives null, which parseProgramInfo turns into its placeholder.
        val res: JSONObject? = rpcCall(RPC_METHOD_GET_PROGRAM_INFO, params)
        return parseProgramInfo(res)
    }

    suspend fun getTVProgramPoster(tvprogramId: Int): TVProgramPoster {
        val params: JSONObject = JSONObject()
            .put("pid", tvprogramId)
        val res: JSONObject? = rpcCall(RPC_METHOD_GET_PROGRAM_POSTER, params)
        return parseProgramPoster(res)
    }

    suspend fun getTVProgramForArchive(channelId: Int, epochs: Long) {
        // Runs on the IO dispatcher; the epoch seconds are turned into milliseconds for the
        // archive request.
        withContext(Dispatchers.IO) {
            tvProgramForArchive(channelId, epochs)
        }
    }

    private suspend fun tvProgramForArchive(channelId: Int, epochs: Long) {
        getTVProgram(false, listOf(channelId), epochs * MILLIS_PER_SEC)
    }

    internal suspend fun getTVProgram(
        do_all: Boolean = false,
        channels: List<Int> = listOf(),
        epochsMilli: Long = 0L
    ) {
        Log.i(TAG, "getTVProgram epochs: $epochsMilli")
        // With all defaults the call does nothing. do_all takes precedence over the other
        // arguments; channels with a zero time ask for their day programs; channels with a time
        // ask the archive for the first channel only; a time alone asks for changes since that
        // moment.
        if (do_all || channels.isNotEmpty() || epochsMilli != 0L) {
            Log.i(TAG, "__start")
            var methodName: String
            var params: JSONObject = JSONObject()
            if (do_all) {
                val s: String = "Обновление телепрограммы по всем каналам."
                Log.i(TAG, s)
                addLog(s)
                methodName = RPC_METHOD_GET_DAY_PROGRAM_BY_CHANNEL
                // The whole cache is dropped before the request, so a failed full load leaves the
                // guide empty.
                tvProgramsInChannels.clear()
                // Recorded before sending, so changes made on the server during the request are
                // fetched again by the next date-based update.
                lastTVProgramMilli = Instant.now().toEpochMilli() + syncDeltaTime.get()
            } else if (channels.isNotEmpty()) {
                if (epochsMilli == 0L) {
                    var s = "Дельта обновление телепрограммы по телеканалам, кол-во: ${channels.size}"
                    Log.i(TAG, s)
                    addLog(s)
                    methodName = RPC_METHOD_GET_DAY_PROGRAM_BY_CHANNEL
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
                    methodName = RPC_METHOD_GET_PROGRAMS_BY_CHANNEL_AND_TIMESTAMP
                    params.put("channel_id", channels[0])
                    params.put("timestamp", epochsMilli)
                }
            } else {
                val s: String = "Дельта обновление телепрограммы."
                Log.i(TAG, s)
                addLog(s)
                methodName = RPC_METHOD_GET_DAY_PROGRAM_BY_DATE_LAST_UPDATE
                // dateUpdate is in milliseconds, as lastTVProgramMilli is.
                params.put("dateUpdate", epochsMilli)
                lastTVProgramMilli = Instant.now().toEpochMilli() + syncDeltaTime.get()
            }

            val answer: JSONObject? = rpcCall(methodName, params)
            answer?.let {
                try {
                    Log.i(TAG,"__parse TV program")
                    val chToDel = mutableListOf<Int>()
                    // The archive answer holds one channel's list, so only the requested first
                    // channel is updated; other answers are keyed by channel id under program.
                    if (epochsMilli != 0L && channels.isNotEmpty()) {
                        chToDel.add(channels[0])
                    } else {
                        val keys_ = answer.getJSONObject("program").keys()
                        while (keys_.hasNext()) {
                            val channelId = keys_.next().toInt()
                            chToDel.add(channelId)
                        }
                    }
                    for (ch in chToDel) {
                        if (!tvProgramsInChannels.containsKey(ch)) {
                            tvProgramsInChannels.put(ch, TVProgramsInChannel(
                                SparseArray<TVProgramInfo>(),
                                HashMap(),
                                mutableListOf(),
                            ))
                        }
                        // Both day methods return an object keyed by channel id, while the archive
                        // method returns a bare array.
                        val ch_tv_programs = if (methodName == RPC_METHOD_GET_DAY_PROGRAM_BY_CHANNEL) {
                            answer.getJSONObject("program").getJSONArray(ch.toString())
                        } else if (methodName == RPC_METHOD_GET_DAY_PROGRAM_BY_DATE_LAST_UPDATE) {
                            answer.getJSONObject("program").getJSONArray(ch.toString())
                        } else {
                            answer.getJSONArray("program")
                        }
                        // Cached programs that overlap the new data are removed first. The range
                        // is found from the first new program alone: from the first cached start
                        // at or after its start to the entry before the first cached start at or
                        // after its end.
                        if (ch_tv_programs.length() > 0) {
                            if (!tvProgramsInChannels[ch]?.tvprogramsListStartTime.isNullOrEmpty()) {
                                Log.i(TAG, "__remove old TV programs")
                                val findStart: Long =
                                    ch_tv_programs.getJSONObject(0).getLong("timeStart") / MILLIS_PER_SEC
                                val findEnd: Long = ch_tv_programs.getJSONObject(0).getLong("timeEnd") / MILLIS_PER_SEC
                                val countI =
                                    tvProgramsInChannels[ch]?.tvprogramsListStartTime?.count() ?: 0
                                var findStartIndexInSorted: Int =
                                    findIndexByEpochs(ch, findStart)
                                var findEndIndexInSorted: Int =
                                    findIndexByEpochs(ch, findEnd) - 1
                                // An edge that falls outside the cache is replaced by the cache's
                                // first or last index. Example: cached starts 100, 200, 300, 400
                                // and a first program 200–300 give indices 1 and 2 − 1 = 1, so
                                // only the entry at 200 is removed.
                                if (findStartIndexInSorted < 0 && findEndIndexInSorted >= 0) {
                                    findStartIndexInSorted = 0
                                }
                                if (findStartIndexInSorted >= 0 && findEndIndexInSorted < 0) {
                                    findEndIndexInSorted = countI - 1
                                }
                                // обе границы не найдены в кеше: берём края кеша, если новый интервал их перекрывает
                                if (findStartIndexInSorted < 0 && findEndIndexInSorted < 0) {
                                    // With both edges outside, a new program that starts before
                                    // the cache and ends after its last start covers all of it:
                                    // 50–500 against 100…400 gives indices 0 and 3 and empties the
                                    // cache.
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
                                        // Removes from the highest index down so removeAt does not
                                        // shift entries still to be removed; each entry is dropped
                                        // from all three structures.
                                        for (itemIndex in findEndIndexInSorted downTo findStartIndexInSorted) {
                                            val tvprogramsListStartTimeItem: Long? =
                                                tvProgramsInChannels[ch]?.tvprogramsListStartTime?.get(
                                                    itemIndex
                                                )
                                            // 0 stands for no id; removing key 0 from the
                                            // SparseArray then has no effect.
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
                        // New programs go into tvprograms only, and the other two structures are
                        // rebuilt from it right after. Items without a positive id are skipped,
                        // and a missing name or time throws and ends the update for this channel
                        // and every later one.
                        Log.i(TAG, "__add new TV programs")
                        // добавляем в кеш новую программу телепередач (по одной).
                        for (idx in 0..ch_tv_programs.length() - 1) {
                            val item = ch_tv_programs.getJSONObject(idx)
                            val i_id = item.optInt("id", -1)
                            if (i_id > 0) {
                                val i_name = item.getString("name")
                                val i_timeStart = item.getLong("timeStart")
                                // Times are kept as UTC+3 zoned values, and the millisecond fields
                                // drop any sub-second part, so 1234567 becomes 1234000.
                                val i_timeStart_ztd = Instant.ofEpochMilli(i_timeStart).atZone(ZoneId.of("UTC+03"))
                                if (i_timeStart_ztd == null) {
                                    Log.i(TAG, "null timeStart: id = ${i_id}; " +
                                            "timeStart = ${item.getString("timeStart")}")
                                }
                                val i_timeStart_milli: Long = i_timeStart_ztd.toEpochSecond() * MILLIS_PER_SEC
                                val i_timeEnd = item.getLong("timeEnd")
                                val i_timeEnd_ztd = Instant.ofEpochMilli(i_timeEnd).atZone(ZoneId.of("UTC+03"))
                                val i_timeEnd_milli = i_timeEnd_ztd.toEpochSecond() * MILLIS_PER_SEC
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
                        // Rebuilds the start-second keys from every program of the channel, day
                        // markers included; of two programs starting in the same second, only the
                        // later one in the SparseArray is kept.
                        tvProgramsInChannels[ch]?.tvprograms?.let {
                            for (index in 0..it.size() - 1) {
                                val programId = it.keyAt(index)
                                val programInfo = it.valueAt(index)
                                tvProgramsInChannels[ch]?.tvprogramsByStartTime?.set(
                                    programInfo.timeStart.toEpochSecond(),
                                    programId,
                                )
                            }
                        }
                        // The sorted list is recreated from the map keys, so it is ascending and
                        // free of duplicates before insertDateItems works on it.
                        tvProgramsInChannels[ch]?.tvprogramsListStartTime = tvProgramsInChannels[ch]?.tvprogramsByStartTime?.keys?.sorted()?.toMutableList() ?: mutableListOf()
                        Log.i(TAG, "__call insertDateItems")
                        insertDateItems(ch)
                        // Observers are notified once per updated channel.
                        tvProgramsInChannelsChanged.postValue(Unit)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                    lastError = "Не удалось обновить телепрограмму."
                }
            }

            Log.i(TAG, "__end")
        }
    }

    private suspend fun getFinanceInfo() {
        // A failed call passes null, so finance state and the blocking fields stay unchanged.
        val data = rpcCall(RPC_METHOD_GET_FINANCE_INFO, JSONObject())
        parseFinanceInfo(data)
    }

    suspend fun remindPassword() : String {
        val defaultMessage = "Не удалось получить пароль."

        val data = rpcCall(RPC_METHOD_REMIND_PASS, JSONObject())
        try {
            // The server's message is returned as is; a failed call or a response without message
            // gives the default text.
            return data?.optString("message", defaultMessage) ?: defaultMessage
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
        return defaultMessage
    }

    suspend fun getLiveRecommendations(context: Context? = null) {
        // Refresh at most once per 60 seconds of server time
        val epochs = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / MILLIS_PER_SEC
        // Returns before any request when the last one is less than 60 server seconds old.
        if (epochs <  last_live_recommendations_request_epochs + LIVE_RECOMMENDATIONS_PERIOD) {
            return
        }
       Log.i(TAG, "Обновление live-рекомендаций...")
        val data = rpcCall(RPC_METHOD_GET_RECOMMENDED_LIVE_CHANNELS, JSONObject())
        parseLiveRecommendations(data)
        // Stamped after the request whatever its outcome, so a failed request is not repeated
        // within the next minute.
        last_live_recommendations_request_epochs = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / MILLIS_PER_SEC
        // Observers get a copy, so later refills of the working list do not change what they hold.
        liveRecommendations.postValue(live_recommendations.toList())

        // The launcher channel is updated only when a context is given, on a TV device at the
        // minimum SDK; its errors are logged and do not reach the caller.
        if (context != null && isAndroidTV(context) && Build.VERSION.SDK_INT >= TV_LAUNCHER_API) {
            try {
                TVLauncherUtils.upsertLauncherChannel(context, live_recommendations)
            } catch (ex: Exception) {
                Log.e(TAG, "Не удалось обновить рекомендации на Home Screen.", ex)
            }
        }

    }


    suspend fun addLog(log: String, level: LogLevel  = LogLevel.DEBUG) {
        // Entries are dropped while no settings have been loaded or the log level is 0; the level
        // parameter is stored with the entry but not filtered on.
        if (logConfig == null || logConfig!!.logLevel == 0) {
            return
        }
        logMutex.withLock {
            // Once 2000 entries are waiting, new ones are discarded until sendLogs empties the
            // buffer.
            if (logs.size < 2000) {
                // Timestamps use the local clock without syncDeltaTime.
                logs.add(LogData(Instant.now().toEpochMilli(), log, level))
            }
        }
    }

    internal suspend fun sendLogs() {
        val list =  mutableListOf<LogData>()
        // The buffer is swapped out under the lock and sent outside it, so addLog is not held up
        // by the network call.
        logMutex.withLock {
            list.addAll(logs)
            logs.clear()
        }

        if (list.isEmpty()) {
            return
        }

        val config = logConfig
        if (config == null) {
            list.clear()
            return
        }
        try {
            // Entries go as one form field holding the JSON list, plus the logId; on failure they
            // are logged locally and not queued again.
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
        // Gives -1 when the channel has no cache, and also when server time is before its first
        // start.
        if (!tvProgramsInChannels.containsKey(channelId)) {
            return -1
        }

        // Each cached start owns the span up to the next start, and the last one has no end.
        // Example: starts 100, 200, 300 and a server second of 250 give index 1.
        val dt = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / MILLIS_PER_SEC
        val last_ind = (tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.size ?: 0) - 1
        var ind_min = 0
        var ind_max = last_ind
        while (ind_min <= ind_max) {
            val ind = (ind_min + ind_max) / 2
            val dt_min = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(ind) ?: 0
            val dt_max = if (ind < last_ind) {  (tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(ind+1) ?: 0L ) } else Long.MAX_VALUE
            if (dt_min <= dt && dt < dt_max) {
                val program_index = tvProgramsInChannels[channelId]?.tvprogramsByStartTime?.get(dt_min) ?: 0
                val item_type = tvProgramsInChannels[channelId]?.tvprograms?.get(program_index)?.itemType
                // When the span found belongs to a day marker, the program before it is returned;
                // that is -1 if the marker is first.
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
        // 0 means no current program.
        val programIndex = findNowTVProgramIndex(channelId)
        if (programIndex >= 0) {
            val startTime = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(programIndex) ?: 0
            return tvProgramsInChannels[channelId]?.tvprogramsByStartTime?.get(startTime) ?: 0
        }
        return 0;
    }

    fun findIndexByEpochs(channelId: Int, epochs: Long): Int {
        // Returns the index of the first start at or after epochs, but only when epochs lies
        // between the first and last cached starts, and -1 otherwise. Example: starts 100, 200,
        // 300 give 0 for 100, 1 for 150, 2 for 300, and -1 for 50 or 350.
        if (!tvProgramsInChannels.containsKey(channelId))
            return -1
        if (tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.isEmpty() == true)
            return -1
        var startIndex = 0
        var endIndex = (tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.size ?: 0) - 1
        val startEpochs = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(0) ?: 0L
        val endEpochs = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(endIndex) ?: 0L
        if (epochs in startEpochs..endEpochs) {
            //binary search for the first start time not earlier than epochs
            while (startIndex <= endIndex) {
                val midIndex = (startIndex + endIndex) / 2
                // Index 0 has no predecessor and uses 0, so it matches any epochs up to its own
                // start.
                val beforeEpochs =
                    (if (midIndex > 0) tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(
                        midIndex - 1
                    ) else null)
                        ?: 0L;
                val epochsStart = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(
                    midIndex
                ) ?: 0L;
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

    /**
     * Proxy prefix followed directly by the channel's vsAddress, a colon and the port; nothing is
     * inserted between prefix and address.
     */
    private fun urlFromProxy(channelInfo: ChannelInfo, urlProxy: String) =
        "$urlProxy${channelInfo.vsAddress}:${channelInfo.port}"

    /**
     * Fills only the server and address placeholders of hlsServerTemplate.
     */
    private fun urlFromHls(channelInfo: ChannelInfo) =
        hlsServerTemplate
            .replace("{{hls_server}}", channelInfo.hlsServer)
            .replace("{{ip_channel}}", channelInfo.vsAddress)

    /**
     * Builds the URL for channelId and tvprogramId. A substitution wins during live play; an
     * archive URL is built when a program is selected and the channel has a DVR stream; other
     * cases give the live proxy or HLS URL. An unknown channel, or a selected program missing from
     * the cache, gives an empty string.
     */
    fun getVideoStreamUrl(isVLC: Boolean = false): String {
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
                            // A program still on air uses its start second and, for VLC, its full
                            // length in seconds, otherwise the word now; a 10:00–11:00 program
                            // gives duration 3600. A finished program always gets its length.
                            if (Instant.now().toEpochMilli() + syncDeltaTime.get() < tvProgramInfo.endEpochsMilli) {
                                //now is broadcasting
                                url = archiveURLTemplate
                                    .replace("{{stream_name}}", dvrStreamName)
                                    .replace(
                                        "{{start_time}}",
                                        (tvProgramInfo.startEpochsMilli / MILLIS_PER_SEC).toString()
                                    )
                                    .replace(
                                        "{{duration}}",
                                        if (isVLC)
                                            ((tvProgramInfo.endEpochsMilli - tvProgramInfo.startEpochsMilli) / MILLIS_PER_SEC).toString()
                                        else
                                            "now"
                                    )
                            } else {
                                //now program is dvr
                                url = archiveURLTemplate
                                    .replace("{{stream_name}}", dvrStreamName)
                                    .replace(
                                        "{{start_time}}",
                                        (tvProgramInfo.startEpochsMilli / MILLIS_PER_SEC).toString()
                                    )
                                    .replace(
                                        "{{duration}}",
                                        ((tvProgramInfo.endEpochsMilli - tvProgramInfo.startEpochsMilli) / MILLIS_PER_SEC).toString()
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
                        // Without a DVR stream a selected program is ignored and the live URL is
                        // returned.
                        urlFromProxy(channelInfo, forcedProxyUrl)
                    else
                        urlFromHls(channelInfo)
                }
            }
        }
        Log.i("__Q__", "getVideoStreamUrl: $url")
        // The URL is also passed to logVideoStreamUrl in the background; the caller gets the
        // same string immediately without waiting for that work.
        launch {
            logVideoStreamUrl(url)
        }
        return url
    }

    private suspend fun logVideoStreamUrl(url: String) {
        addLog("Адрес видеопотока: $url")
    }

    /**
     * Rebuilds one channel's day markers: old markers and programs past the archive depth are
     * removed, then a marker is placed before each program whose day differs from the one before
     * it. It needs tvprogramsListStartTime sorted, which getTVProgram ensures before calling.
     */
    private fun insertDateItems(channelId: Int) {
        //current time in seconds
        val nowEpoch = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / MILLIS_PER_SEC
        val epochsIndexEnd =
            (tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.size ?: 0) - 1
        //Remove previous date items and programs older than a week
        for (i in epochsIndexEnd downTo 0) {
            val epochsKey =
                tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(i) ?: 0L
            val idStart = (tvProgramsInChannels[channelId]?.tvprogramsByStartTime)?.get(epochsKey) ?: 0
            val itemType = tvProgramsInChannels[channelId]?.tvprograms?.get(idStart)?.itemType
            // A real program with start 0 is kept. Example: with server second 1000000, a start of
            // 395000 is removed (395000 + 604800 = 999800) and 396000 is kept (1000800).
            if (itemType == TVProgramItemType.START_DATE || (epochsKey > 0) && (epochsKey + ARCHIVE_DEPTH_EPOCHS <= nowEpoch)) {
                tvProgramsInChannels[channelId]?.tvprograms?.remove(idStart)
                tvProgramsInChannels[channelId]?.tvprogramsByStartTime?.remove(epochsKey)
                tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.removeAt(i)
            }
        }

        //Add date items at day boundaries

        var counter = channelId * 10000 + 1

        // Walks the pruned list from the end, so inserting at i does not move entries still to be
        // compared.
        val prunedEpochsIndexEnd =
            (tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.size ?: 0) - 1
        for (i in prunedEpochsIndexEnd downTo 1) {
            val previousEpochsStart = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(i - 1)
            val previousStartId =
                (tvProgramsInChannels[channelId]?.tvprogramsByStartTime)?.get(previousEpochsStart) ?: 0
            val previousProgramDay =
                tvProgramsInChannels[channelId]?.tvprograms?.get(previousStartId)?.timeStart?.dayOfMonth
                    ?: 0
            val nextEpochsStart = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(i)
            val nextStartId =
                (tvProgramsInChannels[channelId]?.tvprogramsByStartTime)?.get(nextEpochsStart) ?: 0
            val nextProgramDay =
                tvProgramsInChannels[channelId]?.tvprograms?.get(nextStartId)?.timeStart?.dayOfMonth
                    ?: 0

            // Days are compared by day of month in UTC+3, since timeStart is kept in that zone.
            if (previousProgramDay != nextProgramDay) {
                val month =
                    tvProgramsInChannels[channelId]?.tvprograms?.get(nextStartId)?.timeStart?.monthValue
                        ?: 1
                val year =
                    tvProgramsInChannels[channelId]?.tvprograms?.get(nextStartId)?.timeStart?.year
                        ?: 2000
                // The marker starts one second before midnight of the new day and spans one
                // second, so it sorts just before that day's first program; a program on day d of
                // month m gets a marker at 23:59:59 of the previous day, titled d plus the month
                // name.
                val date = ZonedDateTime.of(year, month, nextProgramDay, 0, 0, 0, 0, ZoneId.of("UTC+03"))
                    .minusSeconds(1)
                val epochStart = date.toEpochSecond()
                val title = "$nextProgramDay ${getMonthName(month)}"
                tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.add(i, epochStart)
                tvProgramsInChannels[channelId]?.tvprogramsByStartTime?.put(
                    epochStart,
                    counter
                )
                // Marker ids are channelId × 10000 plus a running number, so channel 7 gets 70001,
                // 70002 and so on.
                tvProgramsInChannels[channelId]?.tvprograms?.put(
                    counter, TVProgramInfo(
                        counter,
                        title,
                        date,
                        date.plusSeconds(1), date.toEpochSecond() * MILLIS_PER_SEC, date.plusSeconds(1).toEpochSecond() * MILLIS_PER_SEC, TVProgramItemType.START_DATE
                    )
                )
                counter++
            }
        }

        //Add date item at the beginning
        if (prunedEpochsIndexEnd >= 0) {
            val nowEpochForLeadingMarker = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / MILLIS_PER_SEC
            var firstEpochsStart = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(0) ?: 0L

            if ((firstEpochsStart + ARCHIVE_DEPTH_EPOCHS < nowEpochForLeadingMarker)) {
                var firstStartId =
                    (tvProgramsInChannels[channelId]?.tvprogramsByStartTime)?.get(firstEpochsStart) ?: 0
                val day =
                    tvProgramsInChannels[channelId]?.tvprograms?.get(firstStartId)?.timeStart?.dayOfMonth
                        ?: 1
                val month =
                    tvProgramsInChannels[channelId]?.tvprograms?.get(firstStartId)?.timeStart?.monthValue
                        ?: 1
                val year =
                    tvProgramsInChannels[channelId]?.tvprograms?.get(firstStartId)?.timeStart?.year
                        ?: 2000
                val date =
                    ZonedDateTime.of(year, month, day, 0, 0, 0, 0, ZoneId.of("UTC+03")).minusSeconds(1)
                val epochStart = date.toEpochSecond()
                val title = "$day ${getMonthName(month)}"
                // The leading marker takes the next value of the same counter, so its id follows
                // those of the day markers.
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
                        date.plusSeconds(1), date.toEpochSecond() * MILLIS_PER_SEC, date.plusSeconds(1).toEpochSecond() * MILLIS_PER_SEC, TVProgramItemType.START_DATE
                    )
                )
            }
        }
    }

    /**
     * True when the channel has a non-empty DVR stream name; unknown channels give false.
     */
    fun isChannelArchived(channelId: Int) =
        (channelsInfo[channelId]?.dvrStreamName?.length ?: 0) > 0

    /**
     * Favourites come first; otherwise the first server category holding the channel in the map's
     * key order, which need not be the server order; All when none does.
     */
    fun findSuitableCategory(channelId: Int) =
        if (channelsInCategories[ID_CATEGORY_FAVORITE]?.contains(channelId) == true) {
            ID_CATEGORY_FAVORITE
        } else {
            var categoryFound = ID_CATEGORY_ALL
            for (categoryId in channelsInCategories.keys) {
                if (categoryId == ID_CATEGORY_ALL) continue
                if (channelsInCategories[categoryId]?.contains(channelId) == true) {
                    categoryFound = categoryId
                    break
                }
            }
            categoryFound
        }

    fun moveFavoriteUp(chId: Int, chIdPrev: Int) {
        channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]?.let {
            // Takes chId out and reinserts it at chIdPrev's old index, so moving c before b in [a,
            // b, c] gives [a, c, b]; nothing changes if either id is absent. The change persists
            // only after saveFavorites.
            val currentPosition = it.indexOf(chId)
            val previousPosition = it.indexOf(chIdPrev)
            if ((currentPosition >= 0)&&(previousPosition>=0)) {
                it.removeAt(currentPosition)
                it.add(previousPosition, chId)
            }
        }
    }

    fun moveFavoriteDown(chId: Int, chIdNext: Int) {
        channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]?.let {
            // After chId is removed, the next channel has shifted down by one, so reinserting at
            // its old index puts chId after it: moving a past b in [a, b, c] gives [b, a, c].
            val currentPosition = it.indexOf(chId)
            val nextPosition = it.indexOf(chIdNext)
            if ((currentPosition >= 0)&&(nextPosition>=0)) {
                it.removeAt(currentPosition)
                it.add(nextPosition, chId)
            }
        }
    }

    fun addFavorite(chId: Int) {
        // Appends at the end; an id already present, or a missing favourites list, leaves
        // everything unchanged.
        channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]?.let {
            val position = it.indexOf(chId)
            if (position < 0) {
                it.add(chId)
            }
        }
    }

    fun removeFavorite(chId: Int) {
        // Removes the first occurrence only; unknown ids are ignored.
        channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]?.let {
            val position = it.indexOf(chId)
            if (position >= 0) {
                it.removeAt(position)
            }
        }
    }

    fun saveFavorites(context: Context) {
        val preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)

        // Saved as ids joined by commas; an empty list saves an empty string, which
        // readFavoriteSettings later reads as an empty favourites list.
        val favoriteChannels = channelsInCategories[ID_CATEGORY_FAVORITE]?.joinToString(",") ?: ""

        preferences.edit {
            putString(FAVORITE_CHANNELS, favoriteChannels)
        }

        // From now on parseChannels ignores the server's favourites in this process, and
        // readFavoriteSettings finds the key on the next start.
        hasFavoriteSettings = true
    }

    /**
     * Like the other save functions here, the core-ktx edit block without commit writes the value
     * asynchronously.
     */
    fun saveFavoritesBlocking(context: Context) {
        val preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)

        preferences.edit {
            putBoolean(BLOCK_SETUP_FAVORITE_CHANNELS, isFavoriteSetupBlocked)
        }
    }

    /**
     * Writes isAdultContentUnlocked under the key that readAdultSettings reads it from.
     */
    fun saveAdultsBlocking(context: Context) {
        val preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)

        preferences.edit {
            putBoolean(ADULT_CONTENT_UNLOCKED, isAdultContentUnlocked)
        }
    }

    fun saveAdultsAutoBlocking(context: Context) {
        val preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)

        preferences.edit {
            putBoolean(AUTO_BLOCK_ADULT_CONTENT, isAdultContentAutoBlocked)
        }
    }

    fun saveUseVLC(context: Context) {
        val preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)

        preferences.edit {
            putBoolean(USE_VLC_VIDEO_PLAYER, useVLC)
        }
    }

    /**
     * Both conditions must hold: the UI mode is television, and the package manager reports the
     * leanback feature.
     */
    fun isAndroidTV(context: Context) =
        (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                && context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    /**
     * Case-sensitive substring test on Build.MODEL against two fixed words.
     */
    fun isSberDevice() = Build.MODEL.contains("Sber") || Build.MODEL.contains("Salut")

    fun resetSession(context: Context) {
        // Clearing the session id first makes the Init in resetSessionWork start a new session.
        rpcSessionId = ""

        // Runs on the IO dispatcher and returns to the caller at once.
        launch(Dispatchers.IO) {
            resetSessionWork(context)
        }
    }

    private suspend fun resetSessionWork(context: Context) {
        rpcInit(context)
        // An Init error goes to the log and skips the guide reload; otherwise the whole guide is
        // fetched again.
        if (lastError.isNotEmpty()) return addLog(lastError)
        getTVProgram(true)
    }

    fun sendLiveStatistics(channelId: Int, eventType: EventType) {
        // The event time is the current server-adjusted epoch second.
        val event_time = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / MILLIS_PER_SEC

        sendStatistics(channelId, eventType, event_time)
    }

    fun sendArchiveStatistics(channelId: Int, eventType: EventType, playerPositionMs: Long) {
        val tvProgramInfo = currentTVProgramInfo ?: return

        // Only positions inside the program are sent: a 3600-second program at position 120000 ms
        // reports its start plus 120 seconds; a negative position or one at or past the end is
        // dropped, as is any call with no current program.
        if (0 <= playerPositionMs
            && playerPositionMs < tvProgramInfo.endEpochsMilli - tvProgramInfo.startEpochsMilli) {
            val event_time = (tvProgramInfo.startEpochsMilli + playerPositionMs) / MILLIS_PER_SEC

            sendStatistics(channelId, eventType, event_time)
        }
    }

    fun sendStatistics(channelId: Int, eventType: EventType, timestamp: Long) {
        // A STOP right after a STOP is dropped; other repeats are sent.
        if (lastSentStatisticsEventType == EventType.STOP && eventType == EventType.STOP) return

        Log.i("__Q__", "__статистика: profile_id = $profile_id, channel_id = $channelId, event_type = ${eventType.value}, event_time = $timestamp")

        // Time and type are recorded before the send starts, so a failed send still counts as the
        // last event.
        lastSentStatisticsEpochs = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / MILLIS_PER_SEC
        lastSentStatisticsEventType = eventType

        launch(Dispatchers.IO) {
            sendStatisticsWork(channelId, eventType, timestamp)
        }
    }

    private suspend fun sendStatisticsWork(channelId: Int, eventType: EventType, timestamp: Long) {
        try {
            // Sent as a form with four fields; failures are only logged.
            httpClient.submitForm(statisticsUrl, parameters {
                append("profile_id", profile_id.toString())
                append("channel_id", channelId.toString())
                append("event_type", eventType.value)
                append("event_time", timestamp.toString())
            })
        } catch (ex: Exception) {
            Log.e(TAG, "Ошибка при отправке статистики.", ex)
        }
    }

    private suspend fun removeOutdatedProgramData() {
        Log.i(TAG, "__start removeOutdatedProgramData")

        // The cutoff is server time minus the archive depth, in seconds.
        val checkEpochs = (Instant.now().toEpochMilli() + syncDeltaTime.get()) / MILLIS_PER_SEC - ARCHIVE_DEPTH_EPOCHS

        channelsAll.forEach { channelId ->
            var end = findIndexByEpochs(channelId, checkEpochs)

            // end is the index of the first start at or after the cutoff, and everything before it
            // is older. When the cutoff lies outside the cached range, findIndexByEpochs gives -1
            // and nothing is removed for that channel.
            if (end >= 0) {
                for (i in 0 until end) {
                    val start_time = tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.get(i) ?: 0L
                    val index = tvProgramsInChannels[channelId]?.tvprogramsByStartTime?.get(start_time) ?: 0

                    // Entries whose id lookup gives 0 are left in the maps, but their list entries
                    // are still removed below.
                    if (index > 0) {
                        Log.i(TAG, "__remove from tvprograms at channel = $channelId and index = $index")

                        tvProgramsInChannels[channelId]?.tvprograms?.remove(index)
                        tvProgramsInChannels[channelId]?.tvprogramsByStartTime?.remove(start_time)
                    }
                }

                // The list is trimmed from index end − 1 down to 0, so starts 100, 200, 300, 400
                // with cutoff 250 give end 2 and leave 300 and 400.
                end--

                while (end > -1) {
                    Log.i(TAG, "__remove from tvprogramsListStartTime at index = $end")

                    tvProgramsInChannels[channelId]?.tvprogramsListStartTime?.removeAt(end)

                    end--
                }
            }
        }

        // Pairs are compared in seconds against the same cutoff.
        haveTVProgramByChannelAndDay.removeAll { it.second < checkEpochs }

        // Observers are notified even when nothing was removed.
        tvProgramsInChannelsChanged.postValue(Unit)

        Log.i(TAG, "__end removeOutdatedProgramData")
    }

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
