package ru.priralia.priralia_tv.android_tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import ru.priralia.priralia_tv.DataModule
import ru.priralia.priralia_tv.R
import ru.priralia.priralia_tv.databinding.ActivityInputChannelBinding

class InputChannelActivity : Activity() {

    // Интерфейс окна ввода номера канала
    private lateinit var binding: ActivityInputChannelBinding

    // Хандлер для автоматического закрытия окна ввода
    private val finishDialogHandler = Handler()
    private val finishDialogRunnable = Runnable { finishInput() }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Устанавливаем стиль окна
        setTheme(R.style.InputChannelStyle)
        super.onCreate(savedInstanceState)

        if (DataModule.isSberDevice()) {
            // Разрешаем макету перекрывать всю площадь экрана
            WindowCompat.setDecorFitsSystemWindows(window, false)
            hideSystemBars()
        }

        // Прячем заголовок
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Создаем окно ввода данных
        binding = ActivityInputChannelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Получаем первый символ и помещаем его как текст
        binding.etChannelNumber.setText(intent.getIntExtra(FIRST_DIGIT, 0).toString())

        // Отключаем клавиатуру и ставим курсор в конец введенной цифры
        binding.etChannelNumber.inputType = InputType.TYPE_NULL
        // Index 1 assumes the initial text is a single digit; a FIRST_DIGIT of 10 or more would
        // leave the cursor mid-text.
        binding.etChannelNumber.setSelection(1)

        binding.etChannelNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Any edit restarts the inactivity timer, so input closes INACTIVE_PERIOD_MS after
                // the last digit rather than after opening.
                finishDialogHandler.removeCallbacks(finishDialogRunnable)
                finishDialogHandler.postDelayed(finishDialogRunnable, INACTIVE_PERIOD_MS)

                // Если ввели 3 символа, то завершаем ввод
                if (s?.toString()?.length == MAX_DIGITS)
                    // The short delay leaves the third digit on screen briefly before the window
                    // closes.
                    finishInput(FINISH_DELAY_MS)
            }
        })

        // Таймер на бездействие
        finishDialogHandler.postDelayed(finishDialogRunnable, INACTIVE_PERIOD_MS)
    }

    override fun onDestroy() {

        // Убираем таймер на ожидание ввода
        finishDialogHandler.removeCallbacks(finishDialogRunnable)

        super.onDestroy()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val decorView = window.decorView

        // Настраиваем позицию окна
        val wlp = decorView.layoutParams as? WindowManager.LayoutParams
        wlp?.let {
            it.gravity = Gravity.TOP
            it.x = 0
            it.y = 10

            windowManager.updateViewLayout(decorView, wlp)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Если пользователь вручную нажал OK, то завершаем ввод
        if (event?.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            finishInput()
            return true
        }

        // Продолжаем работу дальше
        return super.dispatchKeyEvent(event)
    }

    // Функция завершения ввода данных
    private fun finishInput(delay: Long = 0) {
        // A new Handler is created on each call, so a delayed finish is not cancelled by
        // removeCallbacks in onDestroy and can fire after the activity is gone.
        Handler().postDelayed(
            {
                val resultIntent = Intent()
                resultIntent.putExtra(
                    CHANNEL_NUMBER, binding.etChannelNumber.text.toString()
                        .trim()
                        .let {
                            // Если в строке ввода что-то есть, то возвращаемт цифру, иначе, 0
                            if (it.isEmpty())
                                // Blank input and unparsable text are both returned as 0.
                                0
                            else
                                it.toIntOrNull() ?: 0
                        }
                )
                setResult(RESULT_OK, resultIntent)
                finish()
            },
            delay
        )
    }

    private fun hideSystemBars() {
        WindowCompat.getInsetsController(window, window.decorView).let { controller ->

            // Скрываем системные панели
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    companion object {
        const val MAX_DIGITS = 3 // Максимальное количество цифр
        const val INACTIVE_PERIOD_MS = 2000L
        const val FIRST_DIGIT = "first_digit"
        const val CHANNEL_NUMBER = "channel_number"
        /**
         * 500 ms pause before closing after the last allowed digit; MAX_DIGITS is 3.
         */
        private const val FINISH_DELAY_MS = 500L
    }
}
