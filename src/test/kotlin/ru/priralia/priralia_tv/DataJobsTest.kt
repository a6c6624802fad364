/*
 * Tests background data work after the TV start: the reload timer task picking up programme and
 * channel changes, playback statistics events, log upload, and the gateway check when a channel
 * opens. A second class starts the phone UI with a blocked account. The top-level helpers are
 * shared by both classes. FIRST is the name of channel 101.
 */
package ru.priralia.priralia_tv

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.RouteInfo
import android.view.KeyEvent
import android.widget.TextView
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.priralia.priralia_tv.android_tv.AppErrorActivity
import ru.priralia.priralia_tv.android_tv.TVChannelCardView
import ru.priralia.priralia_tv.android_tv.TVPlaybackActivityVLC
import ru.priralia.priralia_tv.start.AppHost

private const val FIRST = "Первый тестовый"

private fun cards(a: Activity) = AppHost.views<TVChannelCardView>(a)
/**
 * Returns the activity once a card named FIRST exists.
 */
private fun tvStart() = AppHost.start("tv") { a -> cards(a).any { it.channelName == FIRST } }
private fun app() = RuntimeEnvironment.getApplication()

/** Issue 3, jobs 4-7: after the TV start against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    @Before
    fun shortStatistics() { AppHost.server.statsIntervalSeconds = 2 }

    @Test
    fun pingRefreshReloadsEpgAndChannels() {
        tvStart()
        assertNotNull(DataModule.dateReloadingTimer)
        AppHost.server.renameProgramme(101, "Экстренный выпуск")
        AppHost.server.refresh += listOf("epg", "channels")
        StartDataReloadingTimerTask().run()
        val browse = AppHost.runUntil(20) { a -> cards(a).any { it.channelName == FIRST && it.tvProgramName == "Экстренный выпуск" } }
        assertTrue(cards(browse).map { it.tvProgramName }.toString(), cards(browse).any { it.channelName == FIRST && it.tvProgramName == "Экстренный выпуск" })
    }

    @Test
    fun playbackSendsStartUpdateAndStop() {
        // commit() writes the preference at once, before the start reads it, so the VLC player is
        // used.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("useVLC", true).commit()
        // Seconds, the same unit as the eventTime values compared below.
        val t0 = System.currentTimeMillis() / 1000
        cards(tvStart()).first { it.channelName == FIRST }.performClick()
        val player = AppHost.runUntil(40) { stat("update") != null }
        assertTrue(player is TVPlaybackActivityVLC)
        // Up to three back presses, stopping as soon as a stop event has reached the server.
        repeat(3) {
            if (stat("stop") != null) return@repeat
            player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            AppHost.runUntil(3) { stat("stop") != null }
        }
        val all = AppHost.server.statistics.toString()
        val (start, update, stop) = listOf("start", "update", "stop").map { assertNotNull(all, stat(it)); stat(it)!! }
        // One extra second of slack allows for rounding to whole seconds.
        val t1 = System.currentTimeMillis() / 1000 + 1
        // Each event must fall in the test's time window and come in the order start, update,
        // stop.
        assertTrue("$start $update $stop", start.eventTime!! in t0..t1 && update.eventTime!! in start.eventTime!!..t1 && stop.eventTime!! in update.eventTime!!..t1)
        assertEquals(AppHost.server.profileId, stop.profileId)
    }

    @Test
    fun bufferedLogsReachTheLogUrl() {
        tvStart()
        AppHost.runUntil(20) { AppHost.server.logs.any { it.logDump?.contains("Samsung.Ping") == true } }
        val log = AppHost.server.logs.first { it.logDump?.contains("Samsung.Ping") == true }
        assertEquals("stub-stb-log", log.logId)
    }

    @Test
    fun changedGatewayShowsErrorOnOpeningAChannel() {
        val browse = tvStart()
        val cm = app().getSystemService(ConnectivityManager::class.java)
        // Picks whichever of two gateways differs from DataModule.defaultGateway.
        val gateway = InetAddress.getByName(if (DataModule.defaultGateway == "10.0.0.2") "10.0.0.3" else "10.0.0.2")
        // A default route, with prefix length 0, through that gateway is set on the active
        // network.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            addRoute(RouteInfo(IpPrefix(InetAddress.getByName("0.0.0.0"), 0), gateway, null, RouteInfo.RTN_UNICAST))
        })
        cards(browse).first { it.channelName == FIRST }.performClick()
        val error = AppHost.runUntil(10) { it is AppErrorActivity }
        assertTrue(AppHost.texts(error).toString(), AppHost.texts(error).contains(error.getString(R.string.gateway_changed)))
        assertTrue(error.intent.getBooleanExtra("exit-app", false))
    }

    // Null until the server holds an event of this type for channel 101.
    private fun stat(type: String) = AppHost.server.statistics.firstOrNull { it.channelId == 101 && it.eventType == type }
}

/** Issue 3, job 3: a blocked account gets the blocking message on the touch UI's start. */
@RunWith(RobolectricTestRunner::class)
class BlockedAccountTest {
    @Test
    fun blockedAccountShowsTheBlockingMessage() {
        AppHost.server.markBlocked()
        AppHost.start("phone") { it is MainActivity && ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        // Gathers the text of every TextView in the dialog's view tree.
        val texts = AppHost.allViews(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.toString(), texts.contains("Вы были заблокированы") && texts.any { it.startsWith("Ваш аккаунт заблокирован") })
    }
}
