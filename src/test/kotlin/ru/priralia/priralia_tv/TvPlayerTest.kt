/*
 * Robolectric tests of the TV player screen, TVPlaybackActivityVLC, run through AppHost against
 * the stub server. They cover live playback with each engine, channel switching by keys and digit
 * entry, the programme info screen, archive and timeshift seeking, the per-channel aspect ratio
 * and the error screens. Most tests open the player with play and drive it with key, which
 * dispatches a down and an up event and then drains the main looper. Asynchronous work is awaited
 * with wait, which advances the looper's clock in 50 ms steps until a condition holds, and with
 * waitReady, which waits for a ready player. Server-side effects are checked in the statistics
 * list: a test records its size as a mark before acting and then looks only at events after it,
 * while DataModule fields such as channelId and tvprogramId give the app's state after each step.
 */
package ru.priralia.priralia_tv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.priralia.priralia_tv.android_tv.AppErrorActivity
import ru.priralia.priralia_tv.android_tv.EpgAdapter
import ru.priralia.priralia_tv.android_tv.InputChannelActivity
import ru.priralia.priralia_tv.android_tv.TVChannelCardView
import ru.priralia.priralia_tv.android_tv.TVPlaybackActivityVLC
import ru.priralia.priralia_tv.start.AppHost
import stub.server.StubServer
import stub.server.programmes

@RunWith(RobolectricTestRunner::class)
class TvPlayerTest {
    @Before
    fun log() { ShadowLog.stream = System.out }

    @Test
    fun liveWithExoPlayer() {
        // Waits until the browse screen shows the card of channel 101, named "Первый тестовый", so
        // the click below has a target.
        val browse = AppHost.start("tv") { cards(it).any { c -> c.channelName == "Первый тестовый" } }
        DataModule.useVLC = false
        // Events the server already holds are skipped: stats looks only past this index, so the
        // START and STOP checked later come from this playback.
        val mark = AppHost.server.statistics.size
        // Opens the player the way a user does, from the card, unlike play, which opens the intent
        // directly.
        cards(browse).first { it.channelName == "Первый тестовый" }.performClick()
        val player = waitReady()
        // With useVLC false, the ExoPlayer view is the one shown.
        assertTrue(player.binding.exoPlayerTVView.visibility == View.VISIBLE)
        // Channel 101 carries the number "1", and 102 carries "2" in the VLC test.
        assertPlaysUntilBack(player, mark, 101, "1", "Первый тестовый")
    }

    @Test
    fun liveWithVlc() {
        val mark = AppHost.server.statistics.size
        val player = play(102, vlc = true)
        assertPlaysUntilBack(player, mark, 102, "2", "Новости 24")
    }

    @Test
    fun channelUpDownSkipsLockedAdult() {
        val player = play(101)
        key(player, KeyEvent.KEYCODE_CHANNEL_DOWN)        // wraps past 107 (18+, locked) to 106
        waitReady()
        assertEquals(106, DataModule.channelId)
        assertEquals("Радио Волна", player.binding.tvTVChannelName.text.toString())
        // Up from 106 skips the locked 107 again and wraps around to 101.
        key(player, KeyEvent.KEYCODE_CHANNEL_UP)
        waitReady()
        assertEquals(101, DataModule.channelId)
        // The up key below switches channel from the popup, so the center key opens the popup when
        // it is hidden.
        if (!(player.binding.clTVPopup.visibility == View.VISIBLE)) key(player, KeyEvent.KEYCODE_DPAD_CENTER)
        key(player, KeyEvent.KEYCODE_DPAD_UP)              // up in the compact popup
        waitReady()
        assertEquals(102, DataModule.channelId)
    }

    @Test
    fun digitEntry() {
        val player = play(101)
        // Digit 2 picks the channel numbered "2", which is 102; waitReady lets the new stream
        // start before the id is read.
        assertEquals(102, enter(player, KeyEvent.KEYCODE_2).let { waitReady(); DataModule.channelId })
        assertEquals("Новости 24", player.binding.tvTVChannelName.text.toString())
        // No channel has the number 9, so the app shows a toast and keeps playing 102.
        enter(player, KeyEvent.KEYCODE_9)
        assertEquals("Нет телеканала с номером 9.", ShadowToast.getTextOfLatestToast())
        assertEquals(102, DataModule.channelId)
    }

    @Test
    fun programmeInfo() {
        val player = play(101)
        // The expected name is read from the server's schedule before the info screen opens.
        val name = onNow(101).name
        key(player, KeyEvent.KEYCODE_INFO)
        // The logo loads asynchronously, so the wait also requires a drawable on the logo view.
        val info = wait { it is TVProgramInfoActivity && it.findViewById<ImageView>(R.id.ivTVProgramLogo).drawable != null }
        assertTrue(info is TVProgramInfoActivity)
        assertTrue(AppHost.texts(info).toString(), AppHost.texts(info).any { it.startsWith(name) })
        assertNotNull(info.findViewById<ImageView>(R.id.ivTVProgramLogo).drawable)
        info.finish()
        // The on-screen info button must start the same screen; nextStartedActivity reads the
        // start request without running it, because no wait follows.
        player.binding.ibTVInfo.performClick()
        assertEquals(TVProgramInfoActivity::class.java.name, shadowOf(player).nextStartedActivity.component!!.className)
    }

    @Test
    fun archiveAndTimeshift() {
        val player = play(101)
        // The guide key shows the programme strip, whose adapter loads the schedule
        // asynchronously.
        key(player, KeyEvent.KEYCODE_GUIDE)
        val rv = player.binding.rvEpg
        val adapter = rv.adapter as EpgAdapter
        wait { adapter.itemCount > 2 }
        // Finds the programme before the one on air: the first query gets the programme covering
        // now, and the second gets the one covering the millisecond before its start. If the
        // current programme starts at 3_600_000 ms, the window 3_599_999..3_600_000 yields its
        // predecessor.
        val past = AppHost.server.programmes(101, now() - 1, now()).first().let { p -> AppHost.server.programmes(101, p.start - 1, p.start).first() }
        val index = adapter.currentList.indexOfFirst { it.idTVProgram == past.id }
        assertTrue("no ${past.id} in ${adapter.currentList.map { it.idTVProgram }}", index >= 0)
        // A RecyclerView has holders only for positions it has laid out, so the row is scrolled to
        // and awaited before it is clicked.
        rv.scrollToPosition(index)
        wait { rv.findViewHolderForAdapterPosition(index) != null }
        rv.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        waitReady()
        // Clicking a past programme plays it from the archive, with its id in tvprogramId.
        assertEquals(past.id, DataModule.tvprogramId)
        wait(10) { player.binding.tvTVProgramName.text.contains(past.name) }
        assertTrue(player.binding.tvTVChannelName.text.toString(), player.binding.tvTVChannelName.text.contains("[архив от"))
        // the timeline: +30 s
        if ((player.binding.epgLayout.visibility == View.VISIBLE)) key(player, KeyEvent.KEYCODE_BACK)
        // The seek bar can take focus only while the popup is shown and the timeline is enabled.
        if (player.binding.clTVPopup.visibility != View.VISIBLE || !player.binding.sbTVTimeline.isEnabled) key(player, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(player.binding.sbTVTimeline.requestFocus())
        var mark = AppHost.server.statistics.size
        // One right press seeks 30 s. statAt accepts a START whose eventTime, in seconds, is 0 to
        // 30 above the target: for a past.start of 3_600_000 ms, the target is 3630 and anything
        // from 3630 to 3660 passes.
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT)
        wait(10) { statAt(mark, "start", past.start / 1000 + 30, 30) }
        assertTrue(AppHost.server.statistics.drop(mark).toString(), statAt(mark, "start", past.start / 1000 + 30, 30))
        waitReady()
        mark = AppHost.server.statistics.size
        // Goes back to the programme's start, checked within statAt's default 2 s.
        player.binding.ibTVToStart.performClick()
        wait(10) { statAt(mark, "start", past.start / 1000) }
        assertTrue(statAt(mark, "start", past.start / 1000))
        // holding right past the programme's end stops a millisecond before it
        waitReady()
        mark = AppHost.server.statistics.size
        // Down events with no up event imitate holding the key. The count overshoots the programme
        // in 30 s steps: a 60-minute programme gives 120 + 3 = 123 presses.
        repeat(((past.end - past.start) / 30_000 + 3).toInt()) { player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        // Seeking stops one millisecond before the end, and a within of 0 requires that exact
        // second: an end of 7_200_000 ms gives 7199.
        wait(10) { statAt(mark, "start", (past.end - 1) / 1000, 0) }
        assertTrue(events(mark).toString(), statAt(mark, "start", (past.end - 1) / 1000, 0))
        player.binding.ibTVGoLive.performClick()
        waitReady()
        // A tvprogramId of 0 means live, the same value playIntent sends.
        assertEquals(0, DataModule.tvprogramId)
        // pausing live starts timeshift on the programme on air
        player.binding.ibTVPlayPause.performClick()
        // Pausing on live switches to the programme on air, and a position above zero is stored
        // for it.
        assertEquals(onNow(101).id, DataModule.tvprogramId)
        assertTrue(DataModule.watchTVProgramItems[DataModule.tvprogramId]!! > 0)
        // the strip's start loads older programmes
        key(player, KeyEvent.KEYCODE_GUIDE)
        // The strip's first start time in epoch seconds, to compare against after older items
        // load.
        val first = adapter.currentList[0].startTime!!.toEpochSecond()
        rv.setSelectedPosition(0)
        // Focus is requested on every pass because the holder of position 0 may not exist yet;
        // wait(20) leaves time for the load.
        wait(20) { rv.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus(); adapter.currentList[0].startTime!!.toEpochSecond() < first }
        assertTrue(adapter.currentList[0].startTime!!.toEpochSecond() < first)
    }

    @Test
    fun aspectRatioKeptPerChannel() {
        val player = play(101)
        player.binding.ibRatios.performClick()
        assertEquals(View.VISIBLE, player.binding.layoutRatios.visibility)
        player.binding.ibTVRatio43.performClick()
        // ratio divides the video layout's width by its height, so 4:3 gives about 1.333.
        assertEquals(4f / 3, ratio(player), 0.01f)
        // The next channel does not inherit 4:3, and returning to 101 restores it, so the ratio is
        // kept per channel.
        key(player, KeyEvent.KEYCODE_CHANNEL_UP)
        waitReady()
        assertTrue(Math.abs(ratio(player) - 4f / 3) > 0.01f)
        key(player, KeyEvent.KEYCODE_CHANNEL_DOWN)
        waitReady()
        assertEquals(101, DataModule.channelId)
        assertEquals(4f / 3, ratio(player), 0.01f)
    }

    @Test
    fun streamErrorScreen() {
        // With 103 in the server's offline set, opening it must end on the error screen with the
        // live-playback message.
        AppHost.server.offline += 103
        AppHost.start("tv")
        // The condition { true } returns at once; the wait that follows drives the looper.
        AppHost.open(playIntent(103)) { true }
        wait { it is AppErrorActivity }.let { err ->
            assertTrue(err is AppErrorActivity)
            assertTrue(AppHost.texts(err).toString(), AppHost.texts(err).contains(text(R.string.playback_error_live)))
        }
        AppHost.server.offline += 101
        // Derived as in archiveAndTimeshift: the programme before the one on air, here opened as
        // an archive on channel 101, which is now offline too.
        val past = AppHost.server.programmes(101, now() - 1, now()).first().let { p -> AppHost.server.programmes(101, p.start - 1, p.start).first() }
        val intent = playIntent(101).putExtra("tvprogram_id", past.id)
        DataModule.watchTVProgramItems[past.id] = 1L
        AppHost.open(intent) { true }
        // The first error screen is still listed in AppHost.activities, so a count of two
        // identifies the new one.
        val err = wait { it is AppErrorActivity && AppHost.activities.count { a -> a is AppErrorActivity } == 2 }
        assertTrue(AppHost.texts(err).toString(), AppHost.texts(err).contains(text(R.string.playback_error_archive)))
    }

    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)
    private fun ratio(p: TVPlaybackActivityVLC) = (p.binding.exoPlayerTVLayout.layoutParams as ConstraintLayout.LayoutParams).let { it.width.toFloat() / it.height }
    private fun now() = System.currentTimeMillis()
    /**
     * The programme whose range covers the current millisecond, taken from the server's own
     * schedule.
     */
    private fun onNow(ch: Int) = AppHost.server.programmes(ch, now(), now() + 1).first()

    /**
     * A tvprogram_id of 0 opens live; a programme id, as in streamErrorScreen, opens the archive.
     */
    private fun playIntent(channel: Int) = Intent(RuntimeEnvironment.getApplication(), TVPlaybackActivityVLC::class.java)
        .putExtra("category_id", DataModule.ID_CATEGORY_ALL).putExtra("channel_id", channel).putExtra("tvprogram_id", 0)

    /** Starts the app, then opens the player through the intent the home screen and the guide build. */
    private fun play(channel: Int, vlc: Boolean = false): TVPlaybackActivityVLC {
        AppHost.start("tv")
        DataModule.useVLC = vlc
        AppHost.open(playIntent(channel)) { it is TVPlaybackActivityVLC }
        return waitReady()
    }

    /**
     * A digit key opens InputChannelActivity, and three seconds of looper time let it close by
     * itself, as the assert checks. Robolectric does not hand the finished activity's result to
     * its caller here, so receiveResult delivers it, and the channel id is read after the looper
     * has run.
     */
    private fun enter(player: Activity, digit: Int): Int {
        key(player, digit)
        val input = wait { it is InputChannelActivity }
        assertTrue(input is InputChannelActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(input.isFinishing)
        shadowOf(player).receiveResult(input.intent, shadowOf(input).resultCode, shadowOf(input).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        return DataModule.channelId
    }

    /** [p] shows the channel and its programme, has sent START since [mark], and back closes it with STOP. */
    private fun assertPlaysUntilBack(p: TVPlaybackActivityVLC, mark: Int, id: Int, number: String, name: String) {
        assertEquals(number, p.binding.tvTVChannelNumber.text.toString())
        assertEquals(name, p.binding.tvTVChannelName.text.toString())
        // The logo loads asynchronously, so the test waits up to 10 s for it before the assert.
        wait(10) { p.binding.ivTVChannelLogo.drawable != null }
        assertNotNull(p.binding.ivTVChannelLogo.drawable)
        val programme = onNow(id).name
        wait(10) { AppHost.texts(p).any { it.contains(programme) } }
        assertTrue(AppHost.texts(p).toString(), AppHost.texts(p).any { it.contains(programme) })
        assertTrue(stats(mark, id, "start"))
        // Back is sent at most twice, and not once the player is finishing, which allows for a
        // first back that only hides an overlay.
        repeat(2) { if (!p.isFinishing) key(p, KeyEvent.KEYCODE_BACK) }
        // Closing the player must report STOP for the channel to the server.
        wait(5) { stats(mark, id, "stop") }
        assertTrue(p.isFinishing && stats(mark, id, "stop"))
    }

    /** Runs the app with its clock moving, so the players' and the app's timers fire. */
    private fun wait(seconds: Int = 30, until: (Activity) -> Boolean): Activity =
        AppHost.runUntil(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); until(it) }

    /**
     * The front activity must be the player, ready and with its loading indicator hidden; if the
     * wait timed out, the assert reports the texts on screen.
     */
    private fun waitReady(): TVPlaybackActivityVLC {
        val p = wait { it is TVPlaybackActivityVLC && it.isReady && it.binding.pbTVLoading.visibility != View.VISIBLE }
        assertTrue("$p " + AppHost.texts(p), p is TVPlaybackActivityVLC && p.binding.pbTVLoading.visibility != View.VISIBLE)
        return p as TVPlaybackActivityVLC
    }

    private fun events(mark: Int) = AppHost.server.statistics.drop(mark)
    private fun stats(mark: Int, channel: Int, type: String) = events(mark).any { it.channelId == channel && it.eventType == type }
    /**
     * eventTime (null is read as 0) minus time must lie in 0..within: for a time of 3630 and a
     * within of 2, events at 3630 to 3632 match.
     */
    private fun statAt(mark: Int, type: String, time: Long, within: Int = 2) = events(mark).any { it.eventType == type && (it.eventTime ?: 0) - time in 0..within }
    private fun cards(a: Activity) = AppHost.views<TVChannelCardView>(a)
    /**
     * The looper is drained after the down and up events, so the handlers the keys post have run
     * before the caller checks.
     */
    private fun key(a: Activity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
