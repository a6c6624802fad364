/*
 * Checks the TV start when AppHost.server is marked down. LeanbackActivity must hold only an
 * AppErrorFragment, its message must be non-empty and shown on screen, and the "Закрыть" button
 * must finish the activity.
 */
package ru.priralia.priralia_tv

import android.widget.Button
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.priralia.priralia_tv.android_tv.AppErrorFragment
import ru.priralia.priralia_tv.android_tv.LeanbackActivity
import ru.priralia.priralia_tv.start.AppHost

/** Its own class: a failed start leaves the data module uninitialised for the rest of the process. */
@RunWith(RobolectricTestRunner::class)
class BrowseErrorTest {
    @Test
    fun serverDownShowsTheErrorScreenWhoseButtonClosesTheApp() {
        AppHost.server.down = true
        // The start counts as done once a button titled "Закрыть" exists.
        val a = AppHost.start("tv") { AppHost.views<Button>(it).any { b -> b.text == "Закрыть" } }
        assertTrue(a is LeanbackActivity)
        // single() fails if any other fragment is present besides the error fragment.
        val message = ((a as FragmentActivity).supportFragmentManager.fragments.single() as AppErrorFragment).message.toString()
        assertTrue(AppHost.texts(a).toString(), message.isNotEmpty() && AppHost.texts(a).contains(message))
        AppHost.views<Button>(a).first { it.text == "Закрыть" }.performClick()
        assertTrue(a.isFinishing)
    }
}
