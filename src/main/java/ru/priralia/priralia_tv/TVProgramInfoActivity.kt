/*
 * Shows details of one TV program in a window sized to 90% of the screen. onCreate reads the
 * channel and program ids from the launching intent and fills the channel logo and name from
 * DataModule at once. It then fetches the program details on the IO dispatcher and writes the
 * title, broadcast period, genre, country, year, description and image back on the main thread.
 * The coroutine scope belongs to the activity and is cancelled in onDestroy.
 */
package ru.priralia.priralia_tv

import android.app.Activity
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.DisplayMetrics
import androidx.core.text.HtmlCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import ru.priralia.priralia_tv.databinding.LayoutTvprogramInfoBinding

class TVProgramInfoActivity : Activity(), CoroutineScope by MainScope() {

    companion object {
        const val CHANNEL_ID = "channel_id"
        const val TVPROGRAM_ID = "tvprogram_id"
        /**
         * Title length kept before an ellipsis is appended.
         */
        const val MAX_TITLE_LENGTH = 200
    }

    private lateinit var binding: LayoutTvprogramInfoBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On devices that DataModule selects, the layout draws behind the system bars and the bars
        // are hidden.
        if (DataModule.isSberDevice()) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            hideSystemBars()
        }
        binding = LayoutTvprogramInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle("О телепередаче")
        // An absent extra gives id 0.
        val channelId = intent.getIntExtra(CHANNEL_ID, 0)
        val tvProgramId = intent.getIntExtra(TVPROGRAM_ID, 0)
        // A missing channel or logo URL becomes an empty string, so Glide is skipped and the view
        // keeps its layout image.
        val logoUrl = DataModule.channelsInfo[channelId]?.logoUrl?.trim().orEmpty()
        if (logoUrl.isNotEmpty()) Glide.with(binding.ivChannelLogoTVPInfo).load(logoUrl).into(binding.ivChannelLogoTVPInfo)
        binding.tvChannelNameTVPInfo.text = DataModule.channelsInfo[channelId]?.channelName
        // Lets a long description scroll inside its own TextView.
        binding.tvDescrTVPInfo.movementMethod = ScrollingMovementMethod()
        // The detail fetch runs off the main thread; views are only touched inside
        // withContext(Dispatchers.Main).
        launch(Dispatchers.IO) {
            val tvProgramDetailInfo = DataModule.getTVProgramDetailInfo(tvProgramId)
            withContext(Dispatchers.Main) {
                var title = tvProgramDetailInfo.programName
                if (tvProgramDetailInfo.subtitle.isNotEmpty()) {
                    // Adds a period unless the name already ends with one, so "News" and "Evening"
                    // give "News. Evening", and "News." and "Evening" give the same.
                    if (!tvProgramDetailInfo.programName.endsWith(".")) title += "."
                    title += " " + tvProgramDetailInfo.subtitle
                }
                // A 250-character title becomes its first 200 characters plus an ellipsis, 201 in
                // all.
                if (title.length > MAX_TITLE_LENGTH) {
                    title = title.substring(0, MAX_TITLE_LENGTH)
                    title += "…"
                }
                binding.tvProgramNameTVPInfo.text = title
                // Times use a fixed UTC+3 offset, not the device zone, so an instant at 17:00 UTC
                // is shown as 20:00.
                val startCalendar =
                    Instant.ofEpochMilli(tvProgramDetailInfo.startEpochsMilli)
                        .atZone(ZoneId.of("UTC+03"))
                        .toLocalDateTime()
                val startDateTVPPart =
                    "${startCalendar.dayOfMonth} ${DataModule.getMonthName(startCalendar.monthValue)}"
                val endCalendar =
                    Instant.ofEpochMilli(tvProgramDetailInfo.endEpochsMilli).atZone(ZoneId.of("UTC+03"))
                        .toLocalDateTime()
                // Only the start date is shown, followed by both times, for example "5 <month
                // name>, 20:00 - 21:30".
                binding.tvBroadcastingPeriod.text = String.format(
                    "%s, %s - %s",
                    startDateTVPPart,
                    startCalendar.format(DateTimeFormatter.ofPattern("HH:mm")),
                    endCalendar.format(DateTimeFormatter.ofPattern("HH:mm"))
                )
                // Builds at most two HTML lines: the genre if present, then country and year
                // together, or whichever one is present; a year counts only when it is positive.
                var info = ""
                if (tvProgramDetailInfo.genre.isNotEmpty()) info += String.format(
                    "<b>Жанр: </b>%s<br>",
                    tvProgramDetailInfo.genre
                )
                if (tvProgramDetailInfo.country.isNotEmpty() && tvProgramDetailInfo.year > 0) info += String.format(
                    "<b>Страна / год: </b>%s / %d<br>",
                    tvProgramDetailInfo.country, tvProgramDetailInfo.year
                ) else if (tvProgramDetailInfo.country.isNotEmpty()) info += String.format(
                    "<b>Страна: </b>%s<br>",
                    tvProgramDetailInfo.country
                ) else if (tvProgramDetailInfo.year > 0) info += String.format(
                    "<b>Год: </b>%d<br>",
                    tvProgramDetailInfo.year
                )
                // Legacy mode turns the <b> tags into bold and each <br> into a line break.
                binding.tvInfo.text = HtmlCompat.fromHtml(info, HtmlCompat.FROM_HTML_MODE_LEGACY)
                binding.tvDescrTVPInfo.text = tvProgramDetailInfo.description
                val tvProgramLogoUrl = tvProgramDetailInfo.imageUrl.trim()
                if (tvProgramLogoUrl.isNotEmpty()) {
                    // Skips the image load once the activity has been destroyed.
                    if (!isDestroyed) Glide.with(binding.ivTVProgramLogo).load(tvProgramLogoUrl)
                        .into(binding.ivTVProgramLogo)
                }
            }
        }
        // Tapping any of these views closes the screen; the description view has no such listener.
        binding.tvInfo.setOnClickListener { finish() }
        binding.tvChannelNameTVPInfo.setOnClickListener { finish() }
        binding.ivChannelLogoTVPInfo.setOnClickListener { finish() }
        binding.tvBroadcastingPeriod.setOnClickListener { finish() }
        binding.ivTVProgramLogo.setOnClickListener { finish() }
        binding.tvProgramNameTVPInfo.setOnClickListener { finish() }
    }

    override fun onStart() {
        super.onStart()
        // The dialog-like window takes 90% of the screen in each dimension
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Integer math, so 1920x1080 gives 1728x972.
        val width = displayMetrics.widthPixels * 9 / 10
        val height = displayMetrics.heightPixels * 9 / 10
        window.setLayout(width, height)
    }

    override fun onDestroy() {
        cancel() // the detail fetch no longer updates this screen's views
        super.onDestroy()
    }

    /**
     * Hides both the status and navigation bars.
     */
    private fun hideSystemBars() {
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

}
