// Stand-in for androidx.leanback.preference.LeanbackPreferenceFragmentCompat (not served): the app's
// settings fragment uses only what PreferenceFragmentCompat gives.
package androidx.leanback.preference

import androidx.preference.PreferenceFragmentCompat

abstract class LeanbackPreferenceFragmentCompat : PreferenceFragmentCompat()
