/*
 * Robolectric tests of the TV settings screen, reached from the browse screen's settings orb. Each
 * test flips a preference, reads it back from the switch, the "settings" SharedPreferences or
 * DataModule, and then checks what the rest of the app does with it. The tests cover the VLC
 * player choice, the lock on favourite editing, the adult content password and auto-lock, the
 * touchscreen UI choice offered off TV, and the session reset. Preferences are found by key
 * through the TVLeanbackSettingsFragment, and AppHost.runUntil starts and follows each activity
 * that a step opens.
 */
package ru.priralia.priralia_tv

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Looper
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ListRow
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import ru.priralia.priralia_tv.android_tv.AppErrorActivity
import ru.priralia.priralia_tv.android_tv.LeanbackActivity
import ru.priralia.priralia_tv.android_tv.LeanbackBrowseFragment
import ru.priralia.priralia_tv.android_tv.LeanbackSettingsActivity
import ru.priralia.priralia_tv.android_tv.SettingsOrbView
import ru.priralia.priralia_tv.android_tv.TVChannelCardView
import ru.priralia.priralia_tv.android_tv.TVLeanbackSettingsFragment
import ru.priralia.priralia_tv.android_tv.TVPlaybackActivityVLC
import ru.priralia.priralia_tv.start.AppHost

@RunWith(RobolectricTestRunner::class)
class TvSettingsTest {
    @After
    fun relock() {
        DataModule.isAdultContentUnlocked = false
        DataModule.isAdultContentAutoBlocked = true
        // adultContentSwitches clears hasChannelsForAdults and unlocks DataModule, so this method
        // puts both back after every test.
        adultChannels(true)
    }

    @Test
    fun useVlcSavedAndUsedByTheNextPlayback() {
        var browse = start()
        // Each click flips the switch, so the loop expects it to start off: true after the first
        // pass, false after the second.
        for (vlc in listOf(true, false)) {
            val settings = openSettings(browse)
            switch(settings, "useVLC").performClick()
            assertEquals(vlc, switch(settings, "useVLC").isChecked)
            // The default is the opposite of the expected value, so a missing key fails the
            // assert.
            assertEquals(vlc, prefs().getBoolean("useVLC", !vlc))
            settings.finish()
            // Once the settings close, browse is again the front activity, and its card starts a
            // new player that must follow the saved choice.
            browse = AppHost.runUntil { it is LeanbackActivity }
            AppHost.views<TVChannelCardView>(browse).first { it.channelName == "Первый тестовый" }.performClick()
            val player = AppHost.runUntil { it is TVPlaybackActivityVLC }
            assertEquals(vlc, (player as TVPlaybackActivityVLC).isVLC)
            player.finish()
            browse = AppHost.runUntil { it is LeanbackActivity }
        }
    }

    @Test
    fun favouritesLockHidesTheEditingItems() {
        var browse = start()
        // The switch starts on: the first click turns the lock off and the second turns it back
        // on.
        for (blocked in listOf(false, true)) {
            val settings = openSettings(browse)
            switch(settings, "blockSetupFavoriteChannels").performClick()
            assertEquals(blocked, switch(settings, "blockSetupFavoriteChannels").isChecked)
            settings.finish()
            browse = AppHost.runUntil { it is LeanbackActivity }
            AppHost.views<TVChannelCardView>(browse).first { it.channelName == "Первый тестовый" }.performLongClick()
            // The long click opens a PopupMenu, which Robolectric's shadow exposes as the latest
            // one.
            val menu = ShadowPopupMenu.getLatestPopupMenu().menu
            val titles = (0 until menu.size()).map { menu.getItem(it).title.toString() }
            // The three editing items appear only while the lock is off; the guide item appears
            // either way.
            assertEquals(titles.toString(), !blocked, titles.containsAll(listOf("Переместить влево", "Переместить вправо", "Убрать из любимых")))
            assertTrue(titles.contains("Телегид"))
        }
    }

    @Test
    fun adultContentSwitches() {
        val browse = start()
        var settings = openSettings(browse)
        val forAdults = switch(settings, "forAdults")
        val auto = switch(settings, "forAdultsAuto")
        // Adult content starts locked, and the auto-lock switch is disabled while it is.
        assertTrue(forAdults.isChecked)
        assertFalse(auto.isEnabled)
        password(forAdults, "0000")
        assertTrue(forAdults.isChecked)
        assertFalse(DataModule.isAdultContentUnlocked)
        // The server's age password unlocks: the switch turns off and auto-lock becomes usable.
        password(forAdults, AppHost.server.agePassword)
        assertFalse(forAdults.isChecked)
        assertTrue(auto.isEnabled)
        settings.finish()
        // Once unlocked, the browse screen adds the "Для взрослых" row; the test waits up to 5 s
        // for it.
        AppHost.runUntil(5) { rowNames(browse).contains("Для взрослых") }
        assertTrue(rowNames(browse).contains("Для взрослых"))

        settings = openSettings(browse)
        // Turning the switch back on locks at once, with no dialog, and the row is gone once the
        // looper runs.
        switch(settings, "forAdults").performClick()
        assertTrue(switch(settings, "forAdults").isChecked)
        assertFalse(DataModule.isAdultContentUnlocked)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(rowNames(browse).contains("Для взрослых"))
        password(switch(settings, "forAdults"), AppHost.server.agePassword)
        // Makes sure auto-lock is on, whatever its state after the unlock.
        if (!switch(settings, "forAdultsAuto").isChecked) switch(settings, "forAdultsAuto").performClick()
        assertTrue(DataModule.isAdultContentAutoBlocked)
        settings.finish()
        AppHost.runUntil(5) { it is LeanbackActivity }
        // Closing settings alone does not lock again.
        assertTrue(DataModule.isAdultContentUnlocked)
        // The browse screen closes.
        browseFragment(browse).let { (browse as FragmentActivity).supportFragmentManager.beginTransaction().remove(it).commitNow() }
        // With auto-lock on, removing the browse fragment locks adult content again.
        assertFalse(DataModule.isAdultContentUnlocked)

        // With no adult channels, a newly opened settings screen hides the adult category.
        adultChannels(false)
        val again = AppHost.open(Intent(browse, LeanbackSettingsActivity::class.java)) { fragment(it) != null }
        assertFalse(fragment(again)!!.findPreference<Preference>("adultsCategory")!!.isVisible)
    }

    @Test
    fun uiChoiceHiddenOnTvAndRestartsElsewhere() {
        val browse = start()
        // On the TV device that start sets up, the UI choice is hidden.
        assertFalse(fragment(openSettings(browse))!!.findPreference<Preference>("uiCategory")!!.isVisible)

        // A device with neither a TV mode nor a finger touchscreen is offered the choice.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
        // A new settings activity is opened so that it is built after the device change.
        val settings = AppHost.open(Intent(browse, LeanbackSettingsActivity::class.java)) { fragment(it) != null }
        assertTrue(fragment(settings)!!.findPreference<Preference>("uiCategory")!!.isVisible)
        switch(settings, "useTouchscreenUI").performClick()
        // The click saves true and keeps the switch on; the app then shows the error screen with
        // the ui_changed text and an exit-app extra of true.
        assertTrue(prefs().getBoolean("useTouchscreenUI", false) && switch(settings, "useTouchscreenUI").isChecked)
        val error = AppHost.runUntil { it is AppErrorActivity && AppHost.texts(it).isNotEmpty() }
        assertTrue(error is AppErrorActivity)
        assertTrue(AppHost.texts(error).contains(error.getString(R.string.ui_changed)))
        assertTrue(error.intent.getBooleanExtra("exit-app", false))
        // The touch settings screen offers the same choice.
        val touch = AppHost.open(Intent(browse, SettingsActivity::class.java)) { it is SettingsActivity } as SettingsActivity
        // The touch UI's SettingsActivity keeps its fragment in settings_container; clicking its
        // switch sets the saved value back to false.
        val ui = (touch.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsFragment).findPreference<SwitchPreference>("useTouchscreenUI")!!
        ui.performClick()
        assertFalse(prefs().getBoolean("useTouchscreenUI", true) || ui.isChecked)
    }

    @Test
    fun resetSessionStartsANewSessionAndReloads() {
        val browse = start()
        val server = AppHost.server
        // The session and call counts from before the reset serve as marks.
        val sessions = server.sessions.size
        val calls = server.rpcCalls.size
        val settings = openSettings(browse)
        val reset = fragment(settings)!!.findPreference<Preference>("resetSession")!!
        reset.performClick()
        // The preference stays disabled while the reset runs.
        assertFalse(reset.isEnabled)
        // Waits until the schedule is requested again after the reset.
        AppHost.runUntil(15) { server.rpcCalls.drop(calls).any { c -> c.method.startsWith("Samsung.Get_Day_Program") } }
        assertEquals(sessions + 1, server.sessions.size)
        // Samsung.Init must come after the mark, and a Get_Day_Program call must come after Init,
        // so the new session is set up before the data reloads.
        val init = server.rpcCalls.drop(calls).indexOfFirst { it.method == "Samsung.Init" }
        assertTrue(init >= 0)
        assertTrue(server.rpcCalls.drop(calls + init + 1).any { it.method.startsWith("Samsung.Get_Day_Program") })
    }

    private fun start() = AppHost.start("tv") { AppHost.views<TVChannelCardView>(it).any { c -> c.channelName == "Первый тестовый" } }

    private fun browseFragment(a: Activity) = (a as FragmentActivity).supportFragmentManager
        .findFragmentByTag(LeanbackActivity.TAG_BROWSE_FRAGMENT) as LeanbackBrowseFragment

    /**
     * The header names of the browse rows; each row is cast to ListRow.
     */
    private fun rowNames(a: Activity) = browseFragment(a).adapter.let { ad -> (0 until ad.size()).map { (ad.get(it) as ListRow).headerItem.name } }

    /**
     * Sets the field on the DataModule object by reflection, forcing access first.
     */
    private fun adultChannels(has: Boolean) =
        DataModule::class.java.getDeclaredField("hasChannelsForAdults").apply { isAccessible = true }.set(DataModule, has)

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun openSettings(browse: Activity): Activity {
        AppHost.views<SettingsOrbView>(browse).first().performClick()
        val a = AppHost.runUntil { it is LeanbackSettingsActivity && fragment(it) != null }
        assertTrue(a is LeanbackSettingsActivity)
        return a
    }

    /**
     * The safe cast gives null until the fragment is attached, and the runUntil conditions wait
     * that out.
     */
    private fun fragment(a: Activity) = (a as FragmentActivity).supportFragmentManager
        .findFragmentById(R.id.leanback_settings_fragment) as? TVLeanbackSettingsFragment

    private fun switch(a: Activity, key: String) = fragment(a)!!.findPreference<SwitchPreference>(key)!!

    /**
     * Clicking the switch shows a password dialog. The looper runs before and after the entry, so
     * the dialog has appeared when it is filled and the OK handler has acted before the method
     * returns.
     */
    private fun password(forAdults: SwitchPreference, text: String) {
        forAdults.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        AppHost.allViews(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
