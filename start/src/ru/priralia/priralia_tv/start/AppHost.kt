/*
 * The app's host here: Robolectric stands in for the Android device. It starts the server
 * stand-in (stubs/server), sets up a TV or phone configuration, opens SplashActivity and follows
 * the activities that the app starts, as a device's system would.
 */
package ru.priralia.priralia_tv.start

import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.tv.TvContract
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.providers.tv.TvProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.priralia.priralia_tv.SplashActivity
import stub.server.StubServer

object AppHost {
    /**
     * Starts on first use and is then reused, so recorded calls and statistics build up across
     * tests.
     */
    val server: StubServer by lazy { StubServer().start() }
    val device: String get() = System.getProperty("device") ?: "tv"
    val activities = mutableListOf<Activity>()

    /** The device's configuration and system services, before the app starts. */
    fun setUpDevice(device: String = this.device) {
        // Touches the server so it runs before the app's first request.
        server
        if (device == "phone") {
            RuntimeEnvironment.setQualifiers("+w411dp-h731dp-port-finger")
        } else {
            // The qualifiers set only the configuration, so the leanback feature and
            // UiModeManager's mode are set separately.
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television-notouch")
            shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        }
        val app = RuntimeEnvironment.getApplication()
        // WorkManager must be set up for tests before the app schedules work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Registers TvProvider so the app's TvContract queries resolve.
        Robolectric.setupContentProvider(TvProvider::class.java, TvContract.AUTHORITY)
    }

    /** Opens the launcher activity and runs the app until [until] holds for the front activity. */
    fun start(device: String = this.device, until: (Activity) -> Boolean = { isReady(it) }): Activity {
        setUpDevice(device)
        return open(Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java), until)
    }

    /** Starts [intent] as the system would and runs the main looper until [until] holds. */
    fun open(intent: Intent, until: (Activity) -> Boolean = { isReady(it) }): Activity {
        // Needs an explicit component, and !! throws on an implicit intent.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        activities += Robolectric.buildActivity(cls, intent).setup().get()
        return runUntil(until = until)
    }

    /** Runs the main looper (the app's network work runs on its own threads) and starts the
     *  activities the app asks for, until [until] holds for the front activity or time runs out. */
    fun runUntil(seconds: Int = 30, until: (Activity) -> Boolean): Activity {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                ?: activities.lastOrNull()?.let { shadowOf(it).nextStartedActivity }
            if (next?.component != null) {
                val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                activities += Robolectric.buildActivity(cls, next).setup().get()
                // Loops again so the new activity's posted work runs before checking.
                continue
            }
            // Throws if every activity is finishing.
            val front = activities.last { !it.isFinishing }
            // On timeout this returns the front activity without failing, so callers must assert.
            if (until(front) || System.currentTimeMillis() > end) return front
            // Gives the app's network threads time to answer.
            Thread.sleep(50)
        }
    }

    /** The first screen is up when its loading indicator has gone and it shows texts. */
    fun isReady(activity: Activity): Boolean =
        activity !is SplashActivity && texts(activity).isNotEmpty()

    /** The texts that [activity] shows, in view order. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // Hidden views and their whole subtree are skipped.
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** The views of type [T] that [activity] holds, in view order. */
    inline fun <reified T : View> views(activity: Activity): List<T> = allViews(activity.window.decorView).filterIsInstance<T>()

    fun allViews(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

    /** Saves what [activity] shows as a PNG (Robolectric's native graphics). */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // Bitmap.createBitmap rejects a 0 size, which a view that is not laid out has.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
