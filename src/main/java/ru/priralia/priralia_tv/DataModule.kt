package ru.priralia.priralia_tv

import android.util.SparseArray
import android.view.KeyEvent
import androidx.lifecycle.MutableLiveData
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.util.collections.ConcurrentSet
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.sync.Mutex

/**
 * Process-wide holder of configuration, session state, channel and program data, and timers. Its
 * coroutines run on MainScope, so launched work starts on the main dispatcher unless it switches
 * context.
 */
object DataModule : CoroutineScope by MainScope() {

    internal val TAG = javaClass.toString()

    /**
     * 60 * 60 * 24 * 7 = 604800 seconds. This is in epoch seconds, not milliseconds, so multiply
     * by MILLIS_PER_SEC before comparing it with System.currentTimeMillis().
     */
    const val ARCHIVE_DEPTH_EPOCHS: Long = 604800 // 60 * 60 * 24 * 7 - неделя
    private const val ASPECT_RATIO = "aspectRatio"
    private const val CATEGORY_ALL = "Все телеканалы"
    private const val CATEGORY_FAVORITE = "Любимые"
    private const val FAVORITE_CHANNELS = "favoriteChannels"
    /**
     * These synthetic category ids sit far above ordinary ids so they cannot collide with
     * categories loaded from the server.
     */
    const val ID_CATEGORY_ALL = 100000
    const val ID_CATEGORY_FAVORITE = 100001
    private const val JSON_NULL = "null"
    /**
     * 5 * 12 = 60. The unit follows last_live_recommendations_request_epochs, which counts epoch
     * seconds.
     */
    private const val LIVE_RECOMMENDATIONS_PERIOD = 5 * 12L
    /**
     * This is the progress scale, so a value of 500 means half done.
     */
    const val MAX_PROGRESS: Int = 1000
    const val MILLIS_PER_SEC: Long = 1000
    const val MINUTES_PER_HOUR: Long = 60
    /**
     * These values are a step added to a position in the favorites list: -1 moves an item up by
     * one, +1 moves it down, and 0 leaves it in place.
     */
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
    /**
     * 30000 ms, which is 30 seconds.
     */
    const val SEEK_STATISTICS_MIN_INTERVAL_MS: Int = 30000
    const val SETTINGS: String = "settings"
    const val USE_TOUCHSCREEN_UI = "useTouchscreenUI"
    const val USE_VLC_VIDEO_PLAYER = "useVLC"
    private const val X_RPC_AUTH_SESSION = "X-RPC-Auth-Session"
    private const val AUTO_BLOCK_ADULT_CONTENT = "autoBlockAdultContent"
    private const val BLOCK_SETUP_FAVORITE_CHANNELS = "blockSetupFavoriteChannels"
    private const val CONNECTION_TIMEOUT = 20000L
    /**
     * 60 * 60 * 1000 = 3600000 ms.
     */
    private const val DATA_RELOAD_TIME_MS = 60 * 60 * 1000L // час в милисекундах
    private const val DEFAULT_SEND_LOGS_INTERVAL_MS = 5000L
    private const val LOG_MAX_PARAMS_LENGTH = 100
    private const val ADULT_CONTENT_UNLOCKED = "blockAdultContent"
    private const val SETTINGS_URL = "http://iptv.example/settings.json"
    private const val SOCKET_TIMEOUT = 20000L

    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    private const val TV_LAUNCHER_UPDATE_TIME_MS: Long = 10 * 60 * 1000L // 10 минут
    private const val USER_AGENT = "Android PriraLia TV"
    /**
     * This matches Android API level 26, the level at which the TV launcher channel API becomes
     * available.
     */
    const val TV_LAUNCHER_API: Int = 26

    const val ADULT_AGE: Int = 18

    const val CHANNEL_FOR_ADULTS = "Телеканал для взрослых"

    var dateReloadingTimer: Timer? = null
    var sendLogsTimer: Timer? = null
    var tvLauncherTimer: Timer? = null

    const val DEFAULT_RATIO: Double = 16.0 / 9

    private const val UNIQUE_ID = ""

    var defaultGateway = ""
    private var mac: String = ""

    /**
     * The JSON-RPC request id is atomic so that requests issued from concurrent coroutines never
     * share an id.
     */
    private var rpcRequestId = AtomicInteger(1)
    private var rpcSessionId = ""

    internal var forcedProxy = false
    internal var forcedProxyUrl = ""
    var hasChannelsForAdults = false
        private set
    private var hasFavoriteSettings = false
    var isAdultContentUnlocked = false
    public var isAdultContentAutoBlocked = true
    public var isFavoriteSetupBlocked = true
    var isLiveRecommendationsBarShown: Boolean = false

    internal var profile_id: Int = 0

    private var apiUrl: String = ""
    private var archiveURLTemplate: String = ""
    internal var substitutionURLTemplate: String = ""
    var password: String = "<password>"
    var lastError: String = ""
        private set
    var channelId: Int = 0
    private var channelsAspectRatioIndex = HashMap<Int, Int>()
    var channelsInfo = ConcurrentHashMap<Int, ChannelInfo>()
    var channelsAll = ConcurrentLinkedDeque<Int>()
    var channelsAllChanged = MutableLiveData<Unit>()
        private set
    var currentTVProgramInfo: TVProgramInfo? = null
    private var lastTVProgramMilli: Long = 0
    var tvprogramId: Int = 0
    private var dateBlock: Long = 0

    var idCategories = ConcurrentLinkedDeque<Int>()
    var idCategoryToName = ConcurrentHashMap<Int, String>()
    var channelsInCategories = ConcurrentHashMap<Int, List<Int>>()
    var adultCategories: MutableSet<Int> = ConcurrentSet()
    var tvProgramsInChannels = ConcurrentHashMap<Int, TVProgramsInChannel>()
    var tvProgramsInChannelsChanged = MutableLiveData<Unit>()
        private set
    /**
     * SparseArray is not thread-safe, unlike the concurrent collections around it, so access it
     * from a single thread.
     */
    var watchTVProgramItems = SparseArray<Long>()
    /**
     * Each key pairs a channel id with a day value. The plain mutable set is not synchronized.
     */
    internal var haveTVProgramByChannelAndDay = mutableSetOf<Pair<Int, Long>>()

    var categoryId = ID_CATEGORY_FAVORITE

    /**
     * These are the remote-control keys the app handles itself: digits for direct channel entry,
     * plus info, guide, and channel up/down.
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
     * These atomic flags let concurrent callers check and claim loading work without starting it
     * twice.
     */
    var haveInfo = AtomicBoolean(false)
    private var isInitializing = AtomicBoolean(false)
    private var gettingInfo = AtomicBoolean(false)

    private var live_recommendations = mutableListOf<LiveRecommendations>()
    var liveRecommendations = MutableLiveData<List<LiveRecommendations>>()
        private set
    private var last_live_recommendations_request_epochs = 0L

    var blockingTitle: String = ""
    var blockingMessage: String = ""
    internal var substitutionList = ""
    internal var substitutions = ConcurrentHashMap<Int, String>()
    private var hlsDefaultServer = "203.0.113.28"
    private var hlsServerTemplate = "http://{{hls_server}}/streams/media/{{ip_channel}}/index.m3u8"
    internal var statisticsUrl = "http://iptv.example/stats/"

    /**
     * The unit follows lastSentStatisticsEpochs, so 600 here means ten minutes.
     */
    var statisticsInterval: Long = 600
    private var lastSentStatisticsEventType: EventType? = EventType.STOP
    /**
     * This holds the offset between local and server time, so stored times can be corrected.
     */
    private var syncDeltaTime = AtomicLong(0)
    private var logs = mutableListOf<LogData>()
    private lateinit var logConfig: LogConfig

    var useTouchscreenUI: Boolean = false
    var isPasswordRequested: Boolean = false
    var doShowBlocking: Boolean = false

    var useVLC: Boolean = false
    var isCenterCrop: Boolean = false

    var lastSentStatisticsEpochs: Long = 0
        private set
    private val logMutex = Mutex()

    /**
     * The two built-in categories are seeded before any server data arrives, so idCategories
     * always starts with Favorite then All. Loaded categories are appended after them.
     */
    init {
        idCategories.add(ID_CATEGORY_FAVORITE)
        idCategories.add(ID_CATEGORY_ALL)
        idCategoryToName[ID_CATEGORY_ALL] = CATEGORY_ALL
        idCategoryToName[ID_CATEGORY_FAVORITE] = CATEGORY_FAVORITE
    }

    /**
     * Both timeouts are 20000 ms. The connect timeout bounds connection setup, and the socket
     * timeout bounds each gap between received or sent packets, not the whole request.
     */
    private var httpClient = HttpClient(CIO) {

        install(HttpTimeout) {
            connectTimeoutMillis = CONNECTION_TIMEOUT
            socketTimeoutMillis = SOCKET_TIMEOUT
        }
    }
}
