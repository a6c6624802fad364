/*
 * Hosts the search fragment declared in the activity layout and sends the search key and left
 * D-pad presses to it. When DataModule.isSberDevice() holds, the window is drawn edge to edge and
 * the system bars are hidden. A search request opens a fresh copy of this activity if the fragment
 * already shows matches, and otherwise starts voice recognition in the current one.
 */
package ru.priralia.priralia_tv.android_tv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity

import ru.priralia.priralia_tv.DataModule
import ru.priralia.priralia_tv.R

class ContentSearchActivity : FragmentActivity() {

    private lateinit var contentSearchFragment:ContentSearchFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content_search)
        if (DataModule.isSberDevice())
        {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            hideSystemBars()
        }
        // The cast requires the layout to hold a ContentSearchFragment under this id, and
        // onSearchRequested and onKeyDown rely on this field being set here.
        contentSearchFragment = supportFragmentManager.findFragmentById(R.id.content_search_fragment) as ContentSearchFragment
    }

    override fun onSearchRequested(): Boolean {
        if (contentSearchFragment.hasResults()) {
            startActivity(Intent(this, ContentSearchActivity::class.java))
        } else {
            contentSearchFragment.startRecognition()
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left only jumps to the search bar while there are no results, so with results it
                // keeps moving among the cards.
                if (!contentSearchFragment.hasResults()) {
                    contentSearchFragment.focusOnSearch()
                }
                // The key is still passed on after moving focus, so the default handling also
                // runs.
                super.onKeyDown(keyCode, event)
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    private fun hideSystemBars() {
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
    }
}
