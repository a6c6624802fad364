/*
 * Launches InputChannelActivity with the first typed digit already passed as the "first_digit"
 * extra, and reads the chosen number back from the "channel_number" extra. parseResult returns 0
 * both when the activity did not return RESULT_OK and when it sent no number.
 */
package ru.priralia.priralia_tv.android_tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

import androidx.activity.result.contract.ActivityResultContract

class ChannelNumberContract : ActivityResultContract<Int, Int>() {
    companion object {
        /**
         * Pairs the key codes for 1 to 9 with their digit values; KEYCODE_0 has no entry.
         */
        val digitKeyCodes = listOf(
                KeyEvent.KEYCODE_1 to 1,
                KeyEvent.KEYCODE_2 to 2,
                KeyEvent.KEYCODE_3 to 3,
                KeyEvent.KEYCODE_4 to 4,
                KeyEvent.KEYCODE_5 to 5,
                KeyEvent.KEYCODE_6 to 6,
                KeyEvent.KEYCODE_7 to 7,
                KeyEvent.KEYCODE_8 to 8,
                KeyEvent.KEYCODE_9 to 9
        )
    }

    override fun createIntent(context: Context, input: Int): Intent {
        return Intent(context, InputChannelActivity::class.java).apply {
            putExtra("first_digit", input)
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Int {
        if (resultCode != Activity.RESULT_OK) return 0

        return intent?.getIntExtra("channel_number", 0) ?: 0
    }
}
