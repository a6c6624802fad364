/*
 * Builds the settings screen from R.xml.preferences, stored in the "settings" shared-preferences
 * file, and binds each switch to a flag in DataModule. Each change listener flips the switch and
 * the DataModule flag by hand, saves through a DataModule save call, and returns false, so the
 * preference framework never stores the value itself. The adult-content switch awaits an unlock
 * dialog in lifecycleScope before it changes, and its state decides whether the auto-blocking
 * switch is enabled. The adult and UI-mode categories are hidden when DataModule reports no adult
 * channels, or when the device has a finger touchscreen or is Android TV.
 */
package ru.priralia.priralia_tv

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireActivity().setTheme(R.style.SettingsTheme)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before addPreferencesFromResource so the inflated preferences bind to the "settings"
        // file, the same file SplashActivity reads at startup.
        preferenceManager.sharedPreferencesName = "settings"
        addPreferencesFromResource(R.xml.preferences)

        findPreference<PreferenceCategory>("videoPlayerCategory")?.let { _ ->
            findPreference<SwitchPreference>("useVLC")?.let {preference ->
                preference.isChecked = DataModule.useVLC

                // Returning false rejects the framework's change, so the checked state comes only
                // from the manual toggle below and always matches DataModule.useVLC, which
                // saveUseVLC then persists.
                preference.setOnPreferenceChangeListener { _, _ ->
                    if(preference.isChecked) {
                        preference.isChecked = false
                        DataModule.useVLC = false
                    } else {
                        preference.isChecked = true
                        DataModule.useVLC = true
                    }
                    DataModule.saveUseVLC(requireContext())
                    false
                }
            }

        }

        findPreference<PreferenceCategory>("favoriteCategory")?.let {
            findPreference<SwitchPreference>("blockSetupFavoriteChannels")?.let {preference ->
                preference.isChecked = DataModule.isFavoriteSetupBlocked

                // Same pattern as the VLC switch: a manual toggle of the switch and the flag,
                // saveFavoritesBlocking, and false so the framework does not apply the change
                // again.
                preference.setOnPreferenceChangeListener { _, _ ->
                    if(preference.isChecked) {
                        preference.isChecked = false
                        DataModule.isFavoriteSetupBlocked = false
                    } else {
                        preference.isChecked = true
                        DataModule.isFavoriteSetupBlocked = true
                    }
                    DataModule.saveFavoritesBlocking(requireContext())
                    false
                }
            }

        }

        findPreference<PreferenceCategory>("adultsCategory")?.let {category ->
            if(DataModule.hasChannelsForAdults) {
                // Here a checked switch means adult content is locked, so the switch shows the
                // inverse of DataModule.isAdultContentUnlocked.
                findPreference<SwitchPreference>("forAdults")?.let {preference ->
                    preference.isChecked = !DataModule.isAdultContentUnlocked

                    preference.setOnPreferenceChangeListener { _, _ ->
                        val forAdultsAuto = findPreference<SwitchPreference>("forAdultsAuto")
                        // Turning the lock off needs the unlock dialog. Its result is awaited on
                        // the main thread inside lifecycleScope, so the switch only changes once
                        // the dialog returns.
                        if(preference.isChecked) {
                            lifecycleScope.launch(Dispatchers.Main) {
                                val result = unlockAdultContentDialog(requireContext())

                                // Only an explicit true unchecks the switch; false or null leave
                                // it locked. The auto switch's enabled state is re-read from
                                // DataModule.isAdultContentUnlocked after the dialog.
                                if(result == true) {
                                    preference.isChecked = false
                                    forAdultsAuto?.let {
                                        forAdultsAuto.isEnabled = DataModule.isAdultContentUnlocked
                                    }
                                } else{
                                    // After a failed unlock, if DataModule.isPasswordRequested is
                                    // set, requestPassword runs in a child coroutine on the IO
                                    // dispatcher.
                                    if(DataModule.isPasswordRequested) {
                                        launch(Dispatchers.IO) {
                                            requestPassword(requireContext())
                                        }
                                    }
                                }

                            }

                        } else {
                            // Locking needs no dialog. The switch is checked, the unlocked flag is
                            // cleared, the auto switch is disabled, and the state is saved before
                            // DataModule.updateData is called.
                            preference.isChecked = true
                            DataModule.isAdultContentUnlocked = false
                            forAdultsAuto?.let {
                                forAdultsAuto.isEnabled = DataModule.isAdultContentUnlocked
                            }
                            DataModule.saveAdultsBlocking(requireContext())
                            DataModule.updateData()
                        }
                        false
                    }
                }

                findPreference<SwitchPreference>("forAdultsAuto")?.let {preference ->
                    preference.isChecked = DataModule.isAdultContentAutoBlocked
                    // The auto-blocking switch can only be changed while adult content is
                    // unlocked.
                    preference.isEnabled = DataModule.isAdultContentUnlocked

                    preference.setOnPreferenceChangeListener { _, _ ->
                        if(preference.isChecked) {
                            preference.isChecked = false
                            DataModule.isAdultContentAutoBlocked = false
                        } else {
                            preference.isChecked = true
                            DataModule.isAdultContentAutoBlocked = true
                        }
                        DataModule.saveAdultsAutoBlocking(requireContext())
                        false
                    }
                }

            } else {
                // Without adult channels the whole category is hidden, and neither adult switch
                // gets a listener.
                category.isVisible = false
            }
        }

        // The UI-mode choice is offered only when the device lacks a finger touchscreen and is not
        // Android TV. On finger-touch devices SplashActivity forces the touchscreen UI anyway.
        findPreference<PreferenceCategory>("uiCategory")?.let{ category ->
            if(resources.configuration.touchscreen != Configuration.TOUCHSCREEN_FINGER
                && !DataModule.isAndroidTV(requireContext())
                ) {
                findPreference<SwitchPreference>("useTouchscreenUI")?.let {preference ->
                    preference.setOnPreferenceChangeListener { _, _ ->
                        DataModule.useTouchscreenUI = !preference.isChecked
                        preference.isChecked = DataModule.useTouchscreenUI
                        // Unlike the other switches, this one is written straight to the
                        // "settings" file with apply(), under the key SplashActivity reads. The
                        // new mode takes effect the next time SplashActivity picks between
                        // MainActivity and LeanbackActivity.
                        val preferences = requireContext()
                            .getSharedPreferences("settings",
                                Context.MODE_PRIVATE)

                        preferences
                            .edit()
                            .putBoolean("useTouchscreenUI", DataModule.useTouchscreenUI)
                            .apply()

                        showMessageDialog(requireActivity(), getString(R.string.ui_changed), true)

                        false
                    }
                }
            } else{
                category.isVisible = false
            }
        }

        findPreference<Preference>("resetSession")?.let { preference ->
            preference.setOnPreferenceClickListener {
                // The button disables itself before the reset, so it cannot be pressed again while
                // this screen is shown.
                it.isEnabled = false
                DataModule.resetSession(requireContext())
                false
            }
        }
    }
}
