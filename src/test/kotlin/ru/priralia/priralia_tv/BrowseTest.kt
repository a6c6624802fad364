/*
 * Robolectric tests of the TV browse screen, started through AppHost against AppHost.server. They
 * cover the rows and cards, favourite editing with the popup menu and its persistence across a
 * restart, the adult password lock, and card refresh. Helpers find LeanbackBrowseFragment by its
 * tag and read each row as a ListRow whose items are Pairs with the channel id second. A card is
 * chosen by row and item position before it is clicked.
 */
package ru.priralia.priralia_tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import ru.priralia.priralia_tv.android_tv.LeanbackActivity
import ru.priralia.priralia_tv.android_tv.LeanbackBrowseFragment
import ru.priralia.priralia_tv.android_tv.TVChannelCardView
import ru.priralia.priralia_tv.android_tv.TVPlaybackActivityVLC
import ru.priralia.priralia_tv.start.AppHost
import stub.server.programmes

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * DataModule is a Kotlin object whose state lasts the whole process, so the lock is reset to
     * keep an unlock from leaking into later tests.
     */
    @After
    fun relock() { DataModule.isAdultContentUnlocked = false }

    @Test
    fun rowsAndCards() {
        val a = start()
        val rows = rows(a)
        assertEquals(listOf("Любимые", "Все телеканалы", "Общие", "Новости", "Детские", "Кино", "Спорт", "Радио"),
            rows.map { it.headerItem.name })
        // Every row must end with an item whose id is 0.
        assertTrue(rows.all { (it.adapter.get(it.adapter.size() - 1) as Pair<*, *>).second == 0 })
        assertTrue(cards(a).any { it.channelName.isEmpty() && it.binding.cardLogo.visibility == View.INVISIBLE })

        // The focused card of channel 102 (2nd in the row of all channels) shows the programme now on.
        val news = select(a, 1, 1) as TVChannelCardView
        // Programme data arrives asynchronously, so the test polls for up to 5 seconds until the
        // card gets a name.
        AppHost.runUntil(5) { news.tvProgramName.isNotEmpty() }
        val now = System.currentTimeMillis()
        assertEquals("Новости 24", news.channelName)
        assertEquals("2", news.channelOrder)
        // programmes(102, now, now + 1) yields the programme running at this millisecond.
        assertEquals(AppHost.server.programmes(102, now, now + 1).first().name, news.tvProgramName)
        assertTrue(news.broadcastUntil, news.broadcastUntil.matches(Regex("до \\d\\d:\\d\\d")))
        // Progress strictly between 0 and 999 shows that the current programme is part-way
        // through.
        assertTrue(news.progressValue in 1..999)
        AppHost.runUntil(10) { news.binding.cardLogo.drawable != null }
        assertTrue(news.binding.cardLogo.drawable != null)
        assertEquals(View.VISIBLE, news.binding.ivCardFavorite.visibility)
        assertEquals(View.VISIBLE, news.binding.ivCardDvrLogo.visibility)
        val sport = select(a, 1, 4) as TVChannelCardView
        assertEquals("Спорт-Арена", sport.channelName)
        assertEquals(View.INVISIBLE, sport.binding.ivCardFavorite.visibility)
        assertEquals(View.INVISIBLE, sport.binding.ivCardDvrLogo.visibility)
    }

    @Test
    fun favouritesMenuAddRemoveMoveKeptAfterRestart() {
        var a = start()
        // The block is cleared so a long press offers the favourites menu.
        DataModule.isFavoriteSetupBlocked = false
        menuItem(a, 0, 0, "Переместить вправо")
        // Before the move the row was 101, 102, 106; moving 101 right swaps it with 102.
        assertEquals(listOf(102, 101, 106, 0), favouriteRow(a))
        // Position 1 now holds 101, so 101 is the favourite removed here.
        menuItem(a, 0, 1, "Убрать из любимых")
        assertEquals(listOf(102, 106, 0), favouriteRow(a))
        // From another row the favourites row is rebuilt, with the guide card still last.
        menuItem(a, 1, 2, "Добавить в любимые")
        assertEquals(listOf(102, 106, 103, 0), favouriteRow(a))
        // Adding and then removing the same channel must leave the row exactly as it was.
        menuItem(a, 1, 3, "Добавить в любимые")
        menuItem(a, 1, 3, "Убрать из любимых")
        assertEquals(listOf(102, 106, 103, 0), favouriteRow(a))

        // A restart: the data module starts afresh (server's favourites first), then reads the saved ones.
        a.finish()
        // The fields are private, so they are set by reflection. The names must match DataModule's
        // declared fields, or getDeclaredField throws.
        for ((name, value) in listOf("isInitializing" to AtomicBoolean(false), "haveInfo" to AtomicBoolean(false), "hasFavoriteSettings" to false))
            DataModule::class.java.getDeclaredField(name).apply { isAccessible = true }.set(DataModule, value)
        a = AppHost.open(Intent(a, LeanbackActivity::class.java)) { it is LeanbackActivity && cards(it).isNotEmpty() }
        assertEquals(listOf(102, 106, 103, 0), favouriteRow(a))
    }

    @Test
    fun adultLockAsksForThePassword() {
        val a = start()
        // Each call clicks channel 107 again and returns the newest dialog, because every attempt
        // opens a new one.
        val dialog = { openAdultChannel(a) }
        password(dialog(), "0000")
        assertEquals("Неправильный пароль.", ShadowToast.getTextOfLatestToast())
        assertFalse(DataModule.isAdultContentUnlocked)
        assertNull(shadowOf(a).nextStartedActivity)

        // The neutral button requests a password reminder; the server must count exactly one
        // request.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        AppHost.runUntil(10) { ShadowToast.getTextOfLatestToast()?.startsWith("Пароль отправлен") == true }
        assertEquals("Пароль отправлен на abonent@example.org", ShadowToast.getTextOfLatestToast())
        assertEquals(1, AppHost.server.remindRequests)

        password(dialog(), AppHost.server.agePassword)
        assertTrue(DataModule.isAdultContentUnlocked)
        assertEquals(TVPlaybackActivityVLC::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(107, DataModule.channelId)
        assertTrue(rows(a).any { it.headerItem.name == "Для взрослых" })
    }

    @Test
    fun focusedCardRefreshes() {
        val a = start()
        val card = select(a, 1, 1) as TVChannelCardView
        AppHost.runUntil(5) { card.tvProgramName.isNotEmpty() }
        // The fields are blanked and the test waits for them to fill again, which shows the
        // focused card is refilled by a repeated refresh.
        card.tvProgramName = ""
        card.progressValue = 0
        AppHost.runUntil(20) { card.tvProgramName.isNotEmpty() }
        assertTrue(card.tvProgramName.isNotEmpty() && card.progressValue > 0)

        AppHost.server.renameProgramme(102, "Новая передача")
        // The timer task runs directly after the server flags "epg", so the test does not wait for
        // the timer.
        AppHost.server.refresh.add("epg")
        StartDataReloadingTimerTask().run()
        AppHost.runUntil(5) { card.tvProgramName == "Новая передача" }
        assertEquals("Новая передача", card.tvProgramName)
    }

    private fun start() = AppHost.start("tv") { a ->
        cards(a).any { it.tvProgramName.isNotEmpty() }
    }

    /**
     * Runs every task queued on the main looper, so clicks and rebuilt adapters take effect before
     * the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun cards(a: Activity) = AppHost.views<TVChannelCardView>(a)

    private fun card(a: Activity, name: String) = cards(a).first { it.channelName == name }

    private fun browse(a: Activity) = (a as FragmentActivity).supportFragmentManager
        .findFragmentByTag(LeanbackActivity.TAG_BROWSE_FRAGMENT) as LeanbackBrowseFragment

    /**
     * Every item is cast to ListRow, so any other kind of row makes the cast fail.
     */
    private fun rows(a: Activity) = browse(a).adapter.let { ad -> (0 until ad.size()).map { ad.get(it) as ListRow } }

    private fun favouriteRow(a: Activity) = rows(a)[0].adapter.let { ad ->
        (0 until ad.size()).map { (ad.get(it) as Pair<*, *>).second as Int }
    }

    private fun select(a: Activity, row: Int, item: Int): View {
        // The second argument turns off smooth scrolling. The idle lets the selection settle
        // before selectedRowViewHolder is read.
        browse(a).setSelectedPosition(row, false, ListRowPresenter.SelectItemViewHolderTask(item))
        idle()
        return browse(a).selectedRowViewHolder.selectedItemViewHolder.view
    }

    /** Long press on a card, then the popup menu's item [title]. */
    private fun menuItem(a: Activity, row: Int, item: Int, title: String) {
        select(a, row, item).performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val entry = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
        // Runs the item's click listener. The idle then lets the favourites row be rebuilt.
        menu.performIdentifierAction(entry.itemId, 0)
        idle()
    }

    private fun openAdultChannel(a: Activity): AlertDialog {
        val all = rows(a)[1].adapter
        // first() throws if channel 107 is not in the row of all channels.
        val index = (0 until all.size()).first { (all.get(it) as Pair<*, *>).second == 107 }
        select(a, 1, index).performClick()
        idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    private fun password(dialog: AlertDialog, text: String) {
        // The password goes into the first EditText found in the dialog's view tree.
        AppHost.allViews(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
}
