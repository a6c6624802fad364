/*
 * Shows an EPGFragment built from the launching intent's category_id, channel_id, tvprogram_id and
 * single_channel extras, using 0 or false for any missing extra. onNewIntent builds a new fragment
 * from the incoming intent, so an intent delivered to this existing activity replaces the guide
 * that was shown. When DataModule.isSberDevice() holds, the window is drawn edge to edge and the
 * system bars are hidden.
 */
package ru.priralia.priralia_tv.android_tv

import android.content.Intent
import android.os.Bundle

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity

import ru.priralia.priralia_tv.DataModule
import ru.priralia.priralia_tv.R

class EPGActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (DataModule.isSberDevice()) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            hideSystemBars()
        }
        setContentView(R.layout.activity_epg)
        supportFragmentManager.beginTransaction().replace(R.id.epg_fragment_container, EPGFragment(intent.getIntExtra("category_id", 0), intent.getIntExtra("channel_id", 0), intent.getIntExtra("tvprogram_id", 0), intent.getBooleanExtra("single_channel", false))).commit()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        supportFragmentManager.beginTransaction().replace(R.id.epg_fragment_container, EPGFragment(intent.getIntExtra("category_id", 0), intent.getIntExtra("channel_id", 0), intent.getIntExtra("tvprogram_id", 0), intent.getBooleanExtra("single_channel", false))).commit()
    }

    /**
     * Hides both the status and navigation bars through the window's insets controller.
     */
    private fun hideSystemBars() {
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
    }
}
