/*
 * Checks that the TV start fills the TvContract home-screen channel with one preview programme per
 * recommended channel, that those rows follow the programme on air, that the worker alone can
 * publish them, and that they open the player. The helpers read the content provider back as lists
 * of ContentValues. program() picks a row by the channel id kept in internal_provider_flag1.
 * startPublished() holds each test until the provider has exactly as many programmes as
 * recommended has entries. The expected programme on air comes from AppHost.server at its current
 * clock, so the expected texts and ids follow that clock.
 */
package ru.priralia.priralia_tv

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.DatabaseUtils
import android.media.tv.TvContract
import android.net.Uri
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.priralia.priralia_tv.android_tv.TVPlaybackActivityVLC
import ru.priralia.priralia_tv.start.AppHost
import stub.server.programmes

/**
 * Maps each channel id to the title its preview programme must carry; the map's size is also the
 * programme count that counts as published.
 */
private val recommended = mapOf(101 to "Первый тестовый", 104 to "Кино-Плюс", 105 to "Спорт-Арена")

/**
 * Reads every row of uri with no projection, filter or order. On each successful moveToNext the
 * sequence copies the current row, and it ends at the first false; use closes the cursor. A null
 * cursor fails the test at !!.
 */
private fun rows(uri: Uri): List<ContentValues> =
    RuntimeEnvironment.getApplication().contentResolver.query(uri, null, null, null, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) ContentValues().also { DatabaseUtils.cursorRowToContentValues(c, it) } else null }.toList()
    }

private fun programs() = rows(TvContract.PreviewPrograms.CONTENT_URI)
/**
 * Throws NoSuchElementException when no programme carries that channel id.
 */
private fun program(channelId: Int) = programs().first { it.getAsLong("internal_provider_flag1") == channelId.toLong() }
/**
 * Compares counts only, so three programmes for the wrong channels would also pass.
 */
private fun published() = programs().size == recommended.size

/** TV start until the home-screen channel holds a programme per recommendation. */
private fun startPublished() {
    AppHost.start("tv") { published() }
    // The condition is checked again so that, if start returns without it holding, the failure
    // message lists the rows found.
    assertTrue(programs().toString(), published())
}

/**
 * Formats in a fixed UTC+03 zone, whatever the device zone is; for example 0 ms gives "03:00".
 */
private fun hhmm(ms: Long) = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("UTC+03")).format(Instant.ofEpochMilli(ms))

/** Issue 10, job 1: the TV start publishes the channel with the stand-in's recommendations. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenChannelTest {
    @Test
    fun startPublishesTheRecommendations() {
        startPublished()
        // single() also asserts that exactly one channel was created.
        val channel = rows(TvContract.Channels.CONTENT_URI).single()
        assertEquals("Рекомендовано вам", channel.getAsString("display_name"))
        for ((id, name) in recommended) {
            val row = program(id)
            // The programme on air is the first one the server lists for a one-millisecond window
            // at its current clock.
            val now = AppHost.server.programmes(id, AppHost.server.clock(), AppHost.server.clock() + 1).first()
            assertEquals(channel.getAsLong("_id"), row.getAsLong("channel_id"))
            assertEquals(name, row.getAsString("title"))
            assertEquals("${now.name} [${hhmm(now.start)} - ${hhmm(now.end)}]", row.getAsString("short_description"))
            assertEquals("http://iptv.example/img/snap/$id.png", row.getAsString("poster_art_uri"))
            // parseUri with flags 0 rebuilds the intent, extras included, from the stored string.
            // The defaults 0 and -1 make a missing extra fail the checks below.
            val intent = Intent.parseUri(row.getAsString("intent_uri"), 0)
            assertEquals(id, intent.getIntExtra("channel_id", 0))
            assertEquals(DataModule.findSuitableCategory(id), intent.getIntExtra("category_id", -1))
        }
    }
}

/** Issue 10, job 2: when the programme on air changes, the timer task replaces that preview programme. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenUpdateTest {
    @Test
    fun timerTaskFollowsTheProgrammeOnAir() {
        startPublished()
        assertNotNull(DataModule.tvLauncherTimer)
        val server = AppHost.server
        // Later this is compared with the id of the programme on air, so flag2 records which
        // programme the row shows.
        val before = program(101).getAsLong("internal_provider_flag2")
        // Three hours pass on the server's clock; the periodic Ping carries that time to the app.
        val shift = 3 * 3_600_000L
        // Replacing the server clock moves both the programmes on air and the server time the app
        // sees.
        server.clock = { System.currentTimeMillis() + shift }
        StartDataReloadingTimerTask().run()
        // Waits until the app's offset to server time is within a minute of the shift, that is,
        // above 10,740,000 ms.
        AppHost.runUntil(20) { DataModule.syncDeltaTime.get() > shift - 60_000 }
        val now = server.programmes(101, server.clock(), server.clock() + 1).first()
        // Guards the test itself: a replacement can only be seen if the programme on air changes
        // over the three hours.
        assertTrue(now.id.toLong() != before)
        fun calls(method: String) = server.rpcCalls.count { it.method == method }
        // Counted before the task runs, so the wait below sees only the calls the task causes.
        val recommendationCalls = calls("Samsung.Get_Recommended_Live_Channels")
        StartTvLauncherTimerTask(RuntimeEnvironment.getApplication()).run()
        // The task also reloads the recommendations (their minute has passed): let that settle.
        AppHost.runUntil(20) { calls("Samsung.Get_Recommended_Live_Channels") > recommendationCalls }
        // The condition never holds, so this runs the host for its whole limit and lets the
        // replacement finish.
        AppHost.runUntil(3) { false }
        // The replacement must ask the server for details of the new programme by its id.
        assertTrue(server.rpcCalls.any { it.method == "Samsung.Get_Program_Info" && it.params["pid"].toString() == now.id.toString() })
        assertEquals(now.id.toLong(), program(101).getAsLong("internal_provider_flag2"))
        // Only the start time is checked, as a prefix; the end time is not.
        assertTrue(program(101).getAsString("short_description").startsWith("${now.name} [${hhmm(now.start)} - "))
    }
}

/** Issue 10, job 3: the worker, run by WorkManager before any screen, loads the data and publishes the channel. */
@RunWith(RobolectricTestRunner::class)
class LiveRecommendationsWorkerTest {
    @Test
    fun workerLoadsDataAndPublishes() {
        // Only prepares the device and starts no activity, so the worker must load everything
        // itself.
        AppHost.setUpDevice("tv")
        val app = RuntimeEnvironment.getApplication()
        val request = OneTimeWorkRequest.from(LiveRecommendationsWorker::class.java)
        WorkManager.getInstance(app).enqueue(request)
        val end = System.currentTimeMillis() + 30_000
        // get() blocks on the future; the state is null when no WorkInfo exists for the id.
        fun state() = WorkManager.getInstance(app).getWorkInfoById(request.id).get()?.state
        // Polls for up to 30 s, idling the main looper between 50 ms sleeps so that work posted to
        // it runs.
        while (state()?.isFinished != true && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state())
        assertTrue(DataModule.haveInfo.get())
        // Compared as sets, so the order of titles and any duplicates are not checked.
        assertEquals(recommended.values.toSet(), programs().map { it.getAsString("title") }.toSet())
    }
}

/** Issue 10, job 4: a preview programme's intent opens the player on its channel. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenOpenTest {
    @Test
    fun previewProgrammeOpensThePlayer() {
        startPublished()
        val intent = Intent.parseUri(program(105).getAsString("intent_uri"), 0)
        // Needs both the channel name on screen and a start statistics event for 105 recorded by
        // the server.
        fun playing(a: Activity) = a is TVPlaybackActivityVLC && a.binding.tvTVChannelName.text.contains("Спорт-Арена") &&
            AppHost.server.statistics.any { it.channelId == 105 && it.eventType == "start" }
        val player = AppHost.open(intent) { playing(it) }
        // If the player was not reached, the message prints the activity, its channel label and
        // the server statistics.
        assertTrue("$player ${(player as? TVPlaybackActivityVLC)?.binding?.tvTVChannelName?.text} ${AppHost.server.statistics}", playing(player))
        assertEquals(105, DataModule.channelId)
    }
}
