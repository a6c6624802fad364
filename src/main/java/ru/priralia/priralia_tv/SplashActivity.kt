/*
 * Loads saved settings into DataModule and then routes to either the touchscreen or the TV
 * interface. For the touchscreen UI it shows a loading layout when DataModule has no info yet,
 * runs DataModule.initDataModule on the IO dispatcher, then starts MainActivity on the main
 * thread. Otherwise it starts LeanbackActivity at once, without that init, and in both paths it
 * finishes itself.
 */
package ru.priralia.priralia_tv

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.priralia.priralia_tv.android_tv.LeanbackActivity

class SplashActivity : AppCompatActivity(), CoroutineScope by MainScope() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		if (DataModule.isSberDevice()) {
			// When DataModule.isSberDevice() returns true, the window draws edge to edge and the
			// system bars are hidden.
			WindowCompat.setDecorFitsSystemWindows(window, false)
			hideSystemBars()
		}

		val preferences = getSharedPreferences("settings", Context.MODE_PRIVATE)
		DataModule.useTouchscreenUI = preferences.getBoolean("useTouchscreenUI", false)
		// A finger touchscreen overrides the saved choice, which is why SettingsFragment hides the
		// UI option on such devices.
		if (resources.configuration.touchscreen == Configuration.TOUCHSCREEN_FINGER) {
			DataModule.useTouchscreenUI = true
		}
		DataModule.useVLC = preferences.getBoolean("useVLC", false)

		if (DataModule.useTouchscreenUI) {
			if (!DataModule.haveInfo.get()) {
				setContentView(R.layout.layout_loading)
			}
			launch(Dispatchers.IO) {
				DataModule.initDataModule(applicationContext)
				// Switches back to Main because startActivity and finish must run on the UI thread
				// once initialization completes.
				withContext(Dispatchers.Main){
					val intent = Intent(
						this@SplashActivity,
						MainActivity::class.java
					)
					startActivity(intent)
					finish()
				}
			}
		} else{
			startActivity(Intent(this, LeanbackActivity::class.java))
			finish()
		}
	}

	private fun hideSystemBars() {
		val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
		windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
	}
}
