/*
 * Shared UI helpers for the TV screens: dp-to-pixel conversion, alert dialogs that read and change
 * DataModule state, and filling of channel cards. Every dialog here follows the same sequence: it
 * is built with AlertDialog.Builder and shown, and on Sber devices the system bars are then hidden
 * through the dialog window's insets controller. unlockAdultContentDialog suspends its caller
 * until the user answers. requestPassword clears the reminder flag that this dialog checks.
 * updateSelectedItemTVCard loads programme posters on the IO dispatcher and paints them on Main
 * only while the card still shows that programme.
 */
package ru.priralia.priralia_tv

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.Presenter
import androidx.lifecycle.LifecycleCoroutineScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.threeten.bp.Instant
import org.threeten.bp.format.DateTimeFormatter

import ru.priralia.priralia_tv.android_tv.TVChannelCardView

import kotlin.system.exitProcess

/**
 * Truncates rather than rounds, e.g. 3 dp at density 1.5 gives 4.5 and then 4 px.
 */
fun Int.dpToPx(): Int {
    return this.dpToPxF().toInt()
}

/**
 * Uses the system Resources density, so it ignores any per-context display configuration.
 */
fun Int.dpToPxF(): Float {
    return this * Resources.getSystem().displayMetrics.density
}

/**
 * When doRestartApp is true, both the close button and cancelling the dialog (back key or outside
 * tap) restart the app.
 */
fun showMessageDialog(context: FragmentActivity, textMessage: String, doRestartApp: Boolean = false) {

    // Schedules SplashActivity to launch 100 ms from now, then closes the task and kills the
    // process. The alarm must be registered before exitProcess, because nothing runs after it.
    fun restartApp()
    {
        val mStartActivity = Intent(context.baseContext, SplashActivity::class.java)
        val mPendingIntentId = 101
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
        // Newer Android versions require an explicit mutability flag, which FLAG_IMMUTABLE
        // supplies.
        val mPendingIntent = PendingIntent.getActivity(
            context,
            mPendingIntentId,
            mStartActivity,
            PendingIntent.FLAG_CANCEL_CURRENT
                    or PendingIntent.FLAG_IMMUTABLE
        )
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Kotlin indexed-assignment syntax for AlarmManager.set(type, triggerAtMillis, operation).
        // RTC fires on wall-clock time without waking the device.
        mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] = mPendingIntent
        context.finishAffinity()
        exitProcess(0)
    }

    val builder: AlertDialog.Builder =
        AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)

    builder
        .setTitle(context.getString(R.string.app_name))
        .setMessage(textMessage)

        .setPositiveButton("Закрыть") { dialog, whichButton ->
            if(doRestartApp) restartApp()
        }

        .setCancelable(true)
        .setOnCancelListener{
            if(doRestartApp) restartApp()
        }

    val dialog: AlertDialog = builder
        .show()
    val w = dialog.window
    // window is read after show(), so the decor view already exists when the bars are hidden.
    if (w != null && DataModule.isSberDevice()) {
        WindowCompat.getInsetsController(w, w.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())
    }
}

/**
 * Returns true only for the correct password. A wrong password, the cancel button or the remind
 * button returns false. Cancelling the dialog cancels the coroutine, so the caller gets a
 * CancellationException instead of a result.
 */
suspend fun unlockAdultContentDialog(context: Context): Boolean {

    return suspendCancellableCoroutine<Boolean> { cont ->
        val input = EditText(context)
        val density = context.resources.displayMetrics.density
        // 20 dp rounded to the nearest pixel, e.g. density 1.5 gives 30.5 and then 30 px.
        val padding = (density * 20 + 0.5f).toInt()

        val container = FrameLayout(context)
        container.setPaddingRelative(padding, 0, padding, 0)
        container.addView(input)

        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        val builder: AlertDialog.Builder =
            AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)

        builder
            .setTitle("Введите пароль:")
            .setView(container)

            .setPositiveButton("Ок") { dialog, whichButton ->
                if (input.text.toString() == DataModule.password) {

                    DataModule.isAdultContentUnlocked = true
                    // The unlock flag is set before saving and refreshing, so both steps see the
                    // unlocked state.
                    DataModule.saveAdultsBlocking(context)
                    DataModule.updateData()
                    cont.resume(true) {}
                }
                else {
                    Toast.makeText(
                        context,
                        "Неправильный пароль.",
                        Toast.LENGTH_LONG
                    ).show()
                    cont.resume(false) {}
                }
            }
            .setNegativeButton("Отменить") { _, _ ->
                cont.resume(false) {}
            }
            .setCancelable(true)
            .setOnCancelListener{
                // The caller is cancelled here rather than resumed with false.
                cont.cancel()
            }

        // The remind button is offered only until a reminder has been requested. Pressing it sets
        // the flag and returns false. requestPassword clears the flag again.
        if (!DataModule.isPasswordRequested) {
            builder.setNeutralButton("Напомнить") { _, _ ->
                DataModule.isPasswordRequested = true
                cont.resume(false) {}
            }
        }

        // create() instead of show() lets the window be adjusted before the dialog first appears.
        val dialog: AlertDialog = builder.create()
        val w = dialog.window
        if (w != null && DataModule.isSberDevice()) {
            WindowCompat.getInsetsController(w, w.decorView)
                .hide(WindowInsetsCompat.Type.systemBars())
        }
        dialog.show()

        // If the caller's coroutine is cancelled from outside, the dialog is closed too.
        cont.invokeOnCancellation { dialog.dismiss() }
    }
}
/**
 * remindPassword runs on the caller's dispatcher. Only the flag reset and the toast switch to
 * Main.
 */
suspend fun requestPassword(context: Context) {
    val result = DataModule.remindPassword()
    withContext(Dispatchers.Main) {
        DataModule.isPasswordRequested=false
        Toast.makeText(
            context,
            result,
            Toast.LENGTH_LONG
        ).show()

    }
}

fun updateSelectedItemTVCard(
    itemViewHolder: Presenter.ViewHolder?,
    item: Any?,
    lifecycleScope: LifecycleCoroutineScope
) {
    // item is expected to be a Pair of (category item id, channel id), and the holder's view a
    // TVChannelCardView. Any other view type fails the cast.
    val idPair = item as Pair<Int, Int>
    val categoryItemId = idPair.first
    val channelId = idPair.second
    val view = itemViewHolder?.view as TVChannelCardView
    // A pair with channelId 0 and categoryItemId not positive matches neither branch, so the card
    // is left unchanged.
    if (categoryItemId > 0 && channelId == 0) { //channel category cell
        Glide.with(view.binding.cardImage)
            .load(R.drawable.epg)
            .placeholder(R.drawable.epg)
            .centerCrop()

            .skipMemoryCache(true)
            .into(view.binding.cardImage)
    } else if (channelId != 0) {
        // A result of 0 or less means no current programme was found. The card then shows empty
        // text and zero progress.
        val id = DataModule.findNowTVProgramId(channelId)

        val favoritesList = DataModule.channelsInCategories[DataModule.ID_CATEGORY_FAVORITE]
        if (favoritesList?.contains(channelId) == true) {
            view.binding.ivCardFavorite.visibility = View.VISIBLE
        } else {
            view.binding.ivCardFavorite.visibility = View.INVISIBLE
        }

        var isAdultsBlocked = false
        val channelInfo = DataModule.channelsInfo[channelId]
        // Elvis binds tighter than >=, so a channel with no info counts as age limit 0 and is
        // never blocked.
        if(channelInfo?.ageLimit ?: 0 >= DataModule.ADULT_AGE && !DataModule.isAdultContentUnlocked) {
            isAdultsBlocked = true
        }

        var pbTime = 0
        var textTime = ""
        var descriptionText = ""
        if (id > 0) {
            descriptionText = DataModule.tvProgramsInChannels[channelId]?.tvprograms?.get(id)?.programName ?: ""
            textTime = String.format("до %s", DataModule.tvProgramsInChannels[channelId]?.tvprograms?.get(id)?.timeEnd?.format(DateTimeFormatter.ofPattern("HH:mm")))
            // Current time in epoch seconds, shifted by the sync offset in milliseconds before
            // dividing.
            val currentTime = (Instant.now().toEpochMilli()+DataModule.syncDeltaTime.get())/DataModule.MILLIS_PER_SEC
            val startTime = DataModule.tvProgramsInChannels[channelId]?.tvprograms?.get(id)?.timeStart?.toEpochSecond() ?: 0
            val endTime = DataModule.tvProgramsInChannels[channelId]?.tvprograms?.get(id)?.timeEnd?.toEpochSecond() ?: 0
            // Progress is scaled to MAX_PROGRESS. For example, with start 1000, end 4600, now 2800
            // and a maximum of 100, the result is 1800*100/3600 = 50. A programme that has already
            // ended shows 0.
            pbTime = if (endTime > currentTime)
                ((currentTime - startTime) * DataModule.MAX_PROGRESS / (endTime - startTime)).toInt()
            else
                0

            // a new programme has started: reload the poster
            if (id != (view.tvProgramId)) {
                // The id is recorded before the launch, so later calls for the same programme do
                // not load the poster again, and the coroutine can check for staleness against it.
                view.tvProgramId = id
                lifecycleScope.launch(Dispatchers.IO) {
                    val tvProgramPoster = DataModule.getTVProgramPoster(id)
                    // Age-restricted channels and programmes without a poster both get the generic
                    // background instead of a poster; neither is painted once the card shows
                    // another programme.
                    if (tvProgramPoster.poster.isNotEmpty() && !isAdultsBlocked) {
                        withContext(Dispatchers.Main)
                        {
                            if (view.tvProgramId != id) return@withContext
                            Glide.with(view.binding.cardImage)
                                .load(tvProgramPoster.poster)
                                .centerCrop()
                                .transition(DrawableTransitionOptions.withCrossFade(200))
                                .skipMemoryCache(true)
                                .into(view.binding.cardImage)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            if (view.tvProgramId != id) return@withContext
                            Glide.with(view.binding.cardImage)
                                .load(R.drawable.background2)
                                .centerCrop()
                                .transition(DrawableTransitionOptions.withCrossFade(200))
                                .skipMemoryCache(true)
                                .into(view.binding.cardImage)
                        }
                    }
                }
            }
        }
        // A blocked channel hides the programme name, end time and progress, whatever was computed
        // above. Its poster was already replaced by the generic background.
        if(isAdultsBlocked) {
            view.tvProgramName = "Телеканал для взрослых"
            view.broadcastUntil = ""
            view.binding.cardPb.max = DataModule.MAX_PROGRESS
            view.progressValue = 0
        }
        else {
            view.tvProgramName = descriptionText
            view.broadcastUntil = textTime
            view.binding.cardPb.max = DataModule.MAX_PROGRESS
            view.progressValue = pbTime
        }
    }
}

fun checkBlocking(context: Context) {
    // The flag is cleared before the dialog is built, so repeated calls show the blocking message
    // only once per time the flag is set.
    if (DataModule.doShowBlocking) {

        DataModule.doShowBlocking=false

        // This dialog uses the light DeviceDefault theme, unlike the Material dialogs above.
        val builder: AlertDialog.Builder = AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)

        builder
            .setTitle(DataModule.blockingTitle)
            .setMessage(DataModule.blockingMessage)

            .setPositiveButton("Закрыть") { _, _ ->

            }
            .setCancelable(true)

        val dialog: AlertDialog = builder
            .show()
        val w = dialog.window
        if (w != null && DataModule.isSberDevice()) {
            WindowCompat.getInsetsController(w, w.decorView)
                .hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}
