/*
 * Runs as a WorkManager job on the IO dispatcher and refreshes live recommendations through
 * DataModule. If DataModule has no info yet, it is initialised first. Any exception ends the job
 * with failure, not retry.
 */
package ru.priralia.priralia_tv

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LiveRecommendationsWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Log.i("__Q__", "запуск doWork класса LiveRecommendationsWorker")
        try {
            // Initialisation must come before getLiveRecommendations, which depends on the loaded
            // data.
            if (!DataModule.haveInfo.get()) {
                DataModule.initDataModule(context, true)
            }
            DataModule.getLiveRecommendations(context)

            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
}
