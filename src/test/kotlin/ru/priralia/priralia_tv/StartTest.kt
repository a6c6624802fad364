package ru.priralia.priralia_tv

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.priralia.priralia_tv.android_tv.LeanbackActivity
import ru.priralia.priralia_tv.start.AppHost

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun tvStartShowsTheServersChannels() {
        val activity = AppHost.start("tv") { AppHost.texts(it).contains("Новости 24") }
        assertTrue(activity is LeanbackActivity)
        val texts = AppHost.texts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Любимые", "Первый тестовый", "Новости 24")))
    }
}
