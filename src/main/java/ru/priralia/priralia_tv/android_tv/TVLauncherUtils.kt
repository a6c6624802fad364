/*
 * Maintains one preview channel on the Android TV home screen, recognised by a fixed internal
 * provider id, and fills it with live entries that each open TVPlaybackActivityVLC for one source
 * channel. upsertLauncherChannel finds or publishes that channel, removes all of its entries,
 * refreshes its metadata and publishes one entry per recommendation. updateLauncherChannelPrograms
 * later walks the published entries and reads back the source channel id and program id stored in
 * the two internal provider flags. It replaces any entry whose program differs from the one
 * DataModule reports as current. Both methods are synchronized on the companion, so a refresh
 * cannot interleave with a rebuild.
 */
package ru.priralia.priralia_tv.android_tv

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewChannelHelper
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import ru.priralia.priralia_tv.DataModule
import ru.priralia.priralia_tv.LiveRecommendations
import ru.priralia.priralia_tv.R

/**
 * Работа с каналом PriraLia TV на главном экране (HomeScreen)
 *  Канал содержит рекомендованные передачи
 */
class TVLauncherUtils private constructor() {
    companion object {
        private const val TAG = "TVLauncherUtils"
        const val LIVE_RECOMMENDATIONS_INTERVAL_MM = 10L
        /**
         * This id is matched against internalProviderId to find the app's channel among all of its
         * preview channels. Changing it would make the next upsert publish a new channel instead
         * of updating the existing one.
         */
        private const val PRIRALIA_CHANNEL_ID = "PriraLia-TV"                         // идентификатор канала на Home Screen

        /**
         * Создание или обновление канала с рекомендованными телепередачами на главном экране Android TV.
         */
        @Synchronized
        @Throws(IOException::class)
        fun upsertLauncherChannel(context: Context, liveRecommendations: List<LiveRecommendations>) {
            // A failure while listing channels is treated as no channels, which sends the flow
            // down the publish branch.
            val channels = try { PreviewChannelHelper(context).allChannels } catch (_: Exception) { listOf<PreviewChannel>() }

            // получение существующего канала или создание нового
            val channel = channels.find { it.internalProviderId == PRIRALIA_CHANNEL_ID }
            // Building from the existing channel keeps its other fields; only the fields set below
            // are overwritten.
            val channelBuilder = (if (channel == null) PreviewChannel.Builder() else PreviewChannel.Builder(channel))
            // This intent is opened when the channel itself, rather than one of its entries, is
            // chosen on the home screen.
            val appLinkIntent = Intent(context, LeanbackActivity::class.java)
            val updatedChannel = channelBuilder
                .setInternalProviderId(PRIRALIA_CHANNEL_ID)
                .setLogo(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_channel2))
                .setAppLinkIntent(appLinkIntent)
                .setDisplayName("Рекомендовано вам")
                .setDescription("Телевидение от компании PriraLia")
                .build()

            // The value stays 0 only if publishing fails, and in that case the method returns
            // before it is used.
            var channelId: Long = 0
            if (channel == null) {
                try {
                    channelId = PreviewChannelHelper(context).publishChannel(updatedChannel)
                    Log.i(TAG, "Зарегистрирован PriraLia TV канал на Home Screen $channelId")
                }
                catch (e: Exception) {
                    Log.e(TAG, "Не удалось зарегистрировть PriraLia TV канал на Home Screen", e)
                    // Without a channel id no entries can be attached, so the whole upsert stops
                    // here; the exception is logged and not rethrown.
                    return
                }
            } else {
                // The existing row id is reused, so the browsable request and the new entries
                // target the same channel.
                channelId = channel.id

                // удаление всех программ канала
                val deleteUri = TvContractCompat.buildPreviewProgramsUriForChannel(channel.id)
                // Deleting by the channel's programs URI removes every entry of that channel.
                // Afterwards the channel holds exactly the recommendations passed in, so an empty
                // list leaves it empty.
                context.contentResolver.delete(deleteUri, null, null)

                // обновление канала
                PreviewChannelHelper(context).updatePreviewChannel(channel.id, updatedChannel)
                Log.i(TAG, "Обновлен PriraLia TV канал на Home Screen $channelId")
            }

            // запрос на отображение канала
            TvContractCompat.requestChannelBrowsable(context, channelId)

            // добавление программ в канал
            for (recommendation in liveRecommendations) {
                // Each recommendation has its own try block, so a failing entry is logged and
                // skipped while the rest are still published.
                try {
                    val intent = Intent(context, TVPlaybackActivityVLC::class.java)
                    // NEW_TASK allows the start from a context outside an activity task. CLEAR_TOP
                    // clears any activities above an existing playback instance.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("category_id", DataModule.findSuitableCategory(recommendation.channelId))
                    intent.putExtra("channel_id", recommendation.channelId)
                    // The tvprogram_id extra is fixed at 0; the real program id is kept in
                    // internal provider flag 2 instead.
                    intent.putExtra("tvprogram_id", 0)

                    // Flag 1 and flag 2 hold the source channel id and program id, which
                    // updateLauncherChannelPrograms compares later. The title is null when
                    // channelsInfo has no entry for the channel. The description shows start and
                    // end as HH:mm at a fixed UTC+03 offset, whatever the device zone: startEpochs
                    // 1700000000 (22:13:20 UTC) appears as 01:13. Times turn seconds into
                    // milliseconds minus syncDeltaTime: startEpochs 1000 with a delta of 500 gives
                    // 999500.
                    var previewProgram = PreviewProgram.Builder()
                        .setChannelId(channelId)
                        .setInternalProviderFlag1(recommendation.channelId.toLong())
                        .setInternalProviderFlag2(recommendation.tvprogramId.toLong())
                        .setIntent(intent)
                        .setType(5)
                        .setTitle(DataModule.channelsInfo[recommendation.channelId]?.channelName)
                        .setDescription(recommendation.programName
                                + " [" + DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("UTC+03")).format(Instant.ofEpochSecond(recommendation.startEpochs))
                                + " - " + DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("UTC+03")).format(Instant.ofEpochSecond(recommendation.endEpochs))
                                + "]")
                        .setPosterArtUri(Uri.parse(recommendation.snap))
                        .setStartTimeUtcMillis(recommendation.startEpochs * 1000 - DataModule.syncDeltaTime.get())        // перевод в миллисекунды с поправкой на сдвиг времени
                        .setEndTimeUtcMillis(recommendation.endEpochs * 1000 - DataModule.syncDeltaTime.get())            // перевод в миллисекунды с поправкой на сдвиг времени
                        .setLive(true)
                        .build()

                    // A new helper is created for each call; each publish inserts a separate row
                    // tied to channelId.
                    PreviewChannelHelper(context).publishPreviewProgram(previewProgram)
                    Log.i(TAG, "Добавлен элемент на Home Screen (tvProgramId = ${recommendation.tvprogramId})")
                }
                catch (e: Exception) {
                    Log.e(TAG, "Не удалось добавить элемент на Home Screen (tvProgramId = ${recommendation.tvprogramId})", e)
                }
            }
        }

        /**
         * Does nothing when the channel has not been published yet; only upsertLauncherChannel
         * creates it.
         */
        @Synchronized
        fun updateLauncherChannelPrograms(context: Context) {
            val channels = try { PreviewChannelHelper(context).allChannels } catch (_: Exception) { listOf<PreviewChannel>() }

            // получение существующего канала
            val channel = channels.find { it.internalProviderId == PRIRALIA_CHANNEL_ID }
            if (channel != null) {
                val homescreenChannelId = channel.id

                // все программы телеканала
                val previewPrograms = getPreviewPrograms(context, homescreenChannelId)
                for (previewProgram in previewPrograms) {
                    try {
                        // The flags were written from Int values, so toInt restores them
                        // unchanged.
                        val channelId = previewProgram.internalProviderFlag1.toInt()
                        val tvProgramId = previewProgram.internalProviderFlag2.toInt()

                        // поиск подходящей категории для телеканала
                        val categoryId = DataModule.findSuitableCategory(channelId)

                        // поиск телепередачи соответствующей текущему времени
                        val nowTVProgramId = DataModule.findNowTVProgramId(channelId)

                        // Entries whose stored program matches the current one are left untouched.
                        // Only stale entries lead to the blocking detail fetch below.
                        if (tvProgramId != nowTVProgramId) {
                            // получение детальной информации о телепередаче
                            val tvProgram = runBlocking {
                                DataModule.getTVProgramDetailInfo(nowTVProgramId)
                            }

                            // A null result leaves the stale entry as it was, to be retried on the
                            // next call.
                            if (tvProgram != null) {
                                val intent = Intent(context, TVPlaybackActivityVLC::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                intent.putExtra("category_id", categoryId)
                                intent.putExtra("channel_id", channelId)
                                intent.putExtra("tvprogram_id", 0)

                                // The entry is built as in upsertLauncherChannel, but the times
                                // here are already milliseconds and are passed as they are. Flag 2
                                // now records nowTVProgramId, so the next pass treats this entry
                                // as current.
                                val updatedPreviewProgram = PreviewProgram.Builder()
                                    .setChannelId(homescreenChannelId)
                                    .setInternalProviderFlag1(channelId.toLong())
                                    .setInternalProviderFlag2(nowTVProgramId.toLong())
                                    .setIntent(intent)
                                    .setType(5)
                                    .setTitle(DataModule.channelsInfo[channelId]?.channelName)
                                    .setDescription(tvProgram.programName
                                            + " [" + DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("UTC+03")).format(Instant.ofEpochMilli(tvProgram.startEpochsMilli))
                                            + " - " + DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("UTC+03")).format(Instant.ofEpochMilli(tvProgram.endEpochsMilli))
                                            + "]")
                                    .setPosterArtUri(Uri.parse(tvProgram.imageUrl))
                                    .setStartTimeUtcMillis(tvProgram.startEpochsMilli)
                                    .setEndTimeUtcMillis(tvProgram.endEpochsMilli)
                                    .setLive(true)
                                    .build()

                                // The existing row is updated through its home screen id instead
                                // of being deleted and published again.
                                PreviewChannelHelper(context).updatePreviewProgram(previewProgram.id, updatedPreviewProgram)
                                Log.i(TAG, "Обновлен элемент на Home Screen (телеканал ${DataModule.channelsInfo[channelId]?.channelName})")
                            }
                        }
                    }
                    catch (e: Exception) {
                        // Any failure affects only this entry; the loop moves on to the next one.
                        Log.e(TAG, "Не удалось добавить элемент на Home Screen (Home Screen ProgramId = ${previewProgram.id})", e)
                    }
                }
            }
        }

        /**
         * Список телепередач
         */
        private fun getPreviewPrograms(context: Context, homescreenChannelId: Long): MutableList<PreviewProgram> {
            // The list is returned even when the query fails, holding whatever rows were read
            // before the failure.
            val programList: MutableList<PreviewProgram> = mutableListOf()

            // The query reads every preview program the provider returns to the app; filtering by
            // channel happens row by row below, not in a selection clause.
            try {
                // выборка всех телепередач
                val cursor: Cursor? = context.contentResolver
                    .query(TvContractCompat.PreviewPrograms.CONTENT_URI,
                        PreviewProgram.PROJECTION, null, null, null)

                cursor?.let {
                    // moveToFirst returns false on an empty result, and then nothing is added.
                    if (it.moveToFirst()) {
                        do {
                            val previewProgram = PreviewProgram.fromCursor(it)

                            // отбор только для указанного канала
                            if (homescreenChannelId == previewProgram.channelId) { programList.add(previewProgram) }
                        }
                        while (it.moveToNext())
                    }

                    it.close()
                }
            }
            catch (e: Exception) {
                // The error is logged and swallowed, so callers cannot tell an error from a
                // channel with no entries.
                Log.e(TAG, "Ошибка при получении списка программ канала Home Screen", e)
            }

            return programList
        }
    }
}
