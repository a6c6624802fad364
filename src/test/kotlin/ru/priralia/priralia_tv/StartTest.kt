/*
 * Starts the app as a TV and waits until the card for "Новости 24" is shown. Then it checks that
 * the browse screen lists the server's categories and channel cards.
 */
package ru.priralia.priralia_tv

import android.app.Activity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.priralia.priralia_tv.android_tv.LeanbackActivity
import ru.priralia.priralia_tv.android_tv.TVChannelCardView
import ru.priralia.priralia_tv.start.AppHost

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun tvStartShowsTheServersChannels() {
        val activity = AppHost.start("tv") { names(it).contains("Новости 24") }
        assertTrue(activity is LeanbackActivity)
        assertTrue(AppHost.texts(activity).containsAll(listOf("Любимые", "Все телеканалы", "Новости")))
        assertTrue(names(activity).toString(), names(activity).containsAll(listOf("Первый тестовый", "Новости 24")))
    }

    /**
     * Names of the channel cards currently in the activity's view tree.
     */
    private fun names(activity: Activity) = AppHost.views<TVChannelCardView>(activity).map { it.channelName }
}
