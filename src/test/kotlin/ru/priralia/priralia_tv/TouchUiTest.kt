/*
 * Drives the phone UI against AppHost.server: the channel list in MainActivity,
 * FullscreenPlayActivity for live and archive play, the programme list, programme info and
 * settings. The helpers click real views and then call waitFor. waitFor advances the Robolectric
 * main looper in step with wall time and returns the front activity once a condition holds or time
 * runs out. Results are checked on views, on DataModule fields and on what the server recorded:
 * statistics events, RPC calls and remind requests. DataModule state outlives a single test, so
 * fresh() resets part of it before each one.
 */
package ru.priralia.priralia_tv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.children
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.videolan.libvlc.util.VLCVideoLayout
import ru.priralia.priralia_tv.start.AppHost
import stub.server.programmes

/** Issue 9: the touch UI from the phone start, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class TouchUiTest {
    @Before
    fun fresh() {
        AppHost.activities.clear()
        DataModule.categoryId = DataModule.ID_CATEGORY_FAVORITE
        DataModule.isAdultContentUnlocked = false
    }

    @Test
    fun channelListFavouritesFirstAndCategoryChoice() {
        val main = main()
        // The title follows the category set in fresh().
        assertEquals("Любимые", main.title)
        assertEquals(listOf("Первый тестовый", "Новости 24", "Радио Волна"), rows(main))
        val r = row(main, "Первый тестовый")
        assertEquals("1", text(r, R.id.tvChannelOrder))
        val now = AppHost.server.clock()
        assertEquals(AppHost.server.programmes(101, now, now + 1).first().name, text(r, R.id.tvProgramName))
        // The end of the current programme is shown as "до" followed by HH:mm.
        assertTrue(text(r, R.id.tvBroadcastUntil).matches(Regex("до \\d\\d:\\d\\d")))
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.ivDvrLogo).visibility)
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.ivFav).visibility)
        // The radio row hides its DVR logo as INVISIBLE, so the logo keeps its space.
        assertEquals(View.INVISIBLE, row(main, "Радио Волна").findViewById<View>(R.id.ivDvrLogo).visibility)
        val radios = chooseCategory(main, "Новости")
        // With adult content locked by fresh(), the category dialog must not offer the adult
        // category.
        assertFalse(radios.contains("Для взрослых"))
        assertTrue(radios.containsAll(listOf("Любимые", "Все телеканалы", "Общие", "Спорт")))
        // The list reloads asynchronously after the choice, hence the wait.
        waitFor { rows(it) == listOf("Новости 24") }
        assertEquals(listOf("Новости 24"), rows(main))
        assertEquals("Новости", main.title)
    }

    @Test
    fun playLiveWithStatisticsAndChannelSwitch() {
        val player = playFromList("Первый тестовый")
        assertTrue(stat(101, "start"))
        // Tapping the video area shows the overlay whose texts are read below.
        player.findViewById<View>(R.id.fullscreenLayout).performClick()
        val texts = AppHost.texts(player)
        assertTrue(texts.toString(), texts.contains("Первый тестовый") && texts.contains("Прямой эфир"))
        // Expects a line with start and end times joined by an en dash, followed by the programme
        // name.
        assertTrue(texts.toString(), texts.any { it.matches(Regex("\\d\\d:\\d\\d – \\d\\d:\\d\\d\\s+.+")) })
        // An interval of 1 makes update events frequent enough to see one within the 25 s wait.
        DataModule.statisticsInterval = 1
        waitFor(25) { stat(101, "update") }
        assertTrue(stat(101, "update"))
        // Switching up from 101 must stop its statistics and start those of 102.
        player.findViewById<View>(R.id.fabChannelUp).performClick()
        waitFor { stat(102, "start") }
        assertEquals("Новости 24", text(player, R.id.tvChannelNameFSP))
        assertTrue(stat(101, "stop") && stat(102, "start"))
        // Waits for loading to end before switching back. The name check after the click has no
        // wait, so the label must change on the click itself.
        waitFor { ready(it) }
        player.findViewById<View>(R.id.fabChannelDown).performClick()
        assertEquals("Первый тестовый", text(player, R.id.tvChannelNameFSP))
    }

    @Test
    fun aspectRatioAndCropPerChannel() {
        val player = playFromList("Первый тестовый")
        val spinner = player.findViewById<Spinner>(R.id.spinnerRatio)
        val video = player.findViewById<View>(R.id.exoPlayerLayout)
        // The spinner holds six ratios; the checks below treat index 3 as 4:3.
        assertEquals(6, spinner.adapter.count)
        spinner.setSelection(3)
        // The choice is stored per channel in channelsInfo; the size is read only after that.
        waitFor { DataModule.channelsInfo[101]?.currentAspectRatioIndex == 3 }
        val fit = video.layoutParams.width to video.layoutParams.height
        // Fit keeps 4:3 within 2 px: for example, a width of 1280 needs a height between 958 and
        // 962.
        assertTrue("$fit", Math.abs(fit.first * 3 / 4 - fit.second) <= 2)
        // Crop enlarges the view past both fit dimensions while keeping the ratio; the second
        // click returns to fit before the channel change.
        player.findViewById<View>(R.id.fabOnScreen).performClick()
        val crop = video.layoutParams.width to video.layoutParams.height
        assertTrue("$fit $crop", crop.first > fit.first && crop.second > fit.second)
        assertTrue("$crop", Math.abs(crop.second * 4 / 3 - crop.first) <= 2)
        player.findViewById<View>(R.id.fabOnScreen).performClick()
        player.findViewById<View>(R.id.fabChannelUp).performClick()
        // The next channel shows its own ratio index, 0, not the one chosen here.
        waitFor { spinner.selectedItemPosition == 0 }
        assertEquals(0, spinner.selectedItemPosition)
        player.findViewById<View>(R.id.fabChannelDown).performClick()
        waitFor { spinner.selectedItemPosition == 3 }
        assertEquals(3, spinner.selectedItemPosition)
        // Coming back restores index 3 and exactly the fit size measured before.
        assertEquals(fit, video.layoutParams.width to video.layoutParams.height)
    }

    @Test
    fun programmeListWithOlderDaysAndArchivePlay() {
        val list = programmeList("Первый тестовый")
        val rv = list.findViewById<RecyclerView>(R.id.rvTVPrograms)
        // The on-air position must already be bound when the list opens, or !! fails.
        val now = rv.findViewHolderForAdapterPosition(list.nowTVProgramPosition)!!.itemView.findViewById<TextView>(R.id.tvTVProgramInfo)
        assertEquals(Typeface.DEFAULT_BOLD, now.typeface)
        // substringAfter(" ") drops the item's text up to its first space. So for an item "10:00
        // Новости", the player's info would have to end with "Новости".
        assertTrue(text(list, R.id.tvPlayProgInfo) + " / " + now.text, text(list, R.id.tvPlayProgInfo).endsWith(now.text.toString().substringAfter(" ")))
        // Date separators are mixed into the programme list as START_DATE items.
        assertTrue(list.list.any { it.itemType == TVProgramItemType.START_DATE })
        val before = list.adapterTVProgram.itemCount
        val first = list.list[0].startTime!!.toEpochSecond()
        (rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(1, 0)
        // The condition holds at once, so this only advances the looper one step to lay out the
        // scroll.
        waitFor { true }
        // Scrolling past the top must load older days: the item count grows and the first start
        // time moves earlier.
        rv.scrollBy(0, -5000)
        waitFor { list.adapterTVProgram.itemCount > before }
        assertTrue(list.list[0].startTime!!.toEpochSecond() < first)
        val player = playPast(list)
        assertTrue(text(player, R.id.tvArchive).startsWith("Архив от "))
        // Archive play sets a programme id; live play keeps it at 0, as the next test checks.
        assertTrue(DataModule.tvprogramId > 0)
    }

    @Test
    fun archiveSeekingPauseAndBackToLive() {
        val player = playPast(programmeList("Первый тестовый"))
        waitFor { playing(player) }
        // Start of the archived programme in seconds, the unit of the server's eventTime.
        val start = DataModule.currentTVProgramInfo!!.startEpochsMilli / 1000
        // Cleared so the waits below see only events caused by the seeks.
        AppHost.server.statistics.clear()
        player.findViewById<View>(R.id.fabSeekForward).performClick()
        waitFor { AppHost.server.statistics.any { it.eventType == "start" } }
        // A forward seek must report a new start event 10 to 19 s after the programme's start.
        assertTrue(AppHost.server.statistics.any { it.eventType == "start" && it.eventTime!! - start in 10..19 })
        player.findViewById<View>(R.id.fabSeekForward).performClick()
        waitFor { playing(player) }
        val bar = player.findViewById<SeekBar>(R.id.sbPlayingProgress)
        val progress = bar.progress
        player.findViewById<View>(R.id.fabSeekBackward).performClick()
        // The bar moves back as soon as the button is clicked, without waiting for the stream, and
        // never below 0.
        assertTrue("${bar.progress} < $progress", bar.progress in 0 until progress)
        waitFor { playing(player) }
        val stops = AppHost.server.statistics.count { it.eventType == "stop" }
        player.findViewById<View>(R.id.fabPausePlay).performClick()
        // Pausing must send exactly one stop event.
        waitFor { AppHost.server.statistics.count { it.eventType == "stop" } > stops }
        assertEquals(stops + 1, AppHost.server.statistics.count { it.eventType == "stop" })

        // Changing channel during archive play lands on live for the next channel.
        player.findViewById<View>(R.id.fabChannelUp).performClick()
        waitFor { ready(it) && playing(player) }
        assertEquals("Новости 24", text(player, R.id.tvChannelNameFSP))
        assertEquals("Прямой эфир", text(player, R.id.tvArchive))
        // Pressing left on the seek bar leaves live for the archive.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(text(player, R.id.tvArchive).startsWith("Архив от "))
        waitFor { ready(it) && playing(player) }
        // Seeks forward, up to 40 times, until playback catches up with live.
        for (i in 0 until 40) {
            if (text(player, R.id.tvArchive) == "Прямой эфир") break
            player.findViewById<View>(R.id.fabSeekForward).performClick()
        }
        assertEquals("Прямой эфир", text(player, R.id.tvArchive))
        // Live play is marked by programme id 0.
        assertEquals(0, DataModule.tvprogramId)
        waitFor { ready(it) && playing(player) }
        // Pausing live turns the stream into archive of the current programme, which sets the id;
        // resuming then shows it as archive.
        player.findViewById<View>(R.id.fabPausePlay).performClick()
        assertTrue(DataModule.tvprogramId > 0)
        player.findViewById<View>(R.id.fabPausePlay).performClick()
        assertTrue(text(player, R.id.tvArchive).startsWith("Архив от "))
        waitFor { playing(player) }
        assertTrue(playing(player))
    }

    @Test
    fun playAgainAfterAStreamError() {
        // Marking 101 offline makes its stream fail, which must show tvError.
        AppHost.server.offline += 101
        val player = playPast(programmeList("Первый тестовый"))
        waitFor { player.findViewById<View>(R.id.tvError).isShown }
        AppHost.server.offline -= 101
        // Play/pause after the error must retry and play once the channel is back.
        player.findViewById<View>(R.id.fabPausePlay).performClick()
        waitFor { playing(player) }
        assertTrue(playing(player))
    }

    @Test
    fun programmeInfoWithDetailsAndPoster() {
        val player = playFromList("Первый тестовый")
        player.findViewById<View>(R.id.fabPlayInfoFSP).performClick()
        // Waits until the description is filled, because the details load after the activity
        // opens.
        val info = waitFor { it is TVProgramInfoActivity && text(it, R.id.tvDescrTVPInfo).isNotEmpty() }
        assertTrue(info is TVProgramInfoActivity)
        val name = DataModule.currentTVProgramInfo!!.programName
        assertTrue(text(info, R.id.tvProgramNameTVPInfo).startsWith(name))
        assertEquals("Первый тестовый", text(info, R.id.tvChannelNameTVPInfo))
        assertTrue(text(info, R.id.tvInfo).contains("Жанр: "))
        // The poster loads after the text, so it needs its own wait.
        waitFor { it.findViewById<android.widget.ImageView>(R.id.ivTVProgramLogo).drawable != null }
        assertNotNull(info.findViewById<android.widget.ImageView>(R.id.ivTVProgramLogo).drawable)
    }

    @Test
    fun liveRecommendationsRowSwitchesChannel() {
        val player = playFromList("Первый тестовый")
        // A tap shows the controls; the button then opens the live recommendations row and changes
        // its label.
        player.findViewById<View>(R.id.fullscreenLayout).performClick()
        player.findViewById<Button>(R.id.bLRBarManager).performClick()
        assertEquals("Сейчас на других каналах", text(player, R.id.bLRBarManager))
        val rv = player.findViewById<RecyclerView>(R.id.rvLiveRecommendations)
        // Two cards must be bound, and the first must have hidden its loading placeholder.
        waitFor { rv.childCount == 2 && rv.getChildAt(0).findViewById<View>(R.id.pbLRPlaceholder).visibility != View.VISIBLE }
        assertEquals(2, rv.childCount)
        // Clicking a card switches channel at once; its start event follows.
        rv.getChildAt(0).performClick()
        assertEquals("Кино-Плюс", text(player, R.id.tvChannelNameFSP))
        waitFor { stat(104, "start") }
        assertTrue(stat(104, "start"))
    }

    @Test
    fun favouritesAndAdultLockFromTheList() {
        // Favourite editing must be allowed for the menu actions below; fresh() does not reset
        // this field.
        DataModule.isFavoriteSetupBlocked = false
        val main = main()
        chooseCategory(main, "Все телеканалы")
        waitFor { rows(it).contains("Детский") }
        assertTrue(menu(main, "Детский").any { it.title == "Добавить в любимые" })
        // Acts on the popup opened by menu(). The assertions below expect this action to add the
        // channel at the end of the favourites.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(3, 0)
        chooseCategory(main, "Любимые")
        waitFor { rows(it).contains("Детский") }
        assertEquals(listOf("Первый тестовый", "Новости 24", "Радио Волна", "Детский"), rows(main))
        menu(main, "Детский")
        // The assertions expect this action to move the channel one place up, ahead of "Радио
        // Волна".
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(1, 0)
        waitFor { rows(it).getOrNull(2) == "Детский" }
        assertEquals(listOf("Первый тестовый", "Новости 24", "Детский", "Радио Волна"), rows(main))
        menu(main, "Детский")
        // The same action as the first one now removes the channel from the favourites.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(3, 0)
        waitFor { rows(it).size == 3 }
        assertEquals(listOf("Первый тестовый", "Новости 24", "Радио Волна"), rows(main))

        chooseCategory(main, "Все телеканалы")
        waitFor { rows(it).contains("Детский") }
        // The adult channel sits further down; scrolling binds its row so row() can find it.
        main.findViewById<RecyclerView>(R.id.rvChannels).scrollToPosition(6)
        waitFor { rows(it).contains("Ночной канал 18+") }
        // A locked adult channel shows the CHANNEL_FOR_ADULTS text instead of a programme name.
        assertEquals(DataModule.CHANNEL_FOR_ADULTS, text(row(main, "Ночной канал 18+"), R.id.tvProgramName))
        row(main, "Ночной канал 18+").performClick()
        // Opening the channel asks for the password before the player starts.
        password("4321")
        val player = waitFor { it is FullscreenPlayActivity }
        assertTrue(player is FullscreenPlayActivity)
        assertEquals("Ночной канал 18+", text(player, R.id.tvChannelNameFSP))
    }

    @Test
    fun settingsPreferences() {
        val main = main()
        shadowOf(main).clickMenuItem(2)
        // pref() returns null until the settings fragment is attached, so the wait also covers the
        // fragment.
        val settings = waitFor { it is SettingsActivity && pref(it, "useVLC") != null } as SettingsActivity
        val vlc = pref(settings, "useVLC")!!
        vlc.performClick()
        assertTrue(vlc.isChecked && DataModule.useVLC)
        // The switch is saved in the "settings" preferences file as well as in DataModule.
        assertTrue(settings.getSharedPreferences("settings", 0).getBoolean("useVLC", false))
        val fav = pref(settings, "blockSetupFavoriteChannels")!!
        assertTrue(fav.isChecked)
        fav.performClick()
        assertFalse(fav.isChecked || DataModule.isFavoriteSetupBlocked)

        val adults = pref(settings, "forAdults")!!
        val auto = pref(settings, "forAdultsAuto")!!
        // Adult content starts locked, and the auto-lock switch stays disabled while it is.
        assertTrue(adults.isChecked && !auto.isEnabled)
        adults.performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val reminds = AppHost.server.remindRequests
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { AppHost.server.remindRequests > reminds }
        assertEquals(reminds + 1, AppHost.server.remindRequests)
        adults.performClick()
        // The second click, with the password, unlocks adult content and enables auto-lock.
        password("4321")
        waitFor { !adults.isChecked }
        assertTrue(!adults.isChecked && auto.isEnabled && DataModule.isAdultContentUnlocked)
        val autoLock = auto.isChecked
        auto.performClick()
        // Auto-lock writes its new state to isAdultContentAutoBlocked.
        assertTrue(auto.isChecked != autoLock && DataModule.isAdultContentAutoBlocked == auto.isChecked)
        adults.performClick()
        // Locking again needs no dialog and takes effect on the click.
        assertTrue(adults.isChecked && !DataModule.isAdultContentUnlocked)

        // The "uiCategory" group is hidden on the phone start.
        assertFalse(settings.fragment().findPreference<androidx.preference.PreferenceCategory>("uiCategory")!!.isVisible)
        val inits = AppHost.server.rpcCalls.count { it.method == "Samsung.Init" }
        val reset = settings.fragment().findPreference<androidx.preference.Preference>("resetSession")!!
        reset.performClick()
        // The reset disables its own preference at once and makes one more Init call to the
        // server.
        assertFalse(reset.isEnabled)
        waitFor { AppHost.server.rpcCalls.count { it.method == "Samsung.Init" } > inits }
        assertEquals(inits + 1, AppHost.server.rpcCalls.count { it.method == "Samsung.Init" })

        // Back returns to the list, which must now play through VLC as set above.
        settings.onBackPressedDispatcher.onBackPressed()
        row(main, "Первый тестовый").performClick()
        val player = waitFor { it is FullscreenPlayActivity && stat(101, "start") }
        assertTrue(AppHost.views<VLCVideoLayout>(player).isNotEmpty())
        // fresh() does not reset useVLC, so the test sets it back itself.
        DataModule.useVLC = false
    }

    // --- helpers ---

    private fun main(): MainActivity =
        AppHost.start("phone") { it is MainActivity && rows(it).isNotEmpty() } as MainActivity

    /**
     * Only attached children are read, so rows scrolled out of view are missing; with no
     * RecyclerView the list is empty.
     */
    private fun rows(a: Activity): List<String> =
        (a.findViewById<RecyclerView>(R.id.rvChannels)?.children ?: emptySequence())
            .map { it.findViewById<TextView>(R.id.tvChannelName).text.toString() }.toList()

    /**
     * Throws NoSuchElementException unless a row with that name is attached.
     */
    private fun row(a: Activity, name: String): View =
        a.findViewById<RecyclerView>(R.id.rvChannels).children.first { text(it, R.id.tvChannelName) == name }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun stat(channel: Int, type: String) =
        AppHost.server.statistics.any { it.channelId == channel && it.eventType == type }

    /**
     * The time up to which the main looper has been advanced. It is kept across waitFor calls, so
     * each call makes up the real time since the previous one.
     */
    private var tick = System.currentTimeMillis()

    /** Advances the clock with real time (the player's thread waits on it) and follows started activities. */
    private fun waitFor(seconds: Int = 20, cond: (Activity) -> Boolean): Activity {
        // Each pass idles the main looper for the wall time since the last pass, clamped to
        // 10..200 ms (3 ms gives 10, 1 s gives 200). Timed work posted by the player therefore
        // runs in step with real time.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - tick).coerceIn(10, 200)))
            tick = now
            // runUntil(0) with a true condition returns the front activity, including any activity
            // started meanwhile.
            val front = AppHost.runUntil(0) { true }
            // On timeout the front activity is returned without failing, so callers assert after
            // waiting.
            if (cond(front) || System.currentTimeMillis() > end) return front
            Thread.sleep(50)
        }
    }

    /**
     * Reads the private exoPlayer field by reflection to ask whether playback is running.
     */
    private fun playing(p: FullscreenPlayActivity) = FullscreenPlayActivity::class.java.getDeclaredField("exoPlayer")
        .apply { isAccessible = true }.get(p).let { (it as androidx.media3.exoplayer.ExoPlayer).isPlaying }

    /**
     * A player counts as ready once its loading indicator is hidden.
     */
    private fun ready(a: Activity) = a is FullscreenPlayActivity && a.findViewById<View>(R.id.pbLoading).visibility != View.VISIBLE

    private fun playFromList(name: String): FullscreenPlayActivity {
        // Cleared so stat() sees only events from this playback.
        AppHost.server.statistics.clear()
        val main = main()
        row(main, name).performClick()
        val player = waitFor(30) { ready(it) }
        assertTrue("$player", ready(player))
        return player as FullscreenPlayActivity
    }

    private fun programmeList(name: String): TVProgramActivity {
        val main = main()
        // The row's info button opens the programme list for that channel.
        row(main, name).findViewById<View>(R.id.fabPlayInfoChI).performClick()
        // Waits for the programmes to load and the rows to be bound, so callers can read the
        // views.
        val list = waitFor { it is TVProgramActivity && it.list.isNotEmpty() && it.findViewById<RecyclerView>(R.id.rvTVPrograms).childCount > 0 }
        assertTrue(list is TVProgramActivity)
        return list as TVProgramActivity
    }

    private fun playPast(list: TVProgramActivity): FullscreenPlayActivity {
        val rv = list.findViewById<RecyclerView>(R.id.rvTVPrograms)
        (rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(list.nowTVProgramPosition - 1, 0)
        waitFor { rv.children.any { it.findViewById<View>(R.id.fabPlayItem).isShown } }
        rv.children.first { it.findViewById<View>(R.id.fabPlayItem).isShown }.findViewById<View>(R.id.fabPlayItem).performClick()
        val player = waitFor(30) { ready(it) }
        assertTrue("$player", ready(player))
        return player as FullscreenPlayActivity
    }

    private fun chooseCategory(main: Activity, name: String): List<String> {
        // Opens the category dialog; the radio clicked below applies at once.
        shadowOf(main).clickMenuItem(1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val radios = AppHost.allViews(dialog.window!!.decorView).filterIsInstance<RadioButton>()
        radios.first { it.text == name }.performClick()
        return radios.map { it.text.toString() }
    }

    private fun menu(main: Activity, name: String): List<android.view.MenuItem> {
        // A long press opens a popup menu; callers act on it through
        // ShadowPopupMenu.getLatestPopupMenu().
        row(main, name).performLongClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        return (0 until menu.size()).map { menu.getItem(it) }
    }

    private fun password(value: String) {
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Fills the dialog's first EditText and confirms with the positive button.
        AppHost.allViews(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(value)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun SettingsActivity.fragment() =
        supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment

    private fun pref(a: Activity, key: String): SwitchPreference? =
        (a as? SettingsActivity)?.let { s -> (s.supportFragmentManager.findFragmentById(R.id.settings_container) as? SettingsFragment)?.findPreference(key) }
}
