/*
 * Only sets the TV settings layout as content in onCreate; all settings behaviour comes from what
 * that layout declares.
 */
package ru.priralia.priralia_tv.android_tv

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import ru.priralia.priralia_tv.R

/**
 * The TV settings screen: layout activity_leanback_settings holds TVLeanbackSettingsFragment.
 */
class LeanbackSettingsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leanback_settings)
    }
}
