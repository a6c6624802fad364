/*
 * Shows a full-screen Leanback error page with the app name as title and a sad-cloud image. The
 * message comes from the launching intent's error-message extra, or from DataModule.lastError when
 * that extra is absent. The button removes the fragment and finishes the task. If the intent
 * carries exit-app set to true, destroying the fragment schedules the app's entry activity through
 * AlarmManager and then kills the process, so the app restarts in a fresh process.
 */
package ru.priralia.priralia_tv.android_tv

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.leanback.app.ErrorSupportFragment
import kotlin.system.exitProcess
import ru.priralia.priralia_tv.DataModule
import ru.priralia.priralia_tv.R
import ru.priralia.priralia_tv.SplashActivity

class AppErrorFragment : ErrorSupportFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
    }

    private fun setupView() {
        title = resources.getString(R.string.app_name)
        imageDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.lb_ic_sad_cloud)
        message = requireActivity().intent.getStringExtra(ERROR_MESSAGE)

        if (message == null) {
            message = DataModule.lastError
        }
        setDefaultBackground(TRANSLUCENT)
        buttonText = getString(R.string.dismiss_error)
        buttonClickListener = View.OnClickListener {
            // Removing the fragment ends in onDestroy, where the exit-app restart check runs.
            parentFragmentManager.beginTransaction().remove(this).commit()
            requireActivity().finishAndRemoveTask()
        }
    }

    override fun onDestroy() {
        if (requireActivity().intent.getBooleanExtra(EXIT_APP, false)) {

            val context = requireActivity().baseContext

            //перезагружаем само приложение
            val intent = Intent(context, if (DataModule.isAndroidTV(requireActivity())) LeanbackActivity::class.java else SplashActivity::class.java)
            // Request code 101 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
            // the same code, and recent Android versions require a mutability flag such as
            // FLAG_IMMUTABLE.
            val pendingIntent = PendingIntent.getActivity(
                this.context,
                101, intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The alarm must be set before the process dies; RTC fires about 100 ms from now
            // without waking the device.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)

            requireActivity().finishAffinity()
            // exitProcess never returns, so super.onDestroy below runs only when no restart is
            // requested.
            exitProcess(0)

        }
        super.onDestroy()
    }

    companion object {
        private const val TRANSLUCENT = true

        const val ERROR_MESSAGE = "error-message"
        const val EXIT_APP = "exit-app"
    }
}
