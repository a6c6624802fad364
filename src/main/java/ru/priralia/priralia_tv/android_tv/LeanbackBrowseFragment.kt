/*
 * Presents the TV channel catalogue as a Leanback browse screen. There is one row per channel
 * category, each item is a Pair of category id and channel id, and each row ends with a card whose
 * channel id is 0 that opens the program guide. Shared state lives in DataModule: the fragment
 * reads channel lists, favorites and the adult-content flag from it, and writes the chosen
 * category, channel and program there before starting playback. LiveData observers rebuild the
 * rows or refresh the focused card, and a ten-second timer also refreshes that card. Every path
 * that opens a channel, guide or program info first checks the age lock and then checks whether
 * the connection gateway has changed.
 */
package ru.priralia.priralia_tv.android_tv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.ui.unit.Density
import androidx.ui.unit.dp

import java.util.Timer

import kotlin.concurrent.fixedRateTimer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.priralia.priralia_tv.ChannelCategoryId
import ru.priralia.priralia_tv.ChannelId
import ru.priralia.priralia_tv.DataModule
import ru.priralia.priralia_tv.R
import ru.priralia.priralia_tv.TVProgramId
import ru.priralia.priralia_tv.TVProgramInfoActivity
import ru.priralia.priralia_tv.requestPassword
import ru.priralia.priralia_tv.unlockAdultContentDialog
import ru.priralia.priralia_tv.updateSelectedItemTVCard

class LeanbackBrowseFragment: BrowseSupportFragment() {

    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * before the fragment is started. The callback receives the number entered through
     * ChannelNumberContract and resolves it to a channel, first by its global order and then by
     * its position among favorites.
     */
    private val launcherInputChannel = registerForActivityResult(
        ChannelNumberContract()) { resultNumber ->

        var channelId: ChannelId = 0
        // Stays ID_CATEGORY_ALL unless the number is matched among the favorites, so playback
        // opens in the category where the channel was found.
        var categoryId: Int = DataModule.ID_CATEGORY_ALL

        // Ищем телеканал по его номеру во всех каналах
        DataModule.channelsInfo.forEach {
            if(resultNumber == it.value.order) {
                channelId = it.key
                // return@forEach only ends this lambda call, so the scan goes on over all
                // channels; if several channels share an order, the last match is kept.
                return@forEach
            }
        }

        // Ищем телеканал по его номеру в категории "Мои телеканалы"
        if(channelId == 0) {
            // Counts only favorites still present in channelsInfo, so positions match the
            // favorites row built by loadCategories, which skips the same missing codes. Example:
            // favorites 5, 9, 7 with 9 absent and number 2 give counter values 1, 1, 2, which
            // selects channel 7.
            var counter = 0
            run search@{
                DataModule.channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]?.forEach { code ->
                    if(DataModule.channelsInfo.containsKey(code))
                        counter++
                    if(counter == resultNumber){
                        categoryId = DataModule.ID_CATEGORY_FAVORITE
                        channelId = code

                        // Leaves the whole run block, so the scan stops at the first match.
                        return@search
                    }
                }
            }
        }

        // Проверяем блокировку несовершеннолетним
        if(!DataModule.isAdultContentUnlocked) {
            // While adult content is locked, a found channel at or above ADULT_AGE is refused with
            // a toast, without the unlock dialog that the click handler offers.
            DataModule.channelsInfo[channelId]?.let {
                if (it.ageLimit >= DataModule.ADULT_AGE) {
                    Toast.makeText(requireContext(), "Телеканал для взрослых заблокирован.", Toast.LENGTH_LONG).show()
                    // Returns from the whole result callback, so no playback starts and the "no
                    // channel" toast is not shown.
                    return@registerForActivityResult
                }
            }
        }

        // Если телеканал найден запускаем для него просмотр TV
        if(channelId > 0) {
            DataModule.categoryId = categoryId
            DataModule.channelId = channelId
            // Program id 0 and null current info clear any previously chosen program, so playback
            // starts on the live channel.
            DataModule.tvprogramId = 0
            DataModule.currentTVProgramInfo = null

            val intent = Intent(activity, TVPlaybackActivityVLC::class.java)
            // CLEAR_TOP brings an existing playback activity to the front and clears activities
            // above it, instead of stacking a second one.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

            startActivity(intent)
        } else {
            // Results of zero or less are dropped without a toast; only a positive number that
            // matched nothing is reported.
            if(resultNumber > 0) {
                Toast.makeText(requireContext(), "Нет телеканала с номером $resultNumber.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Non-null only while the view exists: it is created in onViewCreated and cancelled and
     * cleared in onDestroyView. The click handler uses this to decide whether rows may be rebuilt.
     */
    private var updateNowTVProgramTimer: Timer? = null

    companion object {
        private const val POPUP_DELAY_MS = 300L
        /**
         * Used as both the initial delay and the period of the refresh timer, so the first refresh
         * comes ten seconds after the view is created.
         */
        private const val TIMER_TASK_PERIOD_MS = 10000L
        /**
         * Row heights in dp, converted to pixels for the current screen density in loadCategories;
         * the second value is passed as the presenter's expanded row height.
         */
        private const val ROW_HEIGHT_DP = 190
        private const val ROW_EXPANDED_HEIGHT_DP = 250
    }

    /**
     * Called from the timer thread, so the work is moved onto the main thread through
     * lifecycleScope. It only refreshes the card that currently has focus, through
     * updateSelectedItemTVCard.
     */
    fun updateNowTVProgram() {
        Log.d("__Q__", "call LeanbackBrowseFragment::updateNowTVProgram")

        lifecycleScope.launch(Dispatchers.Main) {
            // Обновляем данные только если в данный момент фокус на какой-нибудь строке
            if(getSelectedPosition() >= 0) {
                val selected = getSelectedRowViewHolder()
                // The refresh is skipped when there is no row view holder or when it does not
                // report itself as selected.
                if(selected != null && selected.isSelected) {
                    updateSelectedItemTVCard(selected.selectedItemViewHolder, selected.selectedItem, lifecycleScope)
                }
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (titleView as TVTitleView).setOnSettingsClickedListener {
            // Если сервер подключения (шлюз) изменился, показываем ошибку и закрываем приложение.
            if(DataModule.getCurrentGateway(requireContext()) != DataModule.defaultGateway) {
                val intent = Intent(requireContext(), AppErrorActivity::class.java)
                intent.putExtra("error-message", getString(R.string.gateway_changed))
                intent.putExtra("exit-app", true)
                requireContext().startActivity(intent)
            }
            else {
                startActivity(Intent(requireContext(), LeanbackSettingsActivity::class.java))
            }
        }

        badgeDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.priralia_tv_logo)
        // Shows the category header column, and Back pressed in the rows returns to these headers.
        headersState = HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true
        brandColor = ContextCompat.getColor(requireContext(), R.color.colorPrimary)

        // Observers are bound to viewLifecycleOwner, so they are removed when the view is
        // destroyed. Any change in the channel list rebuilds every row and replaces the adapter.
        DataModule.channelsAllChanged.observe(viewLifecycleOwner, Observer {
            // Генерим категории телеканалов
            loadCategories()
        })

        // Same focused-card refresh as in updateNowTVProgram, but run directly, because LiveData
        // delivers to observers on the main thread.
        DataModule.tvProgramsInChannelsChanged.observe(viewLifecycleOwner, Observer {
            // Обновляем данные только если в данный момент фокус на какой-нибудь строке
            if(getSelectedPosition() >= 0) {
                val selected = getSelectedRowViewHolder()
                if(selected != null && selected.isSelected) {
                    updateSelectedItemTVCard(selected.selectedItemViewHolder, selected.selectedItem, lifecycleScope)
                }
            }
        })

        // Обработчик перехода фокуса на выбранный элемент в Browse
        onItemViewSelectedListener = OnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->

            if(itemViewHolder != null) {
                if (item != null) {
                    updateSelectedItemTVCard(itemViewHolder, item, lifecycleScope)
                }
            }
        }

        // Обработчик нажатия на выбранный элемент в Browse
        onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->

            if(item != null) {
                // Items are the Pairs added in loadCategories and in the favorites rebuilds: first
                // is the category, second is the channel, or 0 for the trailing card.
                val categoryId = (item as Pair<Int,Int>).first
                val channelId = item.second

                if(categoryId > 0 && channelId == 0) { // Нажали на последний елемент в категории EPG
                    showEPG(categoryId, channelId)
                }
                else if(categoryId > 0 && channelId > 0) { // Нажали на карточку телеканала

                    // The check runs in a main-thread coroutine, where unlockAdultContentDialog is
                    // called and its result decides whether playback may start.
                    lifecycleScope.launch(Dispatchers.Main) {
                        // Проверяем блокировку несовершеннолетним
                        var questionAgeVisible = false

                        DataModule.channelsInfo[channelId]?.let {
                            questionAgeVisible = it.ageLimit >= DataModule.ADULT_AGE
                        }

                        if (questionAgeVisible && !DataModule.isAdultContentUnlocked) {
                            val unlocked = unlockAdultContentDialog(requireContext())
                            if(unlocked) {
                                // Если функция обновления TVCard запушена, то обновляем ракрутку телеканалов
                                if(updateNowTVProgramTimer != null) {
                                    loadCategories()
                                    updateNowTVProgram()
                                }
                            }
                            else if(DataModule.isPasswordRequested) {
                                launch(Dispatchers.IO) {
                                    requestPassword(requireContext())
                                }
                            }
                        }

                        // Re-reads the flag after the dialog, so a successful unlock continues to
                        // playback within the same click.
                        if (!questionAgeVisible || DataModule.isAdultContentUnlocked) {
                            // Если сервер подключения (шлюз) изменился, показываем ошибку и закрываем приложение.
                            if(DataModule.getCurrentGateway(requireContext()) != DataModule.defaultGateway) {
                                val intent = Intent(requireContext(), AppErrorActivity::class.java)
                                intent.putExtra("error-message", getString(R.string.gateway_changed))
                                intent.putExtra("exit-app", true)
                                requireContext().startActivity(intent)
                            }
                            else {
                                // Запускаем просмотр телеканала
                                DataModule.categoryId = categoryId
                                DataModule.channelId = channelId
                                // Same reset of program state as in the number-entry path, so
                                // playback opens on the live channel.
                                DataModule.tvprogramId = 0
                                DataModule.currentTVProgramInfo = null

                                val intent = Intent(activity, TVPlaybackActivityVLC::class.java)
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                                startActivity(intent)
                            }
                        }
                    }
                }
            }
        }

        // Интервал обновления таймера прокрутки телеканалов
        updateNowTVProgramTimer?.cancel()
        // A non-daemon java.util.Timer thread fires every TIMER_TASK_PERIOD_MS after an equal
        // initial delay; updateNowTVProgram hands the work to the main thread.
        updateNowTVProgramTimer = fixedRateTimer("updateNowTVProgramTimer1", false, TIMER_TASK_PERIOD_MS, TIMER_TASK_PERIOD_MS) {
            updateNowTVProgram()
        }


        setSearchAffordanceColor(ContextCompat.getColor(requireContext(), R.color.search_color));

        // The same gateway check as for settings and channel clicks guards the search screen.
        setOnSearchClickedListener {
            // Если сервер подключения (шлюз) изменился, показываем ошибку и закрываем приложение.
            if(DataModule.getCurrentGateway(requireContext()) != DataModule.defaultGateway) {
                val intent = Intent(requireContext(), AppErrorActivity::class.java)
                intent.putExtra("error-message", getString(R.string.gateway_changed))
                intent.putExtra("exit-app", true)
                requireContext().startActivity(intent)
            }
            else {
                startActivity(Intent(activity, ContentSearchActivity::class.java))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the timer thread; without this it would keep calling updateNowTVProgram after the
        // view is gone.
        updateNowTVProgramTimer?.cancel()
        updateNowTVProgramTimer = null

        // Если включена автоблокировка, снова блокируем доступ к каналам "Для взрослых"
        if(DataModule.isAdultContentAutoBlocked) {
            DataModule.isAdultContentUnlocked = false
            DataModule.updateData()
        }
    }

    /**
     * Moves the selected card one place left (UP) or right (DOWN) in the first row, applies the
     * same move in DataModule's favorites and saves them, then reopens the popup menu so the user
     * can keep moving. NONE does nothing.
     */
    private fun moveFavoriteChannel(moveDirection: Int) {
        if(moveDirection == DataModule.MOVE_FAVORITE_DIRECTION_NONE)
            return

        var arrayAdapter: ArrayObjectAdapter? = null

        (adapter.get(0) as? ListRow)?.let {
            (it.adapter as? ArrayObjectAdapter)?.let {
                arrayAdapter = it
            }
        }

        arrayAdapter?.let { arrayAdapter ->
            val index = selectedRowViewHolder.selectedItem?.let{ item -> arrayAdapter.indexOf(item) }

            // Выбранный элемент не найден в строке
            if(index != null && index < 0)
                return

            // In rows built by loadCategories, the last index holds the trailing guide card, so
            // even a row with no channels has size 1.
            val lastIndex = arrayAdapter.size() - 1

            if(lastIndex < 0)
                return

            val selectedItem: Pair<Int, Int>? = selectedRowViewHolder?.selectedItem as? Pair<Int, Int>
            var firstChannelId: ChannelId = 0

            selectedItem?.let {
                firstChannelId = it.second
            } ?: return

            // Moving left needs a card before the selected one; channelId is the neighbour that
            // trades places with the selected channel.
            if(index != null && moveDirection == DataModule.MOVE_FAVORITE_DIRECTION_UP && index > 0) {
                val channelId = (arrayAdapter.get(index - 1) as Pair<Int,Int>).second

                DataModule.moveFavoriteUp(firstChannelId, channelId)
                DataModule.saveFavorites(requireContext())
                arrayAdapter.move(index, index - 1)
            }

            // Moving right stops before the trailing guide card at lastIndex. Example: for row A,
            // B, C, card, lastIndex is 3, so only indexes 0 and 1 pass. B moves to 2, past C,
            // while C cannot move right.
            if(index != null && moveDirection == DataModule.MOVE_FAVORITE_DIRECTION_DOWN && index < lastIndex - 1) {
                val channelId = (arrayAdapter.get(index + 1) as Pair<Int,Int>).second

                DataModule.moveFavoriteDown(firstChannelId, channelId)
                DataModule.saveFavorites(requireContext())
                arrayAdapter.move(index, index + 1)
            }

            // Reopens the menu after POPUP_DELAY_MS, passing the last direction so that the same
            // move is listed first. Handler() posts to the looper of the calling main thread.
            Handler().postDelayed({
                                      popupSelectedItemMenu(moveDirection)
                                  },
                                  POPUP_DELAY_MS)
        }
    }

    /**
     * Builds and shows the long-press popup for the focused card. Favorites items appear only
     * while DataModule.isFavoriteSetupBlocked is false; the program info and guide items are added
     * in every case.
     */
    private fun popupSelectedItemMenu(lastMoveDirection: Int) {
        val selectedItem = selectedRowViewHolder?.selectedItem as? Pair<Int, Int>

        if(selectedItem != null) {
            // The view is cast to TVChannelCardView to anchor the menu on its logo and to change
            // its favorite mark.
            val cardView = selectedRowViewHolder.selectedItemViewHolder?.view as TVChannelCardView
            val categoryId = selectedItem.first
            val channelId = selectedItem.second

            val popup = PopupMenu(requireContext(), cardView.binding.cardLogo)
            var moveLeftOrder: Int = 1
            var moveRightOrder: Int = 2

            // After a move right, the right item gets order 1 and the left item order 2, so the
            // repeated action comes first; for UP and NONE the left item comes first.
            if(lastMoveDirection == DataModule.MOVE_FAVORITE_DIRECTION_DOWN) {
                moveLeftOrder = 2
                moveRightOrder = 1
            }


            if(!DataModule.isFavoriteSetupBlocked) {
                // Move items appear only for cards whose category is the favorites category.
                if (categoryId == DataModule.ID_CATEGORY_FAVORITE) {
                    val moveChannelLeft = popup.menu.add(1, moveLeftOrder, moveLeftOrder, "Переместить влево")
                    moveChannelLeft.setIcon(R.drawable.move_left_48)
                    moveChannelLeft.setOnMenuItemClickListener {
                        moveFavoriteChannel(DataModule.MOVE_FAVORITE_DIRECTION_UP)
                        true
                    }

                    val moveChannelRight = popup.menu.add(1, moveRightOrder, moveRightOrder, "Переместить вправо")
                    moveChannelRight.setIcon(R.drawable.move_right_48)
                    moveChannelRight.setOnMenuItemClickListener {
                        moveFavoriteChannel(DataModule.MOVE_FAVORITE_DIRECTION_DOWN)
                        true
                    }
                }

                val removeFromFavorite: MenuItem

                // The item toggles: channels already in favorites get a remove action, others get
                // an add action, both with menu id and order 3.
                if (DataModule.channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]?.contains(
                        channelId
                    ) == true
                ) {
                    removeFromFavorite = popup.menu.add(1, 3, 3, "Убрать из любимых")
                    removeFromFavorite.setIcon(R.drawable.ic_baseline_favorite_border)
                    removeFromFavorite.setOnMenuItemClickListener {
                        // Убираем канал из избранного
                        DataModule.removeFavorite(channelId)

                        DataModule.saveFavorites(requireContext())

                        // Перестраиваем категорию "Мои телеканалы".
                        var arrayAdapter: ArrayObjectAdapter? = null

                        (adapter.get(0) as? ListRow)?.let {
                            (it.adapter as? ArrayObjectAdapter)?.let {
                                arrayAdapter = it
                            }
                        }

                        arrayAdapter?.let { arrayAdapter ->
                            var index = selectedRowViewHolder.selectedItem?.let {item -> arrayAdapter.indexOf(item) }

                            // selectedPosition 0 means focus is in the first row, the one rebuilt
                            // as favorites. There the card is removed in place and the range
                            // covering the favorites is marked changed.
                            if(selectedPosition == 0) {
                                index?.let {
                                    arrayAdapter.removeItems(it, 1)
                                }
                                arrayAdapter.notifyArrayItemRangeChanged(0, DataModule.channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]?.size ?: 0)
                            }
                            else {
                                // In any other row the card only loses its favorite mark, and the
                                // first row is rebuilt from the favorites list, keeping the
                                // trailing guide card.
                                index?.let {
                                    arrayAdapter.notifyArrayItemRangeChanged(it, 1)
                                }

                                cardView.binding.ivCardFavorite.visibility =
                                    View.INVISIBLE
                                val list = ArrayList<Pair<Int, Int>>()
                                DataModule.channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]?.forEach {
                                    if (DataModule.channelsInfo.containsKey(it)) {
                                        list.add(Pair(DataModule.ID_CATEGORY_FAVORITE, it))
                                    }
                                }
                                list.add(Pair(DataModule.ID_CATEGORY_FAVORITE, 0))           // Категория Избранное
                                // With a null DiffCallback, setItems replaces every item and
                                // notifies a full change.
                                arrayAdapter.setItems(list, null)
                            }
                        }

                        return@setOnMenuItemClickListener true
                    }
                } else {
                    removeFromFavorite = popup.menu.add(1, 3, 3, "Добавить в любимые")
                    removeFromFavorite.setIcon(R.drawable.ic_baseline_favorite)
                    removeFromFavorite.setOnMenuItemClickListener {
                        // Добавляем канал в избранное
                        DataModule.addFavorite(channelId)

                        DataModule.saveFavorites(requireContext())

                        // Перестраиваем категорию "Мои телеканалы".
                        var arrayAdapter: ArrayObjectAdapter? = null

                        (adapter.get(0) as? ListRow)?.let {
                            (it.adapter as? ArrayObjectAdapter)?.let {
                                arrayAdapter = it
                            }
                        }

                        arrayAdapter?.let { arrayAdapter ->
                            var index =
                                selectedRowViewHolder.selectedItem?.let {item -> arrayAdapter.indexOf(item) }

                            // The focused card is redrawn with the favorite mark, and the first
                            // row is rebuilt the same way as after a removal, so the new favorite
                            // appears in it.
                            index?.let { arrayAdapter.notifyArrayItemRangeChanged(it, 1) }

                            cardView.binding.ivCardFavorite.visibility = View.VISIBLE
                            val list = ArrayList<Pair<Int,Int>>()

                            DataModule.channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]?.forEach {  // Категория Избранное
                                if(DataModule.channelsInfo.containsKey(it)) {
                                    list.add(Pair(DataModule.ID_CATEGORY_FAVORITE, it))
                                }
                            }
                            list.add(Pair(DataModule.ID_CATEGORY_FAVORITE, 0))
                            arrayAdapter.setItems(list, null)
                        }

                        return@setOnMenuItemClickListener true
                    }
                }
            }

            // Ids and orders 4 and 5 place info and guide after the move and favorite items.
            val epgMenuItem = popup.menu.add(1, 4, 4, "О телепередаче")
            epgMenuItem.setIcon(R.drawable.ic_baseline_info_48)
            epgMenuItem.setOnMenuItemClickListener {
                showInfo(channelId)
                return@setOnMenuItemClickListener true
            }

            val epgSheetMenuItem = popup.menu.add(1, 5, 5, "Телегид")
            epgSheetMenuItem.setIcon(R.drawable.ic_baseline_tvguide_48)
            epgSheetMenuItem.setOnMenuItemClickListener {
                showEPG(categoryId, channelId)
                return@setOnMenuItemClickListener true
            }

            // PopupMenu does not show item icons by default; reflection reaches its private mPopup
            // helper and calls setForceShowIcon(true).
            try {
                val mPopup = PopupMenu::class.java.getDeclaredField("mPopup")
                mPopup.setAccessible(true)
                val menuPopupHelper = mPopup.get(popup)
                val menuPopupHelperClass = menuPopupHelper.javaClass
                val setForceShowIcon = menuPopupHelperClass.getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                setForceShowIcon.invoke(menuPopupHelper, true)
            } catch (e: Exception) {
                Log.e("Main", "Ошибка при показе значков всплывающего меню.", e)
            } finally {
                // The menu is shown whether or not the icon workaround worked; a failure is only
                // logged.
                popup.show()
            }
        }
    }

    /**
     * Rebuilds every row from DataModule and replaces the browse adapter, keeping the focus
     * position when one existed.
     */
    fun loadCategories() {
        // Read before the adapter is replaced, so it still tells whether any row had focus.
        val selectedPos = selectedPosition

        val listRowPresenterChannels = ListRowPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM)
        // Density converts the dp constants into pixels for this screen.
        listRowPresenterChannels.setRowHeight(Density(requireContext()).toIntPx(ROW_HEIGHT_DP.dp))
        listRowPresenterChannels.setExpandedRowHeight(Density(requireContext()).toIntPx(ROW_EXPANDED_HEIGHT_DP.dp))

        val rowsAdapter = ArrayObjectAdapter(listRowPresenterChannels)

        // One presenter is shared by all rows; its long-press callback opens the popup for the
        // focused card with no previous move direction.
        val cardPresenter = CardPresenter(
            object: CardPresenter.Callback { // Обработчик долгого нажатия на элемент в строке Browse
                override fun onSelectedItemLongClicked() {
                    popupSelectedItemMenu(DataModule.MOVE_FAVORITE_DIRECTION_NONE)
                }
            })


        // Создаём строки по категориям каналов
        DataModule.idCategories.forEach { categoryId ->

            // Если категория "Для взрослых" и она закрыта, то переходим к следующей
            if(DataModule.adultCategories.contains(categoryId)) {
                // Whole adult categories are left out while content is locked; each unlock dialog
                // that succeeds calls this method again, so they then appear.
                if(!DataModule.isAdultContentUnlocked)
                    return@forEach
            }

            val listAdapter = ArrayObjectAdapter(cardPresenter)
            DataModule.channelsInCategories[categoryId]?.forEach { channelId ->
                if(categoryId == DataModule.ID_CATEGORY_FAVORITE) {                // для категории избранное проверяем наличие канала в списке телеканалов
                    // Favorites may hold codes of channels missing from the current list, and
                    // those are skipped; number entry uses the same rule.
                    if(!DataModule.channelsInfo.containsKey(channelId))
                        return@forEach
                }

                // A channel missing from channelsInfo counts as age 0 and so is not treated as
                // restricted.
                val ageRestricted = (DataModule.channelsInfo[channelId]?.ageLimit ?: 0) >= DataModule.ADULT_AGE

                // Если канал для взрослых, то проверяем открыт ли доступ к таким телеканалам
                if(categoryId == DataModule.ID_CATEGORY_FAVORITE && ageRestricted)
                    if(!DataModule.isAdultContentUnlocked)
                        return@forEach

                listAdapter.add(Pair(categoryId, channelId))
            }

            // Добавляем в конец каждой строки спец. карточку с информацией
            listAdapter.add(Pair(categoryId, 0))

            // The header id equals the category id, and its title comes from idCategoryToName.
            val header = HeaderItem(categoryId.toLong(), DataModule.idCategoryToName[categoryId])
            rowsAdapter.add(ListRow(header, listAdapter))
        }

        adapter = rowsAdapter

        adapter.notifyItemRangeChanged(0, DataModule.idCategories.size)

        // Если фокуса не было, ставим его на первую строку
        if(selectedPos < 0)
            // Without an earlier selection, the first row gets focus, so the selected-position
            // checks elsewhere pass.
            setSelectedPosition(0)
    }

    /**
     * Opens program info for the program now airing on the channel; nothing happens when
     * findNowTVProgramId returns 0 or less.
     */
    private fun showInfo(channelId: ChannelId) {
        val tvprogramId = DataModule.findNowTVProgramId(channelId)

        if(tvprogramId > 0) {
            lifecycleScope.launch(Dispatchers.Main) {
                // Проверяем блокировку несовершеннолетним
                val ageRestricted = (DataModule.channelsInfo[channelId]?.ageLimit ?: 0) >= DataModule.ADULT_AGE

                if (ageRestricted && !DataModule.isAdultContentUnlocked) {
                    // Same unlock flow as the channel click: success rebuilds the rows and
                    // continues to the info screen, while refusal may trigger a password request.
                    val unlocked = unlockAdultContentDialog(requireContext())
                    if(unlocked) {
                        // Перестраиваем категории телеканалов
                        loadCategories()
                    }
                    else if(DataModule.isPasswordRequested) {
                        launch(Dispatchers.IO) {
                            requestPassword(requireContext())
                        }
                    }
                }

                // The flag is re-read after the dialog, so an unlock made just now leads straight
                // to the info screen.
                if (!ageRestricted || DataModule.isAdultContentUnlocked) {
                    // Если сервер подключения (шлюз) изменился, показываем ошибку и закрываем приложение.
                    if(DataModule.getCurrentGateway(requireContext()) != DataModule.defaultGateway) {
                        val intent = Intent(requireContext(), AppErrorActivity::class.java)
                        intent.putExtra("error-message", getString(R.string.gateway_changed))
                        intent.putExtra("exit-app", true)
                        startActivity(intent)
                    } else {
                        val intent = Intent(requireContext(), TVProgramInfoActivity::class.java)
                        intent.putExtra("channel_id", channelId)
                        intent.putExtra("tvprogram_id", tvprogramId)

                        startActivity(intent)
                    }
                }
            }
        }
    }


    /**
     * Opens the EPG grid for a category, optionally on a channel and program. The channel and
     * program extras are added only when positive, so 0 means the extra is absent.
     */
    private fun showEPG(categoryId: ChannelCategoryId, channelId: ChannelId, tvProgramId: TVProgramId = 0) {
        // Logging runs in its own coroutine and happens even when the call returns early below.
        lifecycleScope.launch {
            DataModule.addLog("Вызов сетки EPG: categoryId = $categoryId    ${DataModule.idCategoryToName[categoryId]}")
        }

        // With neither a category nor a channel there is nothing to show.
        if(categoryId <= 0 && channelId <= 0)
            return

        // Проверяем блокировку несовершеннолетним
        lifecycleScope.launch(Dispatchers.Main) {
            // Restricted when either the category is an adult category or the channel's age limit
            // reaches ADULT_AGE.
            val ageRestricted = DataModule.adultCategories.contains(categoryId) ||
                                (DataModule.channelsInfo[channelId]?.ageLimit ?: 0) >= DataModule.ADULT_AGE

            if (ageRestricted && !DataModule.isAdultContentUnlocked) {
                val unlocked = unlockAdultContentDialog(requireContext())
                if(unlocked) {
                    // Перестраиваем категории телеканалов
                    loadCategories()
                }
                else if(DataModule.isPasswordRequested) {
                    launch(Dispatchers.IO) {
                        requestPassword(requireContext())
                    }
                }
            }

            if (!ageRestricted || DataModule.isAdultContentUnlocked) {
                // Если сервер подключения (шлюз) изменился, показываем ошибку и закрываем приложение.
                if(DataModule.getCurrentGateway(requireContext()) != DataModule.defaultGateway) {
                    val intent = Intent(requireContext(), AppErrorActivity::class.java)
                    intent.putExtra("error-message", getString(R.string.gateway_changed))
                    intent.putExtra("exit-app", true)
                    requireContext().startActivity(intent)     // Не activity, а context.
                } else {
                    val intent = Intent(activity, EPGActivity::class.java)
                    intent.putExtra("category_id",   categoryId)

                    if(channelId > 0)
                        intent.putExtra("channel_id",    channelId)

                    if(tvProgramId > 0)
                        intent.putExtra("tvprogram_id",  tvProgramId)

                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Has no override modifier, so it receives keys only when a caller forwards them. Digit keys
     * open channel-number entry, INFO opens program info, and GUIDE opens the guide for the
     * focused card.
     */
    fun onKeyDown(keyCode: Int) {
        // digitKeyCodes is a list of pairs whose first element is a key code; the index of the
        // pressed key selects the paired second value, which is passed as input to the
        // number-entry screen.
        val index = ChannelNumberContract.digitKeyCodes.map { it.first }.indexOf(keyCode)

        // Открываем окно ввода номера телеканала
        if(index >= 0)
            launcherInputChannel.launch(ChannelNumberContract.digitKeyCodes[index].second)



        if(keyCode == KeyEvent.KEYCODE_INFO && getSelectedPosition() >= 0) {
            val selectedItem = selectedRowViewHolder?.selectedItem as? Pair<Int, Int>

            selectedItem?.let {
                val channelId = it.second

                // Only channel cards open info; the trailing card has channel 0.
                if(channelId > 0)
                    showInfo(channelId)
            }
        }

        if(keyCode == KeyEvent.KEYCODE_GUIDE && getSelectedPosition() >= 0) {
            val selectedItem = selectedRowViewHolder?.selectedItem as? Pair<Int, Int>

            selectedItem?.let {
                val categoryId = it.first
                val channelId = it.second
                // The program now airing is passed so the guide can open on it; a value of 0 or
                // less adds no program extra in showEPG.
                var tvprogramId = DataModule.findNowTVProgramId(channelId)

                showEPG(categoryId, channelId, tvprogramId)
            }
        }
    }
}
