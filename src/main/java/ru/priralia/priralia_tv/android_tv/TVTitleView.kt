/*
 * Provides a TV browse title bar, inflated from a layout, that shows either a badge image or title
 * text, plus a search orb and a settings orb. Callers that hold it as a TitleViewAdapter.Provider
 * drive it through the adapter from getTitleViewAdapter, and each adapter method forwards to a
 * method of this view. Visibility depends on three pieces of state. The flags and whether a search
 * listener is set decide the search orb. Whether the badge has a drawable decides between the
 * badge with the settings orb and the text. Each setter re-runs the matching visibility update, so
 * calls may come in any order.
 */
package ru.priralia.priralia_tv.android_tv

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.TitleViewAdapter

import ru.priralia.priralia_tv.R

class TVTitleView : FrameLayout, TitleViewAdapter.Provider {
    // Bit 2: badge/title visible, bit 4: search orb visible
    private var flags = TitleViewAdapter.FULL_VIEW_VISIBLE
    /**
     * The child views are looked up once in the constructor. The badge, search and settings casts
     * are non-null, so a missing id throws there, while the text view cast accepts a missing view.
     */
    private val mBadgeView: ImageView?
    private val mTextView: TextView?
    private val mSearchOrbView: SearchOrbView?
    private val mSettingsOrbView: SettingsOrbView?
    private var mHasSearchListener = false
    /**
     * Holds no state of its own, because every override delegates to this view.
     * setAnimationEnabled maps onto enableAnimation, which also checks for focus.
     */
    private val mTitleViewAdapter = object : TitleViewAdapter() {
        override fun getSearchAffordanceView(): View? {
            return this@TVTitleView.getSearchAffordanceView()
        }

        override fun setOnSearchClickedListener(listener: View.OnClickListener?) {
            this@TVTitleView.setOnSearchClickedListener(listener)
        }

        override fun setAnimationEnabled(enable: Boolean) {
            this@TVTitleView.enableAnimation(enable)
        }

        override fun getBadgeDrawable(): Drawable? {
            return this@TVTitleView.getBadgeDrawable()
        }

        override fun getSearchAffordanceColors(): SearchOrbView.Colors? {
            return this@TVTitleView.getSearchAffordanceColors()
        }

        override fun setSearchAffordanceColors(colors: SearchOrbView.Colors) {
            this@TVTitleView.setSearchAffordanceColors(colors)
        }

        override fun getTitle(): CharSequence? {
            return this@TVTitleView.getTitle()
        }

        override fun setBadgeDrawable(drawable: Drawable?) {
            this@TVTitleView.setBadgeDrawable(drawable)
        }

        override fun setTitle(titleText: CharSequence?) {
            this@TVTitleView.setTitle(titleText)
        }

        override fun updateComponentsVisibility(flags: Int) {
            this@TVTitleView.updateComponentsVisibility(flags)
        }
    }

    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet? =null, defStyleAttr: Int =R.attr.browseTitleViewStyle)
            : super(context!!, attrs, defStyleAttr) {
        // Inflating with this view as root attaches the layout's children here, so inRoot is this
        // view and the lookups search its children.
        val inRoot = LayoutInflater.from(context).inflate(R.layout.layout_title_view, this)
        mBadgeView = inRoot.findViewById<View>(R.id.title_badge) as ImageView
        mTextView = inRoot.findViewById<View>(R.id.title_text) as TextView?
        mSearchOrbView = inRoot.findViewById<View>(R.id.title_orb) as SearchOrbView
        mSettingsOrbView = inRoot.findViewById<View>(R.id.settings_orb) as SettingsOrbView

        // Lets children draw outside this view's padding and bounds.
        clipToPadding = false
        clipChildren = false
    }

    /**
     * For left and right moves, the focused view's explicit next-focus id is tried first, looked
     * up among this view's descendants. A missing id, a missing view or an unfocusable target
     * falls back to the parent's normal search. Up and down moves always use the parent search.
     */
    override fun focusSearch(focused: View?, direction: Int) : View? {
        var view: View? = null
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            var newId = -1
            when (direction) {
                View.FOCUS_LEFT -> {
                    // -1 is View.NO_ID, the value when no id is set. A null focused view also
                    // gives -1.
                    newId = focused?.nextFocusLeftId ?: -1
                }
                View.FOCUS_RIGHT -> {
                    newId = focused?.nextFocusRightId ?: -1
                }
            }
            view = if (newId != -1) {
                findViewById(newId)
            } else {
                null
            }
        }
        if (view != null && view.isFocusable) {
            return view
        }
        // Null when the parent search finds nothing in that direction.
        return super.focusSearch(focused, direction)
    }

    /**
     * Offers focus to the search orb first, and only runs the default descendant search if the orb
     * is absent or refuses focus. For example, an INVISIBLE orb cannot take focus, so focus goes
     * to another focusable child.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?):  Boolean {
        return getSearchAffordanceView()?.requestFocus() ?: false
                || super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    /**
     * Returns the title text.
     */
    fun getTitle(): CharSequence? {
        return mTextView?.getText()
    }

    /**
     * Sets the title text.
     */
    fun setTitle(titleText: CharSequence?) {
        // Setting text alone does not show it. With a badge drawable present, the text stays GONE.
        mTextView?.setText(titleText)
        updateBadgeVisibility()
    }

    /**
     * Returns the badge drawable.
     */
    fun getBadgeDrawable(): Drawable? {
        return mBadgeView?.getDrawable()
    }

    /**
     * Sets a drawable to badge.
     */
    fun setBadgeDrawable(drawable: Drawable?) {
        // A null drawable hides the badge and the settings orb and shows the text instead.
        mBadgeView?.setImageDrawable(drawable)
        updateBadgeVisibility()
    }

    /**
     * Sets a click listener to be invoked when search button is clicked.
     */
    fun setOnSearchClickedListener(listener: View.OnClickListener?) {
        // Recorded before the visibility update that reads it. Passing null makes the orb
        // INVISIBLE.
        mHasSearchListener = listener != null
        mSearchOrbView?.setOnOrbClickedListener(listener)
        updateSearchOrbViewVisiblity()
    }

    /**
     * Returns the search affordance view.
     */
    fun getSearchAffordanceView(): View? {
        return mSearchOrbView
    }

    /**
     * Returns colors being used for search affordance.
     */
    fun getSearchAffordanceColors(): SearchOrbView.Colors? {
        return mSearchOrbView?.getOrbColors()
    }

    /**
     * Sets color used for the search affordance
     */
    fun setSearchAffordanceColors(colors: SearchOrbView.Colors?) {
        // A null value is ignored, so the current orb colors stay.
        if (colors != null) {
            mSearchOrbView?.setOrbColors(colors)
        }
    }

    /**
     * Sets the enable state of the animation for the search
     * affordance view.
     */
    fun enableAnimation(enable: Boolean) {
        // Color animation runs only while the orb holds focus. Enabling it on an unfocused orb
        // turns it off.
        mSearchOrbView?.enableOrbColorAnimation(enable && mSearchOrbView.hasFocus())
    }

    /**
     * Sets the visibility of title components.
     *
     * @param flags Flags indicating visibility of various components: bit 2 for the
     * badge/title, bit 4 for the search orb.
     */
    fun updateComponentsVisibility(flags: Int) {
        // Stored so that later listener changes reuse the latest flags.
        this.flags = flags
        // With branding on, the badge and text follow the drawable rule. Otherwise all three views
        // are set GONE, but the call below then replaces the orb's GONE with VISIBLE or INVISIBLE.
        // The settings orb keeps its current visibility in that branch.
        if (flags and TitleViewAdapter.BRANDING_VIEW_VISIBLE == TitleViewAdapter.BRANDING_VIEW_VISIBLE) {
            updateBadgeVisibility()
        } else {
            mBadgeView?.setVisibility(View.GONE)
            mTextView?.setVisibility(View.GONE)
            mSearchOrbView?.setVisibility(View.GONE)
        }
        updateSearchOrbViewVisiblity()
    }

    /**
     * The orb is VISIBLE only when a listener exists and the search bit is set. For example, flags
     * of FULL_VIEW_VISIBLE with no listener give INVISIBLE, which keeps its layout space.
     */
    private fun updateSearchOrbViewVisiblity() {
        val visibility = if ((mHasSearchListener
                                && flags and TitleViewAdapter.SEARCH_VIEW_VISIBLE == TitleViewAdapter.SEARCH_VIEW_VISIBLE)) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        mSearchOrbView?.setVisibility(visibility)
    }

    private fun updateBadgeVisibility() {
        // A drawable shows the badge and the settings orb and hides the text. No drawable shows
        // the text and hides the settings orb.
        mBadgeView?.getDrawable()?.let {
                mBadgeView?.setVisibility(View.VISIBLE)
                mTextView?.setVisibility(View.GONE)
                mSettingsOrbView?.setVisibility(View.VISIBLE)
        } ?: run {
            mBadgeView?.setVisibility(View.GONE)
            mTextView?.setVisibility(View.VISIBLE)
            mSettingsOrbView?.setVisibility(View.GONE)
        }
    }
    /**
     * Returns the adapter of the TitleView that can be used to control components.
     */
    override fun getTitleViewAdapter(): TitleViewAdapter {
        return mTitleViewAdapter
    }

    /**
     * Unlike the search listener, this listener does not change visibility, which follows the
     * badge drawable alone.
     */
    fun setOnSettingsClickedListener(listener: View.OnClickListener?) {
        mSettingsOrbView?.setOnClickListener(listener)
    }
}
