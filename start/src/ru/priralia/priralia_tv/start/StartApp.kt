/*
 * The README's start command: opens the app on the host (Robolectric) against the server
 * stand-in, prints what its first screen shows and saves a screenshot.
 * mvn -q test -Dtest=StartApp [-Ddevice=phone]
 */
package ru.priralia.priralia_tv.start

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = AppHost.start()
        println("== ${AppHost.device}: ${activity.javaClass.simpleName}")
        AppHost.texts(activity).forEach { println("  $it") }
        val file = File("target/screenshot-${AppHost.device}.png")
        AppHost.screenshot(activity, file)
        println("== screenshot: ${file.absolutePath}")
    }
}
