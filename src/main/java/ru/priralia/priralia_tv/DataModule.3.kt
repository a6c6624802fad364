package ru.priralia.priralia_tv

import android.util.Log
import androidx.lifecycle.MutableLiveData
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.Instant

object DataModule : CoroutineScope by MainScope() {
    private var dateBlock: Long = 0
    private var logConfig: LogConfig? = null

    private var archiveURLTemplate: String? = null

    var substitutionURLTemplate: String? = null

    private lateinit var password: String
    private lateinit var lastError: String

    var substitutionList: String? = null

    private lateinit var channelsAllChanged: MutableLiveData<Unit>
    private lateinit var idCategories: ConcurrentLinkedDeque<Int>
    private lateinit var idCategoryToName: ConcurrentHashMap<Int, String>
    private lateinit var channelsInCategories: ConcurrentHashMap<Int, MutableList<Int>>
    private lateinit var adultCategories: MutableSet<Int>

    private lateinit var syncDeltaTime: AtomicLong

    private suspend fun parseSettings(jsonSettings: JSONObject?) {
        lastError = ""
        // lastError is cleared even when no settings arrive, so a null input reports success.
        jsonSettings ?: return
        try {
            // Missing keys fall back to the current value, so a partial settings object keeps the
            // earlier password and block date.
            password = jsonSettings.optString("agePassword", password)
            dateBlock = jsonSettings.optLong("dateBlock", dateBlock)
            // Unlike the password, a missing substitution list is reset to an empty string.
            substitutionList = jsonSettings.optString("substitution", "")
            Log.i("__Q__", "__substitution: $substitutionList")
            val proxyURL = jsonSettings.optString("proxy_url", "")
            // The proxy is applied on the main thread before the archive template is read, so it
            // still takes effect when that read throws.
            withContext(Dispatchers.Main) {
                applyProxy(proxyURL)
            }
            archiveURLTemplate =
                URLDecoder.decode(jsonSettings.getString("archiveURLTemplate"), "UTF-8")
            // The substitution stream URL is the archive URL cut before the start time placeholder
            archiveURLTemplate?.takeIf { it.isNotEmpty() }?.let { archiveURLTemplate ->
                archiveURLTemplate.indexOf("{{start_time}}").takeIf { it > 0 }?.let {
                    substitutionURLTemplate =
                        archiveURLTemplate.substring(0, it - 1) + ".m3u8"
                }
            }
            logConfig?.logLevel = jsonSettings.optInt("log_level", 0)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            lastError = "Не удалось обновить настройки."
        }
    }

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
            dateBlock = jsonFinanceInfo.optLong("dateBlock", dateBlock)
            // A block date of zero or less turns off all finance messages, including the balance
            // check.
            if (dateBlock > 0) {
                val currentDate = Instant.now().toEpochMilli() + syncDeltaTime.get()
                balance = jsonFinanceInfo.optDouble("balance", 0.0)
                val isBlocked = jsonFinanceInfo.optBoolean("blocked", false)
                val hasUnpaidDebts = jsonFinanceInfo.optBoolean("unpaid", false)
                val hasUnpaidPreviousMonth =
                    jsonFinanceInfo.optBoolean("unpaidPrevMonth", false)
                val hasUnblockFees =
                    jsonFinanceInfo.optBoolean("hasUnblockInCurMonth", false)
                // Blocked accounts get the message when the block date has passed, when nothing is
                // owed in installments, or when the previous month is unpaid; the server clock is
                // approximated by adding syncDeltaTime to the local time.
                if (isBlocked && (currentDate > dateBlock || !hasUnpaidDebts || hasUnpaidPreviousMonth)) {
                    msgTitle = "Вы были заблокированы"
                    msg =
                        "Ваш аккаунт заблокирован" + (if (hasUnpaidDebts) ", так как есть неоплаченные рассрочки" else "") + ", Вам следует его разблокировать."
                } else if (balance <= -1.0 && (currentDate > dateBlock || hasUnblockFees)) {
                    msgTitle = "Недостаточно средств"
                    msg =
                        "На Вашем лицевом счёте недостаточно средств. Для того, чтобы продолжить пользоваться услугами, необходимо пополнить баланс."
                }

                // Nothing is shown when neither condition matched, because msg stays empty.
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

    private suspend fun parseCategories(jsonCategories: JSONArray?) {
        lastError = ""
        Log.i(TAG, "Обновление категорий телеканалов...")
        idCategories.clear()

        // Favourites and all channels always lead the order, before any server category is added.
        idCategories.add(100001) // Favourites
        idCategories.add(100000) // All channels
        idCategoryToName.clear()
        idCategoryToName[100000] = "Все телеканалы"
        idCategoryToName[100001] = "Любимые"

        // Сохраняем данные пользователя
        val usersChannelIds = channelsInCategories[100001]
        channelsInCategories.clear()
        usersChannelIds?.also { channelsInCategories[100001] = it }

        jsonCategories?.run {
            try {
                for (i in 0..<length()) {
                    val jsonCategory = getJSONObject(i)
                    val categoryID = jsonCategory.getInt("id")
                    val categoryName = jsonCategory.getString("title")
                    idCategories.add(categoryID)
                    channelsInCategories[categoryID] = mutableListOf()
                    idCategoryToName[categoryID] = categoryName
                    // Matching is case-insensitive; categories are only ever added to this set
                    // here, never removed by a refresh.
                    if (categoryName.contains("ВЗРОСЛ", true)) adultCategories.add(categoryID)
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                lastError = "Не удалось обновить категории телеканалов."
            }
        }
    }

    fun updateData() {
        channelsAllChanged.postValue(Unit)
    }
}
