package ru.priralia.priralia_tv.android_tv

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Shows AppErrorFragment, which reads the extras "error-message" and "exit-app" of this intent.
 */
class AppErrorActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself; replacing it again
        // would create a second instance.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(android.R.id.content, AppErrorFragment())
                .commit()
        }
    }
}
