/*
 * Robolectric tests of EPGActivity, opened with category, channel and programme extras as the
 * browse screen sends them. They check the channel rows, each day's programmes against
 * AppHost.server.programmes, switching to yesterday, how clicks route (earlier cell to the player
 * with a programme id, current cell to live play, later cell to programme info), and the
 * long-click menu. Day bounds are midnights at UTC+3. rows() reads only the grid's attached child
 * views.
 */
package ru.priralia.priralia_tv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import ru.priralia.priralia_tv.android_tv.EPGActivity
import ru.priralia.priralia_tv.android_tv.TVPlaybackActivityVLC
import ru.priralia.priralia_tv.start.AppHost
import stub.server.programmes

@RunWith(RobolectricTestRunner::class)
class EpgTest {
    /**
     * Logs are sent to standard output so they appear in the test output.
     */
    @Before
    fun log() { ShadowLog.stream = System.out }

    @Test
    fun opensTheGuideForACategory() {
        val onNow = programmes(102, now(), now() + 1).first()
        val epg = guide(102, onNow.id)
        // Only these six channels appear, in this order.
        assertEquals(listOf("Первый тестовый", "Новости 24", "Детский", "Кино-Плюс", "Спорт-Арена", "Радио Волна"), rows(epg).keys.toList())
        val today = dayStart(0)
        assertEquals(programmes(101, today, today + DAY).map { it.name }, names(epg, "Первый тестовый"))
        wait { text(epg, R.id.programguide_detail_title) == onNow.name }
        assertEquals(onNow.name, text(epg, R.id.programguide_detail_title))
        val asked = AppHost.server.rpcCalls.filter { it.method == "Samsung.Get_Programs_by_Channel_And_Timestamp" && it.params["channel_id"]?.jsonPrimitive?.content == "101" }
            .map { it.params["timestamp"]!!.jsonPrimitive.content.toLong() }
        // Example: with today's midnight T, the requests must include T - 86,400,000 + 21,600,000
        // and T + 21,600,000.
        assertTrue(asked.toString(), asked.containsAll(listOf(today - DAY + 6 * 3_600_000L, today + 6 * 3_600_000L)))
    }

    @Test
    fun anotherDay() {
        val epg = guide()
        // The category also lists a channel that the channel list lacks.
        DataModule.channelsInCategories[DataModule.ID_CATEGORY_ALL]!!.add(999)
        val yesterday = dayStart(-1)
        // The day label is clicked as a user would, then the rows are polled until they show
        // yesterday's list.
        AppHost.views<TextView>(epg).first { it.text == "Вчера" }.performClick()
        val expected = programmes(101, yesterday, yesterday + DAY).map { it.name }
        wait { rows(it)["Первый тестовый"]?.let { names(it) } == expected }
        assertEquals(expected, names(epg, "Первый тестовый"))
        DataModule.channelsInCategories[DataModule.ID_CATEGORY_ALL]!!.remove(999)
    }

    @Test
    fun clickPlaysLiveOrArchiveOrOpensInfo() {
        val epg = guide()
        val cells = rows(epg).getValue("Первый тестовый")
        // The activated cell is the programme on now; the test takes cell indexes as matching
        // positions in today's programme list.
        val current = cells.indexOfFirst { it.isActivated }
        val list = programmes(101, dayStart(0), dayStart(0) + DAY)
        // A later programme opens TVProgramInfoActivity with its id in the extras.
        cells[current + 1].performClick()
        started(epg).let { assertEquals(TVProgramInfoActivity::class.java.name, it.component!!.className); assertEquals(list[current + 1].id, it.getIntExtra("tvprogram_id", 0)) }
        // The current programme plays live, with DataModule.tvprogramId 0.
        cells[current].performClick()
        assertEquals(TVPlaybackActivityVLC::class.java.name, started(epg).component!!.className)
        assertEquals(0, DataModule.tvprogramId)
        cells[current - 1].performClick()
        // The wait goes on until the player is ready and its loading indicator is no longer
        // visible.
        val player = wait { it is TVPlaybackActivityVLC && it.isReady && it.binding.pbTVLoading.visibility != View.VISIBLE }
        assertTrue(player is TVPlaybackActivityVLC)
        assertEquals(list[current - 1].id, DataModule.tvprogramId)
        assertEquals(101, DataModule.channelId)
    }

    @Test
    fun longClickOpensInfo() {
        val epg = guide()
        val cell = rows(epg).getValue("Новости 24").first()
        cell.performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals("О телепередаче", menu.getItem(0).title.toString())
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        val intent = started(epg)
        assertEquals(TVProgramInfoActivity::class.java.name, intent.component!!.className)
        assertEquals(programmes(102, dayStart(0), dayStart(0) + DAY).first().id, intent.getIntExtra("tvprogram_id", 0))
    }

    private val DAY = 86_400_000L
    private fun now() = System.currentTimeMillis()
    private fun programmes(ch: Int, from: Long, to: Long) = AppHost.server.programmes(ch, from, to)
    /**
     * Midnight at UTC+3, moved by the given number of days, as epoch milliseconds.
     */
    private fun dayStart(days: Long) = LocalDate.now(ZoneOffset.ofHours(3)).plusDays(days).atStartOfDay(ZoneOffset.ofHours(3)).toInstant().toEpochMilli()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text?.toString()
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity

    /** Starts the app and opens the guide through the intent the browse screen builds. */
    private fun guide(channel: Int = 0, programme: Int = 0): Activity {
        AppHost.start("tv")
        val intent = Intent(RuntimeEnvironment.getApplication(), EPGActivity::class.java)
            .putExtra("category_id", DataModule.ID_CATEGORY_ALL).putExtra("channel_id", channel).putExtra("tvprogram_id", programme)
        // Returns once the row for "Первый тестовый" has cells.
        return AppHost.open(intent) { it is EPGActivity && rows(it)["Первый тестовый"].orEmpty().isNotEmpty() }
    }

    /** The guide's lines: channel name -> its programme cells. */
    private fun rows(a: Activity): Map<String, List<TextView>> {
        // Returns an empty map until the grid exists, so wait conditions can poll before layout.
        val grid = a.findViewById<RecyclerView>(R.id.programguide_grid) ?: return emptyMap()
        return (0 until grid.childCount).map { grid.getChildAt(it) }.associate { row ->
            row.findViewById<TextView>(R.id.programguide_channel_name).text.toString() to
                row.findViewById<LinearLayout>(R.id.programguide_channel_schedules).let { l -> (0 until l.childCount).map { l.getChildAt(it) as TextView } }
        }
    }

    /**
     * The programme name is the cell text after the first double space; with no double space the
     * whole text is kept.
     */
    private fun names(cells: List<TextView>) = cells.map { it.text.toString().substringAfter("  ") }
    private fun names(a: Activity, channel: String) = names(rows(a).getValue(channel))

    private fun wait(seconds: Int = 30, until: (Activity) -> Boolean): Activity =
        AppHost.runUntil(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); until(it) }
}
