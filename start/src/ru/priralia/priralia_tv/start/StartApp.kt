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
import ru.priralia.priralia_tv.android_tv.TVChannelCardView

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = AppHost.start()
        println("== ${AppHost.device}: ${activity.javaClass.simpleName}")
        AppHost.texts(activity).forEach { println("  $it") }
        // a TV card shows its name and programme when it is selected
        AppHost.views<TVChannelCardView>(activity).filter { it.channelName.isNotEmpty() }.forEach {
            println("  card: ${it.channelOrder} ${it.channelName} | ${it.tvProgramName} ${it.broadcastUntil}")
        }
        // Named per device, so TV and phone runs keep separate files.
        val file = File("target/screenshot-${AppHost.device}.png")
        AppHost.screenshot(activity, file)
        println("== screenshot: ${file.absolutePath}")
    }
}
