package ru.priralia.priralia_tv

import android.content.Context
import android.net.ConnectivityManager
import android.os.Process
import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.HashMap
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object DataModule: CoroutineScope by CoroutineScope(Dispatchers.Default+SupervisorJob()) {
    private lateinit var TAG: String
    private var defaultGateway: String = ""
    private var mac: String = ""
    private var lastError: String = ""
    lateinit var logs: List<LogData>
    lateinit var httpClient: HttpClient
    private var isAdultContentUnlocked = false // Активирован ли родительский контроль (фильтр категорий взрослых)
    private var isAdultContentAutoBlocked = false // Автоматическая блокировка просмотра взрослых передач (фильтр программ)
    private var hasFavoriteSettings = false // Есть ли в настройках информация об избранных каналах
    private var isFavoriteSetupBlocked = false // Блокировка редактирования избранных каналов
    private lateinit var channelsInCategories: ConcurrentHashMap<Int, MutableList<Int>> // Словарь категорий: в какой категории какой скисок каналов находится
    private lateinit var haveInfo: AtomicBoolean // Получена ли информация об АПИ ключах и свойствах шлюза. Таймер станет активным только в этом случае.
    private lateinit var isInitializing: AtomicBoolean // Процесс инициализации
    private lateinit var gettingInfo: AtomicBoolean // Запрос телепрограммы из шлюза
    private lateinit var channelsAspectRatioIndex: HashMap<Int, Int> // Словарь соответствия канал-свойство. Типа как %%режим просмотра%%
    var logConfig: LogConfig? = null // Параметры настройки отправки логов
    var lastSentStatisticsEpochs: Long = 0L // Таймштамп отправки статистики
    lateinit var syncDeltaTime: AtomicLong // Отклонения часов устройства от времени в шлюзе
    private var dateReloadingTimer: Timer? = null // Таймер перезагрузки приложения через равные промежутки времени (3600 с)
    private var tvLauncherTimer: Timer? = null // Таймер проверки нахождения приложения на переднем плане (600 с)
    private var sendLogsTimer: Timer? = null // Таймер отправки логов (дефолтное значение 5 с)

    /**
     * Настройка таймаутов подключения
     */
    private fun HttpTimeout.HttpTimeoutCapabilityConfiguration.configureHttpTimeout() {
        connectTimeoutMillis = 20000 // 20 sec
        socketTimeoutMillis = 20000 // 20 sec
    }

    /**
     * Чтение хранилища отношений соответствия канал-свойство
     */
    private fun readAspectRatioSettings(context: Context) {
        // If the stored string has no "=", the map stays empty after the clear. Parsing expects
        // "id=value" pairs joined by ",", as in "5=2,7=1", and a non-numeric part throws
        // NumberFormatException.
        channelsAspectRatioIndex.clear()

        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val aspectRatioStr = settings.getString("aspectRatio", "") ?: ""

        if (aspectRatioStr.contains("=")) {
            channelsAspectRatioIndex = HashMap(
                aspectRatioStr.split(",").map { it.split("=") }.associate { it.first().toInt() to it.last().toInt() }
            )
        }
    }

    /**
     * Запись хранилища отношений соответствия канал-свойство
     */
    fun changeAspectRatioSettings(context: Context, channelId: Int, aspectRatioIndex: Int) {
        // Index 0 is treated as the default and is not stored, which keeps the saved string short.
        if (aspectRatioIndex == 0) channelsAspectRatioIndex.remove(channelId)
        else channelsAspectRatioIndex[channelId] = aspectRatioIndex

        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Written in the same "id=value,id=value" format that readAspectRatioSettings parses.
        val aspectRatioStr = channelsAspectRatioIndex.map { "${it.key}=${it.value}" }.joinToString(",")
        settings.edit().putString("aspectRatio", aspectRatioStr).apply()
    }

    /**
     * Чтение хранилища избранных каналов
     */
    private fun readFavoriteSettings(context: Context) {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        hasFavoriteSettings = settings.contains("favoriteChannels")
        // When the key is absent, editing favorites is blocked by default.
        isFavoriteSetupBlocked = settings.getBoolean("blockSetupFavoriteChannels", true)
        if (hasFavoriteSettings) {
            // Category 100001 holds the favorites. A stored empty string clears the list and does
            // not refill it.
            channelsInCategories[100001]?.clear()
            val favoriteChannelsStr = settings.getString("favoriteChannels", "") ?: ""
            if (favoriteChannelsStr.length > 0) {
                channelsInCategories.put(100001, favoriteChannelsStr.split(",").map { it.toInt() }.toMutableList())
                Log.i("__Q__", "__favorites: ${channelsInCategories[100001].toString()}")
            }
        }
    }

    /**
     * Чтение настроек родительского контроля
     */
    private fun readAdultSettings(context: Context) {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The current field value is the default, so a missing key keeps whatever is already in
        // memory.
        isAdultContentUnlocked = settings.getBoolean("blockAdultContent", isAdultContentUnlocked)
        isAdultContentAutoBlocked = settings.getBoolean("autoBlockAdultContent", isAdultContentAutoBlocked)
    }

    /**
     * Возвращает название месяца в нужном склонении
     */
    fun getMonthName(m: Int): String {
        // Genitive month names for dates such as "5 мая". Months outside 1..12 give an empty
        // string.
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
        // The null check keeps a second init from creating a duplicate timer.
        if (dateReloadingTimer == null) {
            // Fires one hour after start. The handler cancels the timer and kills its own process,
            // so the period never takes effect a second time.
            dateReloadingTimer =  kotlin.concurrent.fixedRateTimer(name = "dateReloadingTimer", initialDelay = 3600_000, period = 3600_000) {
                dateReloadingTimer?.let {
                    it.cancel()
                    dateReloadingTimer = null
                    Process.killProcess(Process.myPid())
                }
            }
        }
    }

    /**
     * Задача по проверке находится ли приложение на переднем плане и автозапуск при обнаружении на заднем
     */
    private fun startTVLauncherTask(context: Context) {
        if (tvLauncherTimer == null) {
            // Every 10 minutes the app brings itself back to the foreground if the main activity
            // is not visible. The context is captured for the whole life of the timer.
            tvLauncherTimer =  kotlin.concurrent.fixedRateTimer(name = "tvLauncherTimer", initialDelay = 600_000, period = 600_000) {
                if(!DataModule.isMainActivityForeground) {
                    DataModule.launchTVLauncher(context, context.packageManager.getLaunchIntentForPackage(context.packageName))
                }
            }
        }
    }

    /**
     * Задача по отправке сообщений логов на сервер
     */
    private fun startSendLogsTask() {
        if (sendLogsTimer == null) {
            // The interval is read once, when the timer starts. A logConfig that arrives later
            // does not change it.
            val interval: Long = logConfig?.intervalMs ?: 5_000L
            sendLogsTimer = kotlin.concurrent.fixedRateTimer(name = "sendLogsTimer", initialDelay = interval, period = interval) {
                sendLogs()
            }
        }
    }

    /**
     * Получение информации из шлюза
     */
    suspend fun initDataModule(context: Context, doTVLauncherTask: Boolean = false) {
        // Only the first caller proceeds. isInitializing is never reset to false here, so after an
        // early return on error a later call also returns at once.
        if(!isInitializing.compareAndSet(false, true)) return
        // Once the gateway info has been received, repeated calls do nothing.
        if(haveInfo.get()) return

        // Получение текущей сети и на ее основе IP шлюза
        val cm = (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val linkProperties = cm.getLinkProperties(cm.activeNetwork)
        // If several default IPv4 routes exist, the last one wins here. getCurrentGateway below
        // returns the first one instead.
        linkProperties?.routes?.forEach { route ->
            if (route.isDefaultRoute && route.gateway is Inet4Address) {
                defaultGateway = route.gateway?.hostAddress ?: ""
                Log.i(TAG, "Шлюз: " + defaultGateway)
            }
        }

        // MAC текущего Ethernet —подключения
        getNetworkInterfaceMac(linkProperties?.interfaceName, context)
        // Each step below sets lastError on failure, and initialization stops at the first step
        // that fails.
        if (lastError.isNotEmpty()) {
            return
        }

        // Настройка подключения к шлюзу (получение ключей)
        getSettings()
        if (lastError.isNotEmpty()) return

        // Инициализация подключения (по сути - регистрация)
        rpcInit(context)
        if (lastError.isNotEmpty()) {
            addLog(lastError)
            return
        }

        // The settings readers and timers run only after the gateway has answered, so a failed
        // start leaves no timers running.
        getTVProgram(true)
        haveInfo.set(true)
        gettingInfo.set(false)

        // readFavoriteSettings expects channelsInCategories to be initialized already; it uses
        // that map directly.
        readAspectRatioSettings(context)
        readFavoriteSettings(context)
        readAdultSettings(context)
        startDataReloadingTask()
        startSendLogsTask()
        if (doTVLauncherTask) startTVLauncherTask(context)
    }

    /**
     * Возвращает IP шлюза, через который отправляются запросы
     */
    fun getCurrentGateway(context: Context): String {
        val cm = (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val linkProperties = cm.getLinkProperties(cm.activeNetwork)

        var gw: String
        linkProperties?.routes?.forEach { route ->
            if (route.isDefaultRoute && route.gateway is Inet4Address) {
                gw = route.gateway?.hostAddress ?: ""
                return gw
            }
        }

        return ""
    }

    private fun getMac(ni: NetworkInterface?): String {
        return if (ni != null && ni.hardwareAddress != null) {
            // Each byte is formatted as two lowercase hex digits, for example 0x0A becomes "0a".
            ni.hardwareAddress.joinToString(":") { b -> "%02x".format(b) }
        } else "" }

    /**
     * Получить mac-адрес используемого network интерфейса
     */
    private fun getNetworkInterfaceMac(interfaceName: String?, context: Context) {
        lastError = ""
        // The MAC is resolved only once per process, and a cached value skips every check below.
        if(mac != "") return // mac установлен

        Log.i(TAG, "Сетевой интерфейс: $interfaceName")
        // Определение mac
        if (!interfaceName.isNullOrEmpty()) {
            val ni = NetworkInterface.getByName(interfaceName)
            // Сначала пытаемся прочитать mac прямо с интерфейса
            if (ni != null) {
                mac = getMac(ni)
                // FYI
                // 1. если интерфейс PPPoE, то mac нет
                // 2. если PPPTP, то по идее тоже нет
                // 3. по причина 1 невозможно определить по интерфейсу нужный mac
                if (mac.isEmpty() && ni.isPointToPoint) {
                    // Point-to-point links have no hardware address, so a fixed MAC is used only
                    // when the IPv4 address has this prefix.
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
            val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // The generated value is stored and read back under the same key, so the device keeps
            // one identifier across restarts once it has been created.
            var uuid = preferences.getString("", "") ?: ""
            if (uuid.isEmpty()) {
                uuid=UUID.randomUUID().toString()
                // Builds a MAC-shaped string from the first 12 hex digits of a random UUID,
                // skipping the dash at index 8. For example, "1a2b3c4d-5e6f-..." becomes
                // "1a:2b:3c:4d:5e:6f".
                uuid = "${uuid[0]}${uuid[1]}:${uuid[2]}${uuid[3]}:${uuid[4]}${uuid[5]}:${uuid[6]}${uuid[7]}:${uuid[9]}${uuid[10]}:${uuid[11]}${uuid[12]}"
                Log.i("__Q__","__UUID: ${uuid}")
                // apply() writes asynchronously; the in-memory mac is set right away either way.
                preferences.edit().putString("", uuid).apply()
            }
            mac=uuid
            Log.i("__Q__","__mac from UUID: $uuid")
        }

        // After the UUID fallback mac is never empty, so this error is not reached in practice.
        if (mac.isEmpty()) {
            lastError = "Устройство не подключено к Ланте (ошибка 2)."
        }
    }

}
