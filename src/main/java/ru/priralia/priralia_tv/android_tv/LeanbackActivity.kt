/*
 * Hosts the TV main screen. It optionally shows a loading layout, initializes DataModule on an IO
 * coroutine, then switches to the main thread to show either the browse fragment or an error
 * fragment, chosen by whether DataModule.lastError is empty. It then requests live recommendations
 * and, on Android TV with API 26 or newer, schedules a unique periodic worker that needs a network
 * connection. onResume and onPause copy the foreground state into DataModule. Key handling sends
 * mapped remote-control presses to the browse fragment, found by its tag, and on some devices
 * turns a Back release into an exit dialog.
 */
package ru.priralia.priralia_tv.android_tv

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.priralia.priralia_tv.DataModule
import ru.priralia.priralia_tv.LiveRecommendationsWorker
import ru.priralia.priralia_tv.R

class LeanbackActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (DataModule.isSberDevice()) {
            // On these devices the content draws edge to edge and the system bars are hidden.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            hideSystemBars()
        }

        val pref = this.getSharedPreferences("settings",MODE_PRIVATE)
        // This is read before DataModule is initialized, and it is false when the setting was
        // never saved.
        DataModule.useVLC = pref.getBoolean("useVLC", false)

        // The loading layout is shown only while no data is cached; otherwise nothing is set until
        // initialization finishes.
        if (!DataModule.haveInfo.get())
            setContentView(R.layout.layout_loading)

        lifecycleScope.launch (Dispatchers.IO) {
            DataModule.initDataModule(this@LeanbackActivity,true)

            // setContentView and fragment transactions must run on the main thread, so the
            // coroutine switches back here.
            withContext(Dispatchers.Main) {
                window.setBackgroundDrawableResource(R.color.lb_default_brand_color_dark)
                setContentView(R.layout.activity_leanback)

                if (DataModule.lastError.isEmpty()) {
                    // The tag lets dispatchKeyEvent find this fragment later.
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.main_browse_fragment, LeanbackBrowseFragment(), TAG_BROWSE_FRAGMENT)
                        .commit()
                } else {
                    // The error fragment has no tag, so dispatchKeyEvent finds no browse fragment
                    // and swallows remote-control presses without handling them.
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.main_browse_fragment, AppErrorFragment())
                        .commitNow()
                }
            }

            // This runs after the UI is shown and still on the IO dispatcher.
            DataModule.getLiveRecommendations(applicationContext)
            if (DataModule.isAndroidTV(this@LeanbackActivity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val workManager = WorkManager.getInstance(applicationContext)
                // KEEP leaves any existing work with this name unchanged, so relaunching the
                // activity does not restart the schedule.
                workManager.enqueueUniquePeriodicWork(
                    "LiveRecommendationsWork",
                    ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequest.Builder(
                        LiveRecommendationsWorker::class.java,
                        TVLauncherUtils.LIVE_RECOMMENDATIONS_INTERVAL_MM,
                        TimeUnit.MINUTES
                    ).setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                        .build()
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        DataModule.isMainActivityForeground = true
    }

    override fun onPause() {
        super.onPause()
        DataModule.isMainActivityForeground = false
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The key code is mapped once, so both the press and release checks compare the mapped
        // value.
        val keyCode = DataModule.mapKeyCode(event.keyCode)

        if (event.action == KeyEvent.ACTION_DOWN) {
            // This returns true even when the browse fragment is missing, so these keys never
            // reach the default handling.
            if (DataModule.remoteControlKeyCodes.contains(keyCode)) {
                val fragment =
                    supportFragmentManager.findFragmentByTag(TAG_BROWSE_FRAGMENT) as? LeanbackBrowseFragment
                fragment?.onKeyDown(keyCode)
                return true
            }
        }

        if (event.action == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                val fragment =
                    supportFragmentManager.findFragmentByTag(TAG_BROWSE_FRAGMENT) as? LeanbackBrowseFragment
                val view = fragment?.mainFragment?.view
                // The dialog appears only when the main fragment's view exists and lacks focus.
                // Otherwise Back falls through to the default handling in super.
                if (view != null && !view.hasFocus() && DataModule.isSberDevice()) {
                    val dialog =
                        AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle(getString(R.string.app_name)) // заголовок
                            .setMessage(resources.getString(R.string.dialog_exit_caption))
                            .setPositiveButton(resources.getString(R.string.dialog_yes)) { dialog, id ->
                                dialog.dismiss()
                                finishAndRemoveTask()
                            }
                            .setCancelable(true)
                            .setNegativeButton(
                                resources.getString(R.string.dialog_no)
                            ) { dialog, id -> dialog.dismiss() }.show()

                    // Focusing the positive button makes the remote's confirm key exit by default.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus()
                    val window = dialog.window
                    if (window != null && DataModule.isSberDevice()) {
                        val controller = WindowCompat.getInsetsController(window, window.decorView)
                        // The dialog has its own window, so its system bars must be hidden
                        // separately.
                        controller.hide(WindowInsetsCompat.Type.systemBars())
                    }

                    return true
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    private fun hideSystemBars() {
        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)

        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    companion object {
        const val TAG_BROWSE_FRAGMENT = "browse_fragment"
    }
}
