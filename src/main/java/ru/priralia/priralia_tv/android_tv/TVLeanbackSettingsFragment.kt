/*
 * Builds the leanback settings screen from the preferences XML, stores it in the "settings" shared
 * preferences file, and binds its switches to flags held in DataModule. Each switch listener flips
 * both the switch and the DataModule flag by hand, persists through a DataModule save call, and
 * returns false so the preference library neither applies nor stores the new value itself.
 * Categories that do not apply are hidden. The adult unlock runs a suspending dialog in
 * lifecycleScope, so that switch changes only after the dialog returns.
 */
package ru.priralia.priralia_tv.android_tv

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.priralia.priralia_tv.DataModule
import ru.priralia.priralia_tv.R
import ru.priralia.priralia_tv.requestPassword
import ru.priralia.priralia_tv.unlockAdultContentDialog

class TVLeanbackSettingsFragment : LeanbackPreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before addPreferencesFromResource so the inflated preferences read and write the
        // "settings" file, the same file the UI listener below edits directly.
        preferenceManager.sharedPreferencesName = "settings"

        addPreferencesFromResource(R.xml.preferences)

        val videoPlayerCategory = findPreference<PreferenceCategory>("videoPlayerCategory")

        if (videoPlayerCategory != null) {
            val useVLCSetting = findPreference<SwitchPreference>("useVLC")

            // The initial state comes from DataModule, not from the stored preference value.
            useVLCSetting?.isChecked = DataModule.useVLC

            // The switch state is toggled manually, so the listener rejects the automatic change
            useVLCSetting?.setOnPreferenceChangeListener { _, _ ->
                if (useVLCSetting?.isChecked == true) {
                    useVLCSetting.isChecked = false
                    DataModule.useVLC = false
                } else {
                    useVLCSetting?.isChecked = true
                    DataModule.useVLC = true
                }

                DataModule.saveUseVLC(requireContext())

                // Returning false discards the library's own change, but the switch still shows
                // the new state because isChecked was already set above.
                false
            }
        }

        val favoriteCategory = findPreference<PreferenceCategory>("favoriteCategory")

        if (favoriteCategory != null) {
            val blockSetupFavoriteChannelsSetting = findPreference<SwitchPreference>("blockSetupFavoriteChannels")

            blockSetupFavoriteChannelsSetting?.isChecked = DataModule.isFavoriteSetupBlocked

            // Same manual toggle as useVLC: the flag is flipped, saved through
            // saveFavoritesBlocking, and the library change is rejected.
            blockSetupFavoriteChannelsSetting?.setOnPreferenceChangeListener { _, _ ->
                if (blockSetupFavoriteChannelsSetting?.isChecked == true) {
                    blockSetupFavoriteChannelsSetting.isChecked = false
                    DataModule.isFavoriteSetupBlocked = false
                } else {
                    blockSetupFavoriteChannelsSetting?.isChecked = true
                    DataModule.isFavoriteSetupBlocked = true
                }

                DataModule.saveFavoritesBlocking(requireContext())

                false
            }
        }

        val adultsCategory = findPreference<PreferenceCategory>("adultsCategory")

        if (adultsCategory != null) {
            if (DataModule.hasChannelsForAdults) {
                val forAdultsSetting = findPreference<SwitchPreference>("forAdults")
                val forAdultsAutoSetting = findPreference<SwitchPreference>("forAdultsAuto")

                // The switch is inverted: checked means adult content is blocked, so unlocked
                // content shows the switch off.
                forAdultsSetting?.isChecked = DataModule.isAdultContentUnlocked.not()

                forAdultsSetting?.setOnPreferenceChangeListener { _, _ ->
                    if (forAdultsSetting?.isChecked == true) {
                        // The listener returns false at once while the dialog suspends, so the
                        // switch stays checked and is unchecked only after a successful unlock.
                        lifecycleScope.launch(Dispatchers.Main) {
                            val unlocked = unlockAdultContentDialog(requireContext())

                            if (unlocked) {
                                forAdultsSetting.isChecked = false

                                // Re-read after the dialog, because the auto-block switch is
                                // editable only while content is unlocked.
                                forAdultsAutoSetting?.isEnabled = DataModule.isAdultContentUnlocked
                            } else if (DataModule.isPasswordRequested) {
                                // When the unlock fails and DataModule has isPasswordRequested
                                // set, requestPassword runs in a child coroutine on the IO
                                // dispatcher.
                                launch(Dispatchers.IO) {
                                    requestPassword(requireContext())
                                }
                            }
                        }
                    } else {
                        // Re-blocking needs no dialog: the switch turns on, the unlock flag
                        // clears, auto-block is disabled, and the state is saved before updateData
                        // refreshes the data.
                        forAdultsSetting?.isChecked = true

                        DataModule.isAdultContentUnlocked = false

                        forAdultsAutoSetting?.isEnabled = DataModule.isAdultContentUnlocked

                        DataModule.saveAdultsBlocking(requireContext())

                        DataModule.updateData()
                    }

                    false
                }

                forAdultsAutoSetting?.isChecked = DataModule.isAdultContentAutoBlocked

                // Starts disabled unless content is already unlocked, matching the check done
                // after the unlock dialog.
                forAdultsAutoSetting?.isEnabled = DataModule.isAdultContentUnlocked

                forAdultsAutoSetting?.setOnPreferenceChangeListener { _, _ ->
                    if (forAdultsAutoSetting?.isChecked == true) {
                        forAdultsAutoSetting.isChecked = false
                        DataModule.isAdultContentAutoBlocked = false
                    } else {
                        forAdultsAutoSetting?.isChecked = true
                        DataModule.isAdultContentAutoBlocked = true
                    }

                    DataModule.saveAdultsAutoBlocking(requireContext())

                    false
                }
            } else {
                adultsCategory.isVisible = false
            }
        }

        val uiCategory = findPreference<PreferenceCategory>("uiCategory")

        if (uiCategory != null) {
            // The category is hidden on finger touchscreens or when DataModule reports Android TV,
            // leaving the switch only for other devices.
            if (resources.configuration.touchscreen == Configuration.TOUCHSCREEN_FINGER || DataModule.isAndroidTV(requireContext())) {
                uiCategory.isVisible = false
            } else {
                val identifyUISetting = findPreference<SwitchPreference>("useTouchscreenUI")

                identifyUISetting?.setOnPreferenceChangeListener { _, _ ->
                    DataModule.useTouchscreenUI = !(identifyUISetting?.isChecked == true)
                    identifyUISetting?.isChecked = DataModule.useTouchscreenUI

                    // Written straight to the "settings" file rather than through a DataModule
                    // save method.
                    val sharedPreferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

                    val sharedPreferencesEditor = sharedPreferences.edit()

                    sharedPreferencesEditor.putBoolean("useTouchscreenUI", DataModule.useTouchscreenUI)

                    sharedPreferencesEditor.apply()

                    // A UI change is followed by AppErrorActivity with the ui_changed message and
                    // the exit-app flag set.
                    val appErrorActivityIntent = Intent(requireContext(), AppErrorActivity::class.java)

                    appErrorActivityIntent.putExtra("error-message", getString(R.string.ui_changed))

                    appErrorActivityIntent.putExtra("exit-app", true)

                    requireContext().startActivity(appErrorActivityIntent)

                    false
                }
            }
        }

        findPreference<Preference>("resetSession")?.setOnPreferenceClickListener {
            // Disabled after the first click so the reset cannot be triggered again from this
            // screen. Nothing here enables it again.
            it.isEnabled = false

            DataModule.resetSession(requireContext())

            false
        }
    }
}
