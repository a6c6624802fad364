/*
 * Opens search from the TV browse screen's title view, types queries into the leanback search
 * editor and reads the channel ids of the first result row. The tests cover matching by name
 * regardless of case and by number alone or at either end of the text. They also cover the header
 * shown for no results, a query replaced while still running, and opening the player from a
 * result.
 */
package ru.priralia.priralia_tv

import android.app.Activity
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ListRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.priralia.priralia_tv.android_tv.ContentSearchActivity
import ru.priralia.priralia_tv.android_tv.ContentSearchFragment
import ru.priralia.priralia_tv.android_tv.LeanbackActivity
import ru.priralia.priralia_tv.android_tv.LeanbackBrowseFragment
import ru.priralia.priralia_tv.android_tv.TVChannelCardView
import ru.priralia.priralia_tv.android_tv.TVPlaybackActivityVLC
import ru.priralia.priralia_tv.android_tv.TVTitleView
import ru.priralia.priralia_tv.start.AppHost

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Test
    fun byNameIgnoringCaseUpdatedAsTheTextChanges() {
        val a = openSearch()
        // Mixed case still finds channel 102.
        assertEquals(listOf(102), type(a, "нОВОСТИ"))
        assertEquals(listOf(101), type(a, "тест"))
        // A key typed while the search before it still runs leaves only the newer results.
        fragment(a).onQueryTextChange("н")
        fragment(a).onQueryTextChange("новости")
        // The condition never holds, so this runs the host for its whole limit and lets both
        // searches finish.
        AppHost.runUntil(2) { false }
        // A single row means the first query's results were not added next to the newer ones.
        assertEquals(1, fragment(a).resultsAdapter.size())
    }

    @Test
    fun byNumberAloneOrAtEitherEnd() {
        val a = openSearch()
        assertEquals(listOf(103), type(a, "3"))
        // A number after or before other text still selects that channel.
        assertEquals(listOf(105), type(a, "xyz 5"))
        assertEquals(listOf(104), type(a, "4 xyz"))
    }

    @Test
    fun noMatchGivesAnEmptyResult() {
        val a = openSearch()
        assertEquals(emptyList<Int>(), type(a, "щщщ"))
        // With no match the first row still exists: its header quotes the query and its adapter is
        // empty.
        assertEquals("Ничего не найдено по запросу \"щщщ\"", (fragment(a).resultsAdapter.get(0) as ListRow).headerItem.name)
        assertFalse(fragment(a).hasResults())
    }

    @Test
    fun clickOnAResultOpensThePlayer() {
        val a = openSearch()
        type(a, "Спорт")
        AppHost.runUntil(10) { AppHost.views<TVChannelCardView>(it).any { c -> c.channelName == "Спорт-Арена" } }
        AppHost.views<TVChannelCardView>(a).first { it.channelName == "Спорт-Арена" }.performClick()
        // nextStartedActivity reads the intent that Robolectric recorded for the click.
        assertEquals(TVPlaybackActivityVLC::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(105, DataModule.channelId)
        assertEquals(5, DataModule.categoryId)
    }

    private fun openSearch(): Activity {
        // Waits until at least one channel card is shown, so the title view with its search
        // affordance exists.
        val browse = AppHost.start("tv") { AppHost.views<TVChannelCardView>(it).isNotEmpty() }
        val fragment = (browse as FragmentActivity).supportFragmentManager
            .findFragmentByTag(LeanbackActivity.TAG_BROWSE_FRAGMENT) as LeanbackBrowseFragment
        (fragment.titleView as TVTitleView).getSearchAffordanceView()!!.performClick()
        val a = AppHost.runUntil { it is ContentSearchActivity }
        assertTrue(a is ContentSearchActivity)
        return a
    }

    private fun fragment(a: Activity) = (a as FragmentActivity).supportFragmentManager
        .findFragmentById(R.id.content_search_fragment) as ContentSearchFragment

    /** Types [text] into the search bar and returns the channel ids found. */
    private fun type(a: Activity, text: String): List<Int> {
        a.findViewById<EditText>(R.id.lb_search_text_editor).setText(text)
        val results = fragment(a).resultsAdapter
        // Waits until at least one row arrives; if none does, get(0) below throws.
        AppHost.runUntil(10) { results.size() > 0 }
        // Each item of the row is a Pair, and its second value is read as the channel id.
        return (results.get(0) as ListRow).adapter.let { ad -> (0 until ad.size()).map { (ad.get(it) as Pair<*, *>).second as Int } }
    }
}
