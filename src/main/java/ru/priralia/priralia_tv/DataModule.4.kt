package ru.priralia.priralia_tv

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.userAgent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object DataModule : CoroutineScope {
    internal lateinit var TAG: String
    internal lateinit var statisticsUrl: String

    private lateinit var apiUrl: String
    private lateinit var lastError: String

    private var hasChannelsForAdults = false
    private lateinit var channelsInfo: ConcurrentHashMap<Int, ChannelInfo>
    private lateinit var channelsAll: ConcurrentLinkedDeque<Int>
    private lateinit var idCategories: ConcurrentLinkedDeque<Int>
    private lateinit var idCategoryToName: ConcurrentHashMap<Int, String>
    private lateinit var channelsInCategories: ConcurrentHashMap<Int, MutableList<Int>>
    private lateinit var live_recommendations: MutableList<LiveRecommendations>

    private lateinit var channelsAspectRatioIndex: HashMap<Int, Int>

    private var hasFavoriteSettings = false

    private lateinit var hlsDefaultServer: String
    private lateinit var hlsServerTemplate: String

    private var statisticsInterval: Long = 300 // 5 минут по умолчанию
    private var logConfig: LogConfig? = null

    private val httpClient = HttpClient {}

    /**
     * Читает телеканалы из JSON и разбивает список по категориям
     * Переключается в основную корутину для вызова коллбэка, когда все телеканалы получены
     * @param jsonAll список всех телеканалов
     * @param jsonFavorites список избранных телеканалов
     */
    private suspend fun parseChannels(jsonAll: JSONArray?, jsonFavorites: JSONArray?) {
        lastError = ""
        Log.i(TAG, "Обновление телеканалов...")

        // The maps are cleared before parsing, and channelsInCategories is not, so category lists
        // from a previous call keep their old ids unless the list is recreated below.
        channelsInfo.clear()
        channelsAll.clear()

        try {
            // заполнить подборку по телеканалам
            jsonAll?.let {
                // подготовить подборку "все телеканалы"
                channelsInCategories[100000] = arrayListOf()

                for (idx in 0 until it.length()) {
                    val itemObject = it.getJSONObject(idx)

                    val id = itemObject.getInt("id")
                    val frontend = itemObject.getString("address")
                    val server = itemObject.optString("hls_server", hlsDefaultServer)
                    val categoryId = itemObject.optInt("category_id", -1)
                    val name = itemObject.getString("name")
                    val ageLimit = itemObject.optInt("age_limit", 0)
                    if(ageLimit >= 18) {
                        // The flag is only ever set here and never reset, so once an adult channel
                        // has been seen it stays true for later updates.
                        hasChannelsForAdults = true
                    }
                    val port = itemObject.optInt("port", 1234)
                    val isRadio = itemObject.optBoolean("radio", false)
                    val order = itemObject.optInt("order", 0)
                    val active = itemObject.optBoolean("active", true)
                    val available = itemObject.optBoolean("available", true)
                    val mode = itemObject.optString("mod", "udp")

                    var aspectRatio: Double
                    val strAspectRatio = itemObject.optString("ratio", "")
                    if(strAspectRatio.contains(":")) {
                        val separatorIdx = strAspectRatio.indexOf(":")
                        // A ratio such as "4:3" gives 4.0 / 3.0 ≈ 1.333; a non-numeric part throws
                        // and aborts the whole update through the catch below.
                        aspectRatio = strAspectRatio.substring(0, separatorIdx).toDouble() / strAspectRatio.substring(separatorIdx+1).toDouble()
                    } else {
                        val width = itemObject.optDouble("width", 0.0)
                        val height = itemObject.optDouble("height", 0.0)
                        aspectRatio = if(width > 0.0 && height > 0.0) {
                            width / height
                        } else {
                            Log.i("__Q__", "Не указан ratio для $name")
                            16.0 / 9.0
                        }
                    }

                    val logoUrl = itemObject.optString("logo", "")

                    val archiveName = itemObject.optString("dvr_stream_name", "")

                    // Radio overrides any ratio from the server, so it always gets 16:9.
                    if (isRadio) {
                        aspectRatio = 16.0 / 9.0
                    }

                    // Inactive or unavailable channels are skipped entirely, and are therefore
                    // absent from every category.
                    if(active && available) {
                        // The stored per-channel aspect index survives updates because it is kept
                        // in a separate map keyed by channel id; unknown channels start at 0.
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
                        channelsInCategories[100000]?.add(id)

                        // Only categories already present in channelsInCategories receive
                        // channels; a category_id not prepared beforehand, including the default
                        // -1, is silently dropped, so the channel appears only under 100000.
                        if(channelsInCategories.containsKey(categoryId)) {
                            channelsInCategories[categoryId]?.add(id)
                        }
                    }
                }

            }

            // Favorites from the server are applied only while the user has no saved choice, so
            // the server list never overwrites a local selection.
            if (!hasFavoriteSettings) { // пользователь еще не выбирал "Избранные каналы"
                jsonFavorites?.let {
                    // подготовить подборку "избранное"
                    channelsInCategories[100001] = arrayListOf()
                    for (idx in 0 until it.length()) {
                        val itemObject = it.getJSONObject(idx)
                        val id = itemObject.getInt("id")
                        val active = itemObject.optBoolean("active", true)
                        val available = itemObject.optBoolean("available", true)
                        if(active && available) {
                            channelsInCategories[100001]?.add(id)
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

        // переключиться в основную корутину для вызова коллбэка
        withContext(Dispatchers.Main) {
            parseChannelsCallback(
                null
            )
        }
    }

    lateinit var parseChannelsCallback: (
        error: String?
    ) -> Unit

    /**
     * Читает информацию о телепередаче из JSON
     * @param jsonProgramInfo ответ с информацией о телепередаче
     */
    private fun parseProgramInfo(
        jsonProgramInfo: JSONObject?
    ): TVProgramDetailInfo {
        lastError = ""
        Log.i(TAG, "Получение информации о телепередаче...")
        val programDetailInfo = TVProgramDetailInfo("Нет информации о телепередаче.",
            0, 0,"", "",
            "", 0, "", "",
            "", "", 0
        )
        try {
            jsonProgramInfo?.let {
                // A response without "program" yields the placeholder object and leaves lastError
                // empty.
                val itemObject = it.optJSONObject("program") ?: return programDetailInfo
                var strValue: String
                strValue = itemObject.optString("name", "")
                // optString returns the text "null" for a JSON null value, so that text is mapped
                // to an empty string; the same applies to the other text fields below.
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
        // The placeholder is returned both for a null response and after an exception, so callers
        // must check lastError to tell them apart.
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
                val raw = it.optString("poster", "")
                // A missing "poster" gives an empty string, the same as the placeholder.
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
                // Without "recoms" the previous recommendations are kept; otherwise the list is
                // cleared first, so a failure halfway leaves only the items parsed so far.
                val itemsArray = it.optJSONArray("recoms") ?: return
                live_recommendations.clear()
                for (idx in 0 until itemsArray.length()) {
                    val itemObject = itemsArray.getJSONObject(idx)

                    val id = itemObject.getInt("id")
                    val tvp = itemObject.getJSONObject("tvp")
                    val tvpId = tvp.optInt("id", 0)
                    val tvpName = tvp.optString("name", "")
                    // Times are divided by 1000, turning milliseconds into seconds, e.g.
                    // 1700000000000 becomes 1700000000.
                    val tvpTimeStart = tvp.optLong("timeStart", 0) / 1000
                    val tvpTimeEnd = tvp.optLong("timeEnd", 0) / 1000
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
            val response = httpClient.get("https://iptv.provider.example/settings.json") {
                userAgent("Android Nordlink TV")
            }

            if (response.status == HttpStatusCode.OK) {
                val result = response.bodyAsText()

                val jsonObject = JSONObject(result)
                // A missing "rpcUrl" throws and lands in the connection-error branch, leaving the
                // remaining settings unchanged.
                apiUrl = jsonObject.getString("rpcUrl")

                // The current value is used as the fallback, so hlsDefaultServer must already be
                // initialized before this call or the read throws.
                hlsDefaultServer = jsonObject.optString("hlsDefaultServer", hlsDefaultServer)
                hlsServerTemplate = jsonObject.optString("hlsServerTemplate", "")
                if (hlsServerTemplate.isEmpty()) {
                    // "hlsServerTemplate" takes precedence; "hlsTemplate" is read only when the
                    // first key is absent or empty.
                    hlsServerTemplate = jsonObject.optString("hlsTemplate", "")
                }

                // настройка сбора статистики
                jsonObject.optJSONObject("stats")?.let {
                    // Both values fall back to their current ones, so a "stats" object with
                    // missing keys keeps earlier settings; statisticsUrl must already be
                    // initialized.
                    statisticsUrl = it.optString("url", statisticsUrl)
                    statisticsInterval = it.optLong("updateIntervalSeconds", statisticsInterval)
                }

                val logUrl = jsonObject.optString("logUrl", "")
                val logRequestMethod = jsonObject.optString("logRequestMethod", "POST")
                val logIdDefault = jsonObject.optString("logId", "")
                val interval = jsonObject.optLong("logInterval", 5000)
                // The log configuration is rebuilt on every successful response, with defaults of
                // POST and 5000 for any missing keys.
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

}
