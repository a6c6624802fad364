/*
 * Sets the settings layout, then on every resume puts a fresh SettingsFragment into
 * settings_container.
 */
package ru.priralia.priralia_tv

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
    }

    override fun onResume() {
        super.onResume()
        // The call uses replace rather than add, so repeated resumes do not stack fragments.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings_container, SettingsFragment())
            .commit()
    }
}
